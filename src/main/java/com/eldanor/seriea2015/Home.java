/*
 * Home screen of a quiz app. It sets up a fullscreen portrait layout, opens the local question
 * database through DatabaseHelper and, when a network is available, starts getOnlineUpdate. That
 * task POSTs the last update stamp and passes the records found between two markers in the reply
 * back to the database. Every onResume starts getBanners, which fetches a link and an image for
 * the banner view. Buttons open Quiz with a "playstyle" extra, or the other screens. The static
 * helpers (menu lookup, store link, error dialog, share) take any Context, so other screens can
 * call them. The inner tasks share the activity's db, bannerLink_, banner_tr_ and updDialog_.
 */
package com.eldanor.seriea2015;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Home extends Activity {

	//CONSTANTS - CHECK AND CHANGE for each new Quiz, New Lanuage-Model!!!!
	public static String ADID = "YOUR_AD_UNIT_ID";
	public static String ADIDint = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public static String PACKAGENAME = "com.eldanor.seriea2015";
	private static String baseUrl_ = "http://quiz.example/quiz/"
			+ PACKAGENAME;
	public static String APPSTORE = "GOOGLE";// GOOGLE || AMAZON || SAMSUNG
	public static String GOOGLEAPPS = "market://search?q=pub:Sample Quiz Publisher";
	public static String GOOGLEAPPSWEB = "https://play.google.com/store/apps/details?id="
			+ PACKAGENAME;

	public static String HS_URL = baseUrl_ + "/gethighscore.php";
	public static String OPT_URL = baseUrl_ + "/contact.php";
	public static String UPD_URL = baseUrl_ + "/update_db.php";
	// Picture for Facebookshare
	public static String FBPIC = baseUrl_ + "/main_logo.png";
	/**
	 * Carries package and store as query parameters. getBanners instead posts the same two values
	 * as form fields to BANNERURLNEW.
	 */
	public static String BANNERURL = "http://quiz.example/quiz/_banners/index.php?package="
			+ PACKAGENAME + "&store=" + APPSTORE;
	/**
	 * Also serves as the prefix for the image file name that the banner reply returns.
	 */
	public static String BANNERURLNEW = "http://quiz.example/quiz/_banners/";

	/**
	 * Created when the activity object is constructed, before onCreate runs. Both inner tasks
	 * reach it through the enclosing instance.
	 */
	final DatabaseHelper db = new DatabaseHelper(this, "", null, 1);
	private ImageView banner_tr_;
	private ProgressDialog updDialog_;
	/**
	 * Empty means there is no banner target yet. getBanners writes it from its background thread,
	 * and bannerClick reads it on a tap.
	 */
	private String bannerLink_ = "";

	/**
	 * onCreate replaces these initial objects, and onStart adds actions to whichever filter is
	 * current.
	 */
	IntentFilter filter = new IntentFilter();
	BroadcastReceiver mReceiver = new ScreenReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_home);
		// Orientation auf Portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Kept as a field so onResume can hand it to getBanners, and so that task's onPostExecute
		// can set the downloaded bitmap on it.
		banner_tr_ = (ImageView) findViewById(R.id.firstright);
		// Receive Device-Screen On/Off
		filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		// Open Database
		try {
			// An IOException is only logged, and the db calls below still run.
			db.createDataBase();
		} catch (IOException ioe) {
			System.out.println("exception nach createdb");
			ioe.getMessage();
			ioe.printStackTrace();
		}
		// Init Previous ScreenState
		db.setPreviousScreenState("wasOFF");
		// An empty stored level is replaced with "2", so later readers always get a non-empty
		// value.
		if (db.getDifficultyLevel().equals(""))
			db.setDifficultyLevel("2");
		System.out.println("difficulty-level: " + db.getDifficultyLevel());
		System.out.println("last online update" + db.getLastOnlineUpdate());
		// Updating Questionsdb if Internetconnection available
		if (CheckNetwork.isInternetAvailable(this)) {
			System.out.println("checking for updates");
			// The dialog is created only inside this branch, which is also the only place the
			// update task starts. getOnlineUpdate.onPostExecute therefore finds it set.
			updDialog_ = ProgressDialog.show(this, "Updating Questions",
					"Checking for Updates...", true);
			// doInBackground ignores this argument.
			new getOnlineUpdate().execute("");
		}
		// Quick Play
		Button startquiz_ = (Button) findViewById(R.id.playnormal);
		startquiz_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startquiz(0);
			}
		});
		// Play 60
		Button play60_ = (Button) findViewById(R.id.play60);
		play60_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startquiz(1);
			}
		});
		// Play Levels
		Button playlevels_ = (Button) findViewById(R.id.playlevel);
		playlevels_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startquiz(3);
			}
		});
		// Play Face2Face
		Button face2face_ = (Button) findViewById(R.id.playface2face);
		face2face_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// On API 11 and later Face2Face opens. Older devices get a dialog with the
					// android_version text and a close button instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Intent myintent = new Intent(Home.this, Face2Face.class);
						startActivity(myintent);
					} else {
						final Dialog dialog = new Dialog(Home.this);
						dialog.setTitle(getResources().getString(
								R.string.app_name));
						LinearLayout ll = new LinearLayout(Home.this);
						ll.setOrientation(LinearLayout.VERTICAL);
						TextView tv = new TextView(Home.this);
						tv.setText(getResources().getString(
								R.string.android_version));
						tv.setWidth(240);
						tv.setPadding(4, 0, 4, 10);
						ll.addView(tv);
						Button b2 = new Button(Home.this);
						b2.setText(getResources().getString(
								R.string.dialog_close));
						b2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						ll.addView(b2);
						dialog.setContentView(ll);
						dialog.show();
					}
				} catch (Exception ex) {
					System.out.println("face2face error: " + ex.getMessage());
				}
			}
		});
		// Highscores
		Button highscore_ = (Button) findViewById(R.id.highscore);
		// Highscores and Statistics are both opened with playstyle 1.
		highscore_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myintent = new Intent(Home.this, Highscores.class);
				myintent.putExtra("playstyle", 1);
				startActivity(myintent);
			}
		});
		// STATS
		Button stats_ = (Button) findViewById(R.id.stats);
		stats_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myintent = new Intent(Home.this, Statistics.class);
				myintent.putExtra("playstyle", 1);
				startActivity(myintent);
			}
		});
		// Options
		Button options_ = (Button) findViewById(R.id.options);
		options_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myintent = new Intent(Home.this, Options.class);
				startActivity(myintent);
			}
		});
		// MAIL
		Button mailto_ = (Button) findViewById(R.id.share);
		mailto_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(Home.this);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// For a store other than GOOGLE or SAMSUNG, getMenuID returns 0.
		getMenuInflater().inflate(getMenuID(APPSTORE, this), menu);
		return true;
	}

	@Override
	public void onStart() {
		// register Broadcastreceiver for screen on/off
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// The receiver is registered again each time the activity becomes visible, which pairs
		// with the unregister in onStop.
		registerReceiver(mReceiver, filter);
		super.onStart();
	}

	@Override
	public void onStop() {
		// onStart registers it again
		unregisterReceiver(mReceiver);
		super.onStop();
	}

	@Override
	public void onRestart() {
		// The returned value is not used here.
		CheckNetwork.isInternetAvailable(this);
		super.onRestart();
	}

	@Override
	public void onResume() {
		System.out.println("on home-resume");
		// getting new banner
		new getBanners().execute(banner_tr_);
		// A stored "wasON" leads only to a log line; the activity keeps running.
		if (db.getPreviousScreenState().equals("wasON")) {
			System.out
					.println("Leave app in onResume because device pause-button has been pressed");
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/******************************************************************************************************************************************/
	// MAIN NAVIGATION
	/******************************************************************************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled item runs its action and then still falls through to the superclass call
		// below.
		switch (item.getItemId()) {
		case R.id.om_more_apps:
			moreApps(APPSTORE, this);
			break;
		case R.id.om_options:
			Intent myintent = new Intent(this, Options.class);
			startActivity(myintent);
			break;
		case R.id.om_mail:
			// Email
			share(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/******************************************************************************************************************************************/
	// GLOBAL
	/******************************************************************************************************************************************/
	/**
	 * Start Quiz with selected Playstyle (0 = Normal, 1 = Play 60, 3 =
	 * Levels)
	 */
	private void startquiz(int playstyle) {
		// Quiz reads the "playstyle" int extra to choose the mode.
		Intent myintent = new Intent(this, Quiz.class);
		myintent.putExtra("playstyle", playstyle);
		startActivity(myintent);
	}

	/**
	 * The menu is looked up by resource name at runtime. getIdentifier returns 0 when no resource
	 * of that name exists, and result_ also stays 0 when the store matches neither branch.
	 */
	public static int getMenuID(String appstore, Context context) {
		int result_ = 0;
		if (appstore.equals("GOOGLE")) {
			result_ = context.getResources().getIdentifier("optionmenu_google",
					"menu", context.getPackageName());
		} else if (appstore.equals("SAMSUNG")) {
			result_ = context.getResources().getIdentifier(
					"optionmenu_samsung", "menu", context.getPackageName());
		}
		return result_;
	}

	/**
	 * The public, View-taking signature matches what a layout onClick attribute needs, as does
	 * bannerClick's.
	 */
	public void openBanner(View v) {
		moreApps(APPSTORE, this);
	}

	/**
	 * Open PLAY STORE APP to find More apps of the Developer
	 */
	public static void moreApps(String appstore, Context context) {
		if (appstore.equals("GOOGLE")) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(GOOGLEAPPS)));
		}
	}

	/**
	 * Show given Errormessage as Dialog
	 */
	public static void showErrorMessage(Context mContext, String errorInfo) {
		// The dialog is built in code: the title comes from app_name, the message sits in a
		// 240-pixel-wide TextView, and a close button dismisses the dialog.
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getResources().getString(R.string.app_name));
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setText(errorInfo);
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		Button b3 = new Button(mContext);
		b3.setText(mContext.getResources().getString(R.string.dialog_close));
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b3);
		dialog.setContentView(ll);
		dialog.show();
	}

	public static Drawable getCurStorePic(Context context) {
		return context.getResources().getDrawable(R.drawable.button_appsgoogle);
	}

	public static void share(Context context) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.putExtra(Intent.EXTRA_SUBJECT,
				context.getResources().getString(R.string.app_name));
		// The message body depends on APPSTORE. The Google link uses the running package from the
		// context, while the Amazon link uses the PACKAGENAME constant.
		if (APPSTORE.equals("GOOGLE")) {
			mail.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(
					R.string.app_name)
					+ "\nhttps://play.google.com/store/apps/details?id="
					+ context.getPackageName());
		} else if (APPSTORE.equals("SAMSUNG")) {
			mail.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(
					R.string.app_name)
					+ "\nhttp://samsungapps.com/SellerDetail/SELLER_ID");
		} else if (APPSTORE.equals("AMAZON")) {
			mail.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(
					R.string.app_name)
					+ "\nhttp://www.amazon.com/gp/mas/dl/android?p="
					+ PACKAGENAME);
		} else {
			// For an unrecognized store the method returns before the chooser, so nothing is
			// shown.
			return;
		}
		mail.setType("text/plain");
		context.startActivity(Intent.createChooser(mail, "Share"));
	}

	public static String getStoreUrl() {
		return GOOGLEAPPSWEB;
	}

	/**
	 * OPEN LINK ON CLICK TO BANNER
	 */
	public void bannerClick(View v) {
		// A tap does nothing while the link is empty, for example before any banner reply has
		// arrived.
		if (!bannerLink_.equals(""))
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(bannerLink_)));
	}

	/******************************************************************************************************************************************/
	// * ASYNC Classes
	/******************************************************************************************************************************************/

	/**
	 * fetching updated questions from online DB
	 * */
	protected class getOnlineUpdate extends AsyncTask<String, Void, String> {

		/**
		 * A field initializer, so it runs on the UI thread at new getOnlineUpdate(). The stamp is
		 * therefore read before background work starts, and it is posted as field "upd".
		 */
		String lastupdated_ = db.getLastOnlineUpdate();

		@Override
		protected String doInBackground(String... params) {
			return getDBUpdate();
		}

		/**
		 * Posts upd=<stamp> and joins the reply lines. A non-200 status or an IOException yields
		 * the fixed failure text instead; that text has no begin marker, so onPostExecute treats
		 * it as "no updates".
		 */
		final String getDBUpdate() {
			String result_ = "";
			InputStream webinput_ = null;
			BufferedReader webreader_ = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(Home.UPD_URL);

				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("upd", lastupdated_));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					webinput_ = httpResponse.getEntity().getContent();
					webreader_ = new BufferedReader(new InputStreamReader(
							webinput_, "ISO-8859-1"));
					String line = "";
					while ((line = webreader_.readLine()) != null)
						result_ += line;
				} else {
					result_ = "Fetching Updates failed";
				}
			} catch (IOException ioe) {
				result_ = "Fetching Updates failed";
			} finally {
				// Running in finally, the shutdown releases the connection after success, a
				// non-200 status or an exception alike.
				httpClient.getConnectionManager().shutdown();
			}
			return result_;
		}

		@Override
		protected void onPostExecute(String page) {
			// Runs on the UI thread, which allows the db write and the dialog dismissal here.
			if (page.indexOf("##UPDATEDBBEGINN##") > -1) {
				// Example: "x##UPDATEDBBEGINN##a@@b##UPDATEDBEND##y" splits on the begin marker
				// into "x" and "a@@b##UPDATEDBEND##y". Splitting the second part on the end marker
				// and taking the first piece gives "a@@b".
				String updateDB_ = (page.split("##UPDATEDBBEGINN##")[1])
						.split("##UPDATEDBEND##", -1)[0];
				if (!updateDB_.equals("")) {
					// Each "@@"-separated piece is one record, so "a@@b" gives ["a","b"]. A body
					// of only "@@" splits to an empty array, which the length check skips.
					String[] splitted_ = updateDB_.split("@@");
					if (splitted_.length > 0) {
						db.updateDBfromOnlineSource(splitted_);
					}
				}
			} else {
				System.out.println("no current updates available");
			}
			// The dismissal is reached on every path, including the failure text.
			updDialog_.dismiss();
		}

	}

	/**
	 * Get Current Banner
	 * */
	protected class getBanners extends AsyncTask<ImageView, Void, String> {
		/**
		 * Holds the passed view, but onPostExecute writes to the activity's banner_tr_. onResume
		 * passes that same view.
		 */
		ImageView bannerimg;
		Bitmap bannerimg_ = null;

		@Override
		protected String doInBackground(ImageView... params) {
			// Only the first ImageView argument is used.
			bannerimg = params[0];
			return getCurrentBanner();
		}

		final String getCurrentBanner() {
			String result_ = "";
			InputStream webinput_ = null;
			BufferedReader webreader_ = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {

				// Posts package and store as form fields. The reply is expected as
				// link###imagefile.
				HttpPost httpPost = new HttpPost(Home.BANNERURLNEW);
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("package",
						PACKAGENAME));
				nameValuePairs.add(new BasicNameValuePair("store", APPSTORE));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					webinput_ = httpResponse.getEntity().getContent();
					webreader_ = new BufferedReader(new InputStreamReader(
							webinput_));
					String line = "";
					while ((line = webreader_.readLine()) != null)
						result_ += line;

					// response format: link###imagefile
					if (result_.indexOf("###") > -1) {
						System.out.println(result_);
						String imgurl = "";
						if (result_.split("###").length == 2) {
							imgurl = result_.split("###")[1];
							bannerLink_ = result_.split("###")[0];
						}
						// try-with-resources closes the stream. If decoding fails or throws,
						// bannerimg_ stays null.
						try (InputStream in = new URL(BANNERURLNEW + imgurl)
								.openStream()) {
							bannerimg_ = BitmapFactory.decodeStream(in);
						} catch (Exception e) {
							System.out.println("Error:" + e.getMessage());
						}
					}
				} else {
					System.out.println("http: get not possilbe");
				}
			} catch (IOException ioe) {
				// This text is never shown, because onPostExecute only checks the bitmap.
				result_ = "loading banner not possible";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return result_;
		}

		@Override
		protected void onPostExecute(String page) {
			// Runs on the UI thread. A null bitmap leaves the previous banner image in place.
			if (bannerimg_ != null)
				banner_tr_.setImageBitmap(bannerimg_);

		}

	}
}
