/*
 * Checks the Settings list and the three screens behind it, opened through the shopping list's
 * menu. settings() and open() chain App.menu, App.row and App.next, so each call starts from a
 * fresh launch and returns the activity that the last tap started. Results are checked in the
 * prefs, in later screens such as the cart, and in what a new launch starts.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static Settings settings(Activity from) {
		App.menu(from, R.id.settings);
		return App.next(from);
	}

	/** Opens Settings from the list's menu, then its entry at pos. */
	private static <T extends Activity> T open(int pos) {
		// Positions follow the order of Settings.SCREENS: 0 General, 1 Security, 2 frequent items.
		Settings settings = settings(App.list());
		App.row(settings, android.R.id.list, pos);
		return App.next(settings);
	}

	@Test
	public void settingsListsItsEntriesAndOpensEachScreen() {
		Settings settings = settings(App.list());
		ListView lv = settings.getListView();
		String[] titles = { "General", "Security", "Frequent items" };
		Class<?>[] screens = { General.class, Security.class, Oftens.class };
		// Each title comes from R.array.settings, and tapping entry i starts the class at the same
		// index.
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
			App.row(settings, android.R.id.list, i);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void digitsChosenInGeneralFormatTheCart() {
		General general = open(0);
		App.row(general, R.id.lv_general, 1);
		// Row 1 of General offers a choice, and choice 2 gives two decimal digits, as the 2.50
		// below shows.
		App.choose(2);

		App.bought("Milk", 0, "2.5", "3");

		Cart cart = App.tab(App.launch(), "TAB_CART");
		ExpandableListView lv = (ExpandableListView) cart.findViewById(R.id.elv_items);
		// The child view is built here because App.rows reads raw map values, not formatted text:
		// 2.5 × 3 = 7.5 shows as 7.50.
		View row = lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv);
		assertEquals("2.50", ((TextView) row.findViewById(R.id.txt_price)).getText().toString());
		assertEquals("7.50", ((TextView) row.findViewById(R.id.txt_amount)).getText().toString());
		assertEquals("7.50", App.text(cart, R.id.tv_total));
	}

	@Test
	public void sdCardDatabaseUnregisteredShowsTheLimitation() {
		General general = open(0);
		// With no registration, row 3 shows the limitation; Upgrade opens Register and use_sdcard
		// stays false.
		App.row(general, R.id.lv_general, 3);
		assertEquals(App.string(R.string.msg_limitation_external), App.message());

		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Register.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
		assertFalse(App.prefs().getBoolean("use_sdcard", false));
	}

	/** Sets the toggle and the two password fields, then presses OK. */
	private static Security secure(boolean on, String password, String confirm) {
		Security security = open(1);
		// A single click flips the stored state, so on means security was off before and off means
		// it was on; the assert checks that the toggle reached the wanted state.
		App.click(security, R.id.btn_security);
		assertEquals(on, ((ToggleButton) security.findViewById(R.id.btn_security)).isChecked());
		App.type(security, R.id.edt_password, password);
		App.type(security, R.id.edt_confirm, confirm);
		App.click(security, R.id.btn_ok);
		return security;
	}

	@Test
	public void securityRefusesABlankOrUnmatchedPassword() {
		Security security = secure(true, "", "");
		assertEquals("Password can not blank.", App.message());
		// A blank password is refused and the screen stays open.
		assertFalse(security.isFinishing());

		security = secure(true, "1234", "4321");
		assertEquals("Password not match.", App.message());
		// A mismatched confirmation also leaves security off.
		assertFalse(App.prefs().getBoolean("SECURITY_ENABLED", false));
	}

	@Test
	public void securityOnAsksThePasswordAtTheNextLaunchAndOffNoMore() {
		assertTrue(secure(true, "1234", "1234").isFinishing());
		TapShopper main = App.launch();
		// With security on, the next launch starts Password for a result.
		assertEquals(Password.class.getName(),
				shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());

		assertTrue(secure(false, "", "").isFinishing());
		// Empties the record of started activities, so that the check below sees only what the
		// next launch starts.
		App.started();
		App.launch();
		assertFalse(App.started().contains(Password.class.getName()));
	}

	@Test
	public void frequentItemAddedFromTheListIsShownAndDeletedByLongPress() {
		ShoppingList list = App.list();
		App.add(list, "Milk", "1");
		App.tap(list, 0, 0);
		// Item action 7 adds the item to the frequent items.
		App.choose(7);
		assertEquals("Milk added to frequent items.", App.toast());

		Oftens oftens = open(2);
		assertEquals(1, ((ListView) oftens.findViewById(R.id.lv_oftens)).getAdapter().getCount());
		assertEquals("Milk", App.cell(oftens, R.id.lv_oftens, 0, R.id.txt_name));

		// A long press and confirmation delete the frequent item.
		App.hold(oftens, R.id.lv_oftens, 0);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, ((ListView) oftens.findViewById(R.id.lv_oftens)).getAdapter().getCount());
	}
}
