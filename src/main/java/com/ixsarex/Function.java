package com.ixsarex;

/**
 * Java side of the native libTsaApiJni API. The long EnvHandle these methods take is the value
 * InitEnvironment returns, and ClearEnvironment is its matching clear call.
 */
public class Function {

	static {

		// Every native method below needs this library loaded first. If it cannot be found, class
		// initialization throws UnsatisfiedLinkError.
		System.loadLibrary("TsaApiJni"); // 加载libTsaApiJni

	}

	/*
	 * interface for initialize the environment
	 */
	public native long InitEnvironment();

	/*
	 * interface for clear the environment
	 */
	public native int ClearEnvironment(long EnvHandle);

	/*
	 * interface for Create a TimeStamp Reqest
	 */
	public native byte[] CreateTSRequest(long EnvHandle, byte[] InData,
			int InLen, int hashAlgId, byte[] policy, int nonce);

	/*
	 * interface for send request to server
	 * 
	 * @param: byte[] ip : the ip address of server int Port : the listen port
	 * of server byte[] Sendbuf : the request msg byte[Sendbuflen] int
	 * Sendbuflen : the request msg's length int Timeout : the timeout(second)
	 * 
	 * @return: byte[] Recebuf : the response msg from server.
	 */
	public byte[] TS_Send_Receive_buf_Standard(byte[] ip, int Port,
			byte[] Sendbuf, int Sendbuflen, int Timeout) {
		// 复制ip并在末尾追加一个0字节
		byte[] newip = new byte[ip.length + 1];
		// New Java arrays are zero-filled, so the last byte stays 0. For example, a 9-byte ip
		// becomes 10 bytes ending in 0.
		System.arraycopy(ip, 0, newip, 0, ip.length);
		// Sendbuflen and the other arguments pass through unchanged; only ip gains the trailing
		// byte.
		return TS_Send_Receive_buf_Standard_to(newip, Port, Sendbuf, Sendbuflen,
				Timeout);
	}

	public native byte[] TS_Send_Receive_buf_Standard_to(byte[] ip, int Port,
			byte[] Sendbuf, int Sendbuflen, int Timeout);

	public native byte[] addstamp(byte[] reqinfo, int reqlen, byte[] respinfo,
			int resplen, int signflag, byte[] pfxCert, int certlen,
			int pwdlen, int pwdflag);

	public native int VerifyTSValidity(long EnvHandle, byte[] Data, int ndata,
			int type, int algid, byte[] tsToken, int lenToken, byte[] signCert,
			int lenCert, byte[] caCertChain, int lenCaCertChain);

	public native byte[] GetTSInfo(long EnvHandle, byte[] tsToken, int lenToken);

	public native byte[] GetTSDetail(long EnvHandle, byte[] tsToken, int lenToken, int tsfield);

	public native int VerifyTSValidityHaveData(long EnvHandle, byte[] Data,
			int ndata, byte[] tsToken, int lenToken, int type, int algid,
			byte[] signCert, int lenCert, byte[] caCertChain,
			int lenCaCertChain, byte[] crl, int lenCrl);

	/*
	 * 使用该接口来解析时间戳回复信息。
	 */
	public native byte[] Crypt_DecodeTimeStampResp(byte[] tsToken, int lenToken);

	
	
}
