/*
 * Stand-in for the device's launcher and screen: starts TapShopper under Robolectric from the
 * launcher intent, starts the current tab's activity from the intent that tab holds, and prints
 * what a person would see. Run it with the start command in README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import com.fendetro.tapshopper.R;
import com.fendetro.tapshopper.TapShopper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fendetro.tapshopper");
		TapShopper main = Robolectric.buildActivity(TapShopper.class, launch).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());

		for (String tag : new String[] { "TAB_LIST", "TAB_CART", "TAB_HISTORY" }) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tag);
			String mark = spec == tabs.getCurrentTabSpec() ? "*" : " ";
			System.out.println("[" + mark + "] " + shadowOf(spec).getIndicatorLabel());
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			dialog.dismiss();
		}

		Intent content = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
		Class<? extends Activity> screen =
				Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class);
		// A real TabHost would run the tab's activity inside the main screen, but here it is built
		// as a separate activity from the tab's intent.
		Activity tab = Robolectric.buildActivity(screen, content).setup().get();
		ExpandableListAdapter list = ((ExpandableListView) tab.findViewById(R.id.elv_items))
				.getExpandableListAdapter();
		System.out.println(screen.getSimpleName() + ": " + list.getGroupCount() + " groups");
		for (int g = 0; g < list.getGroupCount(); g++) {
			System.out.println(((Map<?, ?>) list.getGroup(g)).get("category_name"));
			for (int c = 0; c < list.getChildrenCount(g); c++) {
				Map<?, ?> row = (Map<?, ?>) list.getChild(g, c);
				System.out.println("  " + row.get("item_name") + " x " + row.get("qty"));
			}
		}
	}
}
