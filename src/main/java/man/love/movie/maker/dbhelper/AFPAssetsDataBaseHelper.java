package man.love.movie.maker.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import man.love.movie.maker.object.AFPImageSelect;
import man.love.movie.maker.utils.AFPUtils;

/**
 * Uses a prebuilt imgdata.sqlite shipped in assets and copied on first run. It also creates its
 * own three tables if they are missing.
 */
public class AFPAssetsDataBaseHelper extends SQLiteOpenHelper {
    //The Android's default system path of your application database.
    private String DB_PATH = "";
    private static String DB_NAME = "imgdata.sqlite";
    private static String TABLE_NAME = "imagedetail";
    private static String TABLE_NAME_IMAGE = "instaimage";
    private static String TABLE_NAME_CROP = "cropdetail";
    public SQLiteDatabase myDataBase;
    private Context mycontext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     *
     * @param context
     */
    public AFPAssetsDataBaseHelper(Context context) throws IOException {
        // Schema version 1. onUpgrade does nothing, so raising the version changes no tables.
        super(context, DB_NAME, null, 1);

        this.mycontext = context;
        // Directory of the app's standard database path plus a trailing slash, so DB_PATH +
        // DB_NAME is the database file.
        DB_PATH = mycontext.getDatabasePath(DB_NAME).getParent() + "/";
        // myDataBase is assigned only when the file already exists. After a first-run copy it
        // remains null.
        boolean dbexist = checkdatabase();
        if (dbexist) {
            opendatabase();
        } else {

            createdatabase();

        }
    }

    /**
     * @throws IOException Creates an empty database in the system and
     *                     overwrites it with the one from the assets.
     */
    public void createdatabase() throws IOException {
        boolean dbexist = checkdatabase();
        if (!dbexist) {
            // By calling this method an empty database will be created
            // into the default system path
            // of your application so we are able
            // to overwrite that
            // database with our database.
            this.getReadableDatabase();
            try {
                copydatabase();
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException is rethrown as an Error, which callers catching Exception will
                // not catch.
                throw new Error("Error copying database");
            }

        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkdatabase() {
        boolean checkdb = false;
        try {
            String myPath = DB_PATH + DB_NAME;
            File dbfile = new File(myPath);
            checkdb = dbfile.exists();
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        }
        return checkdb;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. This is done by transferring bytestream.
     */
    private void copydatabase() throws IOException {
        // Open your local database as the input stream
        InputStream myinput = mycontext.getAssets().open(DB_NAME);
        // Path to the just created empty database
        String outfilename = DB_PATH + DB_NAME;

        // Open the empty database as the output stream
        OutputStream myoutput = new FileOutputStream(outfilename);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myinput.read(buffer)) > 0) {
            myoutput.write(buffer, 0, length);
        }

        // Close the streams
        myoutput.flush();
        myoutput.close();
        myinput.close();

    }

    public void opendatabase() throws SQLException {
        // Open the database
        String mypath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(mypath, null, SQLiteDatabase.OPEN_READWRITE);
        // The CREATE TABLE IF NOT EXISTS statements ensure the three tables exist in the opened
        // file, and repeated runs leave existing tables alone.
        onCreate(myDataBase);
    }

    @Override
    public synchronized void close() {

        if (myDataBase != null)
            myDataBase.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_INSTAIMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_IMAGE + "(imguri VARCHAR)";
        db.execSQL(CREATE_INSTAIMAGE_TABLE);

        // Column order matters: getAllImageDetail reads columns by index 0, 1, 2, 3 and 5,
        // skipping isfb (4) and isdrop (6).
        String CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + "indexid" + " INTEGER," + "imgid" + " INTEGER," + "imguri" + " VARCHAR," + "cropindex" + " INTEGER," + "isfb" + " BOOL," + "imgpos" + " INTEGER," + "isdrop" + " BOOL)";
        db.execSQL(CREATE_IMAGE_TABLE);

        String CREATE_CROP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CROP + "(" + "cropindex" + " INTEGER," + "imguri" + " VARCHAR)";

        db.execSQL(CREATE_CROP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addImageDetail(AFPImageSelect obj) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("indexid", obj.indexId);
        values.put("imgid", obj.imgId);
        values.put("imguri", obj.imgUri);
        values.put("cropindex", obj.cropIndex);
        // The BOOL columns hold the text "false".
        values.put("isfb", "false");
        values.put("imgpos", obj.imgPos);
        values.put("isdrop", "false");
        db.insert(TABLE_NAME, null, values);
        // Every method closes the database after use, so the next getWritableDatabase call opens
        // it again.
        db.close(); // Closing database connection
    }

    public void addCropDetail(int pos, String imguri) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cropindex", pos);
        values.put("imguri", imguri);

        db.insert(TABLE_NAME_CROP, null, values);
        db.close(); // Closing database connection
    }

    // Loads all image and crop details into AFPUtils
    public void getAllImageDetail() {

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " Order By imgpos";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                AFPImageSelect appObj = new AFPImageSelect();
                // Values are read as strings and parsed, so a NULL in any of these columns makes
                // parseInt throw.
                appObj.indexId = Integer.parseInt(cursor.getString(0));
                appObj.imgId = Integer.parseInt(cursor.getString(1));
                appObj.imgUri = cursor.getString(2);
                appObj.cropIndex = Integer.parseInt(cursor.getString(3));
                appObj.imgPos = Integer.parseInt(cursor.getString(5));
                AFPUtils.selectImageList.add(appObj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        String selectCropQuery = "SELECT  * FROM " + TABLE_NAME_CROP;


        Cursor cropcursor = db.rawQuery(selectCropQuery, null);

        // looping through all rows and adding to map
        if (cropcursor.moveToFirst()) {
            do {
                int key = Integer.parseInt(cropcursor.getString(0));

                // Each crop row replaces the map entry for its cropindex with a one-element set.
                // If two rows share a cropindex, the last one read wins.
                Set<String> values = new HashSet<String>();
                values.add(cropcursor.getString(1));
                AFPUtils.cropSelection.put(key, values);
            } while (cropcursor.moveToNext());
        }
        cropcursor.close();


        db.close();
    }


    // Updating single crop detail
    public void updateCropDetail(int pos, String imguri) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Updates every crop row with this cropindex. If no row has it, nothing is written.
        String where = " cropindex = ?";

        String[] value = {String.valueOf(pos)};

        ContentValues values = new ContentValues();
        values.put("imguri", imguri);
        db.update(TABLE_NAME_CROP, values, where, value);

        db.close(); // Closing database connection
    }

    // Updating single image record
    public void updateRecord(int pos, int cropindex) {
        SQLiteDatabase db = this.getWritableDatabase();

        String where = " indexid = ?";

        String[] value = {String.valueOf(pos)};

        ContentValues values = new ContentValues();
        values.put("cropindex", cropindex);
        db.update(TABLE_NAME, values, where, value);

        db.close(); // Closing database connection
    }

    public void updateImgPos(int indexid, int imgpos) {
        SQLiteDatabase db = this.getWritableDatabase();

        String where = " indexid = ?";

        String[] value = {String.valueOf(indexid)};


        ContentValues values = new ContentValues();
        values.put("imgpos", imgpos);
        db.update(TABLE_NAME, values, where, value);

        db.close(); // Closing database connection
    }

    // delete all
    public void deleteAll() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.delete(TABLE_NAME_CROP, null, null);
        db.close();
    }

    /**
     * Removes rows matching this cropindex from both the image table and the crop table.
     */
    public void deleteSingleImage(int pos) {

        SQLiteDatabase db = this.getWritableDatabase();
        String where = " cropindex = ? ";

        String[] value = {String.valueOf(pos)};
        db.delete(TABLE_NAME, where, value);
        db.delete(TABLE_NAME_CROP, where, value);
        db.close();
    }

    /**
     * Deletes only from the image table; crop rows for that image remain.
     */
    public void deleteSingleImagePos(int pos) {

        SQLiteDatabase db = this.getWritableDatabase();
        String where = " imgpos = ? ";

        String[] value = {String.valueOf(pos)};
        db.delete(TABLE_NAME, where, value);

        db.close();
    }


    public void addInstaImageDetail(String imguri) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("imguri", imguri);

        db.insert(TABLE_NAME_IMAGE, null, values);
        db.close(); // Closing database connection
    }

    public Boolean getInstaImage(String url) {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME_IMAGE + " where imguri=?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{url});

        Boolean isrecordpresent;
        // Returns true if one or more rows match the URI.
        if (cursor.getCount() > 0) {
            isrecordpresent = true;
        } else {
            isrecordpresent = false;
        }
        cursor.close();

        return isrecordpresent;
    }

    public void deleteInstaImage(String url) {

        SQLiteDatabase db = this.getWritableDatabase();
        String where = " imguri = ? ";

        String[] value = {url};
        db.delete(TABLE_NAME_IMAGE, where, value);

        db.close();
    }
}
