// Stand-in for the game's web API (the game's server, a host): a small HTTP server on loopback.
// It answers the campaign list and the per-placement ad source from api.json beside this file,
// serves the campaigns' images, registers players, takes the ad reports, and keeps what each
// request carried. Run on its own: GameApiServer PORT; point the app at it with the system
// property gameops.api=http://127.0.0.1:PORT.
package gameapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameApiServer {

	/** One request as it reached the server: its path and its form parameters. */
	public static class Request {
		public final String path;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}
	}

	private final HttpServer server;
	private final JSONObject data;
	private final List<Request> requests = new ArrayList<Request>();

	private GameApiServer(int port) throws IOException, JSONException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		data = new JSONObject(read(GameApiServer.class.getResourceAsStream("api.json"))
				.replace("{api}", "http://127.0.0.1:" + server.getAddress().getPort()));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the given port (0 takes a free one). */
	public static GameApiServer start(int port) throws IOException, JSONException {
		return new GameApiServer(port);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests made so far to the path. */
	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(read(exchange.getRequestBody()));
		synchronized (this) {
			requests.add(new Request(path, params));
		}
		System.out.println("game API: " + path + " " + params);
		try {
			if (path.startsWith("/images/")) {
				InputStream image = GameApiServer.class.getResourceAsStream(path.substring("/images/".length()));
				if (image == null) {
					answer(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
				} else {
					answer(exchange, 200, "image/png", image.readAllBytes());
				}
			} else if (path.equals("/v1/ads")) {
				json(exchange, 200, data.getJSONArray("campaigns").toString());
			} else if (path.equals("/v1/placements/get_ad_source")) {
				JSONObject placement = data.getJSONObject("placements").optJSONObject(String.valueOf(params.get("placement")));
				if (placement == null) {
					json(exchange, 404, "{\"error\":\"unknown placement\"}");
				} else {
					json(exchange, 200, placement.toString());
				}
			} else if (path.equals("/v1/players/set")) {
				String playerId = params.get("player_id");
				json(exchange, 200, new JSONObject().put("player_id", playerId != null ? playerId : UUID.randomUUID().toString()).toString());
			} else if (path.startsWith("/v1/events/")) {
				json(exchange, 200, "{}");
			} else {
				json(exchange, 404, "{\"error\":\"unknown path\"}");
			}
		} catch (Exception e) {
			json(exchange, 500, JSONObject.quote(e.toString()));
		}
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		answer(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		GameApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("game API stand-in on " + server.url());
		Thread.currentThread().join();
	}
}
