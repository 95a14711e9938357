/*
 * Copies two bundled SQLite databases from the app assets into the app's database directory, then
 * reads and writes them through per-call connections. One database holds quiz content: questions,
 * plus player/team/priority rows that can be changed from an online source. The other holds
 * key/value Properties rows, keyed by a type column, and a Statistic table of finished games.
 * Every public method opens its file by absolute path, runs one or a few statements and closes it
 * again, so no connection is kept between calls. createDataBase has to run first, because most
 * methods open the files without checking that they exist.
 */
package com.eldanor.seriea2015;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both database files live in this fixed directory, and every method builds its open path from
     * it.
     */
    private static String DB_PATH = "/data/data/com.eldanor.seriea2015/databases/";
    /**
     * The same name is used for the asset and for the copied file on disk.
     */
    private static String DB_NAME_PROP = "quiz_prop"; // property db
    private static String DB_NAME_QUIZ = "quiz_v2"; // questions/answers
    /**
     * These two fields are only touched by close(), which closes them when they are non-null.
     */
    private SQLiteDatabase db_prop;
    private SQLiteDatabase db_quiz;
    private final Context myContext;

    /**
     * Name, factory and version only reach the inherited helper; the methods below open files
     * directly and never go through it.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.myContext = context;
    }

    /**
     * Each database is copied only if it is missing, so stored settings and statistics, and the
     * rows added by updateDBfromOnlineSource, survive.
     */
    public void createDataBase() throws IOException {
        // checkDataBase counts a file as present only if it can be opened read-write.
        boolean dbExist = checkDataBase(DatabaseHelper.DB_NAME_PROP);

        if (!dbExist) {
            CopyFiles(DatabaseHelper.DB_NAME_PROP);
            // The return value is ignored; the call only opens and closes the freshly copied file.
            checkDataBase(DatabaseHelper.DB_NAME_PROP);
        }
        if (!checkDataBase(DatabaseHelper.DB_NAME_QUIZ)) {
            CopyFiles(DatabaseHelper.DB_NAME_QUIZ);
            checkDataBase(DatabaseHelper.DB_NAME_QUIZ);
        }
    }

    /**
     * Streams the named asset into DB_PATH in 128-byte chunks. FileOutputStream truncates any
     * existing file first. An IOException is rethrown as a RuntimeException, so a failed copy
     * never surfaces as the IOException that createDataBase declares.
     */
    private void CopyFiles(String DB_NAME) {

        try {
            InputStream is = myContext.getAssets().open(DB_NAME);
            File outfile = new File(DB_PATH, DB_NAME);
            // Creates the databases directory when it does not yet exist, for example on a first
            // install.
            outfile.getParentFile().mkdirs();
            outfile.createNewFile();

            if (is != null) {

                FileOutputStream out = new FileOutputStream(outfile);
                byte[] buf = new byte[128];
                int temp = 0;
                while ((temp = is.read(buf)) > 0) {
                    out.write(buf, 0, temp);
                }
                is.close();
                out.close();
            } else {
                throw new RuntimeException("stream is null");
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Presence test that opens the file read-write and closes it at once. Any SQLiteException,
     * such as a missing or unreadable file, is swallowed and yields false.
     */
    private boolean checkDataBase(String db_name) {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + db_name;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);

        } catch (SQLiteException e) {

        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    @Override
    public synchronized void close() {

        if (db_prop != null) {
            db_prop.close();
        }

        if (db_quiz != null) {
            db_quiz.close();
        }

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * A lang starting with "3" is used as a prefix on questid, so "3x" matches "3x017". Any other
     * value selects every row whose questid does not start with '3'.
     */
    public Cursor getquiz_Content(String lang) {
        String myPath = DB_PATH + DatabaseHelper.DB_NAME_QUIZ;
        checkDataBase(DatabaseHelper.DB_NAME_QUIZ);
        SQLiteDatabase quiz_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur;

        if (lang.startsWith("3")) {
            cur = quiz_.rawQuery("select question,correct,answer2,answer3,answer4,questid from Quiz where questid LIKE ?",
                    new String[]{lang + "%"});
        } else {
            cur = quiz_.rawQuery("select question,correct,answer2,answer3,answer4,questid from Quiz where questid NOT LIKE '3%'", null);
        }
        // On an empty result moveToFirst returns false and the cursor sits past the end, so
        // callers must check the position before reading.
        cur.moveToFirst();

        quiz_.close();
        return cur;
    }

    /**
     * priority is appended right after the column name, so the caller supplies the operator too:
     * ">2" gives "where priority>2;".
     */
    public Cursor getquiz_Content_v2(String priority) {
        String myPath = DB_PATH + DatabaseHelper.DB_NAME_QUIZ;
        checkDataBase(DatabaseHelper.DB_NAME_QUIZ);
        SQLiteDatabase quiz_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur = quiz_.rawQuery("select player, team from quiz where priority" + priority + ";", null);
        cur.moveToFirst();
        quiz_.close();
        return cur;
    }

    /**
     * Returns true when at least one Quiz row has the given lang. Returns false without querying
     * when the quiz file cannot be opened.
     */
    public boolean getQuizLanguage(String lang) {

        int anzahl = 0;
        boolean result_bool_ = false;

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_QUIZ;
        boolean dbexists = false;

        dbexists = checkDataBase(DatabaseHelper.DB_NAME_QUIZ);

        if (dbexists) {
            SQLiteDatabase quiz_ = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);

            Cursor cur = quiz_.rawQuery("select count(lang) as ANZAHL from Quiz where lang =?", new String[]{lang});
            cur.moveToFirst();

            // count() always yields exactly one row, so this loop runs once.
            while (cur.isAfterLast() == false) {
                anzahl = cur.getInt(0);
                cur.moveToNext();
            }

            if (anzahl > 0) {
                result_bool_ = true;
            } else {
                result_bool_ = false;
            }
            cur.close();
            quiz_.close();
            return result_bool_;

        } else {
            return result_bool_;
        }

    }

    /**
     * Appends one Statistic row with every value bound as a parameter. When the properties file
     * cannot be opened, it only prints a message.
     */
    public void insertStats(int fragen, int richtig, double dauer, int playstyle, int points, String level, int play2level) {

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;

        if (checkDataBase(DatabaseHelper.DB_NAME_PROP)) {
            SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);

            // Printed text only; the statement actually run is the parameterized one below.
            System.out.println("insert: INSERT INTO Statistic (Anz_Fragen,Anz_Richtig,Dauer,Playstyle,points,level, playlevel) VALUES ('" + Integer.toString(fragen) + "','" + Integer.toString(richtig) + "','" + Double.toString(dauer) + "','" + Integer.toString(playstyle) + "','" + Integer.toString(points) + "','" + level + "','" + Integer.toString(play2level) + "')");
            prop_.execSQL("INSERT INTO Statistic (Anz_Fragen,Anz_Richtig,Dauer, Playstyle,points,level, playlevel) VALUES (?,?,?,?,?,?,?)",
                    new Object[]{Integer.toString(fragen), Integer.toString(richtig), Double.toString(dauer), Integer.toString(playstyle), Integer.toString(points), level, Integer.toString(play2level)});
            prop_.close();
        } else {
            System.out.println("check database fehlgeschlagen");
        }

    }

    /**
     * Zeroes points and playlevel in every row but keeps the question counts, so getHighscore then
     * reports 0 whenever rows exist.
     */
    public void deletePointsInStats() {

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;

        if (checkDataBase(DatabaseHelper.DB_NAME_PROP)) {
            SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);

            prop_.execSQL("UPDATE Statistic SET points = '0',playlevel='0'");
            prop_.close();
        } else {
            System.out.println("check database fehlgeschlagen");
        }

    }

    /**
     * Upsert of the text size offset. An empty concatenated value means no row exists, so it
     * inserts; otherwise it updates. Because offset is an int, only digits and a minus sign reach
     * the SQL text.
     */
    public void setTextSizeOffset(int offset) {

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);

        Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='textsizeoffset'", null);
        cur.moveToFirst();

        try {
            while (cur.isAfterLast() == false) {
                // Concatenates every matching value. With the single row this method maintains,
                // that is just the value itself.
                result_ += cur.getString(0);
                cur.moveToNext();
            }
            cur.close();

            if (result_.equals("")) {
                prop_.execSQL("INSERT INTO Properties (type,value) VALUES ('textsizeoffset','" + offset + "')");
            } else {
                prop_.execSQL("UPDATE Properties SET value='" + offset + "' WHERE type='textsizeoffset'");
            }

        } catch (SQLException sqlex) {
            // The error is printed rather than rethrown, and the finally block still closes the
            // connection.
            System.out.println(sqlex);
        } finally {
            if (prop_ != null) {
                prop_.close();
            }
        }

    }

    /**
     * Returns 0 when no row exists or the stored text does not parse as an int. Since values are
     * concatenated, the result is correct only while a single row exists, as setTextSizeOffset
     * ensures.
     */
    public int getTextSizeOffset() {
        String result_ = "";
        int return_ = 0;

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_PROP, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='textsizeoffset'", null);
        cur.moveToFirst();

        while (cur.isAfterLast() == false) {
            result_ += cur.getString(0);
            cur.moveToNext();
        }

        if (!result_.equals("")) {
            try {
                return_ = Integer.parseInt(result_);
            } catch (Exception ex) {
            }
        }

        cur.close();
        prop_.close();
        return return_;

    }

    /**
     * Each entry has the form op@player@team@priority and is applied in order. "delete" removes
     * matching rows and "insert" adds one, compared without regard to case. Entries with another
     * op, or without exactly four parts, are skipped. updatedlines_ sums the deleted rows and the
     * successful inserts.
     */
    public void updateDBfromOnlineSource(String[] splitted) {
        //insert & delete from online source
        if (checkDataBase(DatabaseHelper.DB_NAME_QUIZ)) {
            int updatedlines_ = 0;

            SQLiteDatabase quiz_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_QUIZ, null,
                    SQLiteDatabase.OPEN_READWRITE);

            try {
                SQLiteStatement stmt;

                for (int i = 0; i < splitted.length; i++) {
                    System.out.println(splitted[i]);
                    // String.split drops trailing empty parts, so "insert@a@b@" yields three parts
                    // and is skipped.
                    String[] buildwith_ = splitted[i].split("@");

                    if (buildwith_.length == 4) {

                        if (buildwith_[0].toLowerCase(Locale.ENGLISH).equals("delete")) {
                            stmt = quiz_.compileStatement("DELETE FROM quiz WHERE player=? AND team =? AND priority =?");
                            stmt.bindString(1, buildwith_[1]);
                            stmt.bindString(2, buildwith_[2]);
                            stmt.bindString(3, buildwith_[3]);
                            updatedlines_ += stmt.executeUpdateDelete();
                        }

                        if (buildwith_[0].toLowerCase(Locale.ENGLISH).equals("insert")) {
                            stmt = quiz_.compileStatement("INSERT INTO quiz (player,team,priority) VALUES (?,?,?)");
                            stmt.bindString(1, buildwith_[1]);
                            stmt.bindString(2, buildwith_[2]);
                            stmt.bindString(3, buildwith_[3]);
                            long rowInserted = stmt.executeInsert();
                            // executeInsert returns -1 when no row was inserted, and such a row is
                            // not counted.
                            if (rowInserted >= 0) {
                                updatedlines_++;
                            }
                        }

                    }
                }
            } catch (SQLException sqlex) {
                System.out.println(sqlex);
            }finally {
                if (quiz_ != null) {
                    quiz_.close();
                }
            }

            System.out.println("updated lines from online: " + updatedlines_);
            // The timestamp is written only when something changed, so a batch that changes
            // nothing leaves lastOnlineUpdate untouched.
            if (updatedlines_ > 0) {
                //set lastupdate in properties

                SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_PROP, null,
                        SQLiteDatabase.OPEN_READWRITE);

                // Timestamp.toString adds fractional seconds after a dot, which
                // getLastOnlineUpdate cuts off.
                Timestamp tstamp = new Timestamp(System.currentTimeMillis());
                try {
                    // Delete-then-insert keeps exactly one lastOnlineUpdate row.
                    prop_.execSQL("DELETE FROM Properties WHERE type='lastOnlineUpdate'");
                    prop_.execSQL("INSERT INTO Properties (type,value) VALUES ('lastOnlineUpdate','" + tstamp.toString() + "')");
                } catch (SQLException sqlex) {
                    System.out.println(sqlex);
                }finally {
                    if (prop_ != null) {
                        prop_.close();
                    }
                }
            }


        } else {
            System.out.println("check database fehlgeschlagen");
        }
    }

    /**
     * Opened read-write because the first call seeds a default timestamp row when none exists.
     */
    public String getLastOnlineUpdate() {

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);

        try {
            Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='lastOnlineUpdate'", null);
            cur.moveToFirst();

            while (cur.isAfterLast() == false) {
                result_ += cur.getString(0);
                cur.moveToNext();
            }
            cur.close();

            if (result_.equals("")) {
                SQLiteStatement stmt;
                stmt = prop_.compileStatement("INSERT INTO Properties (type,value) VALUES ('lastOnlineUpdate','" + "1900-01-01 00:00:01" + "')");
                stmt.execute();
                result_ = "1900-01-01 00:00:01";
                System.out.println("timestamp erstell: 1900-01-01 00:00:01");
            }

            System.out.println("timestamp in db: " + result_);
            // Keeps only the text before the first dot when that part is longer than 10
            // characters. A Timestamp string has 19 characters before its dot, so it loses its
            // fraction.
            if (result_.indexOf(".") > -1) {
                if (result_.split("\\.")[0].length() > 10) {
                    result_ = result_.split("\\.")[0];
                }
            }
        } catch (SQLException sqlex) {
            System.out.println(sqlex);
        }finally {
            if (prop_ != null) {
                prop_.close();
            }
        }

        return result_;
    }

    /**
     * Returns one record of seven fields separated by ";;" and ended by "##": games, total
     * questions, total correct, average correct, best correct, best points and playstyle.
     * Playstyle "3" ignores level. Without GROUP BY the aggregate always returns one row, so no
     * match gives count 0 and "null" for the nullable fields.
     */
    public String getStats(String level, String playstyle) {
        String result_ = "";
        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur;
        if (playstyle.equals("3")) {
            cur = prop_.rawQuery("select count(id), sum(anz_fragen),sum(anz_richtig), avg(anz_richtig), max(anz_richtig), max(points), playstyle FROM Statistic where playstyle=?", new String[]{playstyle});
        } else {
            cur = prop_.rawQuery("select count(id), sum(anz_fragen),sum(anz_richtig), avg(anz_richtig), max(anz_richtig), max(points), playstyle FROM Statistic where level=? AND playstyle=?", new String[]{level, playstyle});
        }

        cur.moveToFirst();

        double avgcorrect_;

        while (cur.isAfterLast() == false) {
            // Rounds to two decimals: an average of 7.456 becomes round(745.6) = 746, then 7.46.
            avgcorrect_ = Math.round(cur.getDouble(3) * 100);
            avgcorrect_ = avgcorrect_ / 100;
            result_ += cur.getString(0) + ";;" + cur.getString(1) + ";;" + cur.getString(2) + ";;" + avgcorrect_ + ";;" + cur.getString(4) + ";;" + cur.getString(5) + ";;" + cur.getString(6) + "##";
            cur.moveToNext();
        }

        cur.close();
        prop_.close();

        return result_;
    }

    //set highscore username
    public void setHighscoreUsername(String user) {
        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_PROP, null,
                SQLiteDatabase.OPEN_READWRITE);

        System.out.println("insert: INSERT INTO Properties (type,value) VALUES ('hsusername','" + user + "')");

        SQLiteStatement stmt;
        stmt = prop_.compileStatement("INSERT INTO Properties (type,value) VALUES ('hsusername',?)");
        stmt.bindString(1, user);
        stmt.execute();
        prop_.close();
    }

    //reset highscore username
    public void resetHighscoreUsername() {
        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_PROP, null,
                SQLiteDatabase.OPEN_READWRITE);

        System.out.println("insert: DELETE FROM Properties WHERE type='hsusername'");

        SQLiteStatement stmt;
        stmt = prop_.compileStatement("DELETE FROM Properties WHERE type='hsusername'");
        stmt.execute();
        prop_.close();

    }
    //get highscore

    public String getHighscore(int playtype) {
        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur;

        if (playtype < 3) {
            cur = prop_.rawQuery("SELECT max(points) FROM Statistic WHERE playstyle='" + playtype + "' AND level=?", new String[]{getDifficultyLevel()});
        }else {
            cur = prop_.rawQuery("SELECT max(points) FROM Statistic WHERE playstyle='" + playtype+ "'", null);
        }
        cur.moveToFirst();

        while (cur.isAfterLast() == false) {
            result_ += cur.getString(0);
            cur.moveToNext();
        }

        cur.close();
        prop_.close();

        return result_;
    }

    //get highscore username
    public String getHighscoreUsername() {
        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='hsusername'", null);
        cur.moveToFirst();

        while (cur.isAfterLast() == false) {
            result_ += cur.getString(0);
            cur.moveToNext();
        }

        cur.close();
        prop_.close();

        return result_;
    }

    //set difficulty level
    public void setDifficultyLevel(String level) {
        // Delete-then-insert keeps a single difficulty row.
        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_PROP, null,
                SQLiteDatabase.OPEN_READWRITE);

        System.out.println("insert: INSERT INTO Properties (type,value) VALUES ('difficulty','" + level + "')");

        SQLiteStatement stmt;
        stmt = prop_.compileStatement("DELETE FROM Properties WHERE type='difficulty'");
        stmt.execute();
        stmt = prop_.compileStatement("INSERT INTO Properties (type,value) VALUES ('difficulty',?)");
        stmt.bindString(1, level);
        stmt.execute();
        prop_.close();
    }

    //get difficulty

    public String getDifficultyLevel() {
        // Returns an empty string when no difficulty has been stored.
        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='difficulty'", null);
        cur.moveToFirst();

        while (cur.isAfterLast() == false) {
            result_ += cur.getString(0);
            cur.moveToNext();
        }

        cur.close();
        prop_.close();

        return result_;
    }

    public String getPreviousScreenState() {
        //get last played screen status

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        // Returns an empty string when no screen state has been stored.
        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);

        Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='screenstate'", null);
        cur.moveToFirst();

        while (cur.isAfterLast() == false) {
            result_ += cur.getString(0);
            cur.moveToNext();
        }

        cur.close();
        prop_.close();

        return result_;
    }

    public void setPreviousScreenState(String state) {
        //last played screen status

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(DB_PATH + DatabaseHelper.DB_NAME_PROP, null,
                SQLiteDatabase.OPEN_READWRITE);

        System.out.println("insert: INSERT INTO Properties (type,value) VALUES ('screenstate','" + state + "')");

        SQLiteStatement stmt;
        // Delete-then-insert keeps a single screenstate row.
        stmt = prop_.compileStatement("DELETE FROM Properties WHERE type='screenstate'");
        stmt.execute();
        stmt = prop_.compileStatement("INSERT INTO Properties (type,value) VALUES ('screenstate',?)");
        stmt.bindString(1, state);
        stmt.execute();
        prop_.close();

    }

    /**
     * Keeps an ad counter that cycles from 1 to N, where N is the interstitials_frequency
     * resource. The first call stores "1" but returns "0", or "1" when set is true, because 0
     * becomes 1. With set true and N = 3, successive results run 1, 2, 3, 1.
     */
    public String getInterstitialCount(boolean set) {
        //interstitial ad counter

        String myPath = DB_PATH + DatabaseHelper.DB_NAME_PROP;
        String result_ = "";

        SQLiteDatabase prop_ = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);

        Cursor cur = prop_.rawQuery("SELECT value FROM Properties WHERE type='interstitialcount'", null);
        cur.moveToFirst();

        while (cur.isAfterLast() == false) {
            // Keeps only the last matching value, trimmed, unlike the other getters, which
            // concatenate all values.
            result_ = cur.getString(0).trim();
            cur.moveToNext();
        }

        System.out.println("interstitialcounter: " + result_);

        if (result_.equals("")) {
            SQLiteStatement stmt;
            stmt = prop_.compileStatement("INSERT INTO Properties (type,value) VALUES ('interstitialcount',?)");
            stmt.bindString(1, "1");
            stmt.execute();
            result_ = "0";
        }

        if (set) {
            try {
                int counter = Integer.parseInt(result_);
                counter++;

                // The counter resets to 1 when it would reach N + 1.
                if (counter == (myContext.getResources().getInteger(R.integer.interstitials_frequency) + 1)) {
                    counter = 1;
                }

                result_ = String.valueOf(counter);

                SQLiteStatement stmt;
                stmt = prop_.compileStatement("UPDATE Properties SET value=? WHERE type='interstitialcount'");
                stmt.bindString(1, result_);
                stmt.execute();
                System.out.println("interstitialcounter: " + result_);
            } catch (Exception ex) {
            }
        }

        cur.close();
        prop_.close();

        return result_;
    }
}
