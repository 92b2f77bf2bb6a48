/*
 * Sends user feedback from a form to a server as a URL-encoded HTTP POST on a background
 * AsyncTask, then reports the outcome in a dialog. A click passes the email check, then
 * SendFeedbackTask shows a progress dialog and runs sendFeedback in the background. sendFeedback
 * stores the HTTP outcome in the shared success field, and onPostExecute then reads it through
 * notifyUser on the UI thread. Starting a send from the button or the retry dialog first cancels a
 * task that is still pending or running. A success lets the user close the screen; a failure
 * offers a retry.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackActivity extends Activity {
	private Spinner spinner;
	private EditText subjectText, messageText, nameText, emailText, phoneText;		
	private Button button;
	private ProgressDialog progressDialog;
	/**
	 * Holds the most recent send so a new send can cancel it.
	 */
	private SendFeedbackTask asyncTask;
	/**
	 * Cleared when a send starts; stays null unless that send finishes without an exception.
	 * notifyUser treats null as a failure.
	 */
	private Boolean success;
	private RadioButton replyYesButton;
	GoogleAnalyticsTracker tracker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.feedback);
        spinner = (Spinner) findViewById(R.id.f_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.feedback_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        nameText = (EditText) findViewById(R.id.f_name);
        emailText = (EditText) findViewById(R.id.f_email);
        phoneText = (EditText) findViewById(R.id.f_phone);
        subjectText = (EditText) findViewById(R.id.f_subject);
        messageText = (EditText) findViewById(R.id.f_message);

        button = (Button) findViewById(R.id.f_button);

        replyYesButton = (RadioButton)findViewById(R.id.radioButton1);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email = emailText.getText().toString();
				// An email is required only when replyYesButton (a reply is wanted) is checked.
				if(replyYesButton.isChecked() && email.length() == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
					builder.setMessage("If you need a reply from developer, please enter your email. If you don't, please answer \"No\" in \"Need reply\" question.")
						.setCancelable(true)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					// A task cancelled here does not reach onPostExecute, so only the new task's
					// result drives the dialogs.
					if (asyncTask != null && (asyncTask.getStatus() ==  AsyncTask.Status.RUNNING || asyncTask.getStatus() == AsyncTask.Status.PENDING)) {
						asyncTask.cancel(true);
					}
					asyncTask = new SendFeedbackTask();
					asyncTask.execute();
				}
			}
        });
        
        //Google analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", 30, this);
        tracker.trackPageView("/Feedback");
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}
	private void sendFeedback() throws Exception {
		try {
			// Reset first, so an exception anywhere below leaves success null, which notifyUser
			// reports as a failure.
			success = null;
			String name = nameText.getText().toString(); 
			String email = emailText.getText().toString(); 
			String phone = phoneText.getText().toString();
			String subject = subjectText.getText().toString(); 
			String message = messageText.getText().toString();
			String type = (String) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
			
			// Send data 
			URL url = new URL("http://feedback.example/sbmt7568/sbmt.php"); 
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection(); 
			httpConn.setRequestMethod("POST");
			// The body holds three form fields; e.g. type "Bug" and subject "Crash" give subject
			// "[Bug] Crash", and the user's name, email and phone go inside the message text.
			String data  = "";
			// The email field always carries this fixed address, not what the user typed.
			data  += "email=" + URLEncoder.encode("support@feedback.example", "UTF-8"); 
			data  += "&subject=" + URLEncoder.encode("[" + type + "] " + subject, "UTF-8"); 
			data  += "&message=" + URLEncoder.encode(message + "\n\n\nSender: " + name + "\nEmail: " + email + "\nPhone type: " + phone, "UTF-8"); 
			// appended to the message value
			data  += URLEncoder.encode("\nApp version: " + getResources().getString(R.string.app_version), "UTF-8"); 
			
			// Output must be enabled before getOutputStream is called.
			httpConn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream()); 
			wr.write(data);
			wr.close();
			// Only status 200 counts as success; for example 201 or 500 sets success to false.
			int responsecode = httpConn.getResponseCode();
			httpConn.disconnect();
			if (responsecode == HttpURLConnection.HTTP_OK){
				success = true;
			} else {
				success = false;
			}
		} catch(Exception e) {
			// Rethrown so doInBackground records the exception in MyResult, with the success field
			// still null.
			throw e;
		}
	}
	
	private void notifyUser() {
		// A false value (non-200 status) and a null one (an exception) both lead to the retry
		// dialog.
		if (success != null && success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sending feedback succeed.\nClose this window?")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sending feedback failed.\nRetry?")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Same cancel-then-start steps as the send button, so a retry also
						// replaces any pending task.
						if (asyncTask != null && (asyncTask.getStatus() ==  AsyncTask.Status.RUNNING || asyncTask.getStatus() == AsyncTask.Status.PENDING)) {
							asyncTask.cancel(true);
						}
						asyncTask = new SendFeedbackTask();
						asyncTask.execute();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Carries the background outcome to onPostExecute; its flag reflects only whether an exception
	 * was thrown, while the HTTP status lives in the activity's success field.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
	}
	private class SendFeedbackTask extends AsyncTask<Void, Void, MyResult> {
		@Override
		protected MyResult doInBackground(Void... params) {
			MyResult result = new MyResult();
			result.exception = null;
			// Remains true whenever sendFeedback returns normally, even on a non-200 status.
			result.success = true; //at first, assume success
			try{
				sendFeedback();
			}catch(Exception e){
				result.exception = e;
				result.success = false;
			}
			return result;
		}
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
			progressDialog = new ProgressDialog(FeedbackActivity.this);
			progressDialog.setMessage("Sending feedback...");
			// Non-cancelable, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false); 
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(MyResult result) {
			// The flag is false only when an exception was caught, so this test amounts to an
			// exception being present; the toast then appears alongside the failure dialog from
			// notifyUser.
			if(result.exception != null && !result.success){
				Toast.makeText(FeedbackActivity.this, "Something went wrong. Couldn't retrieve data from server.",Toast.LENGTH_LONG).show();
			}
			setProgressBarIndeterminateVisibility(false);
			progressDialog.dismiss();
			notifyUser();
			super.onPostExecute(result);
		}
	}
}
