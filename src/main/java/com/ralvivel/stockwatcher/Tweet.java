/*
 * Holds one tweet-style message and derives two views of it once, at construction: a relative age
 * string, and styled text together with a list of links. The constructor parses createdAt with a
 * Twitter-style pattern, falling back to the current time, and passes the result to
 * RelativeDateFormat. It then calls formatText, which splits the text on spaces, colours hashtags,
 * mentions and http links blue, and records a ReferenceLink for each, plus one for the author.
 * Getters return these precomputed results.
 */
package com.ralvivel.stockwatcher;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Tweet {
	private String text;
	private String type;
	private String createdAt;
	private String createdAtAgo;
	private String fromUser;
	private String userName;
	private long id;

	private SpannableStringBuilder formatedText;
	private ArrayList<ReferenceLink> refLinks;

	/**
	 * Target of one tappable item: internal links carry a URL-encoded search query, with %23
	 * standing for # and %3A for a colon, while external ones carry a web address.
	 */
	public class ReferenceLink {
		public String type; // internal|external
		public String title;
		public String link;

		public ReferenceLink(String type, String title, String link) {
			this.type = type;
			this.title = title;
			this.link = link;
		}
	}

	/**
	 * Created on first use and shared by all instances; Locale.US fixes the English day and month
	 * names the pattern expects, whatever the device language.
	 */
	private static SimpleDateFormat sdf = null;

	public Tweet(long id, String text, String type, String createdAt,
			String fromUser, String userName) {
		this.text = text;
		this.type = type;
		this.createdAt = createdAt;
		this.fromUser = fromUser;
		this.userName = userName;
		this.id = id;
		
		Date publishDate;
		try {
			if (Tweet.sdf == null) {
				Tweet.sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			}
			publishDate = Tweet.sdf.parse(createdAt);
		} catch (ParseException e) {
			// An unparsable date counts as now, so the age shown is that of a just-posted message.
			publishDate = new Date();
		}			
		this.createdAtAgo = RelativeDateFormat.format(publishDate);

		formatText();
	}

	private void formatText() {
		// Rebuilt on each call; the author link is always first.
		refLinks = new ArrayList<>();
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// Html.fromHtml turns the b tags into bold; the whole prefix, name plus colon and space,
		// is then coloured blue.
		SpannableString spannabletext = new SpannableString(
				Html.fromHtml("<b>" + this.fromUser + ":</b> "));
		spannabletext.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
				spannabletext.length(), 0);
		ssb.append(spannabletext);

		ReferenceLink ref = new ReferenceLink("internal", "@" + this.fromUser,
				"from%3A" + this.fromUser);

		refLinks.add(ref);

		// Splitting on single spaces keeps empty words between doubled spaces, and the words are
		// rejoined with one space each, so inner spacing survives.
		String[] textArray = this.text.split(" ");

		for (int i = 0; i < textArray.length; i++) {
			// Each word is decoded as HTML on its own, so entities such as &amp; show as their
			// characters.
			SpannableString sb = new SpannableString(
					Html.fromHtml(textArray[i]));
			// Length above 1 skips a lone # or @. The trimming below changes only the word in
			// textArray, which is used for the link, while the displayed sb keeps the punctuation:
			// "#AAPL," shows as "#AAPL," but links to the query %23AAPL.
			if (textArray[i].startsWith("#") && textArray[i].length() > 1) {
				sb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, sb.length(),
						0);

				// Remove trailing ":", "." or ","
				if (textArray[i].endsWith(":") || textArray[i].endsWith(".")
						|| textArray[i].endsWith(",")) {
					textArray[i] = textArray[i].substring(0,
							textArray[i].length() - 1);
				}

				ReferenceLink wordRef = new ReferenceLink("internal",
						textArray[i], "%23" + textArray[i].substring(1));
				refLinks.add(wordRef);
			} else if (textArray[i].startsWith("@") && textArray[i].length() > 1) {
				sb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, sb.length(),
						0);

				// Remove trailing ":", "." or ","
				if (textArray[i].endsWith(":") || textArray[i].endsWith(".")
						|| textArray[i].endsWith(",")) {
					textArray[i] = textArray[i].substring(0,
							textArray[i].length() - 1);
				}

				ReferenceLink wordRef = new ReferenceLink("internal",
						textArray[i], "from%3A" + textArray[i].substring(1));
				refLinks.add(wordRef);
			} else if (textArray[i].startsWith("http://")) {
				sb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, sb.length(),
						0);

				// Remove trailing ":", "." or ","
				if (textArray[i].endsWith(":") || textArray[i].endsWith(".")
						|| textArray[i].endsWith(",")) {
					textArray[i] = textArray[i].substring(0,
							textArray[i].length() - 1);
				}

				ReferenceLink wordRef = new ReferenceLink("external", "Visit "
						+ textArray[i], textArray[i]);
				refLinks.add(wordRef);
			} else if (textArray[i].contains("http://")) {
				int index = textArray[i].indexOf("http://");

				// The span is placed in the decoded text, which entities such as &amp; make
				// shorter than the raw word.
				sb.setSpan(new ForegroundColorSpan(Color.BLUE), sb.toString().indexOf("http://"),
						sb.length(), 0);

				// Remove trailing ":", "." or ","
				if (textArray[i].endsWith(":") || textArray[i].endsWith(".")
						|| textArray[i].endsWith(",")) {
					textArray[i] = textArray[i].substring(0,
							textArray[i].length() - 1);
				}

				ReferenceLink wordRef = new ReferenceLink("external", "Visit "
						+ textArray[i].substring(index), textArray[i].substring(index));
				refLinks.add(wordRef);
			}
			ssb.append(sb);
			// No space is added after the last word.
			if (i < textArray.length - 1) {
				ssb.append(" ");
			}

		}

		this.formatedText = ssb;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getCreatedAtAgo() {
		return createdAtAgo;
	}

	public String getFromUser() {
		return fromUser;
	}

	public String getUserName() {
		return userName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ArrayList<ReferenceLink> getRefLinks() {
		return refLinks;
	}

	public SpannableStringBuilder getFormatedText() {
		return formatedText;
	}

}
