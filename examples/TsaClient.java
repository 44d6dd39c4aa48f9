/*
 * Example of the library: stamps a file at a TSA server and verifies the stamp against a CA certificate.
 * Run: java -Djava.library.path=target -cp target/classes examples/TsaClient.java FILE HOST PORT CA_CERT
 */
import com.ixsarex.Function;
import com.ixsarex.GlobalData;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TsaClient
{
	public static void main(String[] args) throws Exception
	{
		// Arguments are FILE, HOST, PORT and CA_CERT in that order; the file and the CA
		// certificate are read whole into memory.
		byte[] data = Files.readAllBytes(Paths.get(args[0])), ca = Files.readAllBytes(Paths.get(args[3]));
		int sha256 = GlobalData.CRYPT_ALGID_SHA256;
		Function f = new Function();
		// The handle from InitEnvironment is passed to the request, verification and detail calls,
		// and ClearEnvironment releases it at the end.
		long h = f.InitEnvironment();
		byte[] req = f.CreateTSRequest(h, data, data.length, sha256, null, 0);
		byte[] resp = f.TS_Send_Receive_buf_Standard(args[1].getBytes(), Integer.parseInt(args[2]), req, req.length, 10);
		// A null response means nothing came back, so decoding is skipped; a null token means the
		// reply held no stamp.
		byte[] token = resp == null ? null : f.Crypt_DecodeTimeStampResp(resp, resp.length);
		if (resp == null)
			System.out.println("no response came from " + args[1] + ":" + args[2]);
		else if (token == null)
			System.out.println("the server granted no time stamp");
		else
		{
			// Type 0 verifies against the raw file bytes; no signer certificate is given, only the
			// CA.
			int rc = f.VerifyTSValidity(h, data, data.length, 0, sha256, token, token.length, null, 0, ca, ca.length);
			System.out.println("return code: " + rc + (rc == GlobalData.STF_TS_OK ? " (STF_TS_OK)" : ""));
			System.out.println("time: " + new String(f.GetTSDetail(h, token, token.length, GlobalData.STF_TIME_OF_STAMP)));
			System.out.println("serial: " + new String(f.GetTSDetail(h, token, token.length, GlobalData.STF_SERIAL_NUM_OF_STAMP)));
			System.out.println("policy: " + new String(f.GetTSDetail(h, token, token.length, GlobalData.STF_POLICY)));
		}
		f.ClearEnvironment(h);
	}
}
