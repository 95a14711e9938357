/*
 * Lets the player choose a difficulty level and register a highscore username. Typed names are
 * limited to 15 letters, digits or underscores and are posted to Home.OPT_URL by the
 * setHighscoreUser task. The server reply decides whether the name is stored through
 * DatabaseHelper or an error icon is shown. checkUser redraws the name section either from the
 * stored name or from a state flag, and it also closes the progress dialog. curUsername_ is shared
 * by the listeners, the task and checkUser. Difficulty is stored as "1", "2" or "3" and is
 * restored in onStart.
 */
package com.eldanor.seriea2015;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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

public class Options extends Activity {

	private AdView adView;
	private AdRequest adRequest;
	
	private Button setUser_;
	private Button changeUser_;	
	private ImageView userOK;
	private ImageView userNotOK;
	private ImageView noConn;
	
	/**
	 * Shared store for the difficulty level, the highscore username and the stats points that the
	 * change-user button clears.
	 */
	final DatabaseHelper db = new DatabaseHelper(this, "", null, 1);
	
	/**
	 * Holds the name last submitted or loaded from the database. The network task posts this field
	 * rather than its own parameter, so the field must be set before execute is called.
	 */
	private String curUsername_ = "";
	private TextView tv_userinfo_;
	
	/**
	 * Stays null until the first submit. checkUser dismisses it only when it is non-null and
	 * showing.
	 */
	private ProgressDialog pDialog = null;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_options);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.moreapps).setBackgroundDrawable(Home.getCurStorePic(this));

        userOK = (ImageView) findViewById(R.id.img_user_ok);
        userOK.setVisibility(View.INVISIBLE);
        
        userNotOK = (ImageView) findViewById(R.id.img_user_wrong);
        userNotOK.setVisibility(View.INVISIBLE);
        
        noConn = (ImageView) findViewById(R.id.img_noconnection);
        noConn.setVisibility(View.INVISIBLE);
        
        setUser_ = (Button) findViewById(R.id.check_hs_name);
        changeUser_ = (Button) findViewById(R.id.change_hs_name);
        changeUser_.setVisibility(View.INVISIBLE);
        
        EditText user_ = (EditText) findViewById(R.id.et_username);
        
        user_.requestFocus();
        // The length filter runs first, and then the character filter checks the inserted text.
        InputFilter[] filter = new InputFilter[2];
        filter[0] = new InputFilter.LengthFilter(15);
        // only letters, digits and '_' are accepted
        filter[1] = new InputFilter(){

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning null keeps the inserted text as typed. Returning "" drops the whole
				// inserted chunk as soon as one character is invalid, so pasting "ab-c" inserts
				// nothing, while "ab_c" is kept.
				CharSequence result = null;
				
				for (int i = start;i < end; i++){
					if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '_'){
						result = "";
						break;
					}
				}
				return result;
			}
        	
        };
        user_.setFilters(filter);  
        
        // hier ist ein keylistener dem eingabefeld zugewiesen. bei enter wird die prozedur aufgerufen, die überprüft, ob der benutzername bereits vergeben ist
        user_.setOnKeyListener(new OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // A key-down on Enter is always consumed, even when the name is blank. Every other
	            // key event hides the keyboard and returns false, so the EditText still handles
	            // it.
	            boolean result = true;
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	              	EditText username_ = (EditText) findViewById(R.id.et_username);
		            // Blank or whitespace-only input is ignored, but the untrimmed text is what
		            // gets stored and sent.
		            if (! username_.getText().toString().trim().equals("")){
		            	curUsername_ = username_.getText().toString();
		            	
		            	// The indeterminate dialog is shown before the task starts. checkUser or
		            	// onPostExecute closes it once the reply is handled.
		            	pDialog = ProgressDialog.show( Options.this, 
		            			getResources().getString(R.string.dlg_info_check_username), 
		            			getResources().getString(R.string.dlg_info_please_wait), 
		            			true);
		            	new setHighscoreUser().execute(curUsername_);
		            }
	              } else {
	            	  hideKeyboard(v);
	            	  result = false;
	              }
	            return result;
	          }
        });         
        
        tv_userinfo_ = (TextView) findViewById(R.id.tv_username);
        // An empty state reads the stored name, so the screen opens either with the input field or
        // with the saved name and the change button.
        checkUser("");
        

        if (setUser_ != null) {
			// Does the same as pressing Enter in the field, and additionally hides the keyboard
			// after submitting.
			setUser_.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					EditText username_ = (EditText) findViewById(R.id.et_username);
					if (! username_.getText().toString().trim().equals("")){
		            	curUsername_ = username_.getText().toString();
		            	
		            	pDialog = ProgressDialog.show( Options.this, 
		            			getResources().getString(R.string.dlg_info_check_username), 
		            			getResources().getString(R.string.dlg_info_please_wait), 
		            			true);
		            	new setHighscoreUser().execute(curUsername_);
		            	hideKeyboard(v);
		            }					
				}
			});
		}
        if (changeUser_ != null){
        	changeUser_.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					tv_userinfo_.setText("");
					// Clearing the name also deletes the stats points, so re-registering starts
					// from empty stats. checkUser then shows the input field again.
					db.resetHighscoreUsername();
					db.deletePointsInStats();
					checkUser("");
				}
        	});
        }
    }

	//hier die funktionen auf den jeweiligen ebenen
	public void goBack(View view){
		this.finish();
	}
	
	public void goMoreApps(View view){
		Home.moreApps(Home.APPSTORE, this);
	}
	
	public void goShare(View view) {
		Home.share(this);
	}
	
	//hier der code, um die difficulty-level festzulegen
	public void onDifficultyClicked(View view)
	{
		// Wired from the layout; only the button that is now checked writes its level, as "1" to
		// "3".
		boolean checked = ((RadioButton) view).isChecked();

	    // Check which radio button was clicked
	    switch (view.getId()) {
	        case R.id.rb_easy:
	            if (checked) {
	            	db.setDifficultyLevel("1");
		    	}
	            break;
	        case R.id.rb_medium:
	            if (checked) {
	            	db.setDifficultyLevel("2");
	            }
	            break;
	        case R.id.rb_hard:
	            if (checked) {
	            	db.setDifficultyLevel("3");
	            }
                break;
	    }
	}
	
	
	public void onStart()
	{
		super.onStart();

		RadioButton setchecked_;

		// Maps the stored level to its radio button. Any other value, for example an empty string,
		// selects easy and stores "1".
		if (db.getDifficultyLevel().equals("1")){
			setchecked_ = (RadioButton) findViewById(R.id.rb_easy);
		}else{
			if (db.getDifficultyLevel().equals("2")){
				setchecked_ = (RadioButton) findViewById(R.id.rb_medium);
			}else{
				if (db.getDifficultyLevel().equals("3")){
					setchecked_ = (RadioButton) findViewById(R.id.rb_hard);
				}else{
					setchecked_ = (RadioButton) findViewById(R.id.rb_easy);
					db.setDifficultyLevel("1");			// defaultwert setzten
				}
			}
		}
		setchecked_.setChecked(true);

	}
	
	public void onRestart()
	{
		super.onRestart();
		// Coming back to this screen closes it, and onPause also finishes it, so leaving the
		// screen always ends this activity.
		this.finish();

	}
	
	public void onStop()
	{
		super.onStop();
		
	}

	public void onPause()
	{
		super.onPause();
		this.finish();

	}
	
	
	public void onResume() {
		// The banner is built and added to the layout only on the first resume. Later resumes
		// reload it with the same request.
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
	
	public void onDestroy(){
		if (adView != null){
			adView.destroy();
		}
		// A name check still running finds the dialog already closed.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * An empty state reloads the stored name, hides all three icons and swaps the input field and
	 * the change button. "NOTOK" and "NOCONN" only reveal their icon. Every path dismisses a
	 * showing dialog and hides the soft keyboard.
	 */
	private void checkUser(String state){
		if (state.equals("")){
			userOK.setVisibility(View.INVISIBLE);
			userNotOK.setVisibility(View.INVISIBLE);
			noConn.setVisibility(View.INVISIBLE);	
			curUsername_ = db.getHighscoreUsername();
			System.out.println("checke verfügbaren highscore username: " + curUsername_);	
			// A non-blank stored name hides the input and check button and shows the name with the
			// change button.
			if (! curUsername_.trim().equals("")){
				findViewById(R.id.et_username).setVisibility(View.INVISIBLE);
				findViewById(R.id.check_hs_name).setVisibility(View.INVISIBLE);
				changeUser_.setVisibility(View.VISIBLE);
				System.out.println("infotext added");
				tv_userinfo_.setText(curUsername_);
				System.out.println("infotext inserted");
			}else{
				findViewById(R.id.et_username).setVisibility(View.VISIBLE);
				findViewById(R.id.check_hs_name).setVisibility(View.VISIBLE);
				changeUser_.setVisibility(View.INVISIBLE);
			}
		}else{
			if (state.equals("NOTOK")){
				userNotOK.setVisibility(View.VISIBLE);
			}else{
				if (state.equals("NOCONN")){
					noConn.setVisibility(View.VISIBLE);	
				}
			}
		}
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			);
	}

	
	/**
	 * Uses the window token of the given view, so any view attached to this window works.
	 */
	private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}


	// Hier beginnen die funktionen, um zu gewährleisten, dass der Highscore-Username verfügbar sein wird
	
	protected class setHighscoreUser extends AsyncTask<String, Void, String> {
		String result = "fail";
		String username_;
		String country_ = Locale.getDefault().getCountry();
		
		/**
		 * Runs off the UI thread. It returns the raw server reply or an error marker to
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			username_ = params[0];
			return checkUsername();
		}

		/**
		 * Posts curUsername_ as form field "setusername". On status 200 all body lines are joined
		 * without separators. A different status or an IOException yields the marker "NOTOK, keine
		 * Verbindung".
		 */
		final String checkUsername() {
			String result_ = "";
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(Home.OPT_URL);
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("setusername",	curUsername_));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					InputStream input = httpResponse.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(input);
					BufferedReader br = new BufferedReader(isr);

					String line = "";
					while ((line = br.readLine()) != null) {
						System.out.println("return von check online:");
						System.out.printf("\n%s", line);
						result_ = result_ + line;
					}
				} else {
					System.out.println("http: send not possilbe");
					result_ = "NOTOK, keine Verbindung";
				}
			} catch (final IOException e) {
				System.out.println("catch: " + e.getMessage());
				result_ = "NOTOK, keine Verbindung";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return result_;

		}

		@Override
		protected void onPostExecute(String page) {
			// Any reply without "NOTOK" counts as accepted, including an empty body. The
			// connection marker also contains "NOTOK", so it is told apart inside the else branch.
			// For example, "OK" stores the name, "NOTOK" shows the taken-name icon, and the marker
			// shows the no-connection icon.
			if (page.indexOf("NOTOK") < 0){
				db.setHighscoreUsername(curUsername_);
				findViewById(R.id.et_username).setVisibility(View.INVISIBLE);
				findViewById(R.id.check_hs_name).setVisibility(View.INVISIBLE);
				noConn.setVisibility(View.INVISIBLE);
				System.out.println("setzte highscore-username = " + curUsername_);
				// Re-reading the freshly stored name switches the screen to show the name and the
				// change button; the OK icon is shown after it, as checkUser hides the icons.
				checkUser("");
				userOK.setVisibility(View.VISIBLE);
				pDialog.dismiss();
			}else{
				if (page.indexOf("NOTOK, keine Verbindung") > -1){
					System.out.println("sorry, aber keine internetverbindung");
					noConn.setVisibility(View.VISIBLE);	
					checkUser("NOCONN");
				}else{
					userNotOK.setVisibility(View.VISIBLE);
					userNotOK.bringToFront();
					System.out.println("sorry, username bereits vorhanden, anderen wählen");	
					// Clears the rejected name so that it is not kept as the current one.
					curUsername_ = "";
					checkUser("NOTOK");
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Home.getMenuID picks the menu resource for the store in Home.APPSTORE.
		inflater.inflate(Home.getMenuID(Home.APPSTORE, this), menu);
		return true;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.om_more_apps:
				Home.moreApps(Home.APPSTORE, this);
				break;
			case R.id.om_mail:{
				Home.share(this);
			}
			break;
		}

		// Items are handled first, and then the superclass result is returned unchanged.
		return super.onOptionsItemSelected(item);
	}
}
