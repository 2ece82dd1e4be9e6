/*
 * Checks that DatabaseHelper creates TABLE_NAME and TABLE_NAME2 with file, v and hash columns.
 * Each table must refuse a second row for the same file, and rows must survive closing the
 * database and opening a new helper on the same application.
 */
package com.ixnevio.gamecenter.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void storesRowsInBothTablesKeyedByFileAndKeepsThemOnReopen() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (String table : new String[] { DatabaseHelper.TABLE_NAME, DatabaseHelper.TABLE_NAME2 }) {
			db.execSQL("insert into " + table + " (file, v, hash) values (?, ?, ?)",
					new Object[] { "a.mp3", "1", table + "hash" });
			try {
				// Same file with other values: this insert must throw SQLException, so file has to
				// be unique in each table.
				db.execSQL("insert into " + table + " (file, v, hash) values (?, ?, ?)",
						new Object[] { "a.mp3", "2", "other" });
				fail("a second row with the same file was stored in " + table);
			} catch (SQLException expected) {
			}
		}
		db.close();

		// A new helper must find exactly one row per table, still holding the first insert's
		// values.
		db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		for (String table : new String[] { DatabaseHelper.TABLE_NAME, DatabaseHelper.TABLE_NAME2 }) {
			Cursor c = db.rawQuery("select file, v, hash from " + table, null);
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("a.mp3", c.getString(0));
			assertEquals("1", c.getString(1));
			// The hash value differs per table, which shows each table kept its own row.
			assertEquals(table + "hash", c.getString(2));
			c.close();
		}
		db.close();
	}
}
