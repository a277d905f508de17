/*
 * Appends the parameters added so far to the url as a query, opens an HttpURLConnection and reads
 * the whole answer body into a string. Parameters accumulate and are never cleared, so a second
 * execute sends them all again plus any new ones. getResponse stays null until an execute has read
 * a body.
 */
package is.dorrezo.savage.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends a request with its parameters to one url and keeps the body of the answer.
 */
public class RestClient {

	private String url;
	/**
	 * Kept in insertion order; a repeated name is sent each time.
	 */
	private ArrayList<String[]> params = new ArrayList<String[]>();
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	/**
	 * Sends the parameters UTF-8 url-encoded in the query string. Throws on a failed connection
	 * and, through getInputStream, on an HTTP error status.
	 */
	public void execute(RequestMethod method) throws Exception {
		StringBuilder query = new StringBuilder();
		for (String[] param : params) {
			// The url must not carry a query already, since the first parameter always opens one
			// with '?'; a null name or value throws here. Example: name=Jón Þórsson then
			// msisdn=555 give ?name=J%C3%B3n+%C3%9E%C3%B3rsson&msisdn=555.
			query.append(query.length() == 0 ? "?" : "&")
				.append(URLEncoder.encode(param[0], "UTF-8")).append("=")
				.append(URLEncoder.encode(param[1], "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		connection.setRequestMethod(method.name());
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			response = body.toString("UTF-8");
		} finally {
			// Runs also when connecting or reading throws; response then keeps its previous value.
			connection.disconnect();
		}
	}

	public String getResponse() {
		return response;
	}
}
