/*
 * Shows the player's stored stats for a chosen difficulty and play style, together with their
 * online rank. onCreate preselects the radio buttons, fills six point cells from
 * DatabaseHelper.getStats and starts getHighscore, which posts the stored username to Home.HS_URL.
 * The reply is kept in currentRanking and parsed by fillCurLevelHighscores into the rank label.
 * The radio handlers update curLevel and playstyle_ and then redraw.
 */
package com.eldanor.seriea2015;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Statistics extends Activity {

	final DatabaseHelper db = new DatabaseHelper(this, "", null, 1);
	/**
	 * Stays empty until the task finishes, so the rank label shows " - " until then.
	 */
	private String currentRanking = "";
	private String curLevel = "";
	/**
	 * Play-style codes come from the radio ids: rb_play is "0", rb_speed is "1" and rb_level is
	 * "3".
	 */
	private String playstyle_ = "0", highscoreN_, highscoreC_;
	
	private AdView adView;
	private AdRequest adRequest;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_statistics);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		findViewById(R.id.moreapps).setBackgroundDrawable(Home.getCurStorePic(this));

		RadioButton checkit_;
		curLevel = "1";
		
		// Unlike Options, any stored value other than "1" or "2" selects hard here, so an empty
		// value gives hard.
		if (db.getDifficultyLevel().equals("1")) {
			curLevel = "1";
			checkit_ = (RadioButton) findViewById(R.id.rb_easy); 
		} else {
			if (db.getDifficultyLevel().equals("2")) {
				curLevel = "2";
				checkit_ = (RadioButton) findViewById(R.id.rb_medium);
			} else {
				curLevel = "3";
				checkit_ = (RadioButton) findViewById(R.id.rb_hard);
			}
		}
		checkit_.setChecked(true);

		// The play-style group always starts on rb_play, which matches the initial playstyle_ of
		// "0".
		checkit_ = (RadioButton) findViewById(R.id.rb_play);
		checkit_.setChecked(true);

		fillCurLevelStatistics(curLevel, playstyle_);

		// The task starts after the local stats are drawn, so the point cells show before the rank
		// arrives.
		new getHighscore().execute();
	}

	
	public void goBack(View view) {
		this.finish();
	}
	
	public void goToHighscore(View view) {
		Intent myintent = new Intent(this, Highscores.class);
		startActivity(myintent);
	}
	
	/**
	 * Changes only the level viewed here; the stored difficulty is left untouched.
	 */
	public void onDifficultyClicked(View view) {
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
		fillCurLevelStatistics(curLevel, playstyle_);
	}

	public void onGameStyleClicked(View view) {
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
		fillCurLevelStatistics(curLevel, playstyle_);
	}


	public String getHighscoreN() {
		return highscoreN_;
	}

	
	public String getHighscoreC() {
		return highscoreC_;
	}

	
	private void fillCurLevelStatistics(String level, String style) {
		// Records are separated by "##" and fields by ";;", and the literal "null" becomes "0"
		// first. For example, "12;;3;;null##" gives one record whose fields "12", "3" and "0" fill
		// the first three cells.
		String[] statistics_ = db.getStats(level, style)
				.replaceAll("null", "0").split("##");

		// When there are no records or the first one is blank, all six cells show "    0".
		if ((statistics_.length > 0) && (!statistics_[0].trim().equals(""))) {
			for (int j = 0; j < statistics_.length; j++) {
				// Stops at the first blank record. Every record writes into the same six cells, so
				// a later record overwrites an earlier one.
				if (statistics_[j].trim().equals(""))
					break;
				String[] stats_ = statistics_[j].split(";;");
	
				for (int i = 0; i < stats_.length; i++) {
					TextView tv_temp_ = null;
					switch (i) {
					case 0:
						tv_temp_ = ((TextView) findViewById(R.id.row1points1));
						break;
					case 1:
						tv_temp_ = ((TextView) findViewById(R.id.row1points2));
						break;
					case 2:
						tv_temp_ = ((TextView) findViewById(R.id.row1points3));
						break;
					case 3:
						tv_temp_ = ((TextView) findViewById(R.id.row1points4));
						break;
					case 4:
						tv_temp_ = ((TextView) findViewById(R.id.row1points5));
						break;
					case 5:
						tv_temp_ = ((TextView) findViewById(R.id.row1points6));
						break;
					}
					// Fields beyond the sixth have no cell and are skipped. Cells past the last
					// field keep their previous text.
					if (tv_temp_ != null) {
						tv_temp_.setText(stats_[i]);
					}
				}
				// ab hier durch abfrage zu den anderen level die jeweiligen
				// rankings
				// wieddergeben
				fillCurLevelHighscores(curLevel, style, true);
			}
		} else {
			for (int i = 0; i < 6; i++) {
				switch (i) {
				case 0:
					((TextView) findViewById(R.id.row1points1))
							.setText("    0");
					break;
				case 1:
					((TextView) findViewById(R.id.row1points2))
							.setText("    0");
					break;
				case 2:
					((TextView) findViewById(R.id.row1points3))
							.setText("    0");
					break;
				case 3:
					((TextView) findViewById(R.id.row1points4))
							.setText("    0");
					break;
				case 4:
					((TextView) findViewById(R.id.row1points5))
							.setText("    0");
					break;
				case 5:
					((TextView) findViewById(R.id.row1points6))
							.setText("    0");
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the text between "LEVEL<n>BEGINN" and "LEVEL<n>END", splits it on ";;;;", and reads
	 * rank and play type from their marker pairs. The first chunk whose play type equals playstyle
	 * wins. For example,
	 * "LEVEL2BEGINN##Rankingbegin##7##Rankingend####Playtypebegin##1##Playtypeend##LEVEL2END" with
	 * style "1" shows "7".
	 */
	private void fillCurLevelHighscores(String level, String playstyle, boolean reset){
		boolean found_ = false;
		String rank_ = "-";
		String curps_ = "";
		TextView curhs_ = (TextView) findViewById(R.id.curhs);
		
		if ((currentRanking.indexOf("LEVEL" + level + "BEGINN") > -1) 
				&& (currentRanking.indexOf("LEVEL" + level + "END") > -1)){
			String[] main_ = currentRanking.split("LEVEL" + level + "BEGINN")[1].split("LEVEL" + level + "END")[0].split(";;;;");
			for (int j = 0; j < main_.length; j++){
				// rank_ and curps_ carry over between chunks, so a chunk without a rank keeps the
				// previous chunk's rank.
				if (main_[j].indexOf("##Rankingbegin##") > -1){
					rank_ = main_[j].split("##Rankingbegin##")[1].split("##Rankingend##")[0];
				}
				if (main_[j].indexOf("##Playtypebegin##") > -1){
					curps_ = main_[j].split("##Playtypebegin##")[1].split("##Playtypeend##")[0];
				}
				if (playstyle.equals(curps_)){
					found_ = true;
					break;
				}
			}
		}
		// The label is left alone if the layout lacks it. When no play type matches, it shows " -
		// ".
		if (curhs_ != null){
			if (! found_){
		    	curhs_.setText(" - ");
			}else{
				curhs_.setText(rank_);
			}
		}
	}

	public void onDestroy(){
		if (adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	public void onStop()
	{
		super.onStop();
	
	}
	public void onPause()
	{
		super.onPause();
	}
	
	public void onStart()
	{
		super.onStart();

	}
	
	public void onRestart()
	{
		super.onRestart();
		// Returning here, for example from Highscores opened by goToHighscore, closes this screen.
		this.finish();

	}
	
	public void onResume() {
		// The banner is built once on the first resume and reloaded on each later resume.
		if (adView == null){
			adView = new AdView(this);
	        adView.setAdUnitId(Home.ADID);
	        adView.setAdSize(AdSize.SMART_BANNER);
	        RelativeLayout addview_ = (RelativeLayout) findViewById(R.id.addview);
	        addview_.addView(adView);
	        adRequest = new AdRequest.Builder().build();
		}
        adView.loadAd(adRequest);
        super.onResume();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(Home.getMenuID(Home.APPSTORE, this), menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.om_more_apps:
				Home.moreApps(Home.APPSTORE, this);
				break;
			case R.id.om_options:{
				Intent myintent = new Intent(this, Options.class);
				startActivity(myintent);
				}
				break;
			case R.id.om_mail:{
				Home.share(this);
			}
			break;
		}
	
		return super.onOptionsItemSelected(item);
	}
		
	
	public void goMoreApps(View view){
		Home.moreApps(Home.APPSTORE, this);
	}
		
	public void goShare(View view) {
		Home.share(this);
	}
	
	/**
	 * The username is read on the UI thread when the task is created. An empty name skips the
	 * network and returns "-".
	 */
	protected class getHighscore extends AsyncTask<Void, Void, String> {
		String result = "fail";
		String user = db.getHighscoreUsername();
		
		@Override
		protected String doInBackground(Void... params) {
			String returnval = "-";
			if (! user.equals("")){
				returnval = getCurrentHighscore();
			}
			 
			return returnval;
		}

		/**
		 * Posts form field "user" and decodes the body as UTF-8, joining lines without separators.
		 * A failure returns a message that has no "####".
		 */
		final String getCurrentHighscore() {
			String result_ = "";
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(Home.HS_URL);
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
						4);
				nameValuePairs.add(new BasicNameValuePair("user", user));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					InputStream input = httpResponse.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(input,"UTF-8");
					BufferedReader br = new BufferedReader(isr);

					String line = "";
					while ((line = br.readLine()) != null) {
						result_ = result_ + line;
					}
				} else {
					System.out.println("http: get not possilbe");
					result_ = "Laden der Highscores derzeit nicht möglich";
				}
			} catch (final java.io.IOException e) {
				System.out.println("catch: " + e.getMessage());
				result_ = "Laden der Highscores derzeit nicht möglich";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return result_;
		}

		@Override
		protected void onPostExecute(String page) {
			currentRanking = page;
			
			// Only a reply containing "####" is treated as ranking data. It re-selects the radio
			// button for the stored level, resetting curLevel even if another level was picked
			// meanwhile, and then redraws the point cells and the rank for the current playstyle_.
			if (page.indexOf("####") > -1){
				RadioButton checkit_;
				checkit_ = (RadioButton) findViewById(R.id.rb_easy);
				if (db.getDifficultyLevel().equals("1")){
					curLevel  = "1";
				}else{
					if (db.getDifficultyLevel().equals("2")){
						curLevel = "2";
						checkit_ = (RadioButton) findViewById(R.id.rb_medium);
					}else{
						curLevel = "3";
						checkit_ = (RadioButton) findViewById(R.id.rb_hard);
					}
				}
				checkit_.setChecked(true);
				
				fillCurLevelStatistics(curLevel, playstyle_);
				fillCurLevelHighscores(curLevel, playstyle_, true);
			}
		}
	}
}
