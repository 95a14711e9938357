/*
 * Plays whole games through the Quiz screen, answering by database lookup and moving the looper
 * clock over each two-second pause. It then checks the row stored in Statistic and the result
 * text. It covers Quick Play, Play 60 and Levels, the easy difficulty's choice of players, the
 * English fallback, and the counters behind the interstitial and the rating prompt.
 */
package com.eldanor.seriea2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class QuizTest extends AppTest {

    /**
     * The four answer buttons of the Quiz screen, in order.
     */
    private static final int[] ANSWERS = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};

    /** Answers the question shown, right or wrong, and waits out the pause after it. */
    private static String answer(Quiz quiz, boolean right) {
        // Read before the tap, since the next question replaces it after the pause.
        String question = text(quiz, R.id.question);
        TextView[] buttons = new TextView[4];
        for (int i = 0; i < 4; i++) {
            buttons[i] = (TextView) quiz.findViewById(ANSWERS[i]);
        }
        (right ? rightAnswer(quiz, question, buttons) : wrongAnswer(quiz, question, buttons)).performClick();
        // Runs the posted next-question step, so the screen shows the next question or the result.
        wait(2);
        return question;
    }

    private static boolean playing(Quiz quiz) {
        // getFinal hides the answer buttons, so a visible first button means a game is running.
        return quiz.findViewById(R.id.answer_1).getVisibility() == View.VISIBLE;
    }

    /** The Statistic row of the last game: questions, right, seconds, style, points, level, playlevel. */
    private static String lastGame() {
        Cursor c = query("quiz_prop", "select Anz_Fragen, Anz_Richtig, Dauer, Playstyle, points, level, playlevel from Statistic order by id desc");
        // Dauer is read as an int; the whole-second waits give whole values.
        return c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getString(5) + " " + c.getInt(6);
    }

    @Test
    public void quickPlayAsksTenQuestions() {
        Quiz quiz = open(startHome(), R.id.playnormal, Quiz.class);
        assertEquals("1 / 10", text(quiz, R.id.questinfo));
        // One wrong answer first, then nine right ones.
        answer(quiz, false);
        for (int i = 1; i < 10; i++) {
            assertTrue(playing(quiz));
            answer(quiz, true);
        }
        assertFalse(playing(quiz));
        // 10 questions, 9 right, ten pauses of 2 s = 20 s, style 0, 9 × 10 = 90 points, difficulty
        // 2, level 0.
        assertEquals("10 9 20 0 90 2 0", lastGame());
        // The stored Quick Play highscore is this game's 90.
        assertEquals(quiz.getString(R.string.quiz_result, 9, 90, "90"), text(quiz, R.id.resultinfo));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.startagain).getVisibility());
        quiz.findViewById(R.id.startagain).performClick();
        assertTrue(playing(quiz));
        assertEquals("0", text(quiz, R.id.pointsinfo));
    }

    @Test
    public void play60AsksUntilTheTimeIsUp() {
        Quiz quiz = open(startHome(), R.id.play60, Quiz.class);
        answer(quiz, true);
        answer(quiz, false);
        answer(quiz, true);
        // Six seconds have passed, so 54 or 53 seconds remain, depending on the tick.
        assertTrue(text(quiz, R.id.questinfo).matches("5[34] s"));
        // At 59 seconds the game still runs; one more second reaches the end of the countdown.
        wait(53);
        assertTrue(playing(quiz));
        wait(1);
        assertFalse(playing(quiz));
        // 3 questions, 2 right, 60 s, style 1, 20 points, difficulty 2, level 0; the question open
        // at the end is not counted.
        assertEquals("3 2 60 1 20 2 0", lastGame());
        assertEquals(quiz.getString(R.string.quiz_result, 2, 20, "20"), text(quiz, R.id.resultinfo));
    }

    @Test
    public void levelsGoUpUntilAWrongAnswer() {
        Quiz quiz = open(startHome(), R.id.playlevel, Quiz.class);
        int right = 0;
        // Answers right until the level label changes, counting level 1's questions.
        while (text(quiz, R.id.questinfo).equals("Level 1")) {
            answer(quiz, true);
            right++;
        }
        assertEquals(query("quiz_v2", "select 1 from Quiz where questid like '31%'").getCount(), right);
        assertEquals("Level 2", text(quiz, R.id.questinfo));
        answer(quiz, true);
        answer(quiz, false);
        assertFalse(playing(quiz));
        int asked = right + 2;
        // Example: with 5 level-1 questions, 7 are asked, 6 right, 14 s, style 3, 60 points,
        // difficulty 2, level 2.
        assertEquals(asked + " " + (asked - 1) + " " + 2 * asked + " 3 " + 10 * (asked - 1) + " 2 2", lastGame());
        assertEquals(quiz.getString(R.string.quiz_result, asked - 1, 10 * (asked - 1), "" + 10 * (asked - 1)), text(quiz, R.id.resultinfo));
    }

    @Test
    public void levelsEndWhenNoLevelIsLeft() {
        Quiz quiz = open(startHome(), R.id.playlevel, Quiz.class);
        // All Levels questions over every level.
        int all = query("quiz_v2", "select 1 from Quiz where questid like '3%'").getCount();
        for (int i = 0; i < all; i++) {
            answer(quiz, true);
        }
        assertFalse(playing(quiz));
        // Every answer is right; the stored level 4 is the first level with no entries, which ends
        // the game.
        assertEquals(all + " " + all + " " + 2 * all + " 3 " + 10 * all + " 2 4", lastGame());
    }

    @Test
    public void easyDifficultyAsksOnlyTheBestKnownPlayers() {
        Home home = startHome();
        // Difficulty 1 makes player questions come only from rows with priority up to 1.
        home.db.setDifficultyLevel("1");
        String[] template = home.getString(R.string.questid1).split("###");
        int players = 0;
        // Three games give more chances to meet player questions; the last check needs at least
        // one.
        for (int game = 0; game < 3; game++) {
            Quiz quiz = open(home, R.id.playnormal, Quiz.class);
            while (playing(quiz)) {
                String question = answer(quiz, true);
                if (question.startsWith(template[0])) {
                    String player = question.substring(template[0].length(), question.length() - template[1].length());
                    // The player name is the message, to show which one has a wrong priority.
                    assertEquals(player, "1", query("quiz_v2", "select priority from Quiz where player=?", player).getString(0));
                    players++;
                }
            }
        }
        assertTrue(players > 0);
    }

    @Test
    public void questionsFallBackToEnglish() {
        DatabaseHelper db = startHome().db;
        assertTrue(db.getQuizLanguage("en"));
        // No German questions exist, so loadQuestions would take English on a German device.
        assertFalse(db.getQuizLanguage("de"));
    }

    /** A Levels game lost at its first question. */
    private static Quiz lose(Home home) {
        Quiz quiz = open(home, R.id.playlevel, Quiz.class);
        answer(quiz, false);
        return quiz;
    }

    @Test
    public void everyThirdGameShowsTheInterstitial() {
        Home home = startHome();
        String[] counts = new String[4];
        for (int game = 0; game < 4; game++) {
            lose(home);
            counts[game] = home.db.getInterstitialCount(false);
        }
        // The counter runs 1, 2, 3 and starts over after the third game.
        assertArrayEquals(new String[] {"1", "2", "3", "1"}, counts);
        // The last Levels game, lost at once: 1 question, 0 right, 2 s, style 3, 0 points,
        // difficulty 2, level 1.
        assertEquals("1 0 2 3 0 2 1", lastGame());
    }

    @Test
    public void everyFifthGameAsksForARatingUntilRated() {
        Home home = startHome();
        Quiz quiz = null;
        for (int game = 1; game <= 5; game++) {
            quiz = lose(home);
            // Only the fifth finished game opens the rating dialog.
            assertEquals(game == 5, ShadowDialog.getLatestDialog().isShowing());
        }
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The dialog's content holds the LinearLayout; child 1 is the rate button, after the
        // message.
        Button rate = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(home.getString(R.string.rate_now), rate.getText().toString());
        rate.performClick();
        // The store link is started from the Quiz screen that showed the dialog.
        assertEquals(Home.getStoreUrl(), shadowOf(quiz).getNextStartedActivity().getDataString());
        // After rating, no further game asks, including game 10.
        for (int game = 6; game <= 10; game++) {
            lose(home);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
