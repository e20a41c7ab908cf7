package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

	@Test
	public void addPutsTheItemInTheUncategorizedGroup() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");
		assertEquals("Uncategorized: Milk 2", App.rows(list, "item_name", "qty"));
		assertEquals("1", App.text(list, R.id.edt_qty));

		App.add(list, "Bread", "");
		assertEquals("Uncategorized: Milk 2", App.rows(list, "item_name", "qty"));
	}

	@Test
	public void emptyNamePicksAFrequentItem() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");
		App.tap(list, 0, 0);
		App.choose(7);
		App.tap(list, 0, 0);
		App.choose(8);

		App.add(list, "", "1");
		App.choose(0);
		assertEquals("Uncategorized: Milk 1 null", App.rows(list, "item_name", "qty", "barcode"));
	}

	@Test
	public void fiftyItemsIsTheUnregisteredLimit() {
		ShoppingList list = App.list();
		TsDbAdapter db = new TsDbAdapter(list).open();
		ContentValues values = new ContentValues();
		values.put("done", "1");
		for (int i = 0; i < 50; i++) {
			db.insert("items", values);
		}
		App.add(list, "Milk", "1");
		assertEquals(App.string(R.string.msg_limitation_items), App.message());
		assertEquals(50, db.getItemCount());

		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Register.class.getName(), App.started().get(0));
	}

	@Test
	public void itemActionsChangeTheItem() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");

		App.tap(list, 0, 0);
		App.choose(4);
		App.enter("Soy milk");
		App.tap(list, 0, 0);
		App.choose(6);
		App.enter("3");
		App.tap(list, 0, 0);
		App.choose(5);
		App.choose(1);
		assertEquals("Drinks: Soy milk 3", App.rows(list, "item_name", "qty"));

		App.tap(list, 0, 0);
		App.choose(6);
		App.enter("lots");
		assertEquals("Drinks: Soy milk 3", App.rows(list, "item_name", "qty"));

		App.tap(list, 0, 0);
		App.choose(8);
		assertEquals("", App.rows(list, "item_name"));
	}

	@Test
	public void addToCartAsksThePriceAndIgnoresANonNumber() {
		TapShopper main = App.launch();
		ShoppingList list = App.tab(main, "TAB_LIST");
		App.add(list, "Milk", "2");

		App.tap(list, 0, 0);
		App.choose(0);
		App.enter("abc");
		assertEquals("Uncategorized: Milk", App.rows(list, "item_name"));

		App.enter("3");
		assertEquals("", App.rows(list, "item_name"));
		assertEquals("Uncategorized: Milk 3 2", App.rows(App.tab(main, "TAB_CART"), "item_name", "price", "qty"));
	}

	@Test
	public void queryPriceByNameAndByBarcodeOpensThePriceLookup() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");
		App.started();

		App.tap(list, 0, 0);
		App.choose(2);
		Intent byName = shadowOf(list).getNextStartedActivity();
		assertEquals(QueryPrice.class.getName(), byName.getComponent().getClassName());
		assertEquals(0, byName.getIntExtra("query_type", -1));
		assertEquals("Milk", byName.getStringExtra("query_value"));

		App.tap(list, 0, 0);
		App.choose(3);
		Intent byCode = shadowOf(list).getNextStartedActivity();
		assertEquals(1, byCode.getIntExtra("query_type", -1));
	}

	@Test
	public void clearDeletesTheItemsNotYetBought() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "1");
		App.add(list, "Bread", "1");
		App.tap(list, 0, 0);
		App.choose(0);
		App.enter("1");

		App.menu(list, R.id.clear);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", App.rows(list, "item_name"));
		assertEquals(1, new TsDbAdapter(list).open().getItemCount());
	}

	/** Makes the scanner app resolve, then hands back what it scanned for the last scan asked. */
	static void scan(Activity screen, String format, String contents) {
		Intent scanned = new Intent();
		scanned.putExtra("SCAN_RESULT", contents);
		scanned.putExtra("SCAN_RESULT_FORMAT", format);
		shadowOf(screen).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned);
		App.idle();
	}

	static void installScanner() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN")
						.addCategory(Intent.CATEGORY_DEFAULT), info);
	}

	@Test
	public void scanningANewBarcodeAddsAnItemNamedAfterIt() {
		installScanner();
		ShoppingList list = App.list();
		App.click(list, R.id.btn_new_barcode);
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
		scan(list, "EAN_13", "123");
		list._refresh();
		assertEquals("Uncategorized: EAN_13:123 1 EAN_13:123", App.rows(list, "item_name", "qty", "barcode"));
	}
}
