/*
 * Manages the app's SQLite database file through one process-wide instance returned by
 * getInstance. getInstance records the application context and the database path that the other
 * methods rely on, so it must run before createDataBase, copyDataBase or openDataBase.
 * createDataBase copies a database bundled in the assets into place when no file exists yet. Each
 * popularity helper opens the database read-write, runs one operation on image_popularity, and
 * closes it in a finally block. executeQuery and executeUpdate instead expect openDataBase to have
 * been called already, and they report failures through errorMsg rather than by throwing.
 */
package com.talranor.gifoji.dbhandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talranor.gifoji.data.PopularityData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseConnection extends SQLiteOpenHelper {
    /**
     * Reset to empty at the start of each executeQuery or executeUpdate call; it holds the
     * exception text only after a failure.
     */
    public String errorMsg;

    /**
     * Stays empty until getInstance fills it from Context.getDatabasePath, which it does on every
     * call.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "gifoji.s3db";
    /**
     * Replaced by each openDataBase call and released by close(); every query method reads through
     * it.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Holds the application context rather than an Activity, so the long-lived instance does not
     * keep a screen alive.
     */
    private static Context myContext;
    private static DatabaseConnection mInstance = null;

    public static final String TABLE_NAME = "image_popularity";
    public static final int DB_VERSION = 1;

    /**
     * The instance is created only once, but the context and DB_PATH are refreshed on every call,
     * including when the instance already exists.
     */
    public static DatabaseConnection getInstance(Context ctx) {
        myContext = ctx.getApplicationContext();
        if (mInstance == null) {
            mInstance = new DatabaseConnection(ctx.getApplicationContext());
        }
        File outFile = myContext.getDatabasePath(DB_NAME);
        DB_PATH = outFile.getPath();
        return mInstance;
    }

	private DatabaseConnection(Context context) {
		// DB_VERSION is passed to the helper; raising it makes the framework call onUpgrade on an
		// existing file.
		super(context, DB_NAME, null, DB_VERSION);
	}

	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// Opening and closing through the helper makes the framework create the database file
			// and its folder before the asset copy writes its data.
			this.getReadableDatabase().close();
			try {
				copyDataBase();
			} catch (Exception e) {
				e.printStackTrace();
				// Any copy failure is rethrown as an Error, not an IOException, so callers that
				// catch only IOException will not handle it.
				throw new Error("Error creating database");
			}
		}
	}

	/**
	 * Only the presence of the file is checked; its contents and schema are not inspected.
	 */
	public boolean checkDataBase() {
		File dbFile = myContext.getDatabasePath(DB_NAME);
		return dbFile.exists();
	}

	// Copies the database bundled in the assets to the database path
	void copyDataBase() throws IOException {
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		// Copies in 1 KB chunks until read signals end of stream. For example, a 2,500-byte asset
		// is written as 1024, 1024 and then 452 bytes.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myInput.close();
		myOutput.flush();
		myOutput.close();
	}

    /**
     * Creates or opens the file through the context, reopens it through openDataBase, then adds a
     * user table. Any exception is printed and swallowed.
     */
    void createNewDataBase() {
        try {
            myContext.openOrCreateDatabase(DB_NAME,
                    SQLiteDatabase.OPEN_READWRITE, null);

            this.openDataBase();

            // If the table already exists, executeUpdate returns false and sets errorMsg, and that
            // result is not checked here.
            this.executeUpdate("CREATE TABLE user(id INT(11), name varchar(50))");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Returns null when rawQuery throws, so callers must check for null and then read errorMsg.
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor executeQuery(String strSqlQry) throws SQLException {
		Cursor c = null;
		try {
			errorMsg = "";
			c = myDataBase.rawQuery(strSqlQry, null);

		} catch (Exception e) {
			errorMsg += e.toString();
		}
		return c;
	}

	/**
	 * Returns true only when execSQL finishes without an exception.
	 */
	public boolean executeUpdate(String strSqlQry) throws SQLException {
		boolean qryExecuted = false;
		try {
			errorMsg = "";
			myDataBase.execSQL(strSqlQry);
			qryExecuted = true;
		} catch (Exception e) {
			errorMsg += e.toString();
		}
		return qryExecuted;
	}

	@Override
    public synchronized void close() {
		if (myDataBase != null && myDataBase.isOpen()) {
			myDataBase.close();
		}
		super.close();
	}

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops the popularity table, and the empty onCreate recreates nothing, so a version
        // increase discards all stored popularity rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertPopularity(ContentValues contentValues){

        try{

            this.openDataBase();
            // The ContentValues keys must be image_popularity column names. The row id that insert
            // returns is not used.
            myDataBase.insert(TABLE_NAME, null, contentValues);

        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // Closing in finally leaves the database closed after every helper call, so the next
            // helper reopens it.
            this.close();
        }
    }

    public void deleteUserDetails(){
        try {

            this.openDataBase();
            // A null where clause deletes every row in the table, not only one user's rows.
            myDataBase.delete(TABLE_NAME, null, null);

        } catch(Exception e){
            e.printStackTrace();

        }finally{
            this.close();
        }
    }

    /**
     * Sums popularity per image across all users. For example, rows (a,u1,3), (a,u2,4) and
     * (b,u1,1) produce a=7 and b=1, and an empty table returns an empty list. openDataBase sits
     * outside the try, so its SQLException reaches the caller.
     */
    public ArrayList<PopularityData> getTotalPopularity(){
        ArrayList<PopularityData> arrPopularityData = new ArrayList<PopularityData>();

        this.openDataBase();

        Cursor cursor = null;
        try
        {
            String quString = "select image_id, sum(popularity) popularity from image_popularity group by image_id";

            cursor = myDataBase.rawQuery(quString, null);
            // Moves to the first row before the count check; the do-while reads that row, then
            // advances until moveToNext returns false.
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                do {
                    PopularityData data = new PopularityData();
                    data.image_id = cursor.getString(cursor.getColumnIndex("image_id"));
                    // The alias popularity on the SUM column lets getColumnIndex find it by that
                    // name.
                    data.popularity = cursor.getInt(cursor.getColumnIndex("popularity"));
                    arrPopularityData.add(data);
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        finally {
            cursor.close();
            this.close();
        }
        return arrPopularityData;
    }

    public void updatePopularity(ContentValues cVal, String image_id, String user_id){

        try{

            this.openDataBase();
            // Changes only the rows matching both ids. If no row matches, nothing is inserted and
            // the call does nothing. String.valueOf turns a null id into the text "null".
            myDataBase.update(TABLE_NAME, cVal, "image_id=? AND user_id=?",
                    new String[]{String.valueOf(image_id), String.valueOf(user_id)});

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            this.close();
        }
    }

    public ArrayList<String> getImagesId(String user_id){
        this.openDataBase();
        ArrayList<String> arrayList = new ArrayList<String>();
        try{

            // Returns at most 10 image ids for the user, newest updated_at first, so the table
            // must have an updated_at column.
            String quString = "SELECT image_id FROM image_popularity WHERE user_id=? ORDER BY updated_at Desc Limit 10";
            Cursor cursor = myDataBase.rawQuery(quString, new String[]{String.valueOf(user_id)});
            cursor.moveToFirst();
            if(cursor.getCount() > 0) {
                do {
                    arrayList.add(cursor.getString(cursor.getColumnIndex("image_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            this.close();
        }
        return arrayList;
    }

    /**
     * Returns every row stored for this image and user pair, so an empty list means the pair has
     * no row yet.
     */
    public ArrayList<PopularityData> checkDatabaseSize(String image_id, String user_id){
        ArrayList<PopularityData> arrPopularityData = new ArrayList<PopularityData>();

        this.openDataBase();

        Cursor cursor = null;
        try
        {
            String quString = "SELECT * FROM image_popularity WHERE image_id=? AND user_id=?";

            cursor = myDataBase.rawQuery(quString,
                    new String[]{String.valueOf(image_id), String.valueOf(user_id)});
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                do {
                    PopularityData data = new PopularityData();
                    data.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                    data.image_id = cursor.getString(cursor.getColumnIndex("image_id"));
                    data.popularity = cursor.getInt(cursor.getColumnIndex("popularity"));
                    arrPopularityData.add(data);
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        finally {
            cursor.close();
            this.close();
        }
        return arrPopularityData;
    }
}
