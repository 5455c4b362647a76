/*
 * Stores subscribed forums in SQLite, one row per forum id and endpoint url, and rebuilds Forum
 * objects from those rows. save deletes any row with the same pair before inserting, so the pair
 * stays unique without a table constraint; get reads the endpoint's rows in id order and restores
 * the sub-forum list with Java serialization. Each of save, delete and get opens the database and
 * closes it before returning. onCreate and onUpgrade also run the favourites and extra-data
 * tables' SQL.
 */
package com.syledor.tapatalkcc.sqlhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syledor.tapatalkcc.bean.Forum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Forums subscribed on this device, for servers below api level 3, kept per forum endpoint in
 * the subscribeforum table that FavoriateSqlHelper and ExtraForumDataSqlHelper create. The
 * sub-forums are kept as a serialized blob.
 */
public class SubscribeForumSqlHelper extends SQLiteOpenHelper {
    public final static String TB_NAME = "subscribeforum";
    /**
     * The AUTOINCREMENT id records insertion order, which get uses for its ordering.
     */
    public final static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS subscribeforum (id INTEGER PRIMARY KEY AUTOINCREMENT,forumid VARCHER,tapforumurl VARCHAR,name VARCHAR,subonly INTEGER,logourl VARCHAR,subforum BLOB)";

    public SubscribeForumSqlHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(FavoriateSqlHelper.CREATE_TABLE_SQL);
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL(ExtraForumDataSqlHelper.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The subscribeforum SQL uses IF NOT EXISTS, so existing rows survive the upgrade; the
        // logo column is then added through FavoriateSqlHelper.
        onCreate(db);
        FavoriateSqlHelper.addLogoColumn(db);
    }

    /**
     * Saves the forum once for the endpoint; a second save of the same forum replaces the first.
     */
    public void save(Forum forum, String url) {
        SQLiteDatabase db = getWritableDatabase();
        String[] parms = {forum.getId(), url};
        // Deleting first keeps one row per forum and endpoint; the new row gets a higher id, so a
        // re-saved forum moves to the end of get's order.
        db.delete(TB_NAME, "forumid = ? AND tapforumurl = ?", parms);
        ContentValues values = new ContentValues();
        values.put("forumid", forum.getId());
        values.put("tapforumurl", url);
        values.put("name", forum.getName());
        // Stored as 1 or 0 and read back in get as nonzero meaning true.
        values.put("subonly", forum.isSubOnly() ? 1 : 0);
        values.put("logourl", forum.getLogoURL());
        // With no child list the subforum column stays null, which get treats as no sub-forums.
        if (forum.getChildForums() != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(forum.getChildForums());
                oos.close();
                values.put("subforum", out.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.insert(TB_NAME, null, values);
        db.close();
    }

    public void delete(Forum forum, String url) {
        SQLiteDatabase db = getWritableDatabase();
        String[] parms = {forum.getId(), url};
        db.delete(TB_NAME, "forumid = ? AND tapforumurl = ?", parms);
        db.close();
    }

    /**
     * The forums subscribed for the endpoint, oldest first; empty, never null.
     */
    public ArrayList<Forum> get(String url) {
        ArrayList<Forum> forums = new ArrayList<Forum>();
        SQLiteDatabase db = getReadableDatabase();
        // Ordering by id returns forums in the order they were last saved.
        Cursor c = db.query(TB_NAME, null, "tapforumurl = ?", new String[]{url}, null, null, "id");
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            Forum forum = new Forum();
            forum.setId(c.getString(c.getColumnIndexOrThrow("forumid")));
            forum.setName(c.getString(c.getColumnIndexOrThrow("name")));
            forum.setSubOnly(c.getInt(c.getColumnIndexOrThrow("subonly")) != 0);
            forum.setLogoURL(c.getString(c.getColumnIndexOrThrow("logourl")));
            byte[] blob = c.getBlob(c.getColumnIndexOrThrow("subforum"));
            if (blob != null) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob));
                    // The blob must read back as an ArrayList of Forum; any failure leaves this
                    // forum without children but it is still returned.
                    for (Object child : (ArrayList) in.readObject()) {
                        forum.addChildForum((Forum) child);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            forums.add(forum);
        }
        c.close();
        // The database is closed on every call, so a caller holds no open handle between calls.
        db.close();
        return forums;
    }
}
