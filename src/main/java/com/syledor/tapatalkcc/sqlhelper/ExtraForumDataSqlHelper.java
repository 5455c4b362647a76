/*
 * Keeps per-forum extra settings (folder, extension and ad id) in the extraforumdata table, keyed
 * by forum id, in the same database as the favourite and subscribeforum tables. Both onCreate and
 * onUpgrade create all three tables, so whichever helper opens the database first builds the full
 * schema. saveFavoriate writes a row, either updating or inserting, and deleteFavoriate removes
 * it. The two getExtraData overloads read rows either into new TapatalkForum objects or into a
 * forum passed in. FavoriateSqlHelper calls the save and delete here after changing its own table,
 * which keeps the two tables in step.
 */
package com.syledor.tapatalkcc.sqlhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.util.ArrayList;

public class ExtraForumDataSqlHelper extends SQLiteOpenHelper {
    public final static String TB_NAME = "extraforumdata";
    public final static String ID = "id";
    public final static String FOLDER = "folder";
    public final static String FORUM_ID = "forum_id";
    public final static String ADMOB_ID = "admob_id";
    public final static String EXTENTION = "extention";
    /**
     * id holds the forum id supplied by the caller and is not generated. The other columns are
     * free text.
     */
    public final static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TB_NAME + " (id INTEGER PRIMARY KEY,"
            + FOLDER + " VARCHAR," + FORUM_ID + " VARCHAR," + ADMOB_ID + " VARCHAR," + EXTENTION + " VARCHAR);";

    /**
     * FavoriateSqlHelper builds this helper with the same database name and version resources it
     * uses, so both tables live in one file.
     */
    public ExtraForumDataSqlHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so running onUpgrade on any version is harmless.
        // Existing tables are not altered, except that onUpgrade adds the favourites' logo column.
        db.execSQL(FavoriateSqlHelper.CREATE_TABLE_SQL);
        // The same subscribeforum statement appears in FavoriateSqlHelper, so a schema change must
        // be made in both helpers and in both of their onCreate and onUpgrade methods.
        db.execSQL("CREATE TABLE IF NOT EXISTS subscribeforum (id INTEGER PRIMARY KEY AUTOINCREMENT,forumid VARCHER,tapforumurl VARCHAR,name VARCHAR,subonly INTEGER,logourl VARCHAR,subforum BLOB)");
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(FavoriateSqlHelper.CREATE_TABLE_SQL);
        db.execSQL("CREATE TABLE IF NOT EXISTS subscribeforum (id INTEGER PRIMARY KEY AUTOINCREMENT,forumid VARCHER,tapforumurl VARCHAR,name VARCHAR,subonly INTEGER,logourl VARCHAR,subforum BLOB)");
        db.execSQL(CREATE_TABLE_SQL);
        FavoriateSqlHelper.addLogoColumn(db);
    }


    /**
     * save a favorite
     */
    public void saveFavoriate(TapatalkForum forum) {
        // Any failure here is swallowed, and the caller gets no sign that the save did not happen.
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The forum id is spliced into the selection as text, and the query serves only to
            // choose between update and insert.
            Cursor c = db.query(TB_NAME, null, ID + " =  " + forum.getId(), null, null, null, null);
            ContentValues values = new ContentValues();
            values.put(FOLDER, forum.getFolder());
            values.put(EXTENTION, forum.getExt());
            // The ad id is written only when non-empty, so updating a forum that has no ad id
            // keeps the one already stored.
            if (forum.getAdmobId() != null && forum.getAdmobId().length() > 0) {
                values.put(ADMOB_ID, forum.getAdmobId());
            }
            if (c.getCount() > 0) {
                String[] parms = {forum.getId().toString()};
                db.update(TB_NAME, values, ID + " = ?", parms);
            } else {
                // On insert the caller's forum id becomes the primary key, so this row lines up
                // with the favourite row that has the same id.
                values.put(ID, forum.getId());
                db.insert(TB_NAME, ID, values);
            }
            c.close();
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * delete favorite
     */
    public boolean deleteFavoriate(TapatalkForum forum) {
        SQLiteDatabase db = getWritableDatabase();
        String[] parms = {forum.getId().toString()};
        int delete_result = db.delete(TB_NAME, ID + " = ?", parms);
        db.close();
        // Returns true when a row with this id was removed, and false when the forum had no extra
        // row.
        return delete_result != 0;
    }

    /**
     * get all the extra data
     */
    public ArrayList<TapatalkForum> getExtraData() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<TapatalkForum> forumList = new ArrayList<TapatalkForum>();

        // Rows come back newest-first by id, and an empty table gives an empty list.
        Cursor c = db.query(TB_NAME, null, null, null, null, null, ID
                + " DESC");

        int idIdx = c.getColumnIndexOrThrow(ID);
        int extentionidx = c.getColumnIndexOrThrow(EXTENTION);
        int folderidx = c.getColumnIndexOrThrow(FOLDER);
        int admobidx = c.getColumnIndexOrThrow(ADMOB_ID);

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            TapatalkForum forum = new TapatalkForum();
            forum.setId(c.getInt(idIdx));
            forum.setName(c.getString(extentionidx));
            forum.setUrl(c.getString(folderidx));
            forum.setAdmobId(c.getString(admobidx));
            forumList.add(forum);
        }
        c.close();
        db.close();
        return forumList;
    }

    /**
     * Fills the extension, folder and ad id into the given forum in place and returns that same
     * object. When no row matches, or when the query throws, the forum comes back unchanged. id is
     * the primary key, so the loop runs at most once.
     */
    public TapatalkForum getExtraData(TapatalkForum forum) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TB_NAME, null, ID + " = ?", new String[]{forum.getId().toString()}, null,
                    null, ID + " DESC");
            int extentionidx = c.getColumnIndexOrThrow(EXTENTION);
            int folderidx = c.getColumnIndexOrThrow(FOLDER);
            int admobidx = c.getColumnIndexOrThrow(ADMOB_ID);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                forum.setExt(c.getString(extentionidx));
                forum.setFolder(c.getString(folderidx));
                forum.setAdmobId(c.getString(admobidx));
            }
            c.close();
            db.close();
        } catch (Exception e) {

        }
        return forum;
    }
}
