package com.fendetro.tapshopper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app the way a person does: launcher, tabs, menus, buttons and dialogs. */
final class App {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TapShopPrefs", 0);
	}

	static TapShopper launch() {
		Intent it = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fendetro.tapshopper");
		return Robolectric.buildActivity(TapShopper.class, it).setup().get();
	}

	/** Starts the activity that the tab with this tag holds, from the tab's own intent. */
	static <T extends Activity> T tab(TapShopper main, String tag) {
		return App.<T>tabController(main, tag).get();
	}

	static <T extends Activity> ActivityController<T> tabController(TapShopper main, String tag) {
		return App.<T>controller(shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent()).setup();
	}

	/** Starts the shopping list from a fresh launch. */
	static ShoppingList list() {
		return tab(launch(), "TAB_LIST");
	}

	/** Types a name and a qty on the shopping list and presses Add. */
	static void add(ShoppingList list, String name, String qty) {
		type(list, R.id.edt_name, name);
		type(list, R.id.edt_qty, qty);
		click(list, R.id.btn_new_item);
	}

	/** Puts an item in the cart as bought, the way the list's Add to cart leaves it. */
	static void bought(String name, long category, String price, String qty) {
		ContentValues values = new ContentValues();
		values.put("item_name", name);
		values.put("category_id", category);
		values.put("price", price);
		values.put("qty", qty);
		values.put("done", "1");
		new TsDbAdapter(RuntimeEnvironment.getApplication()).open().insert("items", values);
	}

	/** Types the store on the cart tab of a fresh launch and checks out, leaving its offers open. */
	static Cart checkout(String store) {
		Cart cart = tab(launch(), "TAB_CART");
		type(cart, R.id.edt_store, store);
		menu(cart, R.id.checkout);
		return cart;
	}

	/** What an expandable list shows: "group: child, child; group: ...", each child by the given keys. */
	static String rows(Activity a, String... keys) {
		ExpandableListAdapter adapter = ((ExpandableListView) a.findViewById(R.id.elv_items)).getExpandableListAdapter();
		StringBuilder out = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			out.append(g > 0 ? "; " : "").append(((Map<?, ?>) adapter.getGroup(g)).get("category_name")).append(":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				out.append(c > 0 ? "," : "");
				for (String key : keys) {
					out.append(" ").append(((Map<?, ?>) adapter.getChild(g, c)).get(key));
				}
			}
		}
		return out.toString();
	}

	static <T extends Activity> T start(Intent it) {
		return App.<T>controller(it).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> controller(Intent it) {
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that this one started last. */
	static <T extends Activity> T next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Takes every activity started so far off the record and names their classes. */
	static List<String> started() {
		List<String> names = new ArrayList<String>();
		for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			names.add(it.getComponent().getClassName());
		}
		return names;
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the child row of an expandable list, opening its group first. */
	static void tap(Activity a, int group, int child) {
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.elv_items);
		lv.expandGroup(group);
		lv.performItemClick(null, lv.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(group, child)), 0);
		idle();
	}

	/** Taps row pos of the list view with this id. */
	static void row(Activity a, int id, int pos) {
		ListView lv = (ListView) a.findViewById(id);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	/** Long-presses row pos of the list view with this id. */
	static void hold(Activity a, int id, int pos) {
		ListView lv = (ListView) a.findViewById(id);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		idle();
	}

	/** The text of the view with this id in row pos of the list view with id list. */
	static String cell(Activity a, int list, int pos, int id) {
		ListView lv = (ListView) a.findViewById(list);
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** Types into the dialog's text field and presses OK. */
	static void enter(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
