/*
 * Opens the database file LVDB.db at schema version 12 and creates cover_tbl when the file is new;
 * DatabaseHandler reads that table through this helper.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "LVDB.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and a lower stored
     * version triggers onUpgrade.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Used only in the create statement; DatabaseHandler writes the table name literally in its
     * query.
     */
    private static final String COVER_TBL = "cover_tbl";


    /* create statement for the cover table */
    private static final String STR_CREATE_COVER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + COVER_TBL + "( "
            + "id" + " INTEGER PRIMARY KEY, "
            + "editionCode" + " TEXT, "
            + "year" + " TEXT, "
            + "nr" + " TEXT, "
            + "cover" + " TEXT, "
            + "coverHD" + " TEXT, "
            + "date" + " TEXT, "
            + "publicationDate" + " TEXT, "
            + "publicationKey" + " TEXT, "
            + "publicationKey2" + " TEXT, "
            + "pdf" + " TEXT, "
            + "otl" + " TEXT, "
            + "aantal_tar" + " TEXT, "
            + "path" + " TEXT, "
            + "lastupdate" + " TEXT, "
            + "title" + " TEXT, "
            + "summary" + " TEXT, "
            + "isPrimary" + " INTEGER, "
            + "isOtlDownloaded" + " INTEGER, "
            + "isPdfDownloaded" + " INTEGER, "
            + "isCurrent" + " INTEGER, "
            + "isBought" + " INTEGER, "
            + "isESingles" + " INTEGER, "
            + " isDemo" + " INTEGER, " +
            "isDownloaded" + " INTEGER, " +
            "fkCoverId" + " TEXT, " +
            "price" + " TEXT" +
            " );";

    public MySQLiteHelper(Context context) {

        // A null cursor factory makes queries use the default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, and IF NOT EXISTS skips creation if
        // the table is already there.
        db.execSQL(STR_CREATE_COVER_TABLE);
    }

    /**
     * Left empty, so a file at an older version is marked version 12 with no schema change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
