/*
 * Stand-in for the host's tab widget: Robolectric's own TabHost shadow records each tab's label,
 * icon and content intent but leaves TabHost.setup() to the real class, which needs a TabWidget
 * the shadow never builds. This completes it with a setup() that has nothing left to do.
 */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	@Implementation
	protected void setup() {
	}
}
