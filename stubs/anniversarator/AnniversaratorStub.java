/*
 * Stand-in for the outside site anniversarator.com, which these machines can't reach; it is not
 * that site's code. It answers GET /?t=<why>&m=<MM>&d=<DD>&y=<YYYY>&format=text with one line of
 * plain text computed from the query: which birthday or anniversary the date reaches on its next
 * occurrence, and that date. A request that lacks m, d or y, or has one that is not a number of a
 * real date, gets status 400.
 *
 * Start it with: java stubs/anniversarator/AnniversaratorStub.java <port>
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class AnniversaratorStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
			int status = 200;
			String text;
			try {
				// parseInt refuses a missing value as well as one that is not a number.
				LocalDate from = LocalDate.of(Integer.parseInt(query.get("y")), Integer.parseInt(query.get("m")), Integer.parseInt(query.get("d")));
				LocalDate today = LocalDate.now();
				LocalDate next = from.withYear(today.getYear());
				if (next.isBefore(today)) {
					next = from.withYear(today.getYear() + 1);
				}
				text = "The " + ordinal(next.getYear() - from.getYear()) + " " + query.get("t") + " of " + from + " falls on " + next + ".\n";
			} catch (RuntimeException e) {
				status = 400;
				text = "m, d and y must be the numbers of a real date\n";
			}
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Anniversarator stand-in listening on localhost:" + args[0]);
	}

	private static String ordinal(int n) {
		if (n % 100 >= 11 && n % 100 <= 13) {
			return n + "th";
		}
		switch (n % 10) {
		case 1:
			return n + "st";
		case 2:
			return n + "nd";
		case 3:
			return n + "rd";
		default:
			return n + "th";
		}
	}
}
