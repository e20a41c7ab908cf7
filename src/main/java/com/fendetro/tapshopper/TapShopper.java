package com.fendetro.tapshopper;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class TapShopper extends TabActivity {

	private static final String TAG = TapShopper.class.getSimpleName();	

	/** Called when the activity's created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Make sure the authorized flag exists,
		// default to not authorized.
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", MODE_PRIVATE);
		// Only creates the flag when absent, so an existing value is never reset here.
		if (!settings.contains("authorized")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("authorized", false);
			editor.commit();
		}

		// See if security is enabled, default to disabled
		if (settings.getBoolean("SECURITY_ENABLED", false)) {
			/* PASSWORD CODE **************************************************/
			// Show the password screen as an activity
			// The results of password check is returned
			// in the onActivityResult()
			Intent it = new Intent(this, Password.class);
			// The result arrives later in onActivityResult; the tabs below are still built
			// meanwhile and stay behind the password screen.
			startActivityForResult(it, 0);
		}
		
		TabHost tab_host = getTabHost();
		
		// Inflate the layout for the TabHost
		LayoutInflater.from(this).inflate(R.layout.main, tab_host.getTabContentView(), true);
		
		tab_host.setup();
		
		Intent it_list = new Intent(this, ShoppingList.class);
		TabHost.TabSpec tab_list = tab_host.newTabSpec("TAB_LIST");
		tab_list.setIndicator(getResources().getString(R.string.caption_shopping_list), getResources().getDrawable(R.drawable.list));
		tab_list.setContent(it_list);
		tab_host.addTab(tab_list);
		
		Intent it_cart = new Intent(this, Cart.class);
		TabHost.TabSpec tab_cart = tab_host.newTabSpec("TAB_CART");
		tab_cart.setIndicator(getResources().getString(R.string.caption_cart), getResources().getDrawable(R.drawable.shopping_cart));
		tab_cart.setContent(it_cart);
		tab_host.addTab(tab_cart);
		
		Intent it_history = new Intent(this, History.class);
		TabHost.TabSpec tab_history = tab_host.newTabSpec("TAB_HISTORY");
		tab_history.setIndicator(getResources().getString(R.string.caption_history), getResources().getDrawable(R.drawable.folder));
		tab_history.setContent(it_history);
		tab_host.addTab(tab_history);
		
		// Opens on the shopping list tab, the first one added.
		tab_host.setCurrentTab(0);
		
	    /**
	     * Check to see if there's a version change
	     */
		int ver_code = 1;
		
	    // Get the version code of the current application
	    try {
			// If the lookup fails, ver_code stays 1, so an upgrade is not detected.
			ver_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e1) {
			// Ignore Error
		}
	
		// Check to see if there's a version code currently saved in the preferences
		if (!settings.contains("ver_code")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("ver_code", ver_code);
			editor.commit();
			
			_showWhatsNew();
		} else {
			// Shown only on an upgrade. A lower installed version leaves the stored code unchanged
			// and shows nothing.
			if (settings.getInt("ver_code", 1) < ver_code) {
				// Save the new version code for future use, since they're new to this version
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("ver_code", ver_code);
				editor.commit();

				// Display what's new to the user
				_showWhatsNew();
			}  
		}
    }
	
    /**
     * This is to check the result of the password activity, set in onCreate()
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		TsDbAdapter.log(TAG, "onActivityResult"); //$NON-NLS-1$
		
		if (data == null) {
			finish();
		} else {
			Bundle extras = data.getExtras();

			if (extras == null) {
				finish();
			} else {
				// Reached only from the password activity started in onCreate. A missing result,
				// missing extras, or "authorized" false or absent all close the whole tab
				// activity, so backing out of the password screen also exits.
				if (!data.getExtras().getBoolean("authorized")) {
					finish();
				}
			}
		}
	}
		
    /**
     * Used with ExpandableListView
     */
    public static class ItemExpandableListAdapter extends SimpleExpandableListAdapter {
        private List<? extends List<? extends Map<String, ?>>> mChildData;
        private String[] mChildFrom;
        private int[] mChildTo;
        private Context m_Ctx;

        public ItemExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData,
                int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
                int childLayout, String[] childFrom, int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);

            m_Ctx = context;
            mChildData = childData;
            mChildFrom = childFrom;
            mChildTo = childTo;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = newChildView(isLastChild, parent);
            } else {
                v = convertView;
            }
            // Rebinds on every call so a recycled convertView does not keep the previous child's
            // text or barcode icon.
            bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo, groupPosition, childPosition);
            return v;
        }

        /**
		 * Binds the value to the view. 
		 * 
		 * @param view The view component where to place the value
		 * @param data A hash map that holds all the information
		 * @param from The keys of the values to show
		 * @param to The ids of the text views that receive the values
		 * @param group The group position
		 * @param child The child position
		 */
    	private void bindView(View view, Map<String, ?> data, String [] from, int [] to, int group, int child) {
    		View v;
    		TextView text;

    		// from and to are parallel arrays; from must be at least as long as to. Each mapped
    		// value must be a String and each found view a TextView, or the casts fail.
    		int len = to.length;
    		for (int i = 0; i < len; i++) {
    			v = view.findViewById(to[i]);
    			// Ids missing from this layout are skipped.
    			if (v != null) {
    				text = (TextView)v;
    				text.setText((String) data.get(from[i]));
    			}
    		}
    		
    		// Check the code if it should be visible or not
    		ImageView code = (ImageView)view.findViewById(R.id.iv_code);
    		if (code != null) {
    			// INVISIBLE rather than GONE keeps the icon's space, so rows with and without a
    			// barcode line up.
    			if (data.get("barcode") == null) { //$NON-NLS-1$
    				code.setVisibility(View.INVISIBLE);
    			} else {
    				code.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    }
	
	/**
	 * Display the What's New dialog
	 */
	private void _showWhatsNew() {
	    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View wn_view = factory.inflate(R.layout.whats_new, null);
		WebView wv = (WebView)wn_view.findViewById(R.id.wv_whats_new);
		wv.loadUrl("file:///android_asset/whats-new.htm"); //$NON-NLS-1$
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.title_whats_new)
			.setView(wn_view)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();		
	}
}
