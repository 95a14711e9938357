/*
 * Runs a two-player quiz on one phone, with a bottom and a top pair of answer buttons sharing one
 * progress bar as a tug-of-war score. onResume calls setNewQuiz, which reads rows from
 * DatabaseHelper and builds each question as a ";;"-joined string, then displayQuestion shows it.
 * A tap goes to btnclick, which colours the button and moves the bar; updateUI then waits two
 * seconds and calls either getFinal or getAutoNextQuestion. All of these share questNo, questions_
 * and the bar's progress, so the bar must be reset before the first question is shown.
 */
package com.eldanor.seriea2015;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class Face2Face extends Activity {

	private Button btn_answer1_;
	private Button btn_answer2_;

	private Button backtohome_;
	private Button startagain_;
	private Cursor c1 ;

	/**
	 * Each entry has six ";;" fields: the question text, the correct answer, three wrong answers
	 * and the correct answer again; the last field is what clicks are checked against.
	 */
	private ArrayList<String> questions_ = new ArrayList<String>() ;
	/**
	 * Pools of unused cursor row indices, one for player questions and one for team questions;
	 * each question built takes index 0 and removes it.
	 */
	private ArrayList<Integer> checkhad_player_ = new ArrayList<Integer>() ;
	private ArrayList<Integer> checkhad_team_ = new ArrayList<Integer>() ;
	/**
	 * Distinct trimmed column-1 values (the team answers), collected only when the pools are
	 * rebuilt.
	 */
	private ArrayList<String> teams_ = new ArrayList<String>() ;

	private TextView quizQuestion;

	private ProgressBar pb_progress_;

	private int questNo = 0 ;
	/**
	 * Upper bound on questions per duel; getAutoNextQuestion ends the duel once questNo reaches
	 * it.
	 */
	private int maxQuestNo = 11 ;

	private TextView resultInfo ;

	private PowerManager powerMngr ;

	private PowerManager.WakeLock wakelock ;

	private Button btn_answer1_top;
	private Button btn_answer2_top;

	private TextView quizQuestion_top;

	private TextView questInfo_top;
	private TextView questInfo_bottom;

	private TextView resultInfo_top;

	final DatabaseHelper db = new DatabaseHelper(this, "", null, 1) ;   

	private Drawable btn_bg_normal ;
	private Drawable btn_bg_ok ;
	private Drawable btn_bg_notok ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_face2_face);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				

		powerMngr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen lit briefly after onPause releases the lock.
		wakelock = powerMngr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");		

		btn_answer1_top = (Button) findViewById(R.id.answer_1_top) ;
		btn_answer2_top = (Button) findViewById(R.id.answer_2_top) ;

		btn_answer1_ = (Button) findViewById(R.id.answer_1) ;
		btn_answer2_ = (Button) findViewById(R.id.answer_2) ;

		quizQuestion = (TextView) findViewById(R.id.question) ;
		quizQuestion_top = (TextView) findViewById(R.id.question_top) ;

		resultInfo = (TextView) findViewById(R.id.resultinfo_bottom) ;
		resultInfo_top = (TextView) findViewById(R.id.resultinfo_top) ;

		pb_progress_ = (ProgressBar) findViewById(R.id.battlestate);

		backtohome_ = (Button) findViewById(R.id.home) ;
		startagain_ = (Button) findViewById(R.id.startagain) ;

		// The end-screen buttons stay hidden until getFinal shows them.
		backtohome_.setVisibility(View.INVISIBLE) ;
		startagain_.setVisibility(View.INVISIBLE) ;


		questInfo_bottom = (TextView) findViewById(R.id.questinfo_bottom) ;
		questInfo_top = (TextView) findViewById(R.id.questinfo_top) ;

		btn_bg_normal = getResources().getDrawable(R.drawable.roundedbutton) ;
		btn_bg_ok = getResources().getDrawable(R.drawable.roundedbutton_ok) ;
		btn_bg_notok = getResources().getDrawable(R.drawable.roundedbutton_notok) ;

	}
	public void onDestroy() {
		super.onDestroy();	

	} 

	public void onStart() {
		super.onStart();

	} 

	public void onRestart() {
		super.onRestart();

	} 


	public void onStop() {
		// Leaving the screen ends the activity, so a duel is never resumed halfway.
		finish();
		super.onStop();	    

	} 

	@Override
	public void onPause() {   
		if (wakelock != null) {
			try {
				// With reference counting off, one release frees the lock however often onResume
				// acquired it; anything thrown, such as releasing an unheld lock, is swallowed.
				wakelock.setReferenceCounted(false);
				wakelock.release();
			} catch (Throwable th) {
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (wakelock != null){
			wakelock.acquire();
		}
		super.onResume();
		// Every resume starts a fresh duel, rebuilding questions and resetting the score.
		setNewQuiz() ;
	}

	public void backToHome(View view) {
		finish() ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(Home.getMenuID(Home.APPSTORE, this), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resets the duel and builds its questions; it must run before displayQuestion, which indexes
	 * questions_ by questNo.
	 */
	private void setNewQuiz() {
		questNo = 0 ;
		questions_.clear() ;

		toggleAnswersVisibility(false) ;

		backtohome_.setVisibility(View.INVISIBLE) ;
		startagain_.setVisibility(View.INVISIBLE) ;

		pb_progress_.setVisibility(View.VISIBLE);
		// The bar starts at the midpoint, e.g. 5 when anzahl_fragen_f2f is 10; reaching 0 or 10
		// decides the duel.
		pb_progress_.setProgress(getResources().getInteger(R.integer.anzahl_fragen_f2f)/2);

		btn_answer1_.setOnClickListener(btnclick);
		btn_answer2_.setOnClickListener(btnclick) ;

		btn_answer1_top.setOnClickListener(btnclick);
		btn_answer2_top.setOnClickListener(btnclick) ;

		c1 = db.getquiz_Content_v2("<='3'") ;

		// The pools are refilled with every row index when either one is empty, has fewer than
		// maxQuestNo left, or would exceed the row count once maxQuestNo is added to its size.
		if (checkhad_player_.size()==0 ||
				(checkhad_player_.size()+maxQuestNo>c1.getCount()) ||
				(checkhad_player_.size()<maxQuestNo) ||
				checkhad_team_.size()==0 ||
				(checkhad_team_.size()+maxQuestNo>c1.getCount()) ||
				(checkhad_team_.size()<maxQuestNo)) {
			checkhad_player_.clear() ;
			checkhad_team_.clear() ;
			teams_.clear() ;
			for (int tmpsize = 0; tmpsize < c1.getCount(); tmpsize++) {
				checkhad_player_.add(tmpsize) ;
				checkhad_team_.add(tmpsize) ;

				c1.moveToPosition(tmpsize) ;
				if (!teams_.contains(c1.getString(1).trim())) {
					teams_.add(c1.getString(1).trim()) ;
				}
			}
		}

		Collections.shuffle(checkhad_player_);
		Collections.shuffle(checkhad_player_);
		Collections.shuffle(checkhad_player_);
		Collections.shuffle(checkhad_player_);

		Collections.shuffle(checkhad_team_);
		Collections.shuffle(checkhad_team_);
		Collections.shuffle(checkhad_team_);
		Collections.shuffle(checkhad_team_);

		// Splits the duel between the two question kinds, e.g. Math.random() of 0.5 gives
		// (int)(0.5*14)=7, so 11-7=4 player questions and 7 team questions; a value above 11 makes
		// the first loop run zero times.
		int maxQuestNo2 = (int) (Math.random() * (maxQuestNo+3))  ;

		for (int build_ = 0 ; build_ < (maxQuestNo-maxQuestNo2) ; build_++) {
			Collections.shuffle(checkhad_player_) ;
			c1.moveToPosition(checkhad_player_.get(0)) ;
			// Player question: "###" becomes column 0, and the correct answer is that row's column
			// 1.
			String question_ = getResources().getString(R.string.questid1).replaceAll("###", c1.getString(0).trim()) ;
			String fullquestion_ = question_+";;"+c1.getString(1).trim() ;

			int answercount_ = 0 ;
			for (int addTeams = 0 ; addTeams < teams_.size() ; addTeams++) {
				Collections.shuffle(teams_) ;
				// A team is added only if its name is not already a substring of the string built
				// so far, which keeps the correct team and any team named in the question text out
				// of the wrong answers.
				if (fullquestion_.indexOf(teams_.get(addTeams).trim()) < 0) {
					fullquestion_ += ";;"+teams_.get(addTeams).trim() ;
					answercount_++ ;
				}
				if (answercount_ >= 3) {
					break ;
				}
			}
			fullquestion_ += ";;"+c1.getString(1).trim() ;
			// Keeps only strings with six fields whose four answer fields are non-empty, so a
			// question with fewer than three wrong answers is dropped.
			if (fullquestion_.matches("(.*);;(.*.);;(.*.);;(.*.);;(.*.);;(.*)")) {
				questions_.add(fullquestion_);
			}

			checkhad_player_.remove(0) ;
		}

		for (int build_ = 0 ; build_ < maxQuestNo2 ; build_++) {
			Collections.shuffle(checkhad_team_) ;
			c1.moveToPosition(checkhad_team_.get(0)) ;
			// Team question: "###" becomes column 1, and the correct answer is that row's column
			// 0.
			String question_rev_ = getResources().getString(R.string.questid2).replaceAll("###", c1.getString(1).trim()) ;
			String fullquestion_rev_ = question_rev_+";;"+c1.getString(0).trim() ;

			String checkplayer = c1.getString(0).trim() ;
			String checkteam = c1.getString(1).trim() ;	
			int answercount_ = 0 ;
			// Makes up to getCount() random draws for wrong answers, taking players who differ
			// from both the asked player and team and are not already in the string.
			for (int rp_ = 0; rp_ < c1.getCount(); rp_++) {
				int rand_player = (int) (Math.random() * c1.getCount()) ;
				c1.moveToPosition(rand_player) ;
				if (!checkplayer.equals(c1.getString(0).trim()) && !checkteam.equals(c1.getString(1).trim())) {
					if (fullquestion_rev_.indexOf(c1.getString(0).trim()) < 0) {
						fullquestion_rev_ += ";;"+c1.getString(0).trim() ;
						answercount_++ ;
					}
					if (answercount_ >= 3) {
						break ;
					}
				}
			}
			fullquestion_rev_ += ";;"+checkplayer ;
			if (fullquestion_rev_.matches("(.*);;(.*.);;(.*.);;(.*.);;(.*.);;(.*)")) {
				questions_.add(fullquestion_rev_);
			}
			checkhad_team_.remove(0) ;
		}
		// The cursor is closed here, so later methods work only from questions_.
		c1.close() ;

		Collections.shuffle(questions_) ;

		displayQuestion() ;
	}


	private View.OnClickListener btnclick = new View.OnClickListener() {				

		// Handles taps on all four buttons; the button tag "top" tells the two players apart.
		public void onClick(View v) {

			// All four buttons are disabled together, so any further tap is ignored until
			// displayQuestion enables them again.
			if (btn_answer1_.isEnabled()) {	
				boolean top_ = false ;
				Button clicked_ = (Button) v ;
				btn_answer1_.setEnabled(false);
				btn_answer2_.setEnabled(false);

				btn_answer1_top.setEnabled(false);
				btn_answer2_top.setEnabled(false);

				System.out.println(questions_.get(questNo).split(";;")[0]+" :: "+clicked_.getText()) ;
				System.out.println(clicked_.getText()+" vs korrekt:"+questions_.get(questNo).split(";;")[5]) ;
				if (questions_.get(questNo).split(";;")[5].equals(clicked_.getText())) {
					clicked_.setBackgroundDrawable(btn_bg_ok) ;

					// A correct top answer pulls the bar down by one and a correct bottom answer
					// pushes it up; from 5 of 10, one correct bottom answer gives 6.
					if (clicked_.getTag().toString().equals("top")) {
						pb_progress_.setProgress(pb_progress_.getProgress()-1);

						if (pb_progress_.getProgress()==0 || questNo==maxQuestNo) {
							getFinal();
						} 
					} else {
						pb_progress_.setProgress(pb_progress_.getProgress()+1);
						if (pb_progress_.getProgress()==getResources().getInteger(R.integer.anzahl_fragen_f2f) || questNo==maxQuestNo) {
							getFinal();
						}
					}  

				} else {
					if (clicked_.getTag().toString().equals("top")) {						
						top_ = true ;
					}
					clicked_.setBackgroundDrawable(btn_bg_notok) ;
					// A wrong answer moves the bar toward the opponent, the reverse of a correct
					// one by the same player.
					if (!top_) {
						pb_progress_.setProgress(pb_progress_.getProgress()-1);					
					} else {
						pb_progress_.setProgress(pb_progress_.getProgress()+1);
					}
				}	
				// Leaves the coloured result visible for two seconds before the next question or
				// the end screen; a duel that getFinal has already ended waits for nothing.
				if (startagain_.getVisibility()!=View.VISIBLE) {
					new updateUI().execute(quizQuestion) ;
				}

			}
		}
	};

	/**
	 * Waits off the UI thread so the coloured answer stays visible; onPostExecute then runs back
	 * on the UI thread.
	 */
	protected class updateUI extends AsyncTask<TextView, Void, String> {	

		@Override
		protected String doInBackground(TextView... params) {	
			return justwaitalittle();			
		}

		final String justwaitalittle()  {	
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}	

			return "" ;			
		}

		@Override
		protected void onPostExecute(String page) {			
			toggleAnswersVisibility(false) ;
			// A bar at either end finishes the duel; otherwise play moves to the next question.
			if (pb_progress_.getProgress()==0 || pb_progress_.getProgress()==getResources().getInteger(R.integer.anzahl_fragen_f2f)) {
				getFinal();
			} else {
				getAutoNextQuestion();
			}
		}
	}

	/**
	 * Shows the end screen and picks the winner from the final bar position.
	 */
	private void getFinal() {
		toggleAnswersVisibility(false);
		pb_progress_.setVisibility(View.INVISIBLE);
		backtohome_.setVisibility(View.VISIBLE) ;
		startagain_.setVisibility(View.VISIBLE) ;		

		quizQuestion.setText("") ;
		quizQuestion_top.setText("") ;

		if (pb_progress_.getProgress()==getResources().getInteger(R.integer.anzahl_fragen_f2f)) {		
			resultInfo.setText(R.string.info_winner) ;
			resultInfo.setTextColor(Color.GREEN);
			resultInfo_top.setText(R.string.info_looser) ;
			resultInfo_top.setTextColor(Color.RED);			
		}

		// This chain decides the result text on its own: above the midpoint the bottom player
		// wins, at it the duel is a draw, and below it the top player wins, e.g. 6 of 10 goes to
		// the bottom player.
		if (pb_progress_.getProgress()>getResources().getInteger(R.integer.anzahl_fragen_f2f)/2) {		
			resultInfo.setText(R.string.info_winner) ;
			resultInfo.setTextColor(Color.GREEN);
			resultInfo_top.setText(R.string.info_looser) ;
			resultInfo_top.setTextColor(Color.RED);
		} else if (pb_progress_.getProgress()==getResources().getInteger(R.integer.anzahl_fragen_f2f)/2) {
			resultInfo.setText(R.string.info_remis) ;			
			resultInfo.setTextColor(Color.BLUE);
			resultInfo_top.setText(R.string.info_remis) ;
			resultInfo_top.setTextColor(Color.BLUE);
		} else if (pb_progress_.getProgress()==0) {
			resultInfo.setText(R.string.info_looser) ;
			resultInfo.setTextColor(Color.RED);
			resultInfo_top.setText(R.string.info_winner) ;
			resultInfo_top.setTextColor(Color.GREEN);
		} else {
			resultInfo.setText(R.string.info_looser) ;
			resultInfo.setTextColor(Color.RED);
			resultInfo_top.setText(R.string.info_winner) ;
			resultInfo_top.setTextColor(Color.GREEN);
		}
		AppRater.app_launched(this);
	}

	/**
	 * Advances questNo, ending the duel after maxQuestNo questions.
	 */
	private void getAutoNextQuestion() {
		questNo++ ;

		if (questNo<maxQuestNo) {
			displayQuestion() ;
		} else {
			getFinal();			
		}    	  

	}

	public void startAgain(View v) {
		setNewQuiz() ;
	}

	public void nextQuestion(View v) {
		getAutoNextQuestion();
	}

	private void displayQuestion() {
		// Questions dropped by the six-field check leave fewer than maxQuestNo: the duel ends after
		// the last one built.
		if (questNo>=questions_.size()) {
			getFinal() ;
			return ;
		}

		backtohome_.setVisibility(View.INVISIBLE) ;
		startagain_.setVisibility(View.INVISIBLE) ;

		pb_progress_.setVisibility(View.VISIBLE);
		resultInfo.setText("") ;
		resultInfo_top.setText("") ;

		questInfo_bottom.setText(""+(questNo+1)+" / "+maxQuestNo) ;
		questInfo_top.setText(""+(questNo+1)+" / "+maxQuestNo) ;

		ArrayList<String> shuffled_ = new ArrayList<String>() ;

		// Both players see the same question text.
		quizQuestion.setText(questions_.get(questNo).split(";;")[0]) ;
		quizQuestion_top.setText(questions_.get(questNo).split(";;")[0]) ;

		for (int i = 0; i <= 3 ; i++) {
			shuffled_.add(questions_.get(questNo).split(";;")[(i+1)]) ;
		}

		// Removes wrong answers until two choices remain; from [C,D1,D2,D3] it removes D1 and then
		// D2, leaving [C,D3].
		for (int i = 0; i < shuffled_.size(); i++) {
			if (shuffled_.size()>2 && !shuffled_.get(i).equals(questions_.get(questNo).split(";;")[5])) {
				shuffled_.remove(i) ;
				i-- ;
			}
		}
		Collections.shuffle(shuffled_);

		btn_answer1_.setText(shuffled_.get(0)) ;
		btn_answer2_.setText(shuffled_.get(1)) ;

		// The top buttons get the two choices in reverse order, so each player sees the same pair,
		// mirrored.
		btn_answer1_top.setText(shuffled_.get(1)) ;
		btn_answer2_top.setText(shuffled_.get(0)) ;

		toggleAnswersVisibility(true) ;
	}

	/**
	 * Visibility and enabled state always change together, and showing the buttons also resets
	 * their backgrounds from the last result colour.
	 */
	private void toggleAnswersVisibility(boolean visible)
	{
		if (!visible) {
			btn_answer1_.setVisibility(View.INVISIBLE);
			btn_answer2_.setVisibility(View.INVISIBLE);

			btn_answer1_top.setVisibility(View.INVISIBLE);
			btn_answer2_top.setVisibility(View.INVISIBLE);

			btn_answer1_.setEnabled(false);
			btn_answer2_.setEnabled(false);

			btn_answer1_top.setEnabled(false);
			btn_answer2_top.setEnabled(false);
		} else {
			btn_answer1_.setVisibility(View.VISIBLE);
			btn_answer2_.setVisibility(View.VISIBLE);

			btn_answer1_top.setVisibility(View.VISIBLE);
			btn_answer2_top.setVisibility(View.VISIBLE);

			btn_answer1_.setEnabled(true);
			btn_answer2_.setEnabled(true);

			btn_answer1_top.setEnabled(true);
			btn_answer2_top.setEnabled(true);


			btn_answer1_.setBackgroundDrawable(btn_bg_normal) ;
			btn_answer2_.setBackgroundDrawable(btn_bg_normal) ;

			btn_answer1_top.setBackgroundDrawable(btn_bg_normal) ;
			btn_answer2_top.setBackgroundDrawable(btn_bg_normal) ;
		}
	}
}
