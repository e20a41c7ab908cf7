/*
 * Checks the history tab, the trip detail screen it opens and the price lookup screen, all fed by
 * the single checkout in history(). That checkout buys 2.5 × 3 and 4 × 1 at Corner shop for a
 * total of 11.5. Two digits are then set, so the screens show 11.50. TODAY uses the same
 * yyyy-MM-dd form that checkout stores as buy_date.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	private static History history() {
		App.bought("Milk", 0, "2.5", "3");
		App.bought("Bread", 1, "4", "1");
		App.checkout("Corner shop");
		// Set after checkout and before the launch that builds the history tab, so the new screens
		// use two digits.
		App.prefs().edit().putInt("digits", 2).commit();
		return App.tab(App.launch(), "TAB_HISTORY");
	}

	private static int count(android.app.Activity a, int list) {
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	@Test
	public void historyListsTheTripsAndOpensOne() {
		History history = history();
		assertEquals(1, count(history, R.id.lv_history));
		assertEquals(TODAY, App.cell(history, R.id.lv_history, 0, R.id.txt_date));
		assertEquals("Corner shop", App.cell(history, R.id.lv_history, 0, R.id.txt_place));
		assertEquals("11.50", App.cell(history, R.id.lv_history, 0, R.id.txt_amount));

		App.row(history, R.id.lv_history, 0);
		Intent trip = shadowOf(history).getNextStartedActivity();
		assertEquals(ItemView.class.getName(), trip.getComponent().getClassName());
		// The first trip in a fresh database has _id 1, which is passed to ItemView as the "_id"
		// extra.
		assertEquals(1, trip.getLongExtra("_id", 0));
	}

	@Test
	public void longPressDeletesTheTripAndItsItems() {
		History history = history();
		// A long press asks to confirm. Deleting the trip also deletes its items, so the item
		// count drops to 0.
		App.hold(history, R.id.lv_history, 0);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(history, R.id.lv_history));
		assertEquals(0, new TsDbAdapter(history).open().getItemCount());
	}

	@Test
	public void tripDetailShowsItsItemsAndRecordsTheTotal() {
		History history = history();
		App.row(history, R.id.lv_history, 0);
		ItemView trip = App.next(history);
		// The header is the date and the store joined by a space.
		assertEquals(TODAY + " Corner shop", App.text(trip, R.id.tv_store));
		assertEquals("11.50", App.text(trip, R.id.tv_total));
		assertEquals(2, count(trip, R.id.lv_items));
		// The Milk row: price and amount are formatted to two digits, and qty stays as entered.
		String[] milk = { "Milk", "2.50", "3", "7.50" };
		int[] ids = { R.id.txt_name, R.id.txt_price, R.id.txt_qty, R.id.txt_amount };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(milk[i], App.cell(trip, R.id.lv_items, 0, ids[i]));
		}

		App.menu(trip, R.id.record);
		Intent record = shadowOf(trip).getNextStartedActivity();
		assertEquals("com.fendetro.tappmt.RECORD", record.getAction());
		assertEquals(11.5, record.getDoubleExtra("AMOUNT", 0), 0);
		// Record from the detail screen sends the trip total and the trip _id.
		assertEquals(1, record.getLongExtra("SOURCE_ID", 0));

		App.menu(trip, R.id.about);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Register.class.getName(), shadowOf(trip).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordSendsTheTotalWhereTheDecimalMarkIsAComma() {
		Locale locale = Locale.getDefault();
		// In a German locale the total shows as 11,50, yet the AMOUNT sent must still be 11.5.
		// finally restores the default locale so that later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			History history = history();
			App.row(history, R.id.lv_history, 0);
			ItemView trip = App.next(history);
			assertEquals("11,50", App.text(trip, R.id.tv_total));
			App.menu(trip, R.id.record);
			assertEquals(11.5, shadowOf(trip).getNextStartedActivity().getDoubleExtra("AMOUNT", 0), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Asks the price of the list's only item by name. */
	private static QueryPrice lookUp(String name) {
		ShoppingList list = App.list();
		App.add(list, name, "1");
		App.tap(list, 0, 0);
		// Item action 2 starts the price lookup by name.
		App.choose(2);
		return App.next(list);
	}

	@Test
	public void priceLookupShowsWhereAndWhenItWasBought() {
		history();
		QueryPrice prices = lookUp("Milk");
		assertEquals(1, count(prices, R.id.lv_items));
		assertEquals(TODAY, App.cell(prices, R.id.lv_items, 0, R.id.txt_date));
		assertEquals("Corner shop", App.cell(prices, R.id.lv_items, 0, R.id.txt_place));
		// The price here is the stored "2.5", not formatted to the two digits set in history().
		assertEquals("2.5", App.cell(prices, R.id.lv_items, 0, R.id.txt_price));
	}

	@Test
	public void priceLookupWithNoMatchSaysSoAndCloses() {
		// Tea was never bought: the screen reports no price, and the negative button closes it.
		QueryPrice prices = lookUp("Tea");
		assertEquals("Can not find the price.", App.message());
		App.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prices.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndOpensRegister() {
		History history = App.tab(App.launch(), "TAB_HISTORY");
		App.menu(history, R.id.about);
		// The version is read from the custom view of the About dialog.
		assertEquals("1.0", ((android.widget.TextView) shadowOf(App.dialog()).getView().findViewById(R.id.tv_version)).getText().toString());
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Register.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
	}
}
