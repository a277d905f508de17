// Stand-in for the configuration backend, this product's own server, which can't be had here.
// It keeps people in memory and listens where the string configurl points.
// Run: java stubs/ConfigServer.java

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ConfigServer {

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		SecureRandom random = new SecureRandom();
		Map<String, String> keys = new HashMap<String, String>();

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/config", exchange -> {
			// name, other and msisdn, and PersonId with key for a person already stored
			Map<String, String> params = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}

			String answer = null;
			synchronized (keys) {
				String id = params.get("PersonId");
				if (id == null) {
					id = String.valueOf(keys.size() + 1);
					keys.put(id, Long.toHexString(random.nextLong()));
					params.put("key", keys.get(id));
				}
				if (keys.containsKey(id) && keys.get(id).equals(params.get("key"))) {
					answer = id + " " + keys.get(id) + "\n";
					out.println(id + ": name=" + params.get("name") + ", other=" + params.get("other")
						+ ", msisdn=" + params.get("msisdn"));
				}
			}

			byte[] body = (answer == null ? "wrong PersonId or key\n" : answer).getBytes("UTF-8");
			exchange.sendResponseHeaders(answer == null ? 403 : 200, body.length);
			try (OutputStream stream = exchange.getResponseBody()) {
				stream.write(body);
			}
		});
		server.start();
		out.println("Listening on http://localhost:8765/config");
	}
}
