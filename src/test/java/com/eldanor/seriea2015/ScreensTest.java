/*
 * Drives the other screens through their buttons and checks what they show. This covers the
 * two-player Face2Face duel and its progress bar, and the online highscore table with paging and
 * text size. It also covers the statistics per level and play style with the online rank, username
 * registration in Options, and the banner ads. Some tests point Home's server URLs at a missing
 * path to get an empty answer and restore them afterwards. Others hold background tasks in a list
 * and finish them after their screen is gone.
 */
package com.eldanor.seriea2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ScreensTest extends AppTest {

    @Test
    public void face2FaceBottomPlayerWinsThenStartsAgain() {
        Face2Face duel = open(startHome(), R.id.playface2face, Face2Face.class);
        ProgressBar bar = (ProgressBar) duel.findViewById(R.id.battlestate);
        // The bar starts in the middle, at 5.
        assertEquals(5, bar.getProgress());
        // Next skips a question that both players leave open
        duel.findViewById(R.id.next).performClick();
        // Both halves show the same counter, here the second of 11 questions.
        assertEquals("2 / 11", text(duel, R.id.questinfo_bottom));
        assertEquals("2 / 11", text(duel, R.id.questinfo_top));
        // Skipping leaves the bar where it was.
        assertEquals(5, bar.getProgress());
        // The bottom player answers every question right until the duel ends.
        while (duel.findViewById(R.id.answer_1).getVisibility() == View.VISIBLE) {
            rightAnswer(duel, text(duel, R.id.question), (TextView) duel.findViewById(R.id.answer_1),
                    (TextView) duel.findViewById(R.id.answer_2)).performClick();
            // Delivers the screen's reaction to the tap before the loop checks again.
            idle();
        }
        // A bar at 10 means the bottom player won.
        assertEquals(10, bar.getProgress());
        assertEquals(duel.getString(R.string.info_winner), text(duel, R.id.resultinfo_bottom));
        assertEquals(duel.getString(R.string.info_looser), text(duel, R.id.resultinfo_top));

        // a wrong answer of the top player also pulls the bar down to the bottom player
        duel.findViewById(R.id.startagain).performClick();
        // Starting again puts the bar back to 5.
        assertEquals(5, bar.getProgress());
        wrongAnswer(duel, text(duel, R.id.question_top), (TextView) duel.findViewById(R.id.answer_1_top),
                (TextView) duel.findViewById(R.id.answer_2_top)).performClick();
        idle();
        // One wrong answer at the top moves the bar one step, to 6.
        assertEquals(6, bar.getProgress());
        duel.findViewById(R.id.home).performClick();
        // Home closes the duel screen.
        assertTrue(duel.isFinishing());
    }

    @Test
    public void face2FaceTrimsThePlayersAndTeamsOfItsAnswers() {
        Home home = startHome();
        // Pads every player and team with spaces in SQL, so right answers only match if the screen
        // trims them.
        change("quiz_v2", "update Quiz set player=' '||player||' ', team=' '||team||' '");
        // the two-second pauses never end: Next moves on
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        Face2Face duel = open(home, R.id.playface2face, Face2Face.class);
        ProgressBar bar = (ProgressBar) duel.findViewById(R.id.battlestate);
        // Four games with fresh shuffles, each played to its end.
        for (int game = 0; game < 4; game++) {
            // The players take turns, bottom first, one question each.
            for (boolean top = false; duel.findViewById(R.id.answer_1).getVisibility() == View.VISIBLE; top = !top) {
                TextView one = (TextView) duel.findViewById(top ? R.id.answer_1_top : R.id.answer_1);
                TextView two = (TextView) duel.findViewById(top ? R.id.answer_2_top : R.id.answer_2);
                rightAnswer(duel, text(duel, top ? R.id.question_top : R.id.question), one, two).performClick();
                // A right bottom answer moves the bar to 6 and a right top answer brings it back
                // to 5, so the bar swings between the two.
                assertEquals(top ? 5 : 6, bar.getProgress());
                // Next moves on, since the delayed move never runs.
                duel.findViewById(R.id.next).performClick();
            }
            duel.findViewById(R.id.startagain).performClick();
        }
    }

    @Test
    public void face2FaceEndsAfterTheLastQuestionBuilt() {
        Home home = startHome();
        // with three teams no player gets three wrong teams, so those questions are dropped
        change("quiz_v2", "delete from Quiz where team not in ('Fiorentina', 'Juventus', 'Milan')");
        Face2Face duel = open(home, R.id.playface2face, Face2Face.class);
        // Five games, each skipped through to its end.
        for (int game = 0; game < 5; game++) {
            while (duel.findViewById(R.id.answer_1).getVisibility() == View.VISIBLE) {
                duel.findViewById(R.id.next).performClick();
            }
            // With no answers from either player, the duel ends in a draw.
            assertEquals(duel.getString(R.string.info_remis), text(duel, R.id.resultinfo_bottom));
            duel.findViewById(R.id.startagain).performClick();
        }
    }

    @Test
    public void screensLeftWhileTheServerAnswersCloseTheirDialogs() {
        Home home = startHome();
        List<Runnable> asked = new ArrayList<>();
        // Collects background tasks without running them, as if the server had not answered yet.
        ShadowPausedAsyncTask.overrideExecutor(asked::add);
        ActivityController<Highscores> scores = Robolectric.buildActivity(Highscores.class).setup();
        // Destroys the screen while its request is still pending.
        scores.pause().stop().destroy();
        // Its waiting dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ActivityController<Options> options = Robolectric.buildActivity(Options.class).setup();
        // Starts a username check that also stays pending.
        register(options.get(), "Curva_Sud_2");
        options.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Lets the server answer now that both screens are gone.
        asked.forEach(Runnable::run);
        idle();
        // the scores are dropped; the name that the server took is kept
        assertEquals(0, ((TableLayout) scores.get().findViewById(R.id.info_hs_table_normal)).getChildCount());
        // Read through Home's helper on the same database.
        assertEquals("Curva_Sud_2", home.db.getHighscoreUsername());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void highscoresPageThroughTheOnlineTable() {
        Highscores scores = open(startHome(), R.id.highscore, Highscores.class);
        TableLayout table = (TableLayout) scores.findViewById(R.id.info_hs_table_normal);
        View more = scores.findViewById(R.id.more_highscores), less = scores.findViewById(R.id.less_highscores);
        // level 2 (the stored difficulty), Quick Play: 45 entries, 20 a page
        assertEquals(20, table.getChildCount());
        assertEquals("1", cell(table, 0, 0));
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.INVISIBLE, less.getVisibility());
        // Column 1 of the first row shows the gb flag image.
        assertEquals(R.drawable.gb, shadowOf(((TableRow) table.getChildAt(0)).getChildAt(1).getBackground()).getCreatedFromResId());
        more.performClick();
        // The second page starts at rank 21.
        assertEquals("21", cell(table, 0, 0));
        assertEquals(View.VISIBLE, less.getVisibility());
        more.performClick();
        // The third page holds ranks 41 to 45.
        assertEquals(5, table.getChildCount());
        assertEquals("45", cell(table, 4, 0));
        assertEquals(View.INVISIBLE, more.getVisibility());
        // Going back one page gives ranks 21 to 40 again.
        less.performClick();
        assertEquals("21", cell(table, 0, 0));
        assertEquals(20, table.getChildCount());

        float size = ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getTextSize();
        // Each tap adds 3 to the stored offset and to the size of the table's texts.
        scores.increaseTextSize(null);
        assertEquals(3, scores.db.getTextSizeOffset());
        assertEquals(size + 3, ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getTextSize(), 0.01);

        // Play 60 has exactly 20 entries: one page, no "more"
        scores.findViewById(R.id.rb_speed).performClick();
        // Column 2 holds the user name.
        assertEquals("Totti10fan", cell(table, 1, 2));
        assertEquals(20, table.getChildCount());
        // With exactly 20 entries, no next page is offered.
        assertEquals(View.INVISIBLE, more.getVisibility());
        assertEquals(View.INVISIBLE, scores.findViewById(R.id.img_noconnection).getVisibility());
    }

    @Test
    public void highscoresShowTheNoConnectionImageWhenTheServerGivesNothing() {
        // HS_URL is a static field; pointing it at a path the server lacks gives an empty answer.
        String url = Home.HS_URL;
        Home.HS_URL = url.replace("gethighscore", "missing");
        try {
            Highscores scores = open(startHome(), R.id.highscore, Highscores.class);
            assertEquals(View.VISIBLE, scores.findViewById(R.id.img_noconnection).getVisibility());
            assertEquals(0, ((TableLayout) scores.findViewById(R.id.info_hs_table_normal)).getChildCount());
        } finally {
            // Restored in finally, so later tests reach the working path.
            Home.HS_URL = url;
        }
    }

    @Test
    public void statisticsShowTheGamesAndTheOnlineRank() {
        Home home = startHome();
        Statistics empty = open(home, R.id.stats, Statistics.class);
        // A fresh install shows five zeros and 0.0.
        String[] zeros = {"0", "0", "0", "0.0", "0", "0"};
        assertArrayEquals(zeros, cells(empty));
        assertEquals(" - ", text(empty, R.id.curhs));

        home.db.setHighscoreUsername("Totti10fan");
        // Two Quick Play games at difficulty 2 and one at difficulty 1.
        home.db.insertStats(10, 6, 40.5, 0, 60, "2", 0);
        home.db.insertStats(10, 9, 35.0, 0, 90, "2", 0);
        home.db.insertStats(10, 10, 30.0, 0, 100, "1", 0);
        Statistics stats = open(home, R.id.stats, Statistics.class);
        // Only the difficulty-2 rows count: 2 games, 10 + 10 = 20 questions, 6 + 9 = 15 right, 15
        // / 2 = 7.5, best 9 and 90 points.
        assertArrayEquals(new String[] {"2", "20", "15", "7.5", "9", "90"}, cells(stats));
        // The online rank of the set user name, as the quiz server returns it.
        assertEquals("7", text(stats, R.id.curhs));
        stats.findViewById(R.id.rb_speed).performClick();
        assertEquals("2", text(stats, R.id.curhs));
        // No Play 60 games are stored, so all values are zero.
        assertArrayEquals(zeros, cells(stats));
        stats.findViewById(R.id.rb_easy).performClick();
        // Easy has no rank for this name.
        assertEquals("-", text(stats, R.id.curhs));
        stats.findViewById(R.id.rb_play).performClick();
        // Easy Quick Play counts the single difficulty-1 game.
        assertEquals("1", cells(stats)[0]);

        // The statistics screen also links to the highscores.
        open(stats, R.id.highscore, Highscores.class);
    }

    @Test
    public void optionsStoreTheDifficultyAndRegisterTheUsername() {
        Home home = startHome();
        Options options = open(home, R.id.options, Options.class);
        options.findViewById(R.id.rb_hard).performClick();
        // The choice is stored at once.
        assertEquals("3", home.db.getDifficultyLevel());

        // taken
        register(options, "Totti10fan");
        // The server refuses the name: the warning shows and nothing is stored.
        assertEquals(View.VISIBLE, options.findViewById(R.id.img_user_wrong).getVisibility());
        assertEquals("", home.db.getHighscoreUsername());
        // no connection
        String url = Home.OPT_URL;
        // A missing path leaves the check without an answer.
        Home.OPT_URL = url.replace("contact", "missing");
        try {
            register(options, "Nobody_Else");
            assertEquals(View.VISIBLE, options.findViewById(R.id.img_noconnection).getVisibility());
            assertEquals("", home.db.getHighscoreUsername());
        } finally {
            Home.OPT_URL = url;
        }
        // accepted, shown once stored
        home.db.insertStats(10, 9, 35.0, 0, 90, "3", 0);
        register(options, "Curva_Sud_1");
        assertEquals("Curva_Sud_1", home.db.getHighscoreUsername());
        assertEquals("Curva_Sud_1", text(options, R.id.tv_username));
        assertEquals(View.VISIBLE, options.findViewById(R.id.change_hs_name).getVisibility());
        assertEquals(View.INVISIBLE, options.findViewById(R.id.et_username).getVisibility());
        // the server now knows the name
        Options again = open(home, R.id.options, Options.class);
        assertEquals("Curva_Sud_1", text(again, R.id.tv_username));

        again.findViewById(R.id.change_hs_name).performClick();
        assertEquals("", home.db.getHighscoreUsername());
        assertEquals(View.VISIBLE, again.findViewById(R.id.et_username).getVisibility());
        assertEquals(0, query("quiz_prop", "select 1 from Statistic where points > 0").getCount());
    }

    @Test
    public void bannerAdsOnHighscoresOptionsAndStatistics() {
        Home home = startHome();
        // Each screen gets exactly one AdView in its addview container.
        for (Class<? extends android.app.Activity> screen : java.util.List.of(Highscores.class, Options.class, Statistics.class)) {
            ViewGroup addview = (ViewGroup) open(home, buttonFor(screen), screen).findViewById(R.id.addview);
            assertEquals(1, addview.getChildCount());
            assertTrue(addview.getChildAt(0) instanceof AdView);
        }
    }

    private static int buttonFor(Class<?> screen) {
        // Home's button for each screen.
        return screen == Highscores.class ? R.id.highscore : screen == Options.class ? R.id.options : R.id.stats;
    }

    private static void register(Options options, String name) {
        ((EditText) options.findViewById(R.id.et_username)).setText(name);
        ((Button) options.findViewById(R.id.check_hs_name)).performClick();
        // Delivers the check's result before the test looks.
        idle();
    }

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private static String[] cells(Statistics stats) {
        int[] ids = {R.id.row1points1, R.id.row1points2, R.id.row1points3, R.id.row1points4, R.id.row1points5, R.id.row1points6};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Trimmed, as the cells may carry spaces around their values.
            texts[i] = text(stats, ids[i]).trim();
        }
        return texts;
    }
}
