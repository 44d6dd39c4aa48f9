/*
 * Parses DER-encoded X.509 certificates with Bouncy Castle and returns single items from them as
 * strings, chosen by an integer item number. The hex-string and byte-array getCertInfo overloads
 * convert their input and pass it on to the overload that takes a parsed structure. That overload
 * either reads a fixed certificate field or, where the static certItem table maps the number to an
 * OID, decodes that extension. The bIn and dIn fields are replaced on every parse, so they are
 * state shared by every call on one instance. main reads a certificate file and prints each item.
 */
package isc.authclt;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

public class X509CertJDK16
{

	/**
	 * Both streams are fields rather than locals, are overwritten by every covertCert call and are
	 * never closed.
	 */
	ByteArrayInputStream bIn;
	DERInputStream dIn;

	/**
	 * Reads one DER object, casts it to a sequence and wraps it as a certificate structure. Any
	 * exception, including a ClassCastException when the top object is not a sequence, is printed
	 * and turns the result into null.
	 */
	public X509CertificateStructure covertCert(byte[] certStr)
	{
		X509CertificateStructure cert = null;
		try
		{
			bIn = new ByteArrayInputStream(certStr);
			dIn = new DERInputStream(bIn);

			ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
			cert = new X509CertificateStructure(seq);
		} catch (Exception ex)
		{
			System.out.println("发生异常");
			ex.printStackTrace();
			cert = null;
		}
		return cert;
	}

	// 二进制串转为十六进制串
	private String byteToHex(byte b[])
	{
		// Null input returns null, and an empty array returns an empty string.
		StringBuffer sb = new StringBuffer();
		if (b == null)
			return null;
		for (int i = 0; i < b.length; i++)
		{
			// byte中的0被放到array里非常奇怪，凡遇此数均不作处理
			if (b[i] == 0 && i == 0)
				continue;
			// A byte below 0x10 gets a leading "0", so each kept byte yields two lowercase digits.
			// For example, {0x00, 0x0A, 0xFF} gives "0aff".
			if ((b[i] & 0xF0) == 0)
			{
				sb.append("0" + Integer.toHexString(b[i] & 0xFF));
			} else
			{
				sb.append(Integer.toHexString(b[i] & 0xFF));
			}
		}
		return sb.toString();
	}

	// 十六进制串转为二进制串
	private byte[] hexToByte(String s)
	{
		// Reads the text two characters at a time, so "0aff" yields {0x0A, (byte)0xFF}. A non-hex
		// pair is reported and makes the whole result null.
		int len = s.length();
		byte bRet[] = new byte[len / 2];
		String tmpS = "";
		try
		{
			for (int i = 0; i < len;)
			{
				tmpS = s.substring(i, i + 2);
				bRet[i / 2] = (byte) Integer.parseInt(tmpS, 16);
				i += 2;
			}
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			System.out.println("hexToByte:转换的字符串中含有非16进制的字符！");
			bRet = null;
		}
		return bRet;
	}

	public String getCertInfo(String strCert, int certInfoNo)
	{
		String strCertInfo = null;
		// Parses on a fresh instance, so this object's bIn and dIn are not touched by the call.
		X509CertJDK16 xc = new X509CertJDK16();

		if (strCert == null || strCert.length() == 0)
			return null;
		byte[] bCert = this.hexToByte(strCert);
		strCertInfo = xc.getCertInfo(bCert, certInfoNo);

		return strCertInfo;
	}

	public String getCertInfo(byte[] data, int certInfoNo)
	{
		String info = null;
		try
		{
			// A parse failure gives a null structure. The next call then throws while reading its
			// DN, and the catch below turns that into a null result.
			X509CertificateStructure cert = covertCert(data);
			info = getCertInfo(cert, certInfoNo);
		} catch (Exception e)
		{

			e.printStackTrace();
		}
		return info;
	}

	// 获得证书扩展项内容
	public byte[] getExtensionBytes(String oid, X509Extensions exts)
	{
		// Returns the raw contents of the extension's OCTET STRING value, not a decoded structure.
		// It returns null when there are no extensions or none has this OID.
		if (exts != null)
		{
			X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
			if (ext != null)
				return ext.getValue().getOctets();
		}
		return null;
	}

	/**
	 * Item numbers index this table. An OID entry sends the number to the extension branch of
	 * getCertInfo, and a null entry sends it to the fixed-field switch. The table has 113 slots,
	 * so item numbers are 0 to 112.
	 */
	private static int INDEX = 113;
	private static String certItem[] = new String[INDEX];
	static
	{
		// 标准扩展项
		certItem[44] = "2.5.29.15";
		certItem[45] = "2.5.29.31";

		// 电子证书私有扩展项
		certItem[52] = "1.3.6.1.4.1.5315.100.5.1";
		certItem[54] = "1.3.6.1.4.1.5315.100.5.3";
		certItem[57] = "1.3.6.1.4.1.5315.100.2.4";
		certItem[58] = "1.3.6.1.4.1.5315.100.5.4";
		certItem[69] = "1.3.6.1.4.1.5315.100.5.8";
		certItem[70] = "1.3.6.1.4.1.5315.100.5.9";
		certItem[71] = "1.3.6.1.4.1.5315.100.5.11";
		certItem[72] = "1.3.6.1.4.1.5315.100.5.12";
		certItem[74] = "1.3.6.1.4.1.5315.100.2.1";

		// 密钥标识扩展
		certItem[75] = "2.5.29.35";
		certItem[76] = "2.5.29.14";

		// Several numbers share an OID (45 and 79, 75 and 87, 77 and 78), so each pair reads the
		// same extension.
		certItem[77] = "1.3.6.1.5.5.7.1.1";
		certItem[78] = "1.3.6.1.5.5.7.1.1";
		certItem[79] = "2.5.29.31";
		// 私有扩展项
		certItem[81] = "1.2.86.11.7.1"; // AIA
		certItem[83] = "1.2.86.11.7.3"; // 机构（客户）代码，组织机构证书独有
		certItem[84] = "1.2.86.11.7.4"; // 印模信息，单位（个人）证书独有
		certItem[87] = "2.5.29.35";
		// 从下面开始是个人扩展域
		certItem[90] = "2.16.840.1.113731.29";
		certItem[91] = "1.2.156.10197.1.501";
		certItem[92] = "1.2.156.10197.1.301";
		certItem[112] = "2.5.29.17"; // 主体可替换名称
	}

	// 获得证书的各项信息
	//
	// 返回值:如果成功，返回证书的对应内容
	// 如果失败，返回null
	//
	// 说明：
	// 采用Bouncy Castle 开源方案解析证书内容
	@SuppressWarnings("deprecation")
	public String getCertInfo(X509CertificateStructure cert, int certInfoNo)
	{
		HashMap<String, String> subjectDN = getSubjectDN(cert);
		HashMap<String, String> issuerDN = getIssuerDN(cert);
		// Extensions are fetched before the switch. getExtensionBytes accepts a null list, so
		// certificates without extensions still reach the switch.
		X509Extensions exts = cert.getTBSCertificate().getExtensions();
		String info = null;
		try
		{
			// The item number must lie in 0..112. Any other number throws
			// ArrayIndexOutOfBoundsException, which the NullPointerException handler below does
			// not catch.
			if (certItem[certInfoNo] == null)
			{
				switch (certInfoNo)
				{
				case 0:
				{
					info = "V" + Integer.toString(cert.getVersion());
					break;
				}
				case 1:
				{
					// 证书序列号的十六进制串，位数为奇数时前面补0
					info = cert.getSerialNumber().getValue().toString(16);
					if ((info.length() % 2) != 0)
						info = "0" + info;
					break;
				}
				// Items 2 and 3 return the same dotted OID string of the signature algorithm.
				case 3:
				case 2:
				{
					info = cert.getSignatureAlgorithm().getObjectId().getId();
					break;
				}
				case 9:
				{
					// 签发方名称－－CN
					info = issuerDN.get("CN");
					break;
				}
				case 10:
				{
					// 签发方所在组织－－O
					info = issuerDN.get("O");
					break;
				}
				case 11:
				{
					// 签发方所在国别－－C
					info = issuerDN.get("C");
					break;
				}
				case 12:
				{
					// 签发方邮箱－－E
					info = issuerDN.get("E");
					break;
				}
				case 24:
				{
					// 证书使用者组织－－O
					info = subjectDN.get("O");
					break;
				}
				case 25:
				{
					// 证书使用者组织单位－－OU
					info = subjectDN.get("OU");
					break;
				}
				case 29:
				{
					// 证书使用者职位－－T
					info = subjectDN.get("T");
					break;
				}
				case 21:
				{
					// 证书有效期起始日期－－
					info = cert.getStartDate().getTime().substring(0, 14);
					// Keeps the first 14 characters of the time string and rebuilds them as
					// characters 0-8, a space, then 8-10, 10-12 and 12-14 joined by colons. This
					// is the "yyyyMMdd HH:mm:ss" form that main parses back.
					info = info.substring(0, 8).concat(" ").concat(info.substring(8, 10)).concat(":").concat(info.substring(10, 12)).concat(":").concat(info.substring(12, 14));
					break;
				}
				case 22:
				{
					// 证书有效期结束日期－－
					info = cert.getEndDate().getTime().substring(0, 14);
					info = info.substring(0, 8).concat(" ").concat(info.substring(8, 10)).concat(":").concat(info.substring(10, 12)).concat(":").concat(info.substring(12, 14));
					break;
				}
				case 26:
				{
					// 证书使用者省份－－ST
					info = subjectDN.get("ST");
					break;
				}
				case 27:
				{
					// 证书使用者通用名－－CN
					info = subjectDN.get("CN");
					break;
				}
				case 28:
				{
					// 证书使用者地区－－L
					info = subjectDN.get("L");
					break;
				}
				case 33:
				{
					// 证书使用者邮件－－E
					info = subjectDN.get("E");
					// Falls back to the EMAILADDRESS key when the map has no E key.
					if(info==null)
						info = subjectDN.get("EMAILADDRESS");

					break;
				}

				//证书主体单位地址 单位证书组织结构代码等      
				case 34:{
					// Lookups match the map keys exactly, with case, as they were split from the
					// DN string. Item 38 looks its attribute up by dotted OID rather than by name.
					info = subjectDN.get("PostalAddress");
					break;
				}			
				//证书主体 组织结构证书演示  单位证书组织结构代码等      
				case 37:{
					info = subjectDN.get("TelephoneNumber");
					break;
				}		
				//证书主体 单位证书营业执照编号等    
				case 38:{
					info = subjectDN.get("2.5.4.21");
					break;
				}		
				// 证书中包含的公钥信息，16进制格式
				case 39:
				{
					// Items 39 and 40 give identical output: the public key bits as hex, with a
					// leading zero byte dropped by byteToHex.
					info = byteToHex(cert.getSubjectPublicKeyInfo()
							.getPublicKeyData().getBytes());
					break;
				}
				// 证书公钥
				case 40:
				{
					info = byteToHex(cert.getSubjectPublicKeyInfo()
							.getPublicKeyData().getBytes());
					break;
				}
				default:
				{
					info = null;
					break;
				}

				}
			} else
			{

				byte[] tmpb = null;
				switch (certInfoNo)
				{

				// 以下是敏感扩展项，要保留为16进制
				case 44:
				case 75:
				case 76:
				case 87:
				case 90:
				case 91:
				case 92:
				{
					// Kept as hex so that binary content is not turned into text. A missing
					// extension makes byteToHex return null.
					info = byteToHex(getExtensionBytes(certItem[certInfoNo], exts));
					break;
				}
				// 证书吊销列表，需要分析后抽取
				case 45:
				case 79:
				{
					info = new String(
							getExtensionBytes(certItem[certInfoNo], exts));
					int i = info.indexOf("ldap://");
					if (i != -1)
					{
						info = info.substring(i);
						break;
					}
					i = info.indexOf("http://");
					if (i != -1)
					{
						info = info.substring(i);
						break;
					}
					break;
				}
				// 颁发机构信息访问，抽取http地址
				case 77:
				case 78:
				{
					info = new String(
							getExtensionBytes(certItem[certInfoNo], exts));
					int i = info.indexOf("http://");
					if (i != -1)
					{
						info = info.substring(i);
						break;
					}
					break;
				}
				// 手机号码：前两个字节不需要
				case 69:
				case 70:
				case 72:
				{
					tmpb = getExtensionBytes(certItem[certInfoNo], exts);
					// A missing extension makes tmpb.length throw NullPointerException, which is
					// caught below as null.
					info = new String(tmpb, 2, tmpb.length - 2);
					break;
				}
				default:
				{
					// trim() drops leading and trailing chars with codes up to 0x20, so a short
					// tag-and-length prefix such as 0x0C 0x05 before the text is removed too.
					info = new String(
							getExtensionBytes(certItem[certInfoNo], exts))
							.trim();
					break;
				}

				}
			}

		} catch (NullPointerException e)
		{
			// A missing extension or certificate field ends here as null; a missing DN key already
			// yields null without an exception.
			info = null;
		}
		return info;
	}

	// 获得证书的Subject DN项并分解放入HashMap中
	private HashMap<String, String> getSubjectDN(X509CertificateStructure cert)
	{
		// Splits on each ',' that no backslash escapes, then on the first '=', trimming keys but not
		// values and dropping the escapes from values. Repeated keys keep the last value.
		HashMap<String, String> map = new HashMap<String, String>();
		String subject = cert.getSubject().toString();
		// For example, "CN=a\,b,O=x" splits into "CN=a\,b" and "O=x", giving CN mapped to "a,b"
		// and O to "x".
		String[] list = subject.split("(?<!\\\\),");
		for (int i = 0; i < list.length; i++)
		{
			String[] m = list[i].split("=", 2);
			map.put(m[0].trim(), m[1].replaceAll("\\\\(.)", "$1"));
		}
		return map;
	}

	// 获得证书的Issuer DN项并分解放入HashMap中
	private HashMap<String, String> getIssuerDN(X509CertificateStructure cert)
	{
		// Parses the issuer name the same way getSubjectDN parses the subject name.
		HashMap<String, String> map = new HashMap<String, String>();
		String issuer = cert.getIssuer().toString();
		String[] list = issuer.split("(?<!\\\\),");
		for (int i = 0; i < list.length; i++)
		{
			String[] m = list[i].split("=", 2);
			map.put(m[0].trim(), m[1].replaceAll("\\\\(.)", "$1"));
		}
		return map;
	}
	
	/**
	 * Loads a certificate from a fixed path, prints a serial cut from raw offsets, prints each
	 * item 0..112 through the hex path, then parses the validity strings of items 21 and 22 back
	 * into Dates.
	 */
	public static void main(String args[]) 
	{
		X509CertJDK16 x509Cert = new X509CertJDK16();		        
		byte[] buf = {};
		int fLength = 0;
		try {
			String srcFile = "E:\\workspace\\log4jtest\\src\\test\\sign.cer";
						
			try (FileInputStream fis = new FileInputStream(srcFile)) {
				// available() is taken as the file length, and a single read() fills the buffer.
				fLength = fis.available();
				buf = new byte[fLength];
				fis.read(buf, 0, fLength);	
			}
		} catch(Exception e) {
			System.out.println("读证书文件出错!");
			return;
		}
		
		// The byte at offset 14 is read as a length and the bytes after it as the serial. A value
		// above 127 is negative as a Java byte and makes the array allocation throw
		// NegativeArraySizeException.
		final int    OFFSET_CertSerialNumber      = 14;		
		byte lenSerialNumber = buf[OFFSET_CertSerialNumber];						
		//除去长度部分的序列号部分
		byte[] bSerialNumber = new byte[lenSerialNumber];			
		System.arraycopy(buf, OFFSET_CertSerialNumber + 1, bSerialNumber, 0, lenSerialNumber);
		String serialNumber = x509Cert.byteToHex(bSerialNumber);		
		System.out.println("serialNumber=" + serialNumber);
		
		for (int i = 0; i < INDEX; i++) {
			
		
		// Round-trips the buffer through byteToHex and hexToByte, and prints only the items that
		// are not null.
		String info = x509Cert.getCertInfo(x509Cert.byteToHex(buf), i);
		if(info != null)
			    System.out.println("i=" + i +" :" + info);		
		
		}
		//有效期截止日期时间		
		String userendtime = x509Cert.getCertInfo(buf, 22);		
		//有效期起始时间		
		String userstarttime = x509Cert.getCertInfo(buf, 21);

	    // The pattern matches the strings built for items 21 and 22.
	    DateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	    Date endDate = null;
	    Date startDate = null;
	    
	    try
	    {
	    	endDate = df.parse(userendtime);
	    	startDate = df.parse(userstarttime);
	    	

	    }
	    catch(ParseException e)
	    {
	   	 e.printStackTrace();
	   	 System.out.println("证书有效期错误！");
	   	 
	    }
	}


}
