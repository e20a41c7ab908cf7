/*
 * Robolectric tests that start the TapShopper main activity through the App helper and check its
 * three tabs, the What's New dialog and the password lock. The What's New checks read the ver_code
 * preference that a launch writes, and the dialogs shown so far in the test. lockedLaunch stores
 * SECURITY_ENABLED and an md5 hash of "1234" as PASSWD before launching. answer then runs the
 * Password activity that main started for a result, and passes that result back to main only if
 * the screen finished.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class TapShopperTest {

	@Test
	public void launchShowsThreeTabsWithTheListCurrent() {
		ShadowTabHost tabs = shadowOf(App.launch().getTabHost());

		// Each row gives a tab's tag, its indicator label and the activity class that the tab's
		// content intent names.
		String[][] expected = {
			{ "TAB_LIST", "Shopping List", ShoppingList.class.getName() },
			{ "TAB_CART", "Cart", Cart.class.getName() },
			{ "TAB_HISTORY", "History", History.class.getName() },
		};
		for (String[] tab : expected) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tab[0]);
			assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
			assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("TAB_LIST", tabs.getCurrentTabSpec().getTag());
	}

	@Test
	public void whatsNewShowsOnFirstRunAndAfterAnUpgradeOnly() {
		App.launch();
		assertEquals("What's New", App.title());
		// The first launch records version 1 in ver_code.
		assertEquals(1, App.prefs().getInt("ver_code", 0));

		App.launch();
		// With ver_code already at 1, the second launch adds no dialog, so the count stays at 1.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Setting ver_code back to 0 makes the next launch look like an upgrade, which shows a
		// second dialog and writes 1 again.
		App.prefs().edit().putInt("ver_code", 0).commit();
		App.launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(1, App.prefs().getInt("ver_code", 0));
	}

	private TapShopper lockedLaunch() {
		App.prefs().edit().putBoolean("SECURITY_ENABLED", true)
				.putString("PASSWD", new TsDbAdapter(null).md5("1234")).commit();
		return App.launch();
	}

	/** Runs the password screen that the launch asked for and hands its result back. */
	private Password answer(TapShopper main, String password, int button) {
		// The peek leaves the intent queued. It is the request that main made for a result.
		Intent it = shadowOf(main).peekNextStartedActivityForResult().intent;
		Password screen = App.start(it);
		App.type(screen, R.id.edt_password, password);
		App.click(screen, button);
		// A wrong password leaves the screen open, so main gets no result in that case.
		if (screen.isFinishing()) {
			shadowOf(main).receiveResult(it, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		return screen;
	}

	@Test
	public void rightPasswordKeepsTheTabs() {
		TapShopper main = lockedLaunch();
		// The lock asks for the password as soon as the app launches.
		assertEquals(Password.class.getName(),
				shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());

		answer(main, "1234", R.id.btn_ok);
		assertFalse(main.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheFailure() {
		TapShopper main = lockedLaunch();
		Password screen = answer(main, "9999", R.id.btn_ok);

		assertFalse(screen.isFinishing());
		assertEquals("Wrong password.", App.message());
	}

	@Test
	public void cancelOnThePasswordClosesTheApp() {
		TapShopper main = lockedLaunch();
		answer(main, "", R.id.btn_cancel);
		// Cancel with empty text makes main finish as well.
		assertTrue(main.isFinishing());
	}

	@Test
	public void noPasswordAskedWhenSecurityIsOff() {
		App.launch();
		assertFalse(App.started().contains(Password.class.getName()));
	}
}
