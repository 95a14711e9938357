/*
 * Runs one quiz game at a time in the play style given by the launching intent's "playstyle"
 * extra. setNewQuiz resets the score, loads and shuffles entries from the database, starts the
 * 60-second countdown for Play 60 and shows the first question. Each tap is scored by btnclick,
 * which after a two-second pause lets getAutoNextQuestion show the next question or end the game.
 * getFinal stops the pending pause and the timer, stores a statistics row, shows the result and
 * counts the game for the interstitial and the rating prompt. The shared counters questNo,
 * anzFragen and anzRichtig decide when a game ends.
 */
package com.eldanor.seriea2015;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class Quiz extends Activity {

	/**
	 * Indexed 0 to 3 in the order answer_1 to answer_4; displayQuestion fills all four, so every
	 * entry needs four answers.
	 */
	private Button[] btn_answers_ = new Button[4];

	private Button backtohome_;
	private Button startagain_;

	private TextView quizQuestion;
	private TextView questInfo;
	private TextView pointsInfo;
	private TextView resultInfo;

	/**
	 * Entries as in Face2Face: question;;correct;;wrong;;wrong;;wrong;;correct.
	 */
	private ArrayList<String> questions_ = new ArrayList<String>();

	// playstyle: 0 = Normal, 1 = Play 60, 3 = Levels
	private int playstyle_ = 0;
	/**
	 * Current level in Levels, starting at 1; it stays 0 in the other styles and is stored as the
	 * statistics' playlevel.
	 */
	private int play2level = 0;
	/**
	 * Index into questions_ of the question shown; it goes back to 0 whenever questions are
	 * loaded.
	 */
	private int questNo = 0;
	/**
	 * Questions answered in this game, counted on each tap, so a question still open when Play 60
	 * ends is not counted.
	 */
	private int anzFragen = 0;
	/**
	 * Right answers; points grows by 10 with each one, so points is always ten times this.
	 */
	private int anzRichtig = 0;
	private int points = 0;
	/**
	 * elapsedRealtime at the start of the game; getFinal turns the difference into seconds.
	 */
	private long startTime = 0;

	private CountDownTimer timer_;
	private Handler handler_ = new Handler();
	private InterstitialAd interstitial;

	final DatabaseHelper db = new DatabaseHelper(this, "", null, 1);

	private Drawable btn_bg_normal;
	private Drawable btn_bg_ok;
	private Drawable btn_bg_notok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_quiz);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		btn_answers_[0] = (Button) findViewById(R.id.answer_1);
		btn_answers_[1] = (Button) findViewById(R.id.answer_2);
		btn_answers_[2] = (Button) findViewById(R.id.answer_3);
		btn_answers_[3] = (Button) findViewById(R.id.answer_4);
		for (Button answer_ : btn_answers_) {
			answer_.setOnClickListener(btnclick);
		}

		quizQuestion = (TextView) findViewById(R.id.question);
		questInfo = (TextView) findViewById(R.id.questinfo);
		pointsInfo = (TextView) findViewById(R.id.pointsinfo);
		resultInfo = (TextView) findViewById(R.id.resultinfo);

		backtohome_ = (Button) findViewById(R.id.home);
		startagain_ = (Button) findViewById(R.id.startagain);

		btn_bg_normal = getResources().getDrawable(R.drawable.roundedbutton);
		btn_bg_ok = getResources().getDrawable(R.drawable.roundedbutton_ok);
		btn_bg_notok = getResources().getDrawable(R.drawable.roundedbutton_notok);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(Home.ADIDint);
		interstitial.loadAd(new AdRequest.Builder().build());

		playstyle_ = getIntent().getIntExtra("playstyle", 0);
		// Read before setNewQuiz, which branches on the style.
		setNewQuiz();
	}

	@Override
	public void onDestroy() {
		// Removes a pending next-question post and cancels the countdown, so neither of them calls
		// into the screen after it is destroyed.
		stopTimers();
		super.onDestroy();
	}

	public void backToHome(View view) {
		finish();
	}

	public void startAgain(View v) {
		// Keeps the play style and starts from zero; in Levels this goes back to level 1.
		setNewQuiz();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Home.getMenuID(Home.APPSTORE, this), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.om_more_apps:
			Home.moreApps(Home.APPSTORE, this);
			break;
		case R.id.om_options:
			startActivity(new Intent(this, Options.class));
			break;
		case R.id.om_mail:
			Home.share(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setNewQuiz() {
		anzFragen = 0;
		anzRichtig = 0;
		points = 0;
		// Only Levels counts levels; the other play styles store 0.
		play2level = (playstyle_ == 3) ? 1 : 0;

		backtohome_.setVisibility(View.INVISIBLE);
		startagain_.setVisibility(View.INVISIBLE);
		resultInfo.setText("");
		pointsInfo.setText("0");

		loadQuestions();
		// Taken after loading, so the database reads do not count towards the game's duration.
		startTime = SystemClock.elapsedRealtime();
		if (playstyle_ == 1) {
			// Play 60: questions follow one another until the time is up.
			timer_ = new CountDownTimer(60000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					questInfo.setText("" + (millisUntilFinished / 1000) + " s");
				}

				@Override
				public void onFinish() {
					getFinal();
				}
			}.start();
		}
		// With no entries the game ends at once and stores zero questions.
		if (questions_.isEmpty()) {
			getFinal();
		} else {
			displayQuestion();
		}
	}

	/**
	 * Levels takes the questions of the current level (questid "3" + level). The other play
	 * styles take the general questions in the device's language, or in English when there are
	 * none in it, and one question for each player of the stored difficulty.
	 */
	private void loadQuestions() {
		questNo = 0;
		questions_.clear();
		if (playstyle_ == 3) {
			// Example: level 2 asks getquiz_Content for "32".
			addQuestions(db.getquiz_Content("3" + play2level));
		} else {
			String lang_ = Locale.getDefault().getLanguage();
			if (!db.getQuizLanguage(lang_)) {
				lang_ = "en";
			}
			addQuestions(db.getquiz_Content(lang_));
			// The condition string is built here; for example, difficulty "2" gives <='2'.
			addPlayerQuestions(db.getquiz_Content_v2("<='" + db.getDifficultyLevel() + "'"));
		}
		// Shuffles general and player questions together, so each game asks them in a new order.
		Collections.shuffle(questions_);
	}

	private void addQuestions(Cursor c1) {
		for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
			// Column 1 is the correct answer and is appended again as field 5, which btnclick
			// compares with; fields 1 to 4 are the four answers.
			questions_.add(c1.getString(0) + ";;" + c1.getString(1) + ";;" + c1.getString(2)
					+ ";;" + c1.getString(3) + ";;" + c1.getString(4) + ";;" + c1.getString(1));
		}
		c1.close();
	}

	/**
	 * Asks for each player's team; the wrong answers are three other teams.
	 */
	private void addPlayerQuestions(Cursor c1) {
		ArrayList<String> teams_ = new ArrayList<String>();
		for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
			// Collects each team once, trimmed, as the pool of wrong answers.
			if (!teams_.contains(c1.getString(1).trim())) {
				teams_.add(c1.getString(1).trim());
			}
		}
		for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
			String team_ = c1.getString(1).trim();
			// The questid1 text with ### replaced by the trimmed player name, followed by the
			// correct team as field 1.
			String fullquestion_ = getResources().getString(R.string.questid1).replaceAll("###", c1.getString(0).trim()) + ";;" + team_;
			// Shuffled again for each player, so each question gets a different pick of wrong
			// teams.
			Collections.shuffle(teams_);
			int answercount_ = 0;
			for (int i = 0; i < teams_.size() && answercount_ < 3; i++) {
				if (!teams_.get(i).equals(team_)) {
					fullquestion_ += ";;" + teams_.get(i);
					answercount_++;
				}
			}
			// With fewer than four distinct teams a player gets fewer than three wrong teams and
			// the question is dropped; for example, three teams give only two.
			if (answercount_ == 3) {
				questions_.add(fullquestion_ + ";;" + team_);
			}
		}
		c1.close();
	}

	private void displayQuestion() {
		// Field 0 is the question text.
		String[] quest_ = questions_.get(questNo).split(";;");
		quizQuestion.setText(quest_[0]);
		if (playstyle_ == 0) {
			// Quick Play shows, for example, "1 / 10" from the anzahl_fragen resource; Play 60
			// leaves questInfo to the countdown.
			questInfo.setText("" + (questNo + 1) + " / " + getResources().getInteger(R.integer.anzahl_fragen));
		} else if (playstyle_ == 3) {
			questInfo.setText("Level " + play2level);
		}

		// Takes fields 1 to 4, the answers; field 5 serves only for scoring. The copy is shuffled
		// so the correct answer lands on a random button.
		ArrayList<String> shuffled_ = new ArrayList<String>(Arrays.asList(quest_).subList(1, 5));
		Collections.shuffle(shuffled_);
		for (int i = 0; i < btn_answers_.length; i++) {
			btn_answers_[i].setText(shuffled_.get(i));
			// Clears the colour left by the previous answer.
			btn_answers_[i].setBackgroundDrawable(btn_bg_normal);
			btn_answers_[i].setVisibility(View.VISIBLE);
			btn_answers_[i].setEnabled(true);
		}
	}

	private View.OnClickListener btnclick = new View.OnClickListener() {

		public void onClick(View v) {
			// Taps after an answer are ignored until the next question enables the buttons.
			if (btn_answers_[0].isEnabled()) {
				Button clicked_ = (Button) v;
				for (Button answer_ : btn_answers_) {
					answer_.setEnabled(false);
				}
				anzFragen++;
				// The tapped button's text is checked against field 5 of the current entry, so the
				// right text scores on whichever button holds it.
				if (questions_.get(questNo).split(";;")[5].equals(clicked_.getText())) {
					clicked_.setBackgroundDrawable(btn_bg_ok);
					anzRichtig++;
					points += 10;
				} else {
					clicked_.setBackgroundDrawable(btn_bg_notok);
				}
				pointsInfo.setText("" + points);
				// Leaves the coloured result visible for two seconds.
				handler_.postDelayed(nextQuestion, 2000);
			}
		}
	};

	private Runnable nextQuestion = new Runnable() {
		public void run() {
			getAutoNextQuestion();
		}
	};

	private void getAutoNextQuestion() {
		questNo++;
		// Levels: a level answered all right opens the next one, a wrong answer ends the game.
		if (playstyle_ == 3 && anzRichtig == anzFragen && questNo == questions_.size()) {
			// Example: level 1 finished with every answer right moves to level 2, and
			// loadQuestions resets questNo to 0, so the checks below see the new level.
			play2level++;
			loadQuestions();
		}
		// Ends on a wrong answer in Levels, after anzahl_fragen questions in Quick Play, or when
		// the entries run out in any style; a level with no entries ends here with play2level
		// already raised.
		if ((playstyle_ == 3 && anzRichtig < anzFragen)
				|| (playstyle_ == 0 && questNo == getResources().getInteger(R.integer.anzahl_fragen))
				|| questNo >= questions_.size()) {
			getFinal();
		} else {
			displayQuestion();
		}
	}

	private void stopTimers() {
		handler_.removeCallbacks(nextQuestion);
		if (timer_ != null) {
			timer_.cancel();
		}
	}

	private void getFinal() {
		stopTimers();
		// Hidden answer buttons also mark the game as over.
		for (Button answer_ : btn_answers_) {
			answer_.setVisibility(View.INVISIBLE);
		}
		quizQuestion.setText("");
		backtohome_.setVisibility(View.VISIBLE);
		startagain_.setVisibility(View.VISIBLE);

		// Example: 20000 ms after the start gives 20.0 seconds.
		double dauer_ = (SystemClock.elapsedRealtime() - startTime) / 1000.0;
		// play2level is the level reached, so a game that cleared level 1 and lost on level 2
		// stores 2.
		db.insertStats(anzFragen, anzRichtig, dauer_, playstyle_, points, db.getDifficultyLevel(), play2level);
		// Gets right answers, points and the stored highscore for this play style, read after the
		// insert so it can include this game.
		resultInfo.setText(getResources().getString(R.string.quiz_result, anzRichtig, points,
				db.getHighscore(playstyle_)));

		// Every interstitials_frequency-th finished game shows the interstitial.
		if (db.getInterstitialCount(true).equals(
				String.valueOf(getResources().getInteger(R.integer.interstitials_frequency)))) {
			interstitial.show();
		}
		// Every finished game, whatever its style, counts towards the rating prompt.
		AppRater.app_launched(this);
	}
}
