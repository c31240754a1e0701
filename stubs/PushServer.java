/*
 * Stand-in for the push server behind the app's pushUrl (the real one keeps the bindings and
 * pushes to phones; it is not rebuilt here). It listens on 127.0.0.1, prints the path and the
 * form fields of each request (the app's "startpush" binding) and answers with a small JSON reply.
 *
 * Start: java stubs/PushServer.java 8090   (then init the push plugin with pushUrl http://127.0.0.1:8090)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PushServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			for (String pair : body.split("&")) {
				if (!pair.isEmpty()) {
					System.out.println("  " + URLDecoder.decode(pair, StandardCharsets.UTF_8).replaceFirst("=", " = "));
				}
			}
			// Any path or fields get this fixed reply; unlike the real server, no binding is kept.
			byte[] answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		System.out.println("push server stand-in on http://127.0.0.1:" + port);
	}
}
