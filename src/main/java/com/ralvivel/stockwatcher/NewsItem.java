/*
 * Holds one headline whose four strings are set once by the constructor and only read back through
 * the getters, so an item never changes after it is built.
 */
package com.ralvivel.stockwatcher;

/**
 * One headline of a symbol's RSS feed.
 */
public class NewsItem {

	private final String title;
	private final String description;
	private final String pubDate;
	private final String link;

	public NewsItem(String title, String description, String pubDate, String link) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}
}
