/*
 * Checks what a start of Home leaves behind: the copied databases, the quiz update fetched from
 * the server, and the banner with its link. It also checks the share, more-apps and options
 * actions, reached from Home and from the other screens. Further tests cover the screen-state
 * receiver that Home registers while started, and show that updateDBfromOnlineSource ignores
 * malformed entries. Expected rows come from what the quiz server sends.
 */
package com.eldanor.seriea2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    @Test
    public void startCopiesTheDatabasesAppliesTheUpdateAndShowsTheBanner() {
        Home home = startHome();
        // Home asks for a full-screen window.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(new File(DB_PATH + "quiz_prop").exists());
        // A new install starts at difficulty 2.
        assertEquals("2", home.db.getDifficultyLevel());
        // the update from the server: inserts and deletes, then the time of it
        assertEquals(1, query("quiz_v2", "select 1 from Quiz where player='Lukas Podolski' and team='Inter'").getCount());
        assertEquals(1, query("quiz_v2", "select 1 from Quiz where player='Manolo Gabbiadini' and team='Napoli'").getCount());
        assertEquals(0, query("quiz_v2", "select 1 from Quiz where player='Juan Cuadrado'").getCount());
        // The stored update time has moved away from its initial value once the update was
        // applied.
        assertNotEquals("1900-01-01 00:00:01", home.db.getLastOnlineUpdate());
        // No error dialog stays open after a start with a working server.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ImageView banner = (ImageView) home.findViewById(R.id.firstright);
        // The banner image was loaded from the server as a bitmap.
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);
        banner.performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://search?q=pub:Sample Quiz Publisher", link.getDataString());
    }

    @Test
    public void nextStartKeepsTheUpdatedQuestionsWhenNothingNewComes() {
        startHome();
        // A second start on the same install gets nothing new and must not drop earlier entries.
        Home again = startHome();
        assertEquals(1, query("quiz_v2", "select 1 from Quiz where player='Mohamed Salah'").getCount());
        // Home stays open after the second start.
        assertFalse(again.isFinishing());
    }

    @Test
    public void updateSkipsEntriesThatAreNoInsertOrDeleteOfFourFields() {
        DatabaseHelper db = startHome().db;
        String before = db.getLastOnlineUpdate();
        int rows = query("quiz_v2", "select 1 from Quiz").getCount();
        // Each entry is malformed: three fields, an unknown operation, five fields and an empty
        // string; none of them changes the table or the update time.
        db.updateDBfromOnlineSource(new String[] {"insert@Kaka@Milan", "update@Kaka@Milan@1", "insert@Kaka@Milan@1@2", ""});
        assertEquals(rows, query("quiz_v2", "select 1 from Quiz").getCount());
        assertEquals(before, db.getLastOnlineUpdate());
        // Operation names match in any letter case, and a delete needs all four fields too.
        db.updateDBfromOnlineSource(new String[] {"INSERT@Kaka@Milan@1", "Delete@Lukas Podolski@Inter@1"});
        assertEquals(1, query("quiz_v2", "select 1 from Quiz where player='Kaka' and team='Milan' and priority='1'").getCount());
        assertEquals(0, query("quiz_v2", "select 1 from Quiz where player='Lukas Podolski'").getCount());
    }

    @Test
    public void shareSendsTheAppNameAndStoreLink() {
        Home home = startHome();
        home.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Football Quiz\nhttps://play.google.com/store/apps/details?id=com.eldanor.seriea2015",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensTheStoreSearchFromMenuAndStoreButtons() {
        Home home = startHome();
        shadowOf(home).clickMenuItem(R.id.om_more_apps);
        // The menu and the Highscores button both open the same search link.
        assertEquals(Home.GOOGLEAPPS, shadowOf(home).getNextStartedActivity().getDataString());
        Highscores highscores = open(home, R.id.highscore, Highscores.class);
        highscores.findViewById(R.id.moreapps).performClick();
        assertEquals(Home.GOOGLEAPPS, shadowOf(highscores).getNextStartedActivity().getDataString());
    }

    @Test
    public void everyScreenHasTheOptionsMenu() {
        Home home = startHome();
        // Opening each screen from Home also checks that its button starts the right Activity.
        Activity[] screens = {home, open(home, R.id.playface2face, Face2Face.class),
                open(home, R.id.highscore, Highscores.class), open(home, R.id.options, Options.class),
                open(home, R.id.stats, Statistics.class), open(home, R.id.playnormal, Quiz.class)};
        for (Activity screen : screens) {
            Menu menu = new RoboMenu(screen);
            screen.onCreateOptionsMenu(menu);
            // The class name in the message tells which screen failed; every menu has three items.
            assertEquals(screen.getLocalClassName(), 3, menu.size());
            assertNotNull(menu.findItem(R.id.om_options));
        }
        shadowOf(home).clickMenuItem(R.id.om_options);
        assertEquals(Options.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenReceiverKeepsTheScreenState() {
        ActivityController<Home> started = Robolectric.buildActivity(Home.class).setup();
        idle();
        Home home = started.get();
        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenReceiver.wasScreenOn);
        // Turning the screen off records the previous state as on.
        assertEquals("wasON", home.db.getPreviousScreenState());
        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(ScreenReceiver.wasScreenOn);
        // Home listens only while it is started
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        // Pausing and stopping removes the registration; restarting adds it back.
        started.pause().stop();
        assertFalse(shadowOf(home.getApplication()).hasReceiverForIntent(off));
        started.restart().resume();
        assertTrue(shadowOf(home.getApplication()).hasReceiverForIntent(off));
        // a new start begins from "wasOFF" again
        startHome();
        // Read through the first Home's helper, so it sees what the new start wrote to the shared
        // database.
        assertEquals("wasOFF", home.db.getPreviousScreenState());
    }
}
