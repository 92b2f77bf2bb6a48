/*
 * Stand-in for every server the app talks to: the quote CSV, the per-symbol quote fallback, the
 * symbol lookup, the news RSS, the market tables, the chart image, the tweet search and the
 * feedback form. One small program on 127.0.0.77, ports 80 (http) and 443 (https); stubs/hosts
 * maps the app's host names here. Every reply is computed from the request, the data files beside
 * this one and the clock. The chart is a renderer, so it answers with a plain PNG.
 *
 * Usage: java stubs/server/StubServer.java DATA_DIR FEEDBACK_LOG [KEYSTORE]
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {

	static final String ADDRESS = "127.0.0.77";
	static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

	static final Map<String, String> TYPE_CODES = Map.of("Equity", "S", "ETF", "E", "Index", "I", "Currency", "C");

	static List<Instrument> instruments;
	static List<String[]> headlines;
	static List<String[]> tweets;
	static Path feedbackLog;

	record Instrument(String symbol, String name, String exchange, String exchangeShown, String type, String last,
			String prevClose, String volume, String averageVolume, String marketCap, String low52, String high52,
			String pe, String eps, String dividend, List<String> markets) {
		double lastValue() { return Double.parseDouble(last); }
		double change() { return lastValue() - Double.parseDouble(prevClose); }
		double percent() { return 100 * change() / Double.parseDouble(prevClose); }
		double open() { return Double.parseDouble(prevClose) + change() * 0.3; }
		int decimals() { return last.length() - last.indexOf('.') - 1; }
		boolean traded() { return type.equals("Equity") || type.equals("ETF"); }
	}

	record Request(String method, String host, String path, Map<String, String> query, String rawQuery, String body) {}

	record Response(int status, String type, byte[] body) {
		static Response text(String type, String body) {
			return new Response(200, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		feedbackLog = Path.of(args[1]);
		instruments = rows(dir.resolve("instruments.txt")).stream().map(f -> new Instrument(f[0], f[1], f[2], f[3],
				f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14],
				List.of(f.length > 15 ? f[15].trim().split(" ") : new String[0]))).collect(Collectors.toList());
		headlines = rows(dir.resolve("headlines.txt"));
		tweets = rows(dir.resolve("tweets.txt"));

		InetAddress address = InetAddress.getByName(ADDRESS);
		listen(new ServerSocket(80, 50, address));
		if (args.length > 2) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Path.of(args[2]))) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			listen(tls.getServerSocketFactory().createServerSocket(443, 50, address));
		}
		System.out.println("stub server listening on " + ADDRESS);
	}

	static List<String[]> rows(Path file) throws IOException {
		return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
				.filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\\|", -1))
				.collect(Collectors.toList());
	}

	static void listen(ServerSocket server) {
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		acceptor.start();
	}

	/* Reads one request (request line, headers, body by Content-Length), answers it and closes. */
	static void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			if (requestLine.length < 2) {
				return;
			}
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String target = requestLine[1];
			int question = target.indexOf('?');
			String rawQuery = question < 0 ? "" : target.substring(question + 1);
			Request request = new Request(requestLine[0], headers.getOrDefault("host", "").replaceAll(":\\d+$", ""),
					question < 0 ? target : target.substring(0, question), form(rawQuery), rawQuery,
					new String(body, StandardCharsets.UTF_8));
			Response response;
			try {
				response = answer(request);
			} catch (RuntimeException e) {
				e.printStackTrace();
				response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			System.out.println(request.method() + " " + request.host() + target + " -> " + response.status());
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + response.status() + (response.status() == 200 ? " OK" : " Error")
					+ "\r\nContent-Type: " + response.type() + "\r\nContent-Length: " + response.body().length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(response.body());
			out.flush();
		} catch (IOException e) {
			System.out.println("connection dropped: " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/* Splits a query or form body at "&" and its first "=", decoding each value. */
	static Map<String, String> form(String raw) {
		Map<String, String> values = new HashMap<>();
		for (String pair : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				values.put(pair.substring(0, equals), decode(pair.substring(equals + 1)));
			}
		}
		return values;
	}

	static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	static Response answer(Request request) throws IOException {
		String path = request.path();
		if (path.equals("/d/quotes.csv")) {
			return quotes(request.rawQuery());
		} else if (path.equals("/finance/info")) {
			return info(request.query().getOrDefault("q", ""));
		} else if (path.endsWith("/autoc")) {
			return lookup(request.query());
		} else if (path.equals("/rss/headline")) {
			return news(request.query().getOrDefault("s", ""));
		} else if (path.matches("/(actives|gainers|losers)")) {
			return marketTable(request.host(), path.substring(1), request.query().getOrDefault("e", ""));
		} else if (path.endsWith("/big.chart")) {
			return chart(request.query());
		} else if (path.equals("/1.1/search/tweets.json")) {
			return searchTweets(request.query());
		} else if (path.endsWith("/sbmt.php") && request.method().equals("POST")) {
			return feedback(request.body());
		}
		return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static Instrument find(String symbol) {
		for (Instrument instrument : instruments) {
			if (instrument.symbol().equalsIgnoreCase(symbol)) {
				return instrument;
			}
		}
		return null;
	}

	static String number(double value, int decimals, String sign) {
		String pattern = decimals == 0 ? "0" : "0." + "0".repeat(decimals);
		String text = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
		return value > 0 ? sign + text : text;
	}

	static String clock(String pattern, TimeZone zone, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date(millis));
	}

	/* /d/quotes.csv?s=A+B&f=CODES: a row per symbol with the fields of f in their order. */
	static Response quotes(String rawQuery) {
		Map<String, String> raw = new HashMap<>();
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			raw.put(pair.substring(0, Math.max(equals, 0)), pair.substring(equals + 1));
		}
		List<String> codes = new ArrayList<>();
		java.util.regex.Matcher code = java.util.regex.Pattern.compile("[a-z][0-9]?").matcher(raw.getOrDefault("f", ""));
		while (code.find()) {
			codes.add(code.group());
		}
		StringBuilder csv = new StringBuilder();
		long now = System.currentTimeMillis();
		for (String requested : raw.getOrDefault("s", "").split("\\+")) {
			String symbol = decode(requested);
			Instrument instrument = symbol.contains(":") ? null : find(symbol);
			String shown = symbol.contains(":") ? symbol.substring(symbol.indexOf(':') + 1) : symbol;
			List<String> fields = new ArrayList<>();
			for (String c : codes) {
				fields.add(c.equals("s") ? quoted(shown) : c.equals("n") && instrument == null ? quoted("N/A")
						: instrument == null ? "N/A" : csvField(c, instrument, now));
			}
			csv.append(String.join(",", fields)).append("\r\n");
		}
		return Response.text("text/csv", csv.toString());
	}

	static String quoted(String text) {
		return "\"" + text + "\"";
	}

	static String csvField(String code, Instrument i, long now) {
		int d = i.decimals();
		String time = clock("h:mma", NEW_YORK, now).toLowerCase();
		String low = number(Math.min(i.open(), i.lastValue()), d, "");
		String high = number(Math.max(i.open(), i.lastValue()), d, "");
		double unit = Math.pow(10, -d);
		switch (code) {
		case "n": return quoted(i.name());
		case "l": return quoted(time + " - " + i.last());
		case "l1": return i.last();
		case "t1": return quoted(time);
		case "d1": return quoted(clock("M/d/yyyy", NEW_YORK, now));
		case "c1": return quoted(number(i.change(), d, "+"));
		case "p2": return quoted(number(i.percent(), 2, "+") + "%");
		case "o": return number(i.open(), d, "");
		case "p": return i.prevClose();
		case "v": return i.volume();
		case "a2": return i.averageVolume();
		case "j1": return i.marketCap();
		case "m": return quoted(low + " - " + high);
		case "w": return quoted(i.low52() + " - " + i.high52());
		case "b": return i.traded() ? number(i.lastValue() - unit, d, "") : "N/A";
		case "a": return i.traded() ? number(i.lastValue() + unit, d, "") : "N/A";
		case "r": return i.pe();
		case "e": return i.eps();
		case "d": return i.dividend();
		case "y": return i.dividend().equals("N/A") ? "N/A"
				: number(100 * Double.parseDouble(i.dividend()) / i.lastValue(), 2, "");
		case "x": return quoted(i.exchange());
		default: return "N/A";
		}
	}

	/* /finance/info?q=SYMBOL: the per-symbol fallback, "// [ {...} ]", or "// []" when unknown. */
	static Response info(String q) {
		Instrument i = find(q);
		if (i == null && q.startsWith(".")) {
			i = find("^" + q.substring(1));
		}
		if (i == null) {
			return Response.text("text/plain", "// []");
		}
		long now = System.currentTimeMillis();
		DecimalFormat grouped = new DecimalFormat("#,##0." + "0".repeat(i.decimals()), DecimalFormatSymbols.getInstance(Locale.US));
		String json = "{" + pair("t", i.symbol()) + "," + pair("name", i.name()) + "," + pair("l", grouped.format(i.lastValue()))
				+ "," + pair("ltt", clock("h:mma z", NEW_YORK, now)) + "," + pair("lt", clock("MMM dd, h:mma z", NEW_YORK, now))
				+ "," + pair("c", number(i.change(), i.decimals(), "+")) + "," + pair("cp", number(i.percent(), 2, ""))
				+ "," + pair("op", grouped.format(i.open())) + "," + pair("vo", i.volume()) + "," + pair("avvo", i.averageVolume())
				+ "," + pair("hi52", i.high52()) + "," + pair("lo52", i.low52()) + "}";
		return Response.text("text/plain", "// [ " + json + " ]");
	}

	static String pair(String key, Object value) {
		if (value instanceof Number) {
			return "\"" + key + "\":" + value;
		}
		String text = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
		return "\"" + key + "\":\"" + text + "\"";
	}

	/* /autoc?query=TEXT&callback=NAME: the rows whose symbol or name holds the text, as JSONP. */
	static Response lookup(Map<String, String> query) {
		String text = query.getOrDefault("query", "").toLowerCase();
		List<String> results = new ArrayList<>();
		for (Instrument i : instruments) {
			if (!text.isEmpty() && !i.symbol().contains(":")
					&& (i.symbol().toLowerCase().contains(text) || i.name().toLowerCase().contains(text))) {
				results.add("{" + pair("symbol", i.symbol()) + "," + pair("name", i.name()) + "," + pair("exch", i.exchange())
						+ "," + pair("type", TYPE_CODES.get(i.type())) + "," + pair("exchDisp", i.exchangeShown())
						+ "," + pair("typeDisp", i.type()) + "}");
			}
		}
		return Response.text("text/javascript", query.getOrDefault("callback", "callback")
				+ "({\"ResultSet\":{\"Query\":\"" + text + "\",\"Result\":[" + String.join(",", results) + "]}})");
	}

	/* /rss/headline?s=SYMBOL: the symbol's headlines, newest first, or the not-found feed. */
	static Response news(String symbol) {
		StringBuilder items = new StringBuilder();
		long now = System.currentTimeMillis();
		headlines.stream().filter(h -> h[0].equalsIgnoreCase(symbol))
				.sorted(Comparator.comparingInt(h -> Integer.parseInt(h[1])))
				.forEach(h -> items.append("<item><title>").append(xml(h[2])).append("</title><link>").append(xml(h[4]))
						.append("</link><description>").append(xml(h[3])).append("</description><pubDate>")
						.append(clock("EEE, dd MMM yyyy HH:mm:ss z", TimeZone.getTimeZone("GMT"),
								now - Integer.parseInt(h[1]) * 3600000L))
						.append("</pubDate></item>"));
		if (items.length() == 0) {
			items.append("<item><title>Yahoo! Finance: RSS feed not found</title><link>http://finance.yahoo.com/</link>"
					+ "<description></description><pubDate>" + clock("EEE, dd MMM yyyy HH:mm:ss z",
							TimeZone.getTimeZone("GMT"), now) + "</pubDate></item>");
		}
		return Response.text("application/rss+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>Headlines for " + xml(symbol) + "</title>" + items + "</channel></rss>");
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/* /actives|gainers|losers?e=MARKET: the market's rows in a table, numbers as the host's country writes them. */
	static Response marketTable(String host, String list, String market) {
		String country = host.contains(".") ? host.substring(0, host.indexOf('.')) : "";
		char decimal = List.of("de", "fr", "es", "it", "br", "ar").contains(country) ? ',' : '.';
		char grouping = country.equals("fr") ? ' ' : decimal == ',' ? '.' : ',';
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
		symbols.setDecimalSeparator(decimal);
		symbols.setGroupingSeparator(grouping);
		List<Instrument> rows = instruments.stream().filter(i -> i.markets().contains(market)).collect(Collectors.toList());
		if (list.equals("actives")) {
			rows.sort(Comparator.comparingLong((Instrument i) -> Long.parseLong(i.volume())).reversed());
		} else {
			boolean gainers = list.equals("gainers");
			rows.removeIf(i -> gainers ? i.change() <= 0 : i.change() >= 0);
			rows.sort(Comparator.comparingDouble((Instrument i) -> gainers ? -i.percent() : i.percent()));
		}
		String time = country.equals("ca") ? clock("h:mma", NEW_YORK, System.currentTimeMillis()).toLowerCase()
				: clock("HH:mm", NEW_YORK, System.currentTimeMillis());
		StringBuilder html = new StringBuilder("<html><body><div class=\"yfitabsc\"><table><tbody>");
		for (Instrument i : rows) {
			DecimalFormat price = new DecimalFormat("#,##0." + "0".repeat(i.decimals()), symbols);
			// only a fall is marked, by its red style
			String b = i.change() < 0 ? "<b style=\"color:#cc0000;\">" : "<b>";
			String change = i.change() == 0 ? "<td>0</td>"
					: "<td><span>" + b + price.format(Math.abs(i.change())) + "</b></span> <span>" + b
							+ "(" + new DecimalFormat("0.00", symbols).format(Math.abs(i.percent())) + "%)</b></span></td>";
			html.append("<tr><td><b><a href=\"/q?s=").append(i.symbol()).append("\">").append(i.symbol()).append("</a></b></td><td>")
					.append(xml(i.name())).append("</td><td><b><span>").append(price.format(i.lastValue()))
					.append("</span></b> <nobr><span>").append(time).append("</span></nobr></td>").append(change)
					.append("<td><span>").append(new DecimalFormat("#,##0", symbols).format(Long.parseLong(i.volume())))
					.append("</span></td></tr>");
		}
		return Response.text("text/html", html.append("</tbody></table></div></body></html>").toString());
	}

	/* /big.chart?symb=SYMBOL&...: a plain PNG, a line from the previous close to the last trade. */
	static Response chart(Map<String, String> query) throws IOException {
		Instrument i = find(query.getOrDefault("symb", ""));
		if (i == null) {
			i = find(query.getOrDefault("symb", "") + "=X");
		}
		BufferedImage image = new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 240);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(20, 20, 360, 200);
		if (i != null) {
			g.setColor(i.change() < 0 ? new Color(0xcc0000) : new Color(0x008800));
			g.setStroke(new BasicStroke(3));
			g.drawLine(20, 120, 380, i.change() < 0 ? 180 : i.change() > 0 ? 60 : 120);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Response(200, "image/png", png.toByteArray());
	}

	/* /1.1/search/tweets.json?q=&count=&lang=&max_id=: matching tweets, newest first. */
	static Response searchTweets(Map<String, String> query) {
		// No Authorization header is read or checked, so any request gets results in this stub,
		// unlike the real tweet search, which refuses requests that carry no OAuth credentials.
		List<String> terms = List.of(query.getOrDefault("q", "").split(" OR "));
		String lang = query.get("lang");
		long maxId = Long.parseLong(query.getOrDefault("max_id", "0"));
		// The count is used as given, with no upper bound, whereas the real search returns at most
		// 100 statuses per request however large the count is.
		int count = Integer.parseInt(query.getOrDefault("count", "15"));
		long now = System.currentTimeMillis();
		List<String> statuses = tweets.stream()
				.filter(t -> lang == null || t[4].equals(lang))
				.filter(t -> maxId <= 0 || Long.parseLong(t[0]) <= maxId)
				.filter(t -> terms.stream().anyMatch(term -> matches(term.trim(), t)))
				.sorted(Comparator.comparingLong((String[] t) -> Long.parseLong(t[0])).reversed())
				.limit(count)
				.map(t -> "{" + pair("id", Long.parseLong(t[0])) + "," + pair("id_str", t[0]) + "," + pair("text", t[6])
						+ "," + pair("created_at", clock("EEE MMM dd HH:mm:ss Z yyyy", TimeZone.getTimeZone("UTC"),
								now - Integer.parseInt(t[1]) * 60000L))
						+ ",\"user\":{" + pair("screen_name", t[2]) + "," + pair("name", t[3]) + "}"
						+ ",\"metadata\":{" + pair("result_type", t[5]) + "," + pair("iso_language_code", t[4]) + "}}")
				.collect(Collectors.toList());
		// The reply holds only the statuses array, whereas the real search response also carries a
		// search_metadata object beside it.
		return Response.text("application/json", "{\"statuses\":[" + String.join(",", statuses) + "]}");
	}

	static boolean matches(String term, String[] tweet) {
		if (term.startsWith("from:")) {
			return tweet[2].equalsIgnoreCase(term.substring(5));
		}
		String words = term.replace("\"", "").toLowerCase();
		return !words.isEmpty() && tweet[6].toLowerCase().contains(words);
	}

	/* POST /sbmt.php: decodes the form and appends it to the feedback log. */
	static Response feedback(String body) throws IOException {
		Map<String, String> fields = form(body);
		String entry = "email: " + fields.get("email") + "\nsubject: " + fields.get("subject") + "\nmessage: "
				+ fields.get("message") + "\n----\n";
		synchronized (StubServer.class) {
			Files.writeString(feedbackLog, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return Response.text("text/plain", "OK");
	}
}
