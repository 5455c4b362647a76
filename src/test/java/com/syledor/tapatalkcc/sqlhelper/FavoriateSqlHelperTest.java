/*
 * Tests that FavoriateSqlHelper works on a database file it did not create fresh. In the first
 * case, ExtraForumDataSqlHelper opens tapatalkcc.db at version 1 first. SQLiteOpenHelper then
 * skips onCreate for the second helper, yet the favourites table must still exist. In the second
 * case, a version-1 file with an older favorite table is opened at version 2, so onUpgrade runs
 * before a save and a read.
 */
package com.syledor.tapatalkcc.sqlhelper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syledor.tapatalkcc.bean.TapatalkForum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriateSqlHelperTest {
    private static TapatalkForum forum() {
        TapatalkForum forum = new TapatalkForum();
        forum.setId(5);
        forum.setName("Club");
        forum.setUrl("http://forum.example/");
        return forum;
    }

    @Test
    public void theDatabaseFirstOpenedForExtraDataKeepsFavourites() {
        Context context = RuntimeEnvironment.getApplication();
        new ExtraForumDataSqlHelper(context, "tapatalkcc.db", null, 1).getExtraData(forum());
        FavoriateSqlHelper favourites = new FavoriateSqlHelper(context, "tapatalkcc.db", null, 1);
        favourites.saveFavoriate(forum());
        assertEquals("Club", favourites.getFavoriate().get(0).getName());
    }

    @Test
    public void anUpgradeGivesAnOldFavouriteTableItsLogoColumn() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        // The old table has no logo column, so saving a forum only succeeds if the upgrade adds
        // one.
        old.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY, forum_name VARCHAR, description VARCHAR, url VARCHAR)");
        old.setVersion(1);
        old.close();
        // Version 2 is above the stored 1, so SQLiteOpenHelper calls onUpgrade on first use.
        FavoriateSqlHelper favourites = new FavoriateSqlHelper(context, "old.db", null, 2);
        favourites.saveFavoriate(forum());
        assertEquals("Club", favourites.getFavoriate().get(0).getName());
    }
}
