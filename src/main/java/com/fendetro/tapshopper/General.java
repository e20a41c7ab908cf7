/*
 * Builds a settings screen as a list of string maps, each holding a section flag, id, title,
 * caption and check state. Section "0" rows are non-clickable headers and section "1" rows are
 * actions. onCreate fills m_items and hands that same list to GeneralListAdapter, so editing a map
 * and then calling notifyDataSetChanged redraws its row. A tap maps the position back to the row's
 * ITEM_ID, a string resource id, which _doAction switches on. The digits row writes "digits" to
 * the TapShopPrefs preferences, and the storage row moves the database through TsDbAdapter and
 * flips "use_sdcard" when "authorized" is set, or offers Register otherwise. SeparatedListAdapter
 * joins several adapters under header rows.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class General extends Activity {
	private static final String TAG = General.class.getSimpleName();
	
	/**
	 * Keys shared by every row map; all values are strings, so ids and flags are stored as decimal
	 * text and parsed back by the adapter and _doAction.
	 */
	public static final String SECTION = "section";
	public static final String ITEM_ID = "id";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";
	public static final String ITEM_CHECKED = "checked";
	
	
	/**
	 * Rows in display order; this instance is passed to GeneralListAdapter, so an index here is
	 * the same as a ListView position.
	 */
	private ArrayList<Map<String, String>> m_items = new ArrayList<Map<String, String>>();
	private TsDbAdapter m_dbadapter;
	private GeneralListAdapter m_adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		m_dbadapter = new TsDbAdapter(this);
		// Opened here and closed in onDestroy; _toggleUseExternal calls backup and transfer on it
		// while the activity lives.
		m_dbadapter.open();
		
		// Mode 0 is MODE_PRIVATE; _doAction, _toggleUseExternal, _setDigits and History read the
		// same "TapShopPrefs" file.
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		
		Map<String, String> curMap;
		
		TsDbAdapter.log(TAG, "---> onCreate");
		
		TsDbAdapter.log(TAG, "---> create arraylist");
		
		// Create data for list 
		
		m_items.clear();

		// Header row: SECTION "0" makes the adapter's isEnabled return false, so it uses the
		// header layout and gets no clicks. ITEM_ID holds the resource id as text so _doAction can
		// parse it and compare it with R.string cases.
		curMap = new HashMap<String, String>();
		m_items.add(curMap);
		curMap.put(SECTION, "0");
		curMap.put(ITEM_ID, Integer.toString(R.string.setting_currency));
		curMap.put(ITEM_TITLE, getResources().getString(R.string.setting_currency));
		curMap.put(ITEM_CAPTION, "");
		// An empty ITEM_CHECKED tells getView to hide the check icon on item rows.
		curMap.put(ITEM_CHECKED, "");
		
		curMap = new HashMap<String, String>();
		m_items.add(curMap);
		curMap.put(SECTION, "1");
		curMap.put(ITEM_ID, Integer.toString(R.string.setting_currency_digits));
		curMap.put(ITEM_TITLE, getResources().getString(R.string.setting_currency_digits));
		curMap.put(ITEM_CAPTION, getResources().getString(R.string.setting_currency_digits_desc));
		curMap.put(ITEM_CHECKED, "");

		curMap = new HashMap<String, String>();
		m_items.add(curMap);
		curMap.put(SECTION, "0");
		curMap.put(ITEM_ID, Integer.toString(R.string.setting_database));
		curMap.put(ITEM_TITLE, getResources().getString(R.string.setting_database));
		curMap.put(ITEM_CAPTION, "");
		curMap.put(ITEM_CHECKED, "");
		
		curMap = new HashMap<String, String>();
		m_items.add(curMap);
		curMap.put(SECTION, "1");
		curMap.put(ITEM_ID, Integer.toString(R.string.setting_database_sdcard));
		curMap.put(ITEM_TITLE, getResources().getString(R.string.setting_database_sdcard));
		curMap.put(ITEM_CAPTION, getResources().getString(R.string.setting_database_sdcard_desc));
		// Only row with a checkbox: "1" when "use_sdcard" is true, else "0", matching getView's
		// rule that only "1" shows the checked icon.
		curMap.put(ITEM_CHECKED, (settings.getBoolean("use_sdcard", false) == true) ? "1" : "0");

	    setContentView(R.layout.general);
	    
	    ListView lv_general = (ListView) findViewById(R.id.lv_general);
	    
	    TsDbAdapter.log(TAG, "---> assign adapter");
	    
	    m_adapter = new GeneralListAdapter(this, m_items);
	    
	    lv_general.setAdapter(m_adapter);
	    // The adapter maps rows 1:1 to m_items, so position indexes m_items directly.
	    lv_general.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TsDbAdapter.log(TAG, "position: " + position);
				_doAction(position);
			}
	    });
	}

	@Override
	protected void onDestroy() {
		m_dbadapter.close();
		
		super.onDestroy();
	}
	
	private void _doAction(int position) {
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		boolean auth = settings.getBoolean("authorized", false);
		int item_id = 0; 
		
		// Header ids (setting_currency, setting_database) have no case below, so they do nothing
		// even if they reach this method.
		item_id = Integer.parseInt(m_items.get(position).get(ITEM_ID).toString());

		switch (item_id) {
			case R.string.setting_currency_digits:
				_setDigits();
				break;
			case R.string.setting_database_sdcard:
				// Without "authorized" nothing is moved; the dialog's upgrade button opens
				// Register and finishes this activity.
				if (auth) {
					// The 1 or 0 returned becomes ITEM_CHECKED text, so the icon flips once
					// notifyDataSetChanged redraws the row.
					m_items.get(position).put(ITEM_CHECKED, Integer.toString(_toggleUseExternal()));
					m_adapter.notifyDataSetChanged();
				
					Toast.makeText(this, R.string.msg_external_use, Toast.LENGTH_LONG).show();
				}
				else {
					new AlertDialog.Builder(this)
						.setTitle(R.string.title_limitation)
						.setMessage(R.string.msg_limitation_external)
						.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent it = new Intent(General.this, Register.class);
								startActivity(it);
								finish();
								}
							})
							.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
				break;
		}
	}

	/**
	 * Collects data.get(i).get(key).toString() for every map in list order; a map without the key
	 * throws NullPointerException.
	 */
	private List<String> _getList(List<? extends Map<String, ?>> data, String key) {
		List<String> list = new ArrayList<String>();

		for (int i=0; i < data.size(); i++) {
			list.add(data.get(i).get(key).toString());
		}
		
		return list;
	}
	
	/**
	 * Order matters: backup, then transfer, then flip the preference. If backup or transfer
	 * throws, "use_sdcard" keeps its old value. The transfer direction comes from the old value:
	 * to local while "use_sdcard" is on, to external while it is off. commit() writes
	 * synchronously.
	 */
	private int _toggleUseExternal() {
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean new_value = false;
		boolean old_value = settings.getBoolean("use_sdcard", false);
		
		m_dbadapter.backup();
		if (old_value)
			m_dbadapter.transfer(TsDbAdapter.DATABASE_TRANSFER_TO_LOCAL);
		else
			m_dbadapter.transfer(TsDbAdapter.DATABASE_TRANSFER_TO_EXTERNAL);
		
		new_value = !old_value;
		editor.putBoolean("use_sdcard", new_value);
		editor.commit();
		
		// 1/0 matches the "1"/"0" text convention ITEM_CHECKED uses for the check icon.
		return new_value ? 1 : 0;
	}
	
	private void _setDigits() {
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		// Each choice's index equals its label, so the tapped position is stored directly as the
		// digit count. For example, picking "2" stores digits=2. old_value preselects the current
		// choice. History reads the value in its onCreate.
		final String lst_items[] = {"0", "1", "2", "3", "4"};
		int old_value = settings.getInt("digits", 0);

		new AlertDialog.Builder(General.this)
			.setSingleChoiceItems(lst_items, old_value, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("digits", pos);
					editor.commit();
					// The setting is committed before the dialog closes; no row in this list shows
					// the value, so nothing is redrawn.
					dialog.dismiss();
				}
			}).show();
	}
	
	// Sub-class
	private static class GeneralListAdapter extends BaseAdapter {

		public static final int TYPE_SECTION_HEADER = 0;

		private LayoutInflater mInflater;
		private Context mContext;
		private Bitmap mIcon_Check_On;
		private Bitmap mIcon_Check_Off;
		
		/**
		 * Holds the caller's list by reference; getCount and getView read it on every call, so
		 * changes appear after notifyDataSetChanged.
		 */
		private List<? extends Map<String, ?>> m_data;

		public GeneralListAdapter(Context context, List<? extends Map<String, ?>> items) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			m_data = items;

			// Both bitmaps are decoded once per adapter and shared by every checkbox row.
			mIcon_Check_On = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_check_on);
			mIcon_Check_Off = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_check_off);
		}

		@Override
		public int getCount() {
			return m_data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; callers read m_items directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean is_enabled = true;
			TsDbAdapter.log(TAG, "-- isEnabled");
			// SECTION "0" gives false (header); any other integer gives true. getView uses this
			// same test to choose the header or item layout.
			is_enabled = (Integer.parseInt(m_data.get(position).get(SECTION).toString()) != 0);
			
			return is_enabled;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean is_header = false;
			int res_id = 0;
			HeaderViewHolder header_holder = null;
			ItemViewHolder item_holder = null;
			
			TsDbAdapter.log(TAG, "-- getView");
			
			is_header = (isEnabled(position) == false);
			
			res_id = (is_header) ? R.layout.list_general_header : R.layout.list_general_checked;
			
			if (convertView == null) {
				convertView = mInflater.inflate(res_id, null);
				
				if (is_header) {
					TsDbAdapter.log(TAG, "create headerviewholder");
					header_holder = _createHeaderViewHolder(convertView);
				}
				else {
					TsDbAdapter.log(TAG, "create itemviewholder");
					item_holder = _createItemViewHolder(convertView);
				}
			}
			else {
				// The tag's holder class shows which layout a recycled view was built from. When
				// it doesn't match the layout this position needs, the view is inflated fresh,
				// because the other holder's child views don't exist there. For example, a
				// recycled header view offered for an item row is replaced.
				boolean is_header_view = ( convertView.getTag().getClass().getSimpleName().compareTo(HeaderViewHolder.class.getSimpleName()) == 0 );
				
				if (is_header) {
					// position is a header
					if (is_header_view) {
						TsDbAdapter.log(TAG, "resue headerviewholder");
						header_holder = (HeaderViewHolder)convertView.getTag();
					}
					else {
						TsDbAdapter.log(TAG, "create headerviewholder");
						// convertView has to be re-inflated to header view 
						convertView = mInflater.inflate(res_id, null);
						header_holder = _createHeaderViewHolder(convertView);
					}
				}
				else {
					// position is an item
					if (is_header_view) {
						TsDbAdapter.log(TAG, "create itemviewholder");
						// convertView has to be re-inflated to item view 
						convertView = mInflater.inflate(res_id, null);
						item_holder = _createItemViewHolder(convertView);
					}
					else {
						TsDbAdapter.log(TAG, "resue itemviewholder");
						item_holder = (ItemViewHolder)convertView.getTag();
					}
				}
			}
			
			if (is_header) {
				header_holder.title.setText(m_data.get(position).get(ITEM_TITLE).toString());
			}
			else {
				TsDbAdapter.log(TAG, "-- bind item data");
				item_holder.title.setText(m_data.get(position).get(ITEM_TITLE).toString());
				TsDbAdapter.log(TAG, "-- bind item caption");
				item_holder.caption.setText(m_data.get(position).get(ITEM_CAPTION).toString());
				
				// "" : no check icon
				// "1" : checked
				// otherwise : unchecked
				TsDbAdapter.log(TAG, "-- bind item checked");
				if (m_data.get(position).get(ITEM_CHECKED).toString().compareTo("") == 0) {
					// INVISIBLE, unlike GONE, keeps the icon's space, so titles line up on rows
					// with and without a checkbox.
					item_holder.icon.setVisibility(View.INVISIBLE);
				}
				else {
					item_holder.icon.setVisibility(View.VISIBLE);
					
					// Any text other than "1", such as "0", shows the unchecked icon; non-numeric
					// text would throw NumberFormatException.
					boolean is_checked = (Integer.parseInt(m_data.get(position).get(ITEM_CHECKED).toString()) == 1);
					
					if (is_checked) {
						item_holder.icon.setImageBitmap(this.mIcon_Check_On);
					}
					else {
						item_holder.icon.setImageBitmap(this.mIcon_Check_Off);
					}
				}
			}
			
			return convertView;
		}

		
		// Methods

		private HeaderViewHolder _createHeaderViewHolder(View convertView) {
			HeaderViewHolder holder = new HeaderViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.list_header_title);

			// The tag must be set here so later getView calls can both reuse the holder and
			// classify the recycled view.
			convertView.setTag(holder);
			
			return holder;
		}
		
		private ItemViewHolder _createItemViewHolder(View convertView) {
			ItemViewHolder holder = new ItemViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.list_general_title);
			holder.caption = (TextView) convertView.findViewById(R.id.list_general_caption);
			holder.icon = (ImageView) convertView.findViewById(R.id.list_general_active);

			convertView.setTag(holder);
			
			return holder;
		}
		
		// Sub-class
		
		private class HeaderViewHolder {
			TextView title;
		}
		
		private class ItemViewHolder {
			TextView title;
			TextView caption;
			ImageView icon;
		}
		
	}
	
	/**
	 * Concatenates child adapters, each block starting with one header row taken from headers.
	 * Within a block, offset 0 is the header and offset k maps to child position k-1. For example,
	 * with section A of 2 items and B of 3: 0 is header A, 1–2 are A items 0–1, 3 is header B, 4–6
	 * are B items 0–2.
	 */
	public class SeparatedListAdapter extends BaseAdapter {

		public static final int TYPE_SECTION_HEADER = 0;
		
		/**
		 * LinkedHashMap keeps insertion order, so iteration order matches the order of headers
		 * entries, which getView indexes by sectionnum.
		 */
		public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
		public final ArrayAdapter<String> headers;
		
		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_general_header);
		}

		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		@Override
		public Object getItem(int position) {
			for(Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				// Each block spans the child's count plus one header row.
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if(position == 0)
					return section;
				if(position < size)
					return adapter.getItem(position - 1);

				// otherwise jump into next section
				position -= size;
			}
			// Positions past the last section give null.
			return null;
		}

		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;

			for(Adapter adapter : this.sections.values())
				total += adapter.getCount() + 1;

			return total;
		}

		@Override
		public int getViewTypeCount() {
			// assume that headers count as one, then total all sections
			int total = 1;

			// Starts at 1 to reserve view type 0 for headers.
			for(Adapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();

			return total;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 1;
			for(Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if(position == 0)
					return TYPE_SECTION_HEADER;
				if(position < size)
					return type + adapter.getItemViewType(position - 1);

				// otherwise jump into next section
				position -= size;
				// Advances the type offset so each section's child types get a separate range,
				// starting right after type 0.
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0) 
					return headers.getView(sectionnum, convertView, parent);
				if (position < size) {
					return adapter.getView(position - 1, convertView, parent);
				}

				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

	}
	
}
