package com.daldavel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the maker's servers: one plain HTTP server on 127.0.0.1. The code's STAGING server
 * URLs are plain http, and start() points the JVM's http proxy at this server, so their requests
 * arrive here unchanged (host and path) and are answered by the route registered for host + path,
 * from the request itself. Unknown routes answer 404.
 */
public class StandInServer {

	/** Answers one request with a JSON (or page) body; the status is 200. */
	public interface Route {
		String answer(String method, URI uri, String body) throws Exception;
	}

	private static final Map<String, Route> routes = new HashMap<>();
	private static HttpServer server = null;

	public static void route(String hostAndPath, Route route) {
		routes.put(hostAndPath, route);
	}

	/** Starts the server once and sends this JVM's http requests to it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			// Each server's routes are registered here.
			AdultAuthStandIn.register();
			IapGatewayStandIn.register();
			CouponStandIn.register();
			PromotionStandIn.register();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					answer(exchange);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Route route = routes.get(host + uri.getPath());
		int status = 200;
		String reply;
		try {
			if (route == null) {
				status = 404;
				reply = "{}";
			} else {
				reply = route.answer(exchange.getRequestMethod(), uri, read(exchange.getRequestBody()));
			}
		} catch (Exception e) {
			status = 500;
			reply = "{\"error\":\"" + e + "\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/html" : "application/json");
		if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
			exchange.getResponseHeaders().set("Connection", "close");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
