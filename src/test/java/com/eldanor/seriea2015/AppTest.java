/*
 * Shared base for the Robolectric tests. It starts the quiz server once per class and wipes the
 * app's databases before each test. It also gives helpers to start Home, run the main looper, open
 * screens by tapping, read texts, and read or change the SQLite files directly. rightAnswer finds
 * the button that holds the correct answer by querying quiz_v2, so tests can play games whatever
 * order the questions come in.
 */
package com.eldanor.seriea2015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import quizserver.QuizServer;

/**
 * Starts the server stand-in and each test from a new install: the databases live in the
 * machine's own /data/data folder and outlive a run. AsyncTasks run at once; their results
 * arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The folder of the databases the app writes; query and change open files here by name.
     */
    static final String DB_PATH = "/data/data/com.eldanor.seriea2015/databases/";

    @BeforeClass
    public static void startServer() throws IOException {
        QuizServer.start();
    }

    @Before
    public void newInstall() {
        // listFiles gives null when the folder does not exist yet, as on the first run.
        File[] files = new File(DB_PATH).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Home startHome() {
        // setup drives create, start and resume; idle then delivers the results of the background
        // tasks started on the way.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int seconds) {
        // Moves the looper clock forward and runs posts due in that span, such as Quiz's
        // two-second pause or the Play 60 ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps a view and starts the Activity that it asked for, as Android does. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        // Robolectric records the intent instead of starting it; the test then builds the named
        // Activity from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static Cursor query(String db, String sql, String... args) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(DB_PATH + db, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = d.rawQuery(sql, args);
        // Placed on the first row, so callers read column values without moving the cursor.
        c.moveToFirst();
        return c;
    }

    static void change(String db, String sql) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(DB_PATH + db, null, SQLiteDatabase.OPEN_READWRITE);
        d.execSQL(sql);
        d.close();
    }

    /** Looks the right one of the answer buttons up in quiz_v2, as a player who knows it. */
    static TextView rightAnswer(Context context, String question, TextView... answers) {
        // Each template splits at ### into the text before and after the name.
        String[] byPlayer = context.getString(R.string.questid1).split("###");
        String[] byTeam = context.getString(R.string.questid2).split("###");
        for (TextView answer : answers) {
            String a = answer.getText().toString();
            Cursor c;
            // A question that begins and ends like a template is a generated one, and the name
            // between is looked up.
            if (question.startsWith(byPlayer[0]) && question.endsWith(byPlayer[1])) {
                c = query("quiz_v2", "select 1 from Quiz where trim(player)=? and trim(team)=?", strip(question, byPlayer), a);
            } else if (question.startsWith(byTeam[0]) && question.endsWith(byTeam[1])) {
                c = query("quiz_v2", "select 1 from Quiz where trim(team)=? and trim(player)=?", strip(question, byTeam), a);
            } else {
                // Other questions are matched on their stored text and correct column.
                c = query("quiz_v2", "select 1 from Quiz where question=? and correct=?", question, a);
            }
            if (c.getCount() > 0) {
                return answer;
            }
        }
        throw new AssertionError("no right answer to " + question);
    }

    static TextView wrongAnswer(Context context, String question, TextView... answers) {
        TextView right = rightAnswer(context, question, answers);
        // Needs at least two answers; returns the first one that is not right.
        return answers[0] == right ? answers[1] : answers[0];
    }

    private static String strip(String question, String[] template) {
        // Cuts off the template's prefix and suffix, leaving the player or team name.
        return question.substring(template[0].length(), question.length() - template[1].length());
    }
}
