/*
 * Checks X509CertJDK16.getCertInfo, which returns a certificate field as a string by item number,
 * against fixed text and against the JDK's own X.509 parser. Further tests cover DER versus hex
 * input, an escaped comma in a name, input that is not a certificate, and the output of main.
 */
package isc.authclt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

public class X509CertJDK16Test
{
	static final String CER = "src/test/resources/tsa.cer";

	/**
	 * Masking to 0..255 gives exactly two lowercase digits per byte, so -1 becomes ff.
	 */
	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	static X509Certificate jdkCert(byte[] der) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(der));
	}

	static String serialHex(X509Certificate c)
	{
		String s = c.getSerialNumber().toString(16);
		// BigInteger drops leading zeros, so an odd-length result is padded to whole bytes: 0xa1b
		// becomes 0a1b.
		return s.length() % 2 == 0 ? s : "0" + s;
	}

	@Test
	public void readsTheFieldsOfACertificate() throws Exception
	{
		byte[] der = Files.readAllBytes(Paths.get(CER));
		X509Certificate jdk = jdkCert(der);
		// Dates from getCertInfo are expected in UTC as yyyyMMdd HH:mm:ss.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		X509CertJDK16 x = new X509CertJDK16();

		assertEquals("V3", x.getCertInfo(der, 0));
		assertEquals(serialHex(jdk), x.getCertInfo(der, 1));
		assertEquals("Test Root CA", x.getCertInfo(der, 9));
		assertEquals("Test TSA", x.getCertInfo(der, 27));
		assertEquals("Beijing", x.getCertInfo(der, 26));
		assertEquals(f.format(jdk.getNotBefore()), x.getCertInfo(der, 21));
		assertEquals(f.format(jdk.getNotAfter()), x.getCertInfo(der, 22));
		assertEquals("030206c0", x.getCertInfo(der, 44));
		assertEquals("http://crl.example.test/ca.crl", x.getCertInfo(der, 45));
		assertEquals("http://ca.example.test/ca.cer", x.getCertInfo(der, 77));
		// Items 0 to 112 must match between the DER bytes and their hex text, null results
		// included.
		for (int i = 0; i < 113; i++)
			assertEquals("item " + i, x.getCertInfo(der, i), x.getCertInfo(hex(der), i));
	}

	@Test
	public void readsANameWithAnEscapedComma() throws Exception
	{
		// Subject and issuer: C=CN, O=Example\, Inc, CN=Comma Test
		byte[] der = Files.readAllBytes(Paths.get("src/test/resources/comma.cer"));
		X509CertJDK16 x = new X509CertJDK16();
		// The escaped comma must stay part of the value rather than split the name.
		assertEquals("Example, Inc", x.getCertInfo(der, 24));
		assertEquals("Comma Test", x.getCertInfo(der, 27));
		assertEquals("Example, Inc", x.getCertInfo(der, 10));
	}

	@Test
	public void notACertificateGivesNull()
	{
		X509CertJDK16 x = new X509CertJDK16();
		assertNull(x.getCertInfo(new byte[] { 1, 2, 3 }, 27));
		assertNull(x.getCertInfo("", 27));
	}

	@Test
	public void mainPrintsTheFieldsOfTheCertificateFile() throws Exception
	{
		byte[] der = Files.readAllBytes(Paths.get(CER));
		// main is called without arguments, so the certificate is placed at this fixed path first
		// and deleted in the finally block.
		File f = new File("E:\\workspace\\log4jtest\\src\\test\\sign.cer");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			Files.write(f.toPath(), der);
			// Captures main's printout; System.out is restored before any assertion runs.
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			X509CertJDK16.main(new String[0]);
		} finally
		{
			System.setOut(out);
			f.delete();
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed, printed.contains("serialNumber=" + serialHex(jdkCert(der)) + "\n"));
		assertTrue(printed, printed.contains("i=27 :Test TSA\n"));
	}
}
