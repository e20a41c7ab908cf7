/*
 * Checks the Register screen, which is opened from the shopping list's About dialog. Registration
 * state lives in the "authorized", "auth_name" and "auth_code" prefs. The two network tests create
 * a LicenceServer before opening the screen and stop it in finally, whatever the outcome. Save
 * answers only after the request completes, so the refusal test waits while the wait dialog is
 * showing.
 */
package com.fendetro.tapshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** Opens Register from the About dialog of the list's menu. */
	private static Register open() {
		ShoppingList list = App.list();
		App.menu(list, R.id.about);
		App.press(AlertDialog.BUTTON_POSITIVE);
		return App.next(list);
	}

	private static boolean visible(Register screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsTheVersionAndADeviceCodeAndCancelCloses() {
		Register screen = open();
		assertEquals("Version 1.0", App.text(screen, R.id.tv_version));
		// The device code is exactly 15 digits.
		assertTrue(App.text(screen, R.id.tv_device).matches("[0-9]{15}"));
		App.click(screen, R.id.btn_cancel);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theLicenceServerRefusesAndTheAppStaysUnregistered() throws Exception {
		LicenceServer server = new LicenceServer(80);
		try {
			Register screen = open();
			App.type(screen, R.id.edt_name, "Ann Lee");
			App.type(screen, R.id.edt_code, "12345");
			App.click(screen, R.id.btn_save);
			Dialog wait = ShadowDialog.getLatestDialog();
			// Waits at most 200 × 50 ms = 10 s, idling the main looper each round so that results
			// posted back to it can run and close the dialog.
			for (int i = 0; i < 200 && wait.isShowing(); i++) {
				Thread.sleep(50);
				App.idle();
			}

			String request = server.lastRequest();
			assertTrue(request.startsWith("POST /register.php "));
			// Takes the text after the last space of the recorded request as the form, URL-decodes
			// it and turns + into spaces before comparing. The field order is software, device,
			// name, code.
			String form = URLDecoder.decode(request.substring(request.lastIndexOf(' ') + 1), StandardCharsets.UTF_8);
			assertEquals("software=com.fendetro.tapshopper&device=" + App.text(screen, R.id.tv_device)
					+ "&name=Ann Lee&code=12345", form.replace('+', ' '));
			// On refusal the app stays unregistered, and the fields and the save button stay
			// usable for another try.
			assertEquals(App.string(R.string.msg_register_failure), App.toast());
			assertFalse(App.prefs().getBoolean("authorized", false));
			assertTrue(screen.findViewById(R.id.edt_name).isEnabled());
			assertTrue(visible(screen, R.id.btn_save));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		LicenceServer server = new LicenceServer(80);
		try {
			Register screen = open();
			ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
				// Marks both mobile and wifi disconnected, so the screen sees no connection.
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, true, NetworkInfo.State.DISCONNECTED));
			}
			App.click(screen, R.id.btn_save);
			// Gives any request time to reach the server before checking that none arrived.
			Thread.sleep(200);
			assertEquals(App.string(R.string.msg_internet_failure), App.toast());
			assertNull(server.lastRequest());
		} finally {
			server.stop();
		}
	}

	@Test
	public void purchaseOpensThePageWithTheDeviceCode() {
		Register screen = open();
		App.click(screen, R.id.btn_purchase);
		Intent it = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("com.fendetro.tapshopper", it.getData().getQueryParameter("package"));
		// Purchase opens a view intent whose query carries the package name and the same device
		// code the screen shows.
		assertEquals(App.text(screen, R.id.tv_device), it.getData().getQueryParameter("device"));
	}

	@Test
	public void registeredShowsTheLicenceLocked() {
		// Preset before the screen opens. The saved name and code fill the fields, the code is
		// locked, and save and purchase are hidden.
		App.prefs().edit().putBoolean("authorized", true).putString("auth_name", "Ann Lee")
				.putString("auth_code", "12345").commit();
		Register screen = open();
		assertEquals("Ann Lee", App.text(screen, R.id.edt_name));
		assertEquals("12345", App.text(screen, R.id.edt_code));
		assertFalse(screen.findViewById(R.id.edt_code).isEnabled());
		assertFalse(visible(screen, R.id.btn_save));
		assertFalse(visible(screen, R.id.btn_purchase));
	}
}
