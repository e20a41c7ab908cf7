/*
 * Robolectric tests of TsDbAdapter on a fresh database and on one left at version 2. A fresh
 * database must hold every name from the db_category and db_store string arrays, and no items. A
 * version 2 file built by hand must gain a usable oftens table when the adapter opens it.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TsDbAdapterTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Reads the named column of every remaining row as a string and closes the cursor, so the
	 * cursor can't be read again afterwards.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndex(name)));
		}
		c.close();
		return values;
	}

	@Test
	public void newDatabaseHoldsTheDefaultCategoriesAndStores() {
		TsDbAdapter db = new TsDbAdapter(ctx).open();

		List<String> categories = new ArrayList<String>(Arrays.asList(ctx.getResources().getStringArray(R.array.db_category)));
		List<String> stores = new ArrayList<String>(Arrays.asList(ctx.getResources().getStringArray(R.array.db_store)));
		// Sorting the expected names means the adapter's cursors must return them in ascending
		// order.
		Collections.sort(categories);
		Collections.sort(stores);
		assertEquals(categories, column(db.getCategories(), "category_name"));
		assertEquals(stores, column(db.getStores(), "store_name"));
		assertEquals(0, db.getItemCount());
		db.close();
	}

	@Test
	public void versionTwoDatabaseGainsTheFrequentItemsTable() {
		// This builds tapshop.db by hand at the path the adapter opens, so the adapter finds an
		// existing old file instead of creating a new one.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("tapshop.db"), null);
		old.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, item_name VARCHAR(50))");
		old.setVersion(2);
		old.close();

		TsDbAdapter db = new TsDbAdapter(ctx).open();
		ContentValues values = new ContentValues();
		values.put("item_name", "Milk");
		// This insert succeeds only if the upgrade created the oftens table.
		db.insert("oftens", values);

		assertEquals(Arrays.asList("Milk"), column(db.getOftens(), "item_name"));
		db.close();
	}
}
