/*
 * Reads every row of cover_tbl, through the database that MySQLiteHelper opens, and turns each row
 * into a Publication. getAllOldCovers opens the database itself, walks the cursor row by row, and
 * then closes the cursor and the database, so callers need not call open or close around it.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;

public class DatabaseHandler {

    private Context context;
    private MySQLiteHelper sqLiteHelper;
    /**
     * Set by open and null until then, which is why close checks it before closing.
     */
    private SQLiteDatabase db;


    public DatabaseHandler(Context context){
        this.context = context;
        this.sqLiteHelper = new MySQLiteHelper(context);
    }

    public void open(){
        this.db = sqLiteHelper.getReadableDatabase();
    }

    public void close(){
        if(db!=null)
            db.close();
        if(sqLiteHelper!=null)
            sqLiteHelper.close();
    }

    /**
     * Each row yields one Publication, and an empty table gives an empty list; the text columns
     * year, nr and aantal_tar are parsed with Integer.valueOf, so a null or non-numeric value
     * throws NumberFormatException.
     */
    public ArrayList<Publication> getAllOldCovers(){
        ArrayList<Publication> publications = new ArrayList<>();
        open();
        String selectQuery = "select * from cover_tbl";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Publication publication = new Publication();
                publication.setEditionCode(cursor.getString(cursor.getColumnIndex("editionCode")));
                publication.setYear(Integer.valueOf(cursor.getString(cursor.getColumnIndex("year"))));
                publication.setNr(Integer.valueOf(cursor.getString(cursor.getColumnIndex("nr"))));
                publication.setCover(cursor.getString(cursor.getColumnIndex("cover")));
                publication.setDate(cursor.getString(cursor.getColumnIndex("date")));
                // This second setDate call replaces the value read from the date column, so the
                // Publication ends up holding publicationDate.
                publication.setDate(cursor.getString(cursor.getColumnIndex("publicationDate")));
                publication.setPublicationKey(cursor.getString(cursor.getColumnIndex("publicationKey")));
                publication.setPdf(convertYesOrNoToBool(cursor.getString(cursor.getColumnIndex("pdf"))));

                publication.setOtl(convertYesOrNoToBool(cursor.getString(cursor.getColumnIndex("otl"))));
                publication.setAantalTar(Integer.valueOf(cursor.getString(cursor.getColumnIndex("aantal_tar"))));
                publication.setPath(cursor.getString(cursor.getColumnIndex("path")));
                publication.setLastUpdate(cursor.getString(cursor.getColumnIndex("lastupdate")));
                publication.setMagazineName(cursor.getString(cursor.getColumnIndex("title")));
                // No price column is read, so every converted cover gets the price string "0".
                publication.setPrice("0");
                publications.add(publication);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        close();
        return publications;
    }

    /**
     * Only the exact string "Y" maps to true; "y", "N" or an empty string give false, and a null
     * column value throws NullPointerException.
     */
    private boolean convertYesOrNoToBool(String value){
        if(value.equals("Y"))
            return true;
        return false;
    }

}
