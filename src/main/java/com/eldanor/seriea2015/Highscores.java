/*
 * Shows an online high-score table for one difficulty level and one play style, twenty rows per
 * page, inside a full-screen portrait activity with a banner ad. onCreate starts the getHighscore
 * task, which POSTs to Home.HS_URL and stores the whole response in highscores_.
 * fillCurLevelHighscores then cuts that string into one section per level and one block per style,
 * and adds styled rows one by one. The radio buttons, the paging buttons and the text-size buttons
 * all share curStart, curEnd and curMax, change them, and then call fillCurLevelHighscores again.
 * The progress dialog is shown before each refill, and fillCurLevelHighscores is the call that
 * dismisses it.
 */
package com.eldanor.seriea2015;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Highscores extends Activity {

    private AdRequest adRequest;
    private AdView adView;
    private String highscores_, highscoreN_, highscoreC_;
    private TableLayout tl_info_highscore_normal_;
    private ImageView noConn_;
    private TableRow tr_highscore;
    private Button stepUp, stepDown;
    /**
     * Pixels added to every row's text size. It changes in steps of 3 and is saved through db, so
     * the size carries over to later visits.
     */
    private int offsetTextSize = 0;
    private String curLevel = "", playstyle_ = "0";
    private float checkTextSize = 0;
    /**
     * curStart is both the scan index and the count of matching entries shown so far, and it ends
     * one past the last row shown. curEnd is where the current page stops, curMax is the entry
     * count of the block last scanned, and stepAnzahl is the page size.
     */
    private int curStart = 0, curEnd = 20, curMax = 0, stepAnzahl = 20;
    /**
     * Created in onCreate and reused afterwards, because every handler calls show() before it
     * refills the table.
     */
    private ProgressDialog pDialog = null;
    /**
     * The loading task, cancelled when the activity is destroyed before its reply arrives.
     */
    private AsyncTask<Void, Void, String> highscoreTask_ = null;
    final DatabaseHelper db = new DatabaseHelper(this, "", null, 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_highscores);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.moreapps).setBackgroundDrawable(Home.getCurStorePic(this));
        noConn_ = (ImageView) findViewById(R.id.img_noconnection);
        noConn_.bringToFront();
        noConn_.setVisibility(View.INVISIBLE);
        stepUp = (Button) findViewById(R.id.more_highscores);
        stepDown = (Button) findViewById(R.id.less_highscores);
        // initialize the adView
        this.adView = new AdView(this);
        this.adView.setAdUnitId(Home.ADID);
        this.adView.setAdSize(AdSize.SMART_BANNER);
        // add the adView to the XML once the adView is fully configured
        RelativeLayout addview_ = (RelativeLayout) findViewById(R.id.addview);
        addview_.addView(adView);
        // and finally something's done with an AdRequest object
        this.adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(this.adRequest);

        // The stored difficulty level picks the checked radio button and the starting level. Any
        // value other than "1" or "2" counts as level 3.
        offsetTextSize = db.getTextSizeOffset();
        RadioButton checkit_ = (RadioButton) findViewById(R.id.rb_easy);
        if (db.getDifficultyLevel().equals("1")) {
            curLevel = "1";
        } else if (db.getDifficultyLevel().equals("2")) {
            curLevel = "2";
            checkit_ = (RadioButton) findViewById(R.id.rb_medium);
        } else {
            curLevel = "3";
            checkit_ = (RadioButton) findViewById(R.id.rb_hard);
        }
        checkit_.setChecked(true);
        tl_info_highscore_normal_ = (TableLayout) findViewById(R.id.info_hs_table_normal);
        // The first row of the layout table is kept as a template before the table is cleared.
        // setHighscoreRow copies its sizes, colours, padding and fonts for every new row, so this
        // must run before the first fill.
        tr_highscore = (TableRow) tl_info_highscore_normal_.getChildAt(0);
        tl_info_highscore_normal_.removeAllViews();
        // The bottom buttons stay hidden until at least one row has been loaded.
        setButtonLayerVisibility(false);
        // The dialog stays up until fillCurLevelHighscores runs from onPostExecute.
        pDialog = ProgressDialog.show(this, "", getResources().getString(R.string.dlg_info_please_wait), true);
        highscoreTask_ = (new getHighscore()).execute();
    }

    public void goBack(View view) {
        this.finish();
    }

    ///////////////////////////////////////////////
    //OPTIONS MENU
    ///////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(Home.getMenuID(Home.APPSTORE, this), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu choices go to Home's share and more-apps helpers or open the Options screen.
        switch (item.getItemId()) {
            case R.id.om_mail:
                Home.share(this);
                break;
            case R.id.om_more_apps:
                Home.moreApps(Home.APPSTORE, this);
                break;
            case R.id.om_options:
                final Intent myintent = new Intent(this, Options.class);
                startActivity(myintent);
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    ////////////////////////////////////////////////////////////////////


    public void decreaseTextSize(View view) {
        TextView temp_ = (TextView) tr_highscore.getChildAt(0);
        // The limit is checked on the template's pixel text size plus the offset. Only below 10 is
        // nothing changed.
        checkTextSize = temp_.getTextSize() + offsetTextSize;
        if (checkTextSize > 10) {
            pDialog.show();
            offsetTextSize -= 3;
            db.setTextSizeOffset(offsetTextSize);
            // The start moves back so the page now showing is shown again at the new size. With 20
            // per page, curStart 40 becomes 20, curStart 37 (a short last page) becomes 20, and 15
            // becomes 0. curEnd is left as it is, so the page keeps its end.
            if (curStart >= stepAnzahl) {
                if (curStart % stepAnzahl != 0) {
                    curStart -= curStart % stepAnzahl;
                } else {
                    curStart -= stepAnzahl;
                }
            } else {
                curStart = 0;
            }
            fillCurLevelHighscores(curLevel, playstyle_, false);
        }
    }

    public void increaseTextSize(View view) {
        TextView temp_ = (TextView) tr_highscore.getChildAt(0);
        // Same as decreaseTextSize, but it grows by 3 pixels and stops once template size plus
        // offset reaches 30.
        checkTextSize = temp_.getTextSize() + offsetTextSize;
        if (checkTextSize < 30) {
            pDialog.show();
            offsetTextSize += 3;
            db.setTextSizeOffset(offsetTextSize);
            if (curStart >= stepAnzahl) {
                if (curStart % stepAnzahl != 0) {
                    curStart -= curStart % stepAnzahl;
                } else {
                    curStart -= stepAnzahl;
                }
            } else {
                curStart = 0;
            }
            fillCurLevelHighscores(curLevel, playstyle_, false);
        }
    }

    public void moreHighscores(View view) {
        pDialog.show();
        // curStart already points one past the last row shown, so the next page is the following
        // twenty entries.
        curEnd = curStart + stepAnzahl;
        fillCurLevelHighscores(curLevel, playstyle_, false);
    }

    public void lessHighscores(View view) {
        pDialog.show();
        // The start goes back two pages: one for the page being shown and one to get to the page
        // before it. For example, curStart 60 (rows 40–59) becomes 20, curStart 57 (rows 40–56)
        // becomes 57−20−17 = 20, and curStart 40 or less becomes 0.
        if (curStart > (stepAnzahl * 2)) {
            if (curStart % stepAnzahl != 0) {
                curStart = (curStart - stepAnzahl) - (curStart % stepAnzahl);
            } else {
                curStart -= stepAnzahl * 2;
            }
        } else {
            curStart = 0;
        }
        curEnd = curStart + stepAnzahl;
        fillCurLevelHighscores(curLevel, playstyle_, false);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        highscoreTask_.cancel(true);
        pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The activity closes as soon as it leaves the foreground, so each visit loads the scores
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        finish();
    }

    @Override
    public void onResume() {
        // adView is set in onCreate, so normally only loadAd runs here, and a new ad is asked for
        // on each resume.
        if (this.adView == null) {
            // initialize the adView
            this.adView = new AdView(this);
            TableRow.LayoutParams adl_ = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            this.adView.setLayoutParams(adl_);
            this.adView.setAdSize(AdSize.BANNER);
            // and finally something's done with an AdRequest object
            this.adRequest = new AdRequest.Builder().build();
        }
        this.adView.loadAd(this.adRequest);
        super
                .onResume();
    }


    /**
     * Choosing a level starts again at the first page. An unchecked event keeps curLevel but still
     * refills.
     */
    public void onDifficultyClicked(View view) {
        // Is the view now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.rb_easy:
                if (checked) {
                    curLevel = "1";
                }
                break;
            case R.id.rb_medium:
                if (checked) {
                    curLevel = "2";
                }
                break;
            case R.id.rb_hard:
                if (checked) {
                    curLevel = "3";
                }
                break;
        }
        pDialog.show();
        fillCurLevelHighscores(curLevel, playstyle_, true);
    }

    /**
     * The style values are "0", "1" and "3". fillCurLevelHighscores uses the same value both as
     * the first block index to scan and as the field an entry must match.
     */
    public void onGameStyleClicked(View view) {
        // Is the view now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.rb_play:
                if (checked) {
                    playstyle_ = "0";
                }
                break;
            case R.id.rb_speed:
                if (checked) {
                    playstyle_ = "1";
                }
                break;
            case R.id.rb_level:
                if (checked) {
                    playstyle_ = "3";
                }
                break;
        }
        fillCurLevelHighscores(curLevel, playstyle_, true);
    }


    /**
     * Read when the getHighscore task is built and sent as the "hsn" and "hsc" form fields.
     */
    public String getHighscoreN() {
        return highscoreN_;
    }

    public String getHighscoreC() {
        return highscoreC_;
    }

    /**
     * Rebuilds the table from highscores_. Rows are added from index curStart until curStart
     * reaches curEnd or the block's entry count. With reset true it first goes back to the first
     * page.
     */
    private void fillCurLevelHighscores(String level, String playstyle, boolean reset) {
        boolean exitnow_ = false;
        tl_info_highscore_normal_.removeAllViews();
        noConn_.setVisibility(View.INVISIBLE);
        setButtonLayerVisibility(false);
        //now we have to check in the highscores if there are entries for the selected level
        int style = Integer.parseInt(playstyle);
        //first reset all values
        if (reset) {
            curStart = 0;
            curEnd = stepAnzahl;
        }
        String[] main_, splitted_;
        boolean havehsnormal_ = false;
        //now check the highscores in level e.g. LEVEL1BEGINN / LEVEL3END
        if ((highscores_.indexOf("LEVEL" + level + "BEGINN") > -1) && (highscores_.indexOf("LEVEL" + level + "END") > -1)) {
            // The text between LEVEL<n>BEGINN and LEVEL<n>END is split on "#####" into one block
            // per style. Each block is then split on "#" into entries whose ";;" fields are place,
            // name, points, country and style.
            main_ = highscores_.split("LEVEL" + level + "BEGINN")[1].split("LEVEL" + level + "END")[0].split("#####");
            main_loop:
            for (int j = style; j < main_.length; j++) {
                splitted_ = main_[j].split("#");
                curMax = splitted_.length;
                for (int i = curStart; i < splitted_.length; i++) {
                    // Only entries with exactly five fields and a matching style field are counted
                    // and shown. For example "1;;Anna;;500;;IT;;0" shows under style "0".
                    if ((splitted_[i].split(";;").length == 5) && (splitted_[i].split(";;")[4].equals(playstyle))) {
                        ++curStart;
                        setHighscoreRow(tl_info_highscore_normal_, splitted_[i]);
                        havehsnormal_ = true;
                        // With curStart 0, curEnd 20 and 35 matching entries, rows 0–19 are added
                        // and the loop ends with curStart 20. With 12 entries it ends at curMax
                        // 12.
                        if ((curStart == curEnd) || (curStart == curMax)) {
                            exitnow_ = true;
                        }
                    }
                    if (exitnow_) {
                        break main_loop;
                    }
                }
            }
        }
        // An empty result shows the no-connection image and keeps the paging and text-size buttons
        // hidden.
        if (!havehsnormal_) {
            noConn_.setVisibility(View.VISIBLE);
            setButtonLayerVisibility(false);
        } else {
            setButtonLayerVisibility(true);
        }
        pDialog.dismiss();
        setUpDownVisibility();
    }

    /**
     * Builds one table row with place, flag, name and points. Each cell copies its look from the
     * matching template cell, and the template's text size plus offsetTextSize is used.
     */
    private void setHighscoreRow(TableLayout table, String text) {
        Resources res = getResources();
        TableRow tr_ = new TableRow(this);
        tr_.setLayoutParams(tr_highscore.getLayoutParams());
        TextView place_ = new TextView(this), user_ = new TextView(this), points_ = new TextView(this);
        ImageView flag_ = new ImageView(this);

        TextView temp_ = (TextView) tr_highscore.getChildAt(0);
        place_.setLayoutParams(tr_highscore.getChildAt(0).getLayoutParams());
        place_.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp_.getTextSize() + offsetTextSize);
        place_.setTextColor(temp_.getTextColors());
        place_.setPadding(temp_.getPaddingLeft(), temp_.getPaddingTop(), temp_.getPaddingRight(), temp_.getPaddingBottom());
        place_.setTypeface(temp_.getTypeface());
        place_.setGravity(temp_.getGravity());

        // The flag cell takes its width and height from the template's second child and is centred
        // vertically.
        TableRow.LayoutParams imgparams = new TableRow.LayoutParams(tr_highscore.getChildAt(1).getLayoutParams().width, tr_highscore.getChildAt(1).getLayoutParams().height);
        imgparams.gravity = Gravity.CENTER_VERTICAL;
        flag_.setPadding(0, 3, 0, 3);
        flag_.setLayoutParams(imgparams);

        TextView temp_1 = (TextView) tr_highscore.getChildAt(2);
        user_.setLayoutParams(tr_highscore.getChildAt(2).getLayoutParams());
        user_.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp_1.getTextSize() + offsetTextSize);
        user_.setTextColor(temp_1.getTextColors());
        user_.setPadding(temp_1.getPaddingLeft(), temp_1.getPaddingTop(), temp_1.getPaddingRight(), temp_1.getPaddingBottom());
        user_.setTypeface(temp_1.getTypeface());
        user_.setGravity(temp_1.getGravity());

        TextView temp_2 = (TextView) tr_highscore.getChildAt(3);
        points_.setLayoutParams(tr_highscore.getChildAt(3).getLayoutParams());
        points_.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp_2.getTextSize() + offsetTextSize);
        points_.setTextColor(temp_2.getTextColors());
        points_.setPadding(temp_2.getPaddingLeft(), temp_2.getPaddingTop(), temp_2.getPaddingRight(), temp_2.getPaddingBottom());
        points_.setTypeface(temp_2.getTypeface());
        points_.setGravity(temp_2.getGravity());

        tr_.addView(place_);
        tr_.addView(flag_);
        tr_.addView(user_);
        tr_.addView(points_);
        int resid;
        // The country field, in lower case, is taken as a drawable name. If there is no such
        // drawable, or an exception is thrown, for example when the entry has fewer than four
        // fields, the "gb" drawable is used.
        try {
            resid = res.getIdentifier(text.split(";;")[3].toLowerCase(Locale.US), "drawable", getPackageName());
        } catch (Exception e) {
            resid = res.getIdentifier("gb", "drawable", getPackageName());
            System.out.println("image not found");
        }
        if (resid == 0) {
            resid = res.getIdentifier("gb", "drawable", getPackageName());
        }
        place_.setText(text.split(";;")[0]);
        user_.setText(text.split(";;")[1]);
        points_.setText(text.split(";;")[2]);
        flag_.setBackgroundResource(resid);
        table.addView(tr_);
    }

    private void setButtonLayerVisibility(boolean visible) {
        if (visible) {
            findViewById(R.id.button_layer_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_layer_bottom).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the paging buttons from curStart, curEnd and curMax. After the first page of more
     * than 20 entries (curStart 20) only "more" shows. With 12 or 20 entries in all (curStart =
     * curMax) neither shows. With curEnd 60 and curMax 50 only "less" shows, and with curStart 40,
     * curEnd 40 and curMax 50 both show.
     */
    private void setUpDownVisibility() {
        if (((curStart == stepAnzahl) && (curMax > stepAnzahl)) || (curStart == 0)) {
            stepUp.setVisibility(View.VISIBLE);
            stepDown.setVisibility(View.INVISIBLE);
        } else if ((curStart == curMax) && curMax <= stepAnzahl) {
            stepUp.setVisibility(View.INVISIBLE);
            stepDown.setVisibility(View.INVISIBLE);
        } else if (curEnd >= curMax) {
            stepUp.setVisibility(View.INVISIBLE);
            stepDown.setVisibility(View.VISIBLE);
        } else if (curStart > 0 && curEnd < curMax) {
            stepUp.setVisibility(View.VISIBLE);
            stepDown.setVisibility(View.VISIBLE);
        } else {
            stepUp.setVisibility(View.INVISIBLE);
            stepDown.setVisibility(View.INVISIBLE);
        }
    }

    public void goMoreApps(View view) {
        Home.moreApps(Home.APPSTORE, this);
    }

    public void goShare(View view) {
        Home.share(this);
    }


    /**
     * Fetches the whole score text off the UI thread and hands it to the activity in
     * onPostExecute. Its fields are set when the task is built on the UI thread in onCreate.
     */
    protected class getHighscore extends AsyncTask<Void, Void, String> {
        String result = "fail";
        String country_ = Locale.getDefault().getCountry();
        String hsn_ = getHighscoreN(), hsc_ = getHighscoreC();

        @Override
        protected String doInBackground(Void... params) {
            return getCurrentHighscore();
        }

        /**
         * Sends t=1, the device's country code and the hsn and hsc values as a form POST. On
         * status 200 it joins all response lines with no separators in between. Any other status
         * or an IOException returns a fixed message that does not contain "####".
         */
        final String getCurrentHighscore() {
            String result_ = "";
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(Home.HS_URL);

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);

                nameValuePairs.add(new BasicNameValuePair("t", "1"));
                nameValuePairs.add(new BasicNameValuePair("c", country_));
                nameValuePairs.add(new BasicNameValuePair("hsn", hsn_));
                nameValuePairs.add(new BasicNameValuePair("hsc", hsc_));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    InputStream input = httpResponse.getEntity().getContent();
                    InputStreamReader isr = new InputStreamReader(input, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        result_ = result_ + line;
                    }
                } else {
                    System.out.println("http: get not possilbe");
                    result_ = "Laden der Highscores derzeit nicht möglich";
                }
            } catch (IOException e) {
                System.out.println("catch: " + e.getMessage());
                result_ = "Laden der Highscores derzeit nicht möglich";
                pDialog.dismiss();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return result_;
        }

        @Override
        protected void onPostExecute(String page) {
            // The response is taken as loaded only if it contains "####". The fixed error message
            // fails this test and leads to the empty-table path.
            highscores_ = page;
            if (highscores_.indexOf("####") > -1) {
                // The level radio button is set again from the stored level before the first page
                // is drawn.
                RadioButton checkit_ = (RadioButton) findViewById(R.id.rb_easy);
                if (db.getDifficultyLevel().equals("1")) {
                    curLevel = "1";
                } else if (db.getDifficultyLevel().equals("2")) {
                    curLevel = "2";
                    checkit_ = (RadioButton) findViewById(R.id.rb_medium);
                } else {
                    curLevel = "3";
                    checkit_ = (RadioButton) findViewById(R.id.rb_hard);
                }
                checkit_.setChecked(true);
                fillCurLevelHighscores(curLevel, playstyle_, true);
            } else {
                // fillCurLevelHighscores hides the image first and then shows it again, because no
                // level markers are found. It also dismisses the dialog.
                noConn_.setVisibility(View.VISIBLE);
                //display empty highscore
                fillCurLevelHighscores(curLevel, playstyle_, true);
            }
        }
    }

}
