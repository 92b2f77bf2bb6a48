package com.ralvivel.stockwatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of tweets from the Twitter search, either about a stock or for a query taken
 * from a tweet's links. Failures are thrown; a reply without tweets gives an empty list.
 */
public class TwitterLoader {

	private static final String serverLink = "https://api.twitter.com/1.1/search/tweets.json";
	private static final int COUNT = 20;

	private String symbol;
	private String name;
	private Boolean searchName = true;
	private Boolean sharpSymbol = true;
	private Boolean dollarSymbol = true;
	private Boolean englishOnly = true;
	private long maxId = 0;
	private String query;

	/**
	 * Searches $SYMBOL, #SYMBOL and "name", as the flags ask. maxId is passed on as max_id when
	 * above 0 (the search then returns that id and older ones).
	 */
	public TwitterLoader(String symbol, String name, Boolean searchName, Boolean sharpSymbol,
			Boolean dollarSymbol, Boolean englishOnly, long maxId) {
		this.symbol = symbol;
		this.name = name;
		this.searchName = searchName;
		this.sharpSymbol = sharpSymbol;
		this.dollarSymbol = dollarSymbol;
		this.englishOnly = englishOnly;
		this.maxId = maxId;
	}

	/**
	 * The query is already URL encoded ("from%3Auser", "%23tag") and is sent as it is.
	 */
	public TwitterLoader(String query, Boolean englishOnly, long maxId) {
		this.query = query;
		this.englishOnly = englishOnly;
		this.maxId = maxId;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Returns the tweets in the order of the reply. A non-200 reply throws IOException, and a
	 * reply that is not the expected JSON throws JSONException.
	 */
	public ArrayList<Tweet> getTweet() throws Exception {
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();

		URL url = new URL(buildLink());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Twitter search answered " + responseCode);
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] sBuffer = new byte[512];
			int readBytes = 0;
			while ((readBytes = in.read(sBuffer)) != -1) {
				buf.write(sBuffer, 0, readBytes);
			}
			in.close();

			JSONObject result = new JSONObject(buf.toString("UTF-8"));
			JSONArray statuses = result.getJSONArray("statuses");
			for (int i = 0; i < statuses.length(); i++) {
				JSONObject status = statuses.getJSONObject(i);
				JSONObject user = status.optJSONObject("user");
				JSONObject metadata = status.optJSONObject("metadata");

				String screenName = user != null ? user.optString("screen_name") : "";
				String userName = user != null ? user.optString("name") : "";
				// The list shows only non-"recent" types, so a missing type counts as recent.
				String resultType = metadata != null ? metadata.optString("result_type", "recent") : "recent";

				tweets.add(new Tweet(status.getLong("id"), status.optString("text"), resultType,
						status.optString("created_at"), screenName, userName));
			}
		} finally {
			connection.disconnect();
		}

		return tweets;
	}

	private String buildLink() throws Exception {
		String q;
		if (query != null) {
			q = query;
		} else {
			ArrayList<String> terms = new ArrayList<String>();
			if (dollarSymbol != null && dollarSymbol) {
				terms.add("$" + symbol);
			}
			if (sharpSymbol != null && sharpSymbol) {
				terms.add("#" + symbol);
			}
			if (searchName != null && searchName && name != null && name.trim().length() > 0) {
				terms.add("\"" + name.trim() + "\"");
			}
			// With every option off the plain symbol is searched.
			if (terms.size() == 0) {
				terms.add(symbol);
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < terms.size(); i++) {
				if (i > 0) {
					sb.append(" OR ");
				}
				sb.append(terms.get(i));
			}
			// Spaces are sent as %20 rather than "+".
			q = URLEncoder.encode(sb.toString(), "UTF-8").replace("+", "%20");
		}

		String link = serverLink + "?q=" + q + "&count=" + COUNT + "&result_type=mixed";
		if (englishOnly != null && englishOnly) {
			link += "&lang=en";
		}
		if (maxId > 0) {
			link += "&max_id=" + maxId;
		}
		return link;
	}
}
