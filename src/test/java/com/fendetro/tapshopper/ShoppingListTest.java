/*
 * Checks the shopping list tab: adding items by name, from the frequent item picker and by
 * barcode, the actions behind a tapped row, the item limit without registration, and clearing.
 * Item actions are chosen by index, and the comments below name the effect each index has. The
 * barcode tests register a handler for the SCAN intent, so the screen starts a scanner, and scan()
 * delivers that scanner's result back to the controller.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

	@Test
	public void addPutsTheItemInTheUncategorizedGroup() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");
		assertEquals("Uncategorized: Milk 2", App.rows(list, "item_name", "qty"));
		// After a successful add, the qty field resets to 1.
		assertEquals("1", App.text(list, R.id.edt_qty));

		App.add(list, "Bread", "");
		// An empty qty is refused and nothing is added.
		assertEquals("Uncategorized: Milk 2", App.rows(list, "item_name", "qty"));
	}

	@Test
	public void emptyNamePicksAFrequentItem() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");
		App.tap(list, 0, 0);
		// Action 7 saves Milk as a frequent item and action 8 deletes it from the list.
		App.choose(7);
		App.tap(list, 0, 0);
		App.choose(8);

		// An empty name offers the frequent items instead. Choice 0 adds Milk again with the typed
		// qty and no barcode, which shows as null.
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
		// Fifty rows are inserted directly, all marked bought, so the limit also counts items
		// already in the cart.
		for (int i = 0; i < 50; i++) {
			db.insert("items", values);
		}
		App.add(list, "Milk", "1");
		assertEquals(App.string(R.string.msg_limitation_items), App.message());
		// The 51st add is refused with the limitation message, and the count stays at 50.
		assertEquals(50, db.getItemCount());

		App.press(AlertDialog.BUTTON_POSITIVE);
		// Upgrade's Register is the first start on record.
		assertEquals(Register.class.getName(), App.started().get(0));
	}

	@Test
	public void itemActionsChangeTheItem() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "2");

		App.tap(list, 0, 0);
		// Action 4 renames the item, 6 sets its qty, and 5 offers the categories, where choice 1
		// is Drinks.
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
		// A qty that is not a number is ignored, and the row stays at 3.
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
		// Add to cart asks for a price. "abc" leaves the item on the list, and 3 moves it to the
		// cart with its qty of 2.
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
		// Empties the record of started activities, so that getNextStartedActivity below returns
		// only the lookups.
		App.started();

		App.tap(list, 0, 0);
		App.choose(2);
		Intent byName = shadowOf(list).getNextStartedActivity();
		assertEquals(QueryPrice.class.getName(), byName.getComponent().getClassName());
		// Action 2 looks up the price by name (query_type 0) and action 3 by barcode (query_type
		// 1).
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
		// Milk goes to the cart at price 1, so clearing removes only Bread, which is still on the
		// list, and one item is left in the database.
		App.enter("1");

		App.menu(list, R.id.clear);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", App.rows(list, "item_name"));
		assertEquals(1, new TsDbAdapter(list).open().getItemCount());
	}

	/**
	 * Registers an activity for the SCAN intent in the default category, so the screen finds a
	 * scanner instead of offering to download one.
	 */
	static void installScanner() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN")
						.addCategory(Intent.CATEGORY_DEFAULT), info);
	}

	/** Stands in for the scanner app that the screen started: it leaves, and the scan comes back. */
	static void scan(ActivityController<? extends Activity> screen, String format, String contents) {
		// The screen must have asked for a SCAN result. That same request is answered, with
		// RESULT_OK and the scanned format and contents.
		Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
		Intent scanned = new Intent();
		scanned.putExtra("SCAN_RESULT", contents);
		scanned.putExtra("SCAN_RESULT_FORMAT", format);
		// Pause before the result and resume after it, in the order an activity goes through when
		// another one returns to it.
		screen.pause();
		shadowOf(screen.get()).receiveResult(asked, Activity.RESULT_OK, scanned);
		screen.resume();
		App.idle();
	}

	private static ActivityController<ShoppingList> scanningList() {
		installScanner();
		return App.tabController(App.launch(), "TAB_LIST");
	}

	@Test
	public void scanningANewBarcodeAddsAnItemNamedAfterIt() {
		ActivityController<ShoppingList> screen = scanningList();
		App.click(screen.get(), R.id.btn_new_barcode);
		scan(screen, "EAN_13", "123");
		// An unknown barcode makes a new item named format:contents, with qty 1 and the same text
		// as its barcode.
		assertEquals("Uncategorized: EAN_13:123 1 EAN_13:123", App.rows(screen.get(), "item_name", "qty", "barcode"));
	}

	@Test
	public void scanForAnItemSetsItsBarcodeAndLooksUpItsPrice() {
		ActivityController<ShoppingList> screen = scanningList();
		ShoppingList list = screen.get();
		App.click(list, R.id.btn_new_barcode);
		// The first scan adds item EAN_13:123, which is then moved to the cart at price 3.
		scan(screen, "EAN_13", "123");
		App.tap(list, 0, 0);
		App.choose(0);
		App.enter("3");

		App.add(list, "Milk", "2");
		App.tap(list, 0, 0);
		App.choose(1);
		// Action 1 scans a barcode for Milk and sets it.
		scan(screen, "EAN_13", "123");
		assertEquals("Uncategorized: Milk EAN_13:123", App.rows(list, "item_name", "barcode"));

		// Setting the barcode also starts a lookup by that barcode, which finds the earlier
		// purchase at price 3.
		Intent lookup = shadowOf(list).getNextStartedActivity();
		assertEquals(1, lookup.getIntExtra("query_type", -1));
		assertEquals("EAN_13:123", lookup.getStringExtra("query_value"));
		QueryPrice prices = App.start(lookup);
		assertEquals("3", App.cell(prices, R.id.lv_items, 0, R.id.txt_price));
	}

	@Test
	public void aBarcodeBoughtBeforeCopiesItsItem() {
		ActivityController<ShoppingList> screen = scanningList();
		ShoppingList list = screen.get();
		App.add(list, "Milk", "2");
		App.tap(list, 0, 0);
		App.choose(5);
		// Milk goes into category choice 2 (Food), is given barcode 123 and is bought at 3.
		App.choose(2);
		App.tap(list, 0, 0);
		App.choose(1);
		scan(screen, "EAN_13", "123");
		App.tap(list, 0, 0);
		App.choose(0);
		App.enter("3");

		App.click(list, R.id.btn_new_barcode);
		// Scanning 123 again copies the bought item's name, category, qty 2 and price 3 into a new
		// list item.
		scan(screen, "EAN_13", "123");
		assertEquals("Food: Milk 2 3 EAN_13:123", App.rows(list, "item_name", "qty", "price", "barcode"));
	}

	@Test
	public void scanToBuyMovesTheMatchingItemToTheCart() {
		ActivityController<ShoppingList> screen = scanningList();
		ShoppingList list = screen.get();
		App.add(list, "Milk", "1");
		App.add(list, "Bread", "1");
		App.tap(list, 0, 1);
		// Bread (child 1) gets barcode 456.
		App.choose(1);
		scan(screen, "EAN_13", "456");

		App.menu(list, R.id.scan);
		// Scan from the menu finds the list item with that barcode, asks for its price and moves
		// it to the cart at 2, leaving Milk on the list.
		scan(screen, "EAN_13", "456");
		App.enter("2");
		assertEquals("Uncategorized: Milk", App.rows(list, "item_name"));
		assertEquals("Uncategorized: Bread 2", App.rows(App.tab(App.launch(), "TAB_CART"), "item_name", "price"));
	}

	@Test
	public void noScannerAppOffersItsDownload() {
		ShoppingList list = App.list();
		App.click(list, R.id.btn_new_barcode);
		// Without installScanner nothing handles SCAN, so IntentIntegrator's download dialog
		// appears with its default title.
		assertEquals(IntentIntegrator.DEFAULT_TITLE, App.title());
	}
}
