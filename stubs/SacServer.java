/*
 * Stand-in for the SAC key server, used by the tests and for trying SacClient by hand.
 * It is not the real server: it makes each generation's keys itself, at random, the first time
 * that generation is asked for, and keeps them for as long as it runs.
 *
 * Start it from the project root: java stubs/SacServer.java [port] [generationAgeSeconds]
 * (port 0 or none: a free port). It answers POST /sac/GetCookieKeys, with the header
 * NDS-Generation-Id for one generation and without it for the current one.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SacServer implements HttpHandler {

	public static final String BASE_PATH = "/sac/";

	private static final String GET_COOKIE_KEYS = BASE_PATH + "GetCookieKeys";

	private final SecureRandom random = new SecureRandom();

	/** Signing key and encryption key of each generation asked for so far. */
	private final Map<Integer, byte[][]> keys = new ConcurrentHashMap<Integer, byte[][]>();

	private final long generationAge;

	private final HttpServer server;

	public SacServer(int port, long generationAgeSeconds) throws IOException {
		this.generationAge = generationAgeSeconds * 1000L;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this);
		this.server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body = "";
		if (!"POST".equals(exchange.getRequestMethod())
				|| !GET_COOKIE_KEYS.equals(exchange.getRequestURI().getPath())) {
			status = 404;
		} else {
			String header = exchange.getRequestHeaders().getFirst("NDS-Generation-Id");
			try {
				int generationId = (header == null)
						? (int) ((System.currentTimeMillis() / generationAge) % Integer.MAX_VALUE)
						: Integer.parseInt(header.trim());
				body = keysAsText(generationId);
			} catch (NumberFormatException e) {
				status = 400;
			}
		}
		byte[] bytes = body.getBytes("US-ASCII");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String keysAsText(int generationId) {
		byte[][] generationKeys = keys.get(generationId);
		if (generationKeys == null) {
			byte[][] made = new byte[2][16];
			random.nextBytes(made[0]);
			random.nextBytes(made[1]);
			generationKeys = keys.putIfAbsent(generationId, made);
			if (generationKeys == null) {
				generationKeys = made;
			}
		}
		return "GenerationId=" + generationId + "\r\nSigningKey=" + hex(generationKeys[0])
				+ "\r\nEnDeKey=" + hex(generationKeys[1]);
	}

	private static String hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xFF));
		}
		return builder.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		long generationAge = args.length > 1 ? Long.parseLong(args[1]) : 7200;
		SacServer sacServer = new SacServer(port, generationAge);
		System.out.println("SAC server stand-in listening on http://localhost:" + sacServer.getPort() + BASE_PATH);
	}
}
