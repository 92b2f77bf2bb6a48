/*
 * Drives the feedback form and checks what a send delivers, reading the log file that records each
 * received post. The first test covers the reply-wanted check, the delivered text and closing the
 * form. The second covers a failing send made from the same form. The log is read before a send,
 * so only the part appended after it is compared, and runs that share the log do not disturb each
 * other.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the feedback form from the main screen's menu, posted to the stub server's receiver. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	/**
	 * The path is relative to the working directory the tests run in.
	 */
	private static final Path LOG = Path.of("target/feedback.log");

	private static String log() throws Exception {
		// A missing file counts as empty, so the first send of a run is compared from length zero.
		return Files.exists(LOG) ? Files.readString(LOG) : "";
	}

	private static FeedbackActivity open() {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.feedback);
		return Screens.follow(main, FeedbackActivity.class);
	}

	private static void waitForDialog(String message) throws InterruptedException {
		// Matches on a prefix because the message may carry more text after the result.
		Screens.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
	}

	@Test
	public void replyWantedNeedsAnEmailThenTheFormReachesTheServer() throws Exception {
		FeedbackActivity feedback = open();

		Spinner type = (Spinner) feedback.findViewById(R.id.f_spinner);
		// The spinner offers 4 feedback types; selection 2 shows up as the "[Question]" prefix of
		// the subject.
		assertEquals(4, type.getAdapter().getCount());
		type.setSelection(2);
		// nanoTime makes the subject unique for each run, since the log keeps the sends of earlier
		// runs.
		String subject = "Quotes lag " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.f_name)).setText("Ann");
		((EditText) feedback.findViewById(R.id.f_phone)).setText("Pixel");
		((EditText) feedback.findViewById(R.id.f_subject)).setText(subject);
		((EditText) feedback.findViewById(R.id.f_message)).setText("Refresh is slow & late");
		String before = log();

		// "Need reply?" starts at Yes, and an empty email stops the send.
		feedback.findViewById(R.id.f_button).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("please enter your email"));
		// The sleep gives any background send time to write; an unchanged log then shows that
		// nothing went out.
		Thread.sleep(300);
		assertEquals(before, log());

		((RadioButton) feedback.findViewById(R.id.radioButton2)).setChecked(true);
		feedback.findViewById(R.id.f_button).performClick();
		waitForDialog("Sending feedback succeed.");
		// Cutting at the old length isolates the text of this send.
		String sent = log().substring(before.length());
		// The Email line stays empty because no reply was asked for.
		assertEquals("email: support@feedback.example\nsubject: [Question] " + subject
				+ "\nmessage: Refresh is slow & late\n\n\nSender: Ann\nEmail: \nPhone type: Pixel\nApp version: 1.0\n----\n", sent);

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of the success dialog finishes the form.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void sendThatCannotReachTheServerAfterOneThatDidOffersARetry() throws Exception {
		FeedbackActivity feedback = open();
		((RadioButton) feedback.findViewById(R.id.radioButton2)).setChecked(true);
		((EditText) feedback.findViewById(R.id.f_message)).setText("First");
		feedback.findViewById(R.id.f_button).performClick();
		waitForDialog("Sending feedback succeed.");
		// The negative button only closes the dialog, so the same form is used for the second
		// send.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Every connection now goes through a proxy on a closed port.
		ProxySelector shared = ProxySelector.getDefault();
		// ProxySelector.of routes every URL connection through the given proxy.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try {
			((EditText) feedback.findViewById(R.id.f_message)).setText("Second");
			feedback.findViewById(R.id.f_button).performClick();
			waitForDialog("Sending feedback failed.");
		} finally {
			// Restoring the default in finally keeps later tests in the same JVM off the proxy,
			// even when the wait fails.
			ProxySelector.setDefault(shared);
		}
	}
}
