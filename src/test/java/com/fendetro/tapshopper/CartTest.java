/*
 * Checks the cart tab: grouping and amounts of bought items, the actions behind a tapped row, the
 * store picker and checkout. App.bought inserts rows marked done, with category 0 (uncategorized)
 * or FOOD and with price and qty as strings, so a test can fill the cart without going through the
 * list. The checkout tests read the recorded trip with TsDbAdapter.getLists and follow the dialogs
 * and intents that checkout shows.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/**
	 * Category id 1 is shown as the Food group.
	 */
	private static final long FOOD = 1;

	private static Cart cart() {
		return App.tab(App.launch(), "TAB_CART");
	}

	@Test
	public void cartGroupsItemsWithAmountsAndTotal() {
		App.bought("Bread", FOOD, "4", "1");
		App.bought("Milk", 0, "2.5", "3");
		Cart cart = cart();
		// Uncategorized comes first even though Bread was inserted first. Amount is price times
		// qty, and with no digits preference figures round to whole numbers: 2.5 × 3 = 7.5 shows
		// as 8, and the total 7.5 + 4 = 11.5 shows as 12.
		assertEquals("Uncategorized: Milk 2 3 8; Food: Bread 4 1 4", App.rows(cart, "item_name", "price", "qty", "amount"));
		assertEquals("12", App.text(cart, R.id.tv_total));
	}

	@Test
	public void cartActionsChangeOrMoveTheItem() {
		App.bought("Milk", 0, "2", "3");
		Cart cart = cart();
		App.tap(cart, 0, 0);
		// Action 0 renames the item, action 1 sets its price and action 2 its qty. The price "abc"
		// is not taken and the following 5 is, so the row ends at 5 × 2 = 10.
		App.choose(0);
		App.enter("Soy milk");
		App.tap(cart, 0, 0);
		App.choose(1);
		App.enter("abc");
		App.enter("5");
		App.tap(cart, 0, 0);
		App.choose(2);
		App.enter("2");
		assertEquals("Uncategorized: Soy milk 5 2 10", App.rows(cart, "item_name", "price", "qty", "amount"));

		App.tap(cart, 0, 0);
		// Action 3 copies the item to the frequent items.
		App.choose(3);
		assertEquals("Soy milk added to frequent items.", App.toast());

		App.tap(cart, 0, 0);
		// Action 4 takes the item out of the cart and back onto the shopping list.
		App.choose(4);
		assertEquals("", App.rows(cart, "item_name"));
		assertEquals("Uncategorized: Soy milk", App.rows(App.list(), "item_name"));

		App.tap(App.list(), 0, 0);
		// On the list, action 0 (Add to cart) asks for a price. Back in the cart, action 5 then
		// removes the item from the database altogether, leaving an item count of 0.
		App.choose(0);
		App.enter("5");
		cart = cart();
		App.tap(cart, 0, 0);
		App.choose(5);
		assertEquals("", App.rows(cart, "item_name"));
		assertEquals(0, new TsDbAdapter(cart).open().getItemCount());
	}

	@Test
	public void storeButtonPicksAStore() {
		Cart cart = cart();
		App.click(cart, R.id.btn_store);
		// The store button offers a list of stores, and entry 1 is Market.
		App.choose(1);
		assertEquals("Market", App.text(cart, R.id.edt_store));
	}

	@Test
	public void checkoutNeedsAStore() {
		App.bought("Milk", 0, "2", "3");
		// A store made only of spaces counts as none: the cart keeps its item and no trip is
		// recorded.
		Cart cart = App.checkout("  ");
		assertEquals("Please input where to buy.", App.toast());
		assertEquals("Uncategorized: Milk", App.rows(cart, "item_name"));
		assertFalse(new TsDbAdapter(cart).open().getLists().moveToFirst());
	}

	@Test
	public void checkoutRecordsTheTripEmptiesTheCartAndOffersToRecordIt() {
		App.bought("Milk", 0, "2.5", "3");
		Cart cart = App.checkout("Corner shop");

		Cursor trip = new TsDbAdapter(cart).open().getLists();
		assertTrue(trip.moveToFirst());
		// The trip stores today's date as yyyy-MM-dd, the store and the total 2.5 × 3 = 7.5, and
		// the cart and its total are emptied.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), trip.getString(trip.getColumnIndex("buy_date")));
		assertEquals("Corner shop", trip.getString(trip.getColumnIndex("place")));
		assertEquals(7.5, trip.getDouble(trip.getColumnIndex("amount")), 0);
		assertEquals("", App.rows(cart, "item_name"));
		assertEquals("0", App.text(cart, R.id.tv_total));

		assertEquals(App.string(R.string.title_record_transaction), App.title());
		// Confirming the record offer starts the RECORD action, carrying the trip's _id as
		// SOURCE_ID and the total as AMOUNT.
		App.press(AlertDialog.BUTTON_POSITIVE);
		Intent record = shadowOf(cart).getNextStartedActivity();
		assertEquals("com.fendetro.tappmt.RECORD", record.getAction());
		assertEquals(trip.getLong(0), record.getLongExtra("SOURCE_ID", -1));
		assertEquals(7.5, record.getDoubleExtra("AMOUNT", 0), 0);

		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The offer to save the new store was shown just before the record offer, so it is second
		// to last among the shown dialogs.
		AlertDialog store = (AlertDialog) shown.get(shown.size() - 2);
		assertEquals(App.string(R.string.title_record_store), shadowOf(store).getTitle());
		store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(new TsDbAdapter(cart).open().isExistsStoreByName("Corner shop"));
		assertEquals("Corner shop", record.getStringExtra("PLACE"));
	}

	@Test
	public void checkoutAtAKnownStoreOffersOnlyTheRecordAndWithoutTheAppItsDownload() {
		// Starting an activity that nothing resolves now fails, as when the other app is not
		// installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		App.bought("Milk", 0, "2", "1");
		App.checkout("Market");
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Market is already a store, so the dialog just before the record offer is the launch's
		// What's New rather than a store offer.
		assertEquals("What's New", shadowOf((AlertDialog) shown.get(shown.size() - 2)).getTitle());

		App.press(AlertDialog.BUTTON_POSITIVE);
		// The RECORD intent has no target here, so confirming offers the install dialog.
		assertEquals("Install Tap Money Tracker", App.title());
	}
}
