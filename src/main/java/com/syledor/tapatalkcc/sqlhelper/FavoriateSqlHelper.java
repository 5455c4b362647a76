/*
 * Stores favourite forums (id, name, description, URL and a PNG logo blob) in the favorite table.
 * Each save and delete is mirrored into ExtraForumDataSqlHelper, which is built on the same
 * database name and version taken from string resources. Both helpers create every table in
 * onCreate and onUpgrade and share addLogoColumn, so the schema comes out the same whichever
 * helper opens the database first. The readers rebuild TapatalkForum objects. Each logo comes from
 * a cached file under favoriteForumLogo/ when Util reports one, and otherwise from the decoded
 * blob.
 */
package com.syledor.tapatalkcc.sqlhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FavoriateSqlHelper extends SQLiteOpenHelper {
    public final static String TB_NAME = "favorite";
    public final static String ID = "id";
    public final static String DESCRIPTION = "description";
    public final static String FORUM_NAME = "forum_name";
    public final static String LOGO = "logo";
    public final static String URL = "url";
    /**
     * id is the caller's forum id, not a generated key, and matches the id used in extraforumdata.
     */
    public final static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TB_NAME + " (id INTEGER PRIMARY KEY," + FORUM_NAME + " VARCHAR," + DESCRIPTION + " VARCHAR," + URL + " VARCHAR, " + LOGO + " BLOB);";
    /**
     * Adds the logo column to old tables. Each helper's onUpgrade runs it; on a table that has the
     * column it fails, and that failure is ignored.
     */
    public final static String ALTER_TABLE_SQL = "ALTER TABLE " + TB_NAME + " ADD COLUMN " + LOGO + " BLOB";

    /**
     * Used to read the database name and version resources when the extra-data helper is built.
     */
    private Context mContext;

    public FavoriateSqlHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL("CREATE TABLE IF NOT EXISTS subscribeforum (id INTEGER PRIMARY KEY AUTOINCREMENT,forumid VARCHER,tapforumurl VARCHAR,name VARCHAR,subonly INTEGER,logourl VARCHAR,subforum BLOB)");
        db.execSQL(ExtraForumDataSqlHelper.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL("CREATE TABLE IF NOT EXISTS subscribeforum (id INTEGER PRIMARY KEY AUTOINCREMENT,forumid VARCHER,tapforumurl VARCHAR,name VARCHAR,subonly INTEGER,logourl VARCHAR,subforum BLOB)");
        db.execSQL(ExtraForumDataSqlHelper.CREATE_TABLE_SQL);
        addLogoColumn(db);
    }

    /**
     * Runs ALTER_TABLE_SQL for each helper's onUpgrade, since whichever helper opens the shared
     * database first after an upgrade runs the upgrade.
     */
    static void addLogoColumn(SQLiteDatabase db) {
        try {
            db.execSQL(ALTER_TABLE_SQL);
        } catch (SQLException e) {
            // The table has its logo column already.
        }
    }

    /**
     * save a favorite
     */
    public void saveFavoriate(TapatalkForum forum) {
        SQLiteDatabase db = getWritableDatabase();
        // The result decides only whether this forum id is updated or inserted.
        Cursor c = db.query(TB_NAME, null, ID + " = " + forum.getId(), null, null, null, ID + " DESC");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (forum.getIcon() != null) {
            // PNG is lossless, so the quality value of 100 has no effect. Without an icon the
            // stream stays empty and an empty blob is stored, which the readers treat as no logo.
            forum.getIcon().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(FORUM_NAME, forum.getName());
        values.put(DESCRIPTION, forum.getDescription());
        values.put(LOGO, out.toByteArray());
        values.put(URL, forum.getUrl());
        // On update every column is overwritten, including the logo, so saving a forum that has no
        // icon clears its stored logo.
        if (c.getCount() > 0) {
            String[] parms = {forum.getId().toString()};
            db.update(TB_NAME, values, ID + " = ?", parms);
        } else {
            values.put(ID, forum.getId());
            db.insert(TB_NAME, ID, values);
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        c.close();
        db.close();
        // Runs after this table's row is written and the connection is closed. It saves the
        // folder, extension and ad id through a second helper on the same database.
        ExtraForumDataSqlHelper extrahelper = new ExtraForumDataSqlHelper(mContext, mContext.getString(R.string.database_name), null, Integer.parseInt(mContext.getString(R.string.database_version)));
        extrahelper.saveFavoriate(forum);
    }

    /**
     * delete favorite
     */
    public boolean deleteFavoriate(TapatalkForum forum) {
        SQLiteDatabase db = getWritableDatabase();
        String[] parms = {forum.getId().toString()};
        int delete_result = db.delete(TB_NAME, ID + " = ?", parms);
        db.close();
        // The extra row is deleted as well, but the returned value covers only the favorite table:
        // true when a favourite row was removed.
        ExtraForumDataSqlHelper extrahelper = new ExtraForumDataSqlHelper(mContext, mContext.getString(R.string.database_name), null, Integer.parseInt(mContext.getString(R.string.database_version)));
        extrahelper.deleteFavoriate(forum);
        return delete_result != 0;
    }

    /**
     * get all the favorites
     *
     */
    public ArrayList<TapatalkForum> getFavoriate() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<TapatalkForum> forumList = new ArrayList<TapatalkForum>();

        // Rows come back newest-first by id, and an empty table gives an empty list.
        Cursor c = db.query(TB_NAME, null, null, null, null, null, ID + " DESC");
        int idIdx = c.getColumnIndexOrThrow(ID);
        int nameidx = c.getColumnIndexOrThrow(FORUM_NAME);
        int descriptionidx = c.getColumnIndexOrThrow(DESCRIPTION);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            Bitmap bmp;
            TapatalkForum forum = new TapatalkForum();
            // For example, forum id 42 looks for favoriteForumLogo/42.png.
            String cacheLogoPath = "favoriteForumLogo/" + c.getInt(idIdx) + ".png";
            try {
                // When Util.checkCacheData accepts the path, the cached picture takes priority
                // over the stored blob.
                if (Util.checkCacheData(cacheLogoPath)) {
                    bmp = Util.getCachePic(cacheLogoPath);
                    forum.setIcon(bmp);
                } else {
                    // On a table without the logo column, getColumnIndex gives -1 and getBlob
                    // throws. The catch below swallows that, and the forum is listed without an
                    // icon.
                    byte blob[] = c.getBlob(c.getColumnIndex(LOGO));
                    // An empty blob, as saved for a forum with no icon, is skipped and leaves the
                    // icon null.
                    if (blob != null && blob.length > 0) {
                        bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        forum.setIcon(bmp);
                    }
                }
            } catch (Exception e) {
            }
            // These fields are set even when loading the logo failed.
            forum.setId(c.getInt(idIdx));
            forum.setName(c.getString(nameidx));
            forum.setUrl(c.getString(c.getColumnIndex(URL)));
            forum.setDescription(c.getString(descriptionidx));
            forumList.add(forum);
        }
        c.close();
        db.close();
        return forumList;
    }

    /**
     * get the favorite with the given forum name
     *
     */
    public TapatalkForum getFavoriate(String forum_name) {
        // Returns the favourite with the highest id when several share the name, or null when none
        // matches. The logo is loaded in the same cache-then-blob order as the list reader.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TB_NAME, null, FORUM_NAME + " = ?", new String[]{forum_name}, null, null, ID + " DESC");
        int idIdx = c.getColumnIndexOrThrow(ID);
        int nameidx = c.getColumnIndexOrThrow(FORUM_NAME);
        int descriptionidx = c.getColumnIndexOrThrow(DESCRIPTION);
        TapatalkForum forum = null;
        // On an empty cursor moveToFirst fails and isAfterLast is true, so forum stays null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            forum = new TapatalkForum();
            String cacheLogoPath = "favoriteForumLogo/" + c.getInt(idIdx) + ".png";
            Bitmap bmp = null;
            try {
                if (Util.checkCacheData(cacheLogoPath)) {
                    bmp = Util.getCachePic(cacheLogoPath);
                    forum.setIcon(bmp);
                } else {
                    byte blob[] = c.getBlob(c.getColumnIndex(LOGO));
                    if (blob != null && blob.length > 0) {
                        bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        forum.setIcon(bmp);
                    }
                }
            } catch (Exception e) {
            }
            forum.setId(c.getInt(idIdx));
            forum.setName(c.getString(nameidx));
            forum.setUrl(c.getString(c.getColumnIndex(URL)));
            forum.setDescription(c.getString(descriptionidx));
        }
        c.close();
        db.close();
        return forum;
    }
}
