/*
 * Lets the user export chosen portfolios from SharedPreferences into an XML file in a
 * "stockwatcher_backup" folder on external storage, and import such a file as new portfolios.
 * onCreate reads the "Metadata" preferences into the parallel lists portfolios (preference file
 * names) and portfoliosName (labels), then wires two buttons. Backup goes through a multi-choice
 * dialog and a file-name dialog to backupToXml. Restore lists the folder, passes the picked file
 * to RestoreData, which drives parseXML, and then closes the activity. During a restore,
 * cur_stocks and cur_share gather the current portfolio's entries and are written back to its
 * preference files after every element, while Metadata is rewritten after each new portfolio.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BackupActivity extends Activity
{
    /**
     * One flag per Metadata entry, at the same index as portfolios; backupToXml reads it by that
     * index.
     */
    private boolean[] checkedPortfolios;
    private EditText input;
    private TextView status_backup,status_restore;
    /**
     * Holds the preference file name of each portfolio in Metadata order, and portfoliosName holds
     * the label at the same index. Both lists must stay the same length, because
     * writePortfolioMetadataToPreference reads them with one shared index.
     */
    private ArrayList<String> portfolios = new ArrayList<String>();
    private ArrayList<String> portfoliosName = new ArrayList<String>();
    /**
     * Starts as the generated default name and is then replaced by the trimmed text the user
     * confirms.
     */
    private String file_name = "";
    /**
     * Entries of the backup folder, in the same order as the restore dialog's items, so a dialog
     * position maps straight back to a file name.
     */
    private List<String> backup_files = new ArrayList<String>();
    private String [] backup_files_arr;
    /**
     * Counter stored in Metadata under "lastIndex"; parseXML raises it before choosing the suffix
     * for each restored portfolio.
     */
    private int lastIndex;

    /**
     * Stocks and shares of the portfolio being restored; both are cleared at each Portfolio start
     * tag.
     */
    ArrayList<StockSummary>
            cur_stocks = new ArrayList<StockSummary>();
    ArrayList<StockShare> cur_share = new ArrayList<StockShare>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);

        Button backup = (Button)findViewById(R.id.backup);
        Button restore = (Button)findViewById(R.id.restore);
        status_backup = (TextView)findViewById(R.id.status_backup);
        status_restore = (TextView)findViewById(R.id.status_restore);

        // Built in step with portfolios, with every flag false, so the selection dialog first
        // opens with nothing checked.
        final List<CharSequence> names = new ArrayList<CharSequence>();
        final List<Boolean> selected = new ArrayList<Boolean>();

        //load Metadata
        SharedPreferences pref = getSharedPreferences("Metadata", MODE_PRIVATE);
        portfolios =new ArrayList<String>();
        portfoliosName = new ArrayList<String>();
        // Reads portfolio0, portfolio1, ... along with the matching name keys, until a lookup
        // gives back the "" default.
        for(int i=0;; i++) {
            String portfolio = pref.getString("portfolio" + i, "");
            if (portfolio == "")
                break;

            names.add(pref.getString("name" + i, ""));
            selected.add(false);

            portfolios.add(portfolio);
            portfoliosName.add(pref.getString("name" + i, ""));
        }
        // Defaults to 0 when Metadata has no "lastIndex" key.
        lastIndex = pref.getInt("lastIndex", 0);

        final CharSequence[] names_arr = names.toArray(new CharSequence[names.size()]);
        final Boolean[] selected_arr = selected.toArray(new Boolean[selected.size()]);
        // checkedPortfolios is handed to the multi-choice dialog as its checked state and updated
        // by its listener, so selections carry over when the dialog is reopened.
        checkedPortfolios = new boolean[selected_arr.length];

        // Copies into a primitive array, because setMultiChoiceItems takes boolean[] and writes
        // the user's clicks into it.
        for(int n=0;n<selected_arr.length;n++)
            checkedPortfolios[n] = selected_arr[n];

        // Backup Function
        backup.setOnClickListener(new View.OnClickListener() {
            // A new dialog is built on each click, but it shares checkedPortfolios, so earlier
            // choices show as checked.
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);

                builder.setTitle("Select portfolio")
                        .setMultiChoiceItems(names_arr, BackupActivity.this.checkedPortfolios, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is the item's position in names_arr, and that equals the
                                // portfolio's Metadata index.
                                checkedPortfolios[which] = isChecked;
                            }
                        }).setCancelable(false)
                        .setNegativeButton("Next",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // With no portfolios at all, the array is empty, any_checked stays
                                // false, and the toast is shown.
                                boolean any_checked = false;
                                for(boolean is_checked:checkedPortfolios)
                                    if(is_checked)
                                        any_checked=true;
                                if(any_checked) {
                                    Date now = new Date();
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                    // The default name has the form "SW yyyy-MM-dd HH-mm-ss.xml",
                                    // for example "SW 2000-01-31 09-05-00.xml", with no colon,
                                    // which external storage rejects in file names.
                                    file_name ="SW "+formatter.format(now)+ ".xml";
                                    // Kept in a field so that the OK listener can read the edited
                                    // text after the dialog closes.
                                    input = new EditText(BackupActivity.this);
                                    input.setText(file_name);
                                    input.selectAll();

                                    AlertDialog.Builder builder_name = new AlertDialog.Builder(BackupActivity.this);
                                    builder_name.setTitle("Insert file name")
                                            .setView(input)
                                            .setCancelable(false)
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    file_name = input.getText().toString().trim();
                                                    // Passes the shared flags array as it stands when OK
                                                    // is pressed.
                                                    backupToXml(checkedPortfolios, file_name);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert_name = builder_name.create();
                                    alert_name.show();
                                }
                                else{
                                    Toast.makeText(BackupActivity.this,"Please choose at least one portfolio to backup",Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Restore Function
        restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same folder that backupToXml writes to, and creates it if missing so
                // the listing finds no files.
                File direct = new File(Environment.getExternalStorageDirectory() + "/stockwatcher_backup");
                if (!direct.exists())
                    direct.mkdir();

                // Cleared so that repeated clicks don't add the same names again.
                backup_files.clear();

                File[] list_file = direct.listFiles();
                // null when the folder can't be listed, e.g. external storage is unavailable
                if (list_file == null)
                    list_file = new File[0];
                for (File cur_file : list_file) {
                    backup_files.add(cur_file.getName());
                }

                // Converted to an array for setSingleChoiceItems; the order is kept, so item id
                // indexes backup_files.
                backup_files_arr = new String[backup_files.size()];
                backup_files_arr = backup_files.toArray(backup_files_arr);
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
                builder.setTitle("Select File")
                        .setSingleChoiceItems(backup_files_arr, -1,
                                new DialogInterface.OnClickListener() {
                                    // Choosing an item restores at once, with no confirmation,
                                    // then dismisses the dialog and finishes the activity.
                                    public void onClick(DialogInterface dialog, int id) {
                                        RestoreData(backup_files.get(id));
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Orders shares by symbol ascending, then by larger share count, higher cost per share and
     * higher fee, and finally by hash code descending. For example, two lots of the same symbol
     * with counts 10 and 5 give Float.compare(5, 10) = -1, so the 10-share lot comes first.
     */
    private class ShareComparer implements Comparator<StockShare>
    {
        @Override
        public int compare(StockShare s1, StockShare s2)
        {
            int result = s1.getSymbol().compareTo(s2.getSymbol());

            if (result == 0)
                result = Float.compare(s2.getNumberOfShare(), s1.getNumberOfShare());

            if (result == 0)
                result = Float.compare(s2.getCostPerShare(), s1.getCostPerShare());

            if (result == 0)
                result = Float.compare(s2.getFee(), s1.getFee());

            if (result == 0)
                result = Integer.compare(s2.hashCode(), s1.hashCode());

            return result;
        }
    }

    /**
     * Writes HeadStock > Portfolio(label) > stock(label, name, type)*, share(stock, numberofshare,
     * costpershare, fee)* for each portfolio whose entry in checked is true. Any exception is only
     * printed, and then the status text keeps its previous value.
     */
    private void backupToXml(boolean[] checked, String name) {
        try {
            // Same folder that the restore dialog lists.
            File direct = new File(Environment.getExternalStorageDirectory() + "/stockwatcher_backup");
            if (!direct.exists())
                direct.mkdir();
            File fileWithinMyDir = new File(direct, name);

            XmlSerializer xmlSerializer = Xml.newSerializer();
            // The whole document is built in memory first, and the file is opened and written only
            // after serialization completes.
            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone="yes".
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "HeadStock");

            SharedPreferences xml_pref = getSharedPreferences("Metadata", MODE_PRIVATE);
            // Walks Metadata again with the same key scheme and stop rule as onCreate, so xml_i
            // lines up with the checked flags and with portfolios.
            for (int xml_i = 0; ; xml_i++) {
                String xml_str = xml_pref.getString("portfolio" + xml_i, "");
                if (xml_str == "")
                    break;

                // checked is indexed by Metadata position, so it must line up with the order
                // built in onCreate.
                if (checked[xml_i]) {
                    xmlSerializer.startTag("", "Portfolio");
                    xmlSerializer.attribute("", "label", xml_pref.getString("name" + xml_i, ""));

                    // A portfolio's stocks live in the preference file named by its portfolios
                    // entry, under the keys stockN, typeN and nameN, read until the first missing
                    // stock key.
                    SharedPreferences stock_pref = getSharedPreferences(portfolios.get(xml_i), MODE_PRIVATE);
                    for (int xml_stock_i = 0; ; xml_stock_i++) {
                        String xml_stock_str = stock_pref.getString("stock" + xml_stock_i, "");
                        if (xml_stock_str == "")
                            break;

                        StockSummary st = new StockSummary(xml_stock_str, stock_pref.getString("type" + xml_stock_i, ""));
                        st.setName(stock_pref.getString("name" + xml_stock_i, ""));

                        xmlSerializer.startTag("", "stock");
                        xmlSerializer.attribute("", "label", st.getSymbol());
                        xmlSerializer.attribute("", "name", st.getName());
                        xmlSerializer.attribute("", "type", st.getType());
                        xmlSerializer.endTag("", "stock");
                    }

                    // Shares live in a second file named "shares." plus the portfolio's preference
                    // name.
                    SharedPreferences share_pref = getSharedPreferences("shares." + portfolios.get(xml_i), MODE_PRIVATE);

                    for (int share_i = 0; ; share_i++) {
                        String share_str = share_pref.getString("stock" + share_i, "");
                        if (share_str == "")
                            break;

                        StockShare st = new StockShare(share_str);
                        // A missing float key reads as 0.
                        st.setNumberOfShare(share_pref.getFloat("numberOfShare" + share_i, 0F));
                        st.setCostPerShare(share_pref.getFloat("costPerShare" + share_i, 0F));
                        st.setFee(share_pref.getFloat("fee" + share_i, 0F));
                        xmlSerializer.startTag("", "share");
                        xmlSerializer.attribute("", "stock", st.getSymbol());
                        // Float.toString always uses '.' as the decimal separator, for example
                        // "12.5", which Float.parseFloat in parseXML reads back directly.
                        xmlSerializer.attribute("", "numberofshare", Float.toString(st.getNumberOfShare()));
                        xmlSerializer.attribute("", "costpershare", Float.toString(st.getCostPerShare()));
                        xmlSerializer.attribute("", "fee", Float.toString(st.getFee()));
                        xmlSerializer.endTag("", "share");
                    }

                    xmlSerializer.endTag("", "Portfolio");
                }
            }
            xmlSerializer.endTag("", "HeadStock");
            xmlSerializer.endDocument();

            // FileOutputStream truncates an existing file, so a backup with the same name replaces
            // the old one.
            FileOutputStream out = new FileOutputStream(fileWithinMyDir);
            try {
                out.write(writer.toString().getBytes());
            } finally {
                out.close();
            }

            // Reached only after the file has been written and closed without an exception.
            status_backup.setText("Status: Backup succeeded. The backup file stored in \"" + name + "\"");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void RestoreData(String name) {
        File direct = new File(Environment.getExternalStorageDirectory() + "/stockwatcher_backup");
        InputStream in_s = null;
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();

            XmlPullParser parser = pullParserFactory.newPullParser();
            File file = new File(direct, name);
            // Buffered so that the pull parser's small reads don't each hit the file.
            in_s = new BufferedInputStream(new FileInputStream(file));

            // With namespace processing off, getName returns the raw tag name, and attributes are
            // looked up with a null namespace as parseXML does.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or detect it.
            parser.setInput(in_s, null);

            // parseXML commits preferences as it goes, so if a later part of the file fails, the
            // portfolios already read stay restored.
            parseXML(parser);

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Restore failed. The file could not be read.", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                // An error while closing is ignored, because the data has already been read or the
                // read failed.
                if (in_s != null)
                    in_s.close();
            } catch (IOException e) {
            }
        }
    }

    private void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // The parser starts at START_DOCUMENT, and the loop runs until END_DOCUMENT.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Tags other than Portfolio, stock and share, such as the HeadStock root, pass
                    // through unchanged.
                    String name = parser.getName();
                    if (name.equals("Portfolio")){
                        // Clearing here means the rewrites below hold only the entries of this
                        // portfolio.
                        cur_stocks.clear();
                        cur_share.clear();
                        portfoliosName.add(parser.getAttributeValue(null, "label").toString().trim());

                        // Each restored portfolio gets a new preference name "StockList" +
                        // lastIndex, or the next suffix no listed portfolio has. It is added after
                        // the existing portfolios and never replaces one.
                        lastIndex++;
                        // Example: with lastIndex 2 and "StockList3" already listed, lastIndex
                        // becomes 3, suffix moves on to 4, and "StockList4" is appended while the
                        // saved lastIndex stays 3.
                        int suffix = lastIndex;
                        while (portfolios.contains("StockList" + suffix)) suffix++;
                        portfolios.add("StockList" + suffix);
                        // Empties both the stock file and the shares file for the new name before
                        // anything is written, so no keys from an earlier file with that name
                        // survive.
                        createNewPreference(suffix);

                        // Rewrites the whole Metadata from both lists, so the new portfolio is
                        // listed before its stocks arrive.
                        writePortfolioMetadataToPreference();
                    }
                    else if (name.equals("stock")){
                        String symbolResult = parser.getAttributeValue(null, "label");
                        String typeResult = parser.getAttributeValue(null, "type");
                        String nameResult = parser.getAttributeValue(null, "name");
                        StockSummary ss = new StockSummary(symbolResult, typeResult);
                        ss.setName(nameResult);
                        cur_stocks.add(ss);

                        // The last index is the portfolio added by the latest Portfolio tag. Its
                        // file is cleared and rewritten with all of cur_stocks, so after the final
                        // stock it holds the full list in document order.
                        restoreStockArrayListToPreference(portfolios.size() - 1);
                    }else if(name.equals("share")) {
                        String symbol = parser.getAttributeValue(null, "stock");
                        String numOfShareString = parser.getAttributeValue(null, "numberofshare");
                        String costPerShareString = parser.getAttributeValue(null, "costpershare");
                        String feeString = parser.getAttributeValue(null, "fee");

                        // Commas become points and spaces are removed, so "1 234,5" becomes
                        // "1234.5". A value such as "1,234.5" turns into "1.234.5", fails to
                        // parse, and goes to the catch.
                        if (numOfShareString.contains(","))
                            numOfShareString = numOfShareString.replace(",", ".");

                        if (costPerShareString.contains(","))
                            costPerShareString = costPerShareString.replace(",", ".");

                        if (feeString.contains(","))
                            feeString = feeString.replace(",", ".");

                        if (numOfShareString.contains(" "))
                            numOfShareString = numOfShareString.replace(" ", "");

                        if (costPerShareString.contains(" "))
                            costPerShareString = costPerShareString.replace(" ", "");

                        if (feeString.contains(" "))
                            feeString = feeString.replace(" ", "");

                        // Any failure in this block shows a toast and skips only this share; the
                        // loop goes on with the next event.
                        try {
                            float numberOfShare = Float.parseFloat(numOfShareString);
                            float costPerShare = Float.parseFloat(costPerShareString);
                            float fee = Float.parseFloat(feeString);

                            StockShare sh = new StockShare(symbol);
                            sh.setNumberOfShare(numberOfShare);
                            sh.setCostPerShare(costPerShare);
                            sh.setFee(fee);

                            cur_share.add(sh);
                            // Re-sorted after each add, so the stored order always follows
                            // ShareComparer and not the file's order.
                            Collections.sort(cur_share, new ShareComparer());

                            // Rewrites the whole sorted share list to the latest portfolio's
                            // shares file.
                            restoreStockSharesToPreference(portfolios.size() - 1);
                        }
                        catch(Exception e){
                            Toast.makeText(this,"Number format error. Can not add shares",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            // next() moves to the following event; text and end tags are passed over.
            eventType = parser.next();
        }
    }

    /**
     * Clears the portfolio's stock file and writes indexes 0 to size-1 with no gaps, because
     * readers such as backupToXml stop at the first missing stockN key. commit writes
     * synchronously before returning.
     */
    private void restoreStockArrayListToPreference(int portfolioIndex)
    {
        SharedPreferences pref = getSharedPreferences(portfolios.get(portfolioIndex), MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();

        int size = cur_stocks.size();

        for (int i=0; i<size; i++)
        {
            edit.putString("stock" + i, cur_stocks.get(i).getSymbol());
            edit.putString("type" + i, cur_stocks.get(i).getType());
            edit.putString("name" + i, cur_stocks.get(i).getName());
        }
        edit.commit();
    }

    /**
     * Same scheme for the shares file: keys stockN, numberOfShareN, costPerShareN and feeN,
     * written densely from index 0 after a clear.
     */
    private void restoreStockSharesToPreference(int portfolioIndex)
    {
        SharedPreferences pref = getSharedPreferences("shares."+portfolios.get(portfolioIndex), MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        int size = cur_share.size();

        for (int i=0; i<size; i++)
        {
            edit.putString("stock" + i, cur_share.get(i).getSymbol());
            edit.putFloat("numberOfShare" + i, cur_share.get(i).getNumberOfShare());
            edit.putFloat("costPerShare" + i, cur_share.get(i).getCostPerShare());
            edit.putFloat("fee" + i, cur_share.get(i).getFee());
        }
        edit.commit();
    }

    /**
     * Clears Metadata, which drops any key not written here, then stores portfolioN and nameN for
     * each list entry plus lastIndex. portfoliosName needs at least as many entries as portfolios,
     * or get(i) throws.
     */
    private void writePortfolioMetadataToPreference()
    {
        SharedPreferences pref = getSharedPreferences("Metadata", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();

        for (int i=0; i<portfolios.size(); i++)
        {
            edit.putString("portfolio" + i, portfolios.get(i));
            edit.putString("name" + i, portfoliosName.get(i));
        }
        edit.putInt("lastIndex", lastIndex);
        edit.commit();
    }

    /**
     * Empties both preference files of the portfolio at index, but leaves its entries in the lists
     * and in Metadata.
     */
    private void deletePreference(int index)
    {
        SharedPreferences pref = getSharedPreferences(portfolios.get(index), MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();

        SharedPreferences prefs = getSharedPreferences("shares."+portfolios.get(index), MODE_PRIVATE);
        SharedPreferences.Editor edits = prefs.edit();
        edits.clear();
        edits.commit();
    }

    /**
     * Takes the numeric suffix, not a list index, and empties "StockList" plus suffix and the
     * matching "shares." file.
     */
    private void createNewPreference(int index)
    {
        SharedPreferences pref = getSharedPreferences("StockList"+index, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();

        SharedPreferences prefs = getSharedPreferences("shares.StockList"+index, MODE_PRIVATE);
        SharedPreferences.Editor edits = prefs.edit();
        edits.clear();
        edits.commit();
    }

}
