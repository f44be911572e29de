// Stand-in for Kavana's update server: the address UpdateChecker asks for the latest version.
// It serves one plain text file holding a version number at http://localhost:<port>/kavana/version.txt
// on this machine only (loopback). Run with:  java stubs/update-server/UpdateServer.java [port] [version]
// (defaults 8765 and 1.1, newer than the program's 1.0). Stop it with Ctrl+C.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String version = args.length > 1 ? args[1] : "1.1";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/kavana/version.txt", exchange -> {
			byte[] body = (version + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("update server stand-in: http://localhost:" + port + "/kavana/version.txt -> " + version);
	}
}
