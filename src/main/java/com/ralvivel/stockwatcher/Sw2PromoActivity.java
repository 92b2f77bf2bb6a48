/*
 * Offers a two-step move to Stock Watcher 2. The user ticks portfolios and names a file, the
 * chosen portfolios are written as XML to external storage, and a dialog then offers the Play
 * Store page. onCreate reads the portfolio ids and names from the "Metadata" preferences and sizes
 * checkedPortfolios to match, so the lists and the tick array stay index-aligned. The transfer
 * button chains three dialogs, each opened from the previous one's Next handler, and backupToXml
 * runs between the second and third. The download button opens the store page directly, and the
 * use button closes the activity.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Sw2PromoActivity extends Activity {
	/**
	 * Preference file names of the stored portfolios, in key order portfolio0, portfolio1 and so
	 * on; backupToXml uses the same index to find each portfolio's stock and share preferences.
	 */
	private ArrayList<String> portfolios = new ArrayList<String>();
	/**
	 * Display names from keys name0, name1 and so on, aligned by index with portfolios.
	 */
	private ArrayList<String> portfoliosName = new ArrayList<String>();
	/**
	 * One tick flag per portfolio. The first dialog writes into this array in place and
	 * backupToXml reads it, so ticks stay set when the dialog is reopened in the same activity
	 * instance.
	 */
	private boolean[] checkedPortfolios;
	/**
	 * Text field of the file name dialog, kept as a field so that dialog's Next handler can read
	 * the edited text.
	 */
	private EditText input;
	/**
	 * Holds the generated default name first, then the trimmed name the user confirms.
	 */
	private String file_name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw2);

		Button download = (Button) findViewById(R.id.download);
		Button transfer = (Button) findViewById(R.id.transfer);
		Button use = (Button) findViewById(R.id.use);

		final List<CharSequence> names = new ArrayList<CharSequence>();
		List<Boolean> selected = new ArrayList<Boolean>();

		SharedPreferences pref = this.getSharedPreferences("Metadata", MODE_PRIVATE);
		portfolios = new ArrayList<String>();
		portfoliosName = new ArrayList<String>();
		// The loop ends only through the empty-string check; each index reads portfolio i and name
		// i together, so names, portfolios and portfoliosName grow in step.
		for (int i = 0;; i++) {
			String portfolio = pref.getString("portfolio" + i, "");
			if (portfolio == "") {
				break;
			}
			names.add(pref.getString("name" + i, ""));
			selected.add(false);
			portfolios.add(portfolio);
			portfoliosName.add(pref.getString("name" + i, ""));
		}

		// Declared final so the anonymous dialog listeners can capture them.
		final CharSequence[] names_arr = names.toArray(new CharSequence[names
				.size()]);
		final Boolean[] selected_arr = selected.toArray(new Boolean[selected
				.size()]);

		// Starts all false, since every entry of selected was added as false.
		checkedPortfolios = new boolean[selected_arr.length];
		for (int i = 0; i < selected_arr.length; i++) {
			checkedPortfolios[i] = selected_arr[i];
		}
		transfer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Sw2PromoActivity.this);
				builder.setTitle("Step 1. Backup (Select portfolio)")
						.setMultiChoiceItems(names_arr, checkedPortfolios,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										checkedPortfolios[which] = isChecked;
									}
								})
						.setCancelable(false)
						.setNegativeButton("Next",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// The first dialog closes on any button, as AlertDialog
										// buttons do, so with nothing ticked only the toast
										// remains and the user must press transfer again.
										boolean any_checked = false;
										for (boolean is_checked : checkedPortfolios) {
											if (is_checked) {
												any_checked = true;
											}
										}

										if (any_checked) {
											// Insert file name
											Date now = new Date();
											// The default name follows the pattern "SW yyyy-MM-dd
											// HH-mm-ss.xml" and can be edited before saving. It has
											// no colon, which external storage rejects in file names.
											SimpleDateFormat formatter = new SimpleDateFormat(
													"yyyy-MM-dd HH-mm-ss");
											file_name = "SW "
													+ formatter.format(now)
													+ ".xml";

											input = new EditText(
													Sw2PromoActivity.this);
											input.setText(file_name);
											// Selecting the whole default name lets the user type
											// over it at once.
											input.selectAll();

											AlertDialog.Builder builder_name = new AlertDialog.Builder(
													Sw2PromoActivity.this);
											builder_name
													.setTitle(
															"Step 1. Backup (Insert file name)")
													.setView(input)
													.setCancelable(false)
													.setNegativeButton(
															"Next",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	// Trimmed, so leading or trailing spaces do not
																	// become part of the file name; an empty result is
																	// passed on unchanged.
																	file_name = input
																			.getText()
																			.toString()
																			.trim();
																	// checkedPortfolios is passed, not a copy, so the ticks currently
																	// shown in the dialog decide what is exported.
																	if (!backupToXml(
																			checkedPortfolios,
																			file_name)) {
																		Toast.makeText(
																				Sw2PromoActivity.this,
																				"Backup failed. The file could not be stored.",
																				Toast.LENGTH_LONG).show();
																		// On failure the flow stops here and the install
																		// dialog is never shown.
																		return;
																	}

																	AlertDialog.Builder builder_install = new AlertDialog.Builder(
																			Sw2PromoActivity.this);
																	// The message shows only the file name; backupToXml
																	// placed it in the stockwatcher_backup folder of
																	// external storage.
																	builder_install.setTitle(
																					"Step 2. Install Stock Watcher 2")
																			.setMessage(
																					"Succeeded. The file was stored at \""
																							+ file_name
																							+ "\" .\n\n"
																							+ "Now, you are ready to install Stock Watcher 2. Please download it from Google Play Store.\n\n"
																							+ "After finishing installation, please go to the Backup/Restore menu in the Stock Watcher 2 app, and perform restore from the file.")
																			.setCancelable(
																					false)
																			.setNegativeButton(
																					"Download",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																							// Same store intent as the download button; the
																							// catch covers devices with no app that handles
																							// market: links.
																							Uri uri = Uri
																									.parse("market://details?id=com.ralvivel.stockwatcher2.free");
																							Intent goToMarket = new Intent(
																									Intent.ACTION_VIEW,
																									uri);
																							try {
																								startActivity(goToMarket);
																							} catch (ActivityNotFoundException e) {
																								Toast.makeText(
																										getBaseContext(),
																										"Couldn't launch the Play Store App",
																										Toast.LENGTH_LONG)
																										.show();
																							}

																							dialog.dismiss();
																						}
																					})
																			.setPositiveButton(
																					"Cancel",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int id) {
																							dialog.cancel();
																						}
																					});
																	AlertDialog alert_install = builder_install
																			.create();
																	alert_install.show();

																	// Closes the name dialog once the install dialog is
																	// up.
																	dialog.dismiss();
																}
															})
													.setPositiveButton(
															"Cancel",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.cancel();
																}
															});
											AlertDialog alert_name = builder_name
													.create();
											alert_name.show();
										} else {
											Toast.makeText(
													Sw2PromoActivity.this,
													"Please. Choose minimum 1 portfolio to backup",
													Toast.LENGTH_LONG).show();
										}
									}
								})
						.setPositiveButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri
						.parse("market://details?id=com.ralvivel.stockwatcher2.free");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getBaseContext(),
							"Couldn't launch the Play Store App",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		use.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without making any backup.
				finish();
			}
		});
	}

	/**
	 * Writes each portfolio whose entry in checked is true to stockwatcher_backup/name on external
	 * storage. checked must have at least one entry per stored portfolio, in the same order as
	 * portfolios. Any exception is caught and printed, and false is returned, so the caller
	 * does not report a file that was not stored.
	 */
	private boolean backupToXml(boolean[] checked, String name) {
		try {
			File direct = new File(
					Environment.getExternalStorageDirectory()
							+ "/stockwatcher_backup");

			if (!direct.exists()) {
				// mkdir creates only this last folder and its result is not checked; if the folder
				// is still missing, opening the stream below throws and the method returns false.
				direct.mkdir();
			}

			File fileWithinMyDir = new File(direct, name);
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);

			// Produces an XML declaration and one HeadStock root; each ticked portfolio adds a
			// Portfolio element with its label, holding its stock elements first and then its
			// share elements.
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "HeadStock");

			SharedPreferences xml_pref = this.getSharedPreferences("Metadata",
					MODE_PRIVATE);
			// Walks the same portfolio keys as onCreate, so xml_i indexes checked and portfolios
			// consistently; checked must be at least as long as the number of keys found here.
			for (int xml_i = 0;; xml_i++) {
				String xml_str = xml_pref.getString("portfolio" + xml_i, "");
				if (xml_str == "") {
					break;
				}
				if (checked[xml_i]) {
					xmlSerializer.startTag("", "Portfolio");
					xmlSerializer.attribute("", "label",
							xml_pref.getString("name" + xml_i, ""));

					// Each portfolio's stocks live in a preference file named by its id, under
					// keys stock0, type0, name0, stock1 and so on.
					SharedPreferences stock_pref = this.getSharedPreferences(
							portfolios.get(xml_i), MODE_PRIVATE);

					for (int xml_stock_i = 0;; xml_stock_i++) {
						String xml_stock_str = stock_pref.getString("stock"
								+ xml_stock_i, "");
						if (xml_stock_str == "") {
							break;
						}
						// The stored values pass through StockSummary, whose getters supply the
						// label, name and type attributes.
						StockSummary st = new StockSummary(xml_stock_str,
								stock_pref.getString("type" + xml_stock_i, ""));
						st.setName(stock_pref.getString("name" + xml_stock_i,
								""));
						xmlSerializer.startTag("", "stock");
						xmlSerializer.attribute("", "label", st.getSymbol());
						xmlSerializer.attribute("", "name", st.getName());
						xmlSerializer.attribute("", "type", st.getType());
						xmlSerializer.endTag("", "stock");
					}

					// Holdings sit in a separate file named "shares." plus the id; a missing
					// numberOfShare, costPerShare or fee key reads as 0.
					SharedPreferences share_pref = this.getSharedPreferences(
							"shares." + portfolios.get(xml_i), MODE_PRIVATE);

					for (int share_i = 0;; share_i++) {
						String share_str = share_pref.getString("stock"
								+ share_i, "");
						if (share_str == "") {
							break;
						}
						StockShare st = new StockShare(share_str);
						st.setNumberOfShare(share_pref.getFloat("numberOfShare"
								+ share_i, 0));
						st.setCostPerShare(share_pref.getFloat("costPerShare"
								+ share_i, 0));
						st.setFee(share_pref.getFloat("fee" + share_i, 0));
						xmlSerializer.startTag("", "share");
						xmlSerializer.attribute("", "stock", st.getSymbol());
						// Float.toString writes forms such as 10.0 or 12.5 as attribute text.
						xmlSerializer.attribute("", "numberofshare",
								Float.toString(st.getNumberOfShare()));
						xmlSerializer.attribute("", "costpershare",
								Float.toString(st.getCostPerShare()));
						xmlSerializer.attribute("", "fee",
								Float.toString(st.getFee()));
						xmlSerializer.endTag("", "share");
					}

					xmlSerializer.endTag("", "Portfolio");
				}
			}

			// Tags close in reverse order: each Portfolio inside the loop, HeadStock here.
			xmlSerializer.endTag("", "HeadStock");
			xmlSerializer.endDocument();

			// The whole document is built in memory first, and the file is opened and written in
			// one call only after that.
			FileOutputStream out = new FileOutputStream(fileWithinMyDir);
			try {
				// The finally block closes the stream even when write throws; that exception then
				// reaches the outer catch and the method returns false.
				out.write(writer.toString().getBytes());
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
