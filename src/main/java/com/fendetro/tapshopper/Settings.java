package com.fendetro.tapshopper;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the entries of R.array.settings and opens the screen of the one tapped: General,
 * Security or Oftens, in the order of the array.
 */
public class Settings extends ListActivity {

	private static final Class<?>[] SCREENS = { General.class, Security.class, Oftens.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_setting,
				getResources().getStringArray(R.array.settings)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
