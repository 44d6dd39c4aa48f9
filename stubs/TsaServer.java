/*
 * Stand-in TSA server, for a real one cannot be had here: serves HTTP POST on 127.0.0.1 at the port given
 * and answers each time-stamp request through Function.addstamp with the PKCS#12 file and password given.
 * Run: java -Djava.library.path=target -cp target/classes stubs/TsaServer.java PORT P12_FILE PASSWORD
 */
import com.ixsarex.Function;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class TsaServer
{
	public static void main(String[] args) throws Exception
	{
		byte[] p12 = Files.readAllBytes(Paths.get(args[1])), pwd = args[2].getBytes("UTF-8");
		// addstamp reads the password right after the PKCS#12
		byte[] pfx = Arrays.copyOf(p12, p12.length + pwd.length);
		System.arraycopy(pwd, 0, pfx, p12.length, pwd.length);
		Function f = new Function();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			byte[] req = x.getRequestBody().readAllBytes();
			byte[] resp = f.addstamp(req, req.length, null, 0, 0, pfx, p12.length, pwd.length, 0);
			if (resp == null)
				x.sendResponseHeaders(500, -1);
			else
			{
				x.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				x.sendResponseHeaders(200, resp.length);
				x.getResponseBody().write(resp);
			}
			x.close();
		});
		server.start();
		System.out.println("TsaServer listening on 127.0.0.1:" + args[0]);
	}
}
