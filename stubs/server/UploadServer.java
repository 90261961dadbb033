// Stand-in for the map upload server, which can't be had here. It keeps each uploaded map in a
// folder of its own (its delete password, its photos and photos.txt with "name longitude latitude"
// lines) and says whether a name is taken. Start: java stubs/server/UploadServer.java [port] [folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {

	/** Serves check, upload and photo under /maptest/ on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port, File root) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/maptest/", exchange -> {
			try {
				reply(exchange, 200, handle(exchange, root));
			} catch (IllegalArgumentException e) {
				reply(exchange, 400, e.getMessage());
			}
		});
		http.start();
		return http;
	}

	static String handle(HttpExchange exchange, File root) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String name = q.getOrDefault("mapname", "");
		if (!name.matches("[A-Za-z0-9_-]{3,32}")) throw new IllegalArgumentException("bad map name");
		File map = new File(root, name);
		File pass = new File(map, "delpass");
		String action = exchange.getRequestURI().getPath().substring("/maptest/".length());
		if (action.equals("check")) return map.exists() ? "taken" : "free";
		if (action.equals("upload")) {
			if (!map.mkdirs()) throw new IllegalArgumentException("map name taken");
			Files.writeString(pass.toPath(), q.getOrDefault("delpass", ""));
			return "ok";
		}
		if (action.equals("photo")) {
			if (!pass.exists() || !Files.readString(pass.toPath()).equals(q.get("delpass"))) throw new IllegalArgumentException("wrong map or delete password");
			String file = new File(q.getOrDefault("name", "")).getName();
			Files.copy(exchange.getRequestBody(), new File(map, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.writeString(new File(map, "photos.txt").toPath(), file + " " + Double.parseDouble(q.get("lon")) + " " + Double.parseDouble(q.get("lat")) + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return "ok";
		}
		throw new IllegalArgumentException("unknown request " + action);
	}

	static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		File root = new File(args.length > 1 ? args[1] : "uploads");
		root.mkdirs();
		HttpServer http = start(port, root);
		System.out.println("Upload server on http://127.0.0.1:" + http.getAddress().getPort() + "/maptest/ keeping maps in " + root.getAbsolutePath());
	}
}
