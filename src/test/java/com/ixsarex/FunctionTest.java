/*
 * Exercises Function's time-stamp calls end to end: requests are answered either by addstamp with
 * the test PKCS#12 or by a separately started server process, and the tokens are then decoded,
 * verified and read field by field. Each test gets its own environment handle from the field
 * initializers, and @After asserts that ClearEnvironment returns STF_TS_OK.
 */
package com.ixsarex;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;

/** Runs through the stand-in libTsaApiJni (stubs/TsaApiJni.c) and the stand-in TSA server (stubs/TsaServer.java). */
public class FunctionTest
{
	/**
	 * Put into every request built by stamp, and expected back verbatim from STF_POLICY and within
	 * GetTSInfo.
	 */
	static final byte[] POLICY = "1.2.3.4.5".getBytes();

	final Function f = new Function();
	final long h = f.InitEnvironment();

	static byte[] read(String name) throws IOException
	{
		return Files.readAllBytes(Paths.get("src/test/resources", name));
	}

	/** what the TSA answers to a request, through addstamp with tsa.p12 and its password after it */
	static byte[] answer(Function f, byte[] req) throws IOException
	{
		byte[] p12 = read("tsa.p12"), pwd = "secret".getBytes();
		// addstamp takes the PKCS#12 and its password in one buffer, told apart by the two
		// lengths: for a p12 of 2000 bytes, pfx is 2006 bytes with "secret" starting at index
		// 2000.
		byte[] pfx = new byte[p12.length + pwd.length];
		System.arraycopy(p12, 0, pfx, 0, p12.length);
		System.arraycopy(pwd, 0, pfx, p12.length, pwd.length);
		return f.addstamp(req, req.length, null, 0, 0, pfx, p12.length, pwd.length, 0);
	}

	byte[] stamp(byte[] data, int alg) throws IOException
	{
		byte[] req = f.CreateTSRequest(h, data, data.length, alg, POLICY, 12345);
		byte[] resp = answer(f, req);
		return f.Crypt_DecodeTimeStampResp(resp, resp.length);
	}

	/**
	 * Type 0 passes the data itself and type 1 passes a digest already computed with alg, as
	 * verificationRules shows; ca names the chain file in the resources folder.
	 */
	int verify(byte[] data, int type, int alg, byte[] token, String ca) throws IOException
	{
		byte[] sign = read("tsa.cer"), chain = read(ca);
		return f.VerifyTSValidity(h, data, data.length, type, alg, token, token.length, sign, sign.length, chain,
				chain.length);
	}

	int verifyWithCrl(byte[] data, byte[] token, String crl) throws IOException
	{
		byte[] sign = read("tsa.cer"), chain = read("ca.cer"), list = read(crl);
		// Fixed to type 0, SHA-256 and ca.cer, so only the CRL file varies between calls.
		return f.VerifyTSValidityHaveData(h, data, data.length, token, token.length, 0, GlobalData.CRYPT_ALGID_SHA256,
				sign, sign.length, chain, chain.length, list, list.length);
	}

	String detail(byte[] token, int field)
	{
		return new String(f.GetTSDetail(h, token, token.length, field));
	}

	@After
	public void clear()
	{
		assertEquals(GlobalData.STF_TS_OK, f.ClearEnvironment(h));
	}

	@Test
	public void stampsAndVerifies() throws Exception
	{
		byte[] one = "first document".getBytes(), two = "second document".getBytes();
		byte[] t1 = stamp(one, GlobalData.CRYPT_ALGID_SHA256), t2 = stamp(two, GlobalData.CRYPT_ALGID_SHA256);

		assertEquals(GlobalData.STF_TS_OK, verify(one, 0, GlobalData.CRYPT_ALGID_SHA256, t1, "ca.cer"));
		assertEquals(GlobalData.STF_TS_OK, verify(two, 0, GlobalData.CRYPT_ALGID_SHA256, t2, "ca.cer"));
		assertTrue(detail(t1, GlobalData.STF_TIME_OF_STAMP).matches("\\d{14}Z"));
		assertEquals("1.2.3.4.5", detail(t1, GlobalData.STF_POLICY));
		assertEquals("Test TSA", detail(t1, GlobalData.STF_CN_OF_TSSIGNER));
		assertNotEquals(detail(t1, GlobalData.STF_SERIAL_NUM_OF_STAMP), detail(t2, GlobalData.STF_SERIAL_NUM_OF_STAMP));
		assertTrue(new String(f.GetTSInfo(h, t1, t1.length)).contains("1.2.3.4.5"));
	}

	@Test
	public void verificationRules() throws Exception
	{
		byte[] data = "document".getBytes(), token = stamp(data, GlobalData.CRYPT_ALGID_SHA256);
		int sha256 = GlobalData.CRYPT_ALGID_SHA256;

		// Each assertion alters one input of a valid call (the data, the algorithm, the token or
		// the CA file), which ties each return code to one cause.
		assertEquals(GlobalData.STF_TS_INVALID_DATAFORMAT, verify("other".getBytes(), 0, sha256, token, "ca.cer"));
		assertEquals(GlobalData.STF_TS_INVALID_ALG, verify(data, 0, GlobalData.CRYPT_ALGID_SHA1, token, "ca.cer"));
		assertEquals(GlobalData.STF_TS_MALFORMAT, verify(data, 0, sha256, new byte[] { 1, 2, 3 }, "ca.cer"));
		assertEquals(GlobalData.STF_TS_INVALID_SIGNATURE, verify(data, 0, sha256, token, "other-ca.cer"));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		// With type 1 the caller hashes the data itself, and the SHA-256 digest of the same bytes
		// verifies as OK.
		assertEquals(GlobalData.STF_TS_OK, verify(digest, 1, sha256, token, "ca.cer"));

		byte[] sm3 = stamp(data, GlobalData.CRYPT_ALGID_GB_SM3);
		assertEquals(GlobalData.STF_TS_OK, verify(data, 0, GlobalData.CRYPT_ALGID_GB_SM3, sm3, "ca.cer"));
	}

	@Test
	public void verificationChecksTheCrl() throws Exception
	{
		byte[] data = "document".getBytes(), token = stamp(data, GlobalData.CRYPT_ALGID_SHA256);
		assertEquals(GlobalData.STF_TS_OK, verifyWithCrl(data, token, "empty.crl"));
		// The same token that passes with an empty CRL fails as an invalid signature once
		// revoked.crl is given.
		assertEquals(GlobalData.STF_TS_INVALID_SIGNATURE, verifyWithCrl(data, token, "revoked.crl"));
	}

	@Test
	public void badInputGivesNoStampAndNoRequest() throws Exception
	{
		// A garbage request still yields a response array, since resp.length is read, but that
		// response holds no token.
		byte[] resp = answer(f, new byte[] { 1, 2, 3 });
		assertNull(f.Crypt_DecodeTimeStampResp(resp, resp.length));
		assertNull(f.CreateTSRequest(h, "data".getBytes(), 4, 0x999, null, 0));
	}

	static int freePort() throws IOException
	{
		// Binding port 0 lets the OS pick a free port; closing the socket on return leaves the
		// number free for the server, or unused for idle.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	public void sendsTheRequestToTheServer() throws Exception
	{
		int port = freePort(), idle = freePort();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target",
				"-cp", "target/classes", "stubs/TsaServer.java", String.valueOf(port), "src/test/resources/tsa.p12",
				"secret").redirectErrorStream(true).start();
		try
		{
			// Blocks until the server prints its first line, so no request is sent before it is
			// listening.
			String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			assertEquals("TsaServer listening on 127.0.0.1:" + port, started);
			byte[] data = "sent".getBytes(), ip = "127.0.0.1".getBytes();
			byte[] req = f.CreateTSRequest(h, data, data.length, GlobalData.CRYPT_ALGID_SHA256, null, 0);
			byte[] resp = f.TS_Send_Receive_buf_Standard(ip, port, req, req.length, 10);
			byte[] token = f.Crypt_DecodeTimeStampResp(resp, resp.length);
			assertEquals(GlobalData.STF_TS_OK, verify(data, 0, GlobalData.CRYPT_ALGID_SHA256, token, "ca.cer"));
			// Nothing listens on the idle port, so the send returns null.
			assertNull(f.TS_Send_Receive_buf_Standard(ip, idle, req, req.length, 1));
		} finally
		{
			server.destroy();
		}
	}
}
