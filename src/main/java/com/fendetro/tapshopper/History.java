/*
 * Lists saved shopping lists from TsDbAdapter.getLists as rows of date, place and formatted
 * amount. _loadData refills m_data from a cursor, and _refresh notifies HistoryAdapter, which
 * reads that same list. onResume calls _refresh, so data is loaded on first display and again on
 * every return. A tap opens ItemView for the list's _id, and a long press confirms before deleting
 * the list's items and then the list itself. The options menu opens Settings, backup and restore
 * (only when "authorized" is set), and an about dialog.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class History extends Activity {

	/**
	 * Source of the fractional zeroes added to the number pattern, one per digit.
	 */
	private static final String ZEROES = "000000000000";
	
	private static final String TAG = History.class.getSimpleName();
	
	private List<Map<String, String>> m_data = new ArrayList<Map<String, String>>();
	private HistoryAdapter m_adapter;
	private TsDbAdapter m_dbadapter;
	private NumberFormat m_nf;
	/**
	 * Set by the long-click handler before the dialog opens and read later in its yes handler.
	 */
	private long m_id = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.history);
	    
	    SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
	    
	    int digits = settings.getInt("digits", 0);
	    String pattern = "#,###,##0";

	    // With digits=2 the pattern is "#,###,##0.00", so 1234.5 prints "1,234.50". With digits=0
	    // there is no decimal part, and 1234.56 prints "1,235".
	    if (digits > 0)
	    	pattern += "." + ZEROES.substring(0, digits);
	    
	    m_nf = new DecimalFormat(pattern);

	    m_dbadapter = new TsDbAdapter(this);
	    m_dbadapter.open();

	    ListView lv_history = (ListView) findViewById(R.id.lv_history);
	    
	    m_adapter = new HistoryAdapter(this, m_data);
	    lv_history.setAdapter(m_adapter);
	    lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				// The cursor gave _id as text, so it is parsed back to a long for the ItemView
				// extra.
				m_id = Long.parseLong(m_data.get(pos).get("_id"));
				Intent it = new Intent(History.this, ItemView.class);
				it.putExtra("_id", m_id);
				startActivity(it);
			}
	    });
	    lv_history.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
				m_id = Long.parseLong(m_data.get(pos).get("_id"));
				
				new AlertDialog.Builder(History.this)
					.setTitle(R.string.title_delete)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {							
			            	// Items are deleted before their list row, then the view reloads so
			            	// the removed row disappears.
			            	m_dbadapter.deleteItemsByList(m_id);
			            	m_dbadapter.delete("lists", m_id);
			            	_refresh();
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        		})
	        		.show();
				
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
	    });
	}

	@Override
	protected void onResume() {
		super.onResume();
		_refresh();
	}
	
	@Override
	protected void onDestroy() {
		m_dbadapter.close();
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		
		switch (item.getItemId()) {
		case R.id.settings: {
			Intent it = new Intent(this, Settings.class);
			startActivity(it);
			break;
		}
		case R.id.backup: {
			boolean auth = settings.getBoolean("authorized", false);
			if (auth) {
				// Backup runs only when authorized; otherwise a dialog offers Register.
				m_dbadapter.backup();
			}
			else {
				new AlertDialog.Builder(History.this)
					.setTitle(R.string.title_limitation)
					.setMessage(R.string.msg_limitation_backup)
					.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent it = new Intent(History.this, Register.class);
							startActivity(it);
			            }
			         })
			         .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			         }).show();
			}
			break;
		}
		case R.id.restore: {
			boolean auth = settings.getBoolean("authorized", false);
			if (auth) {
				new AlertDialog.Builder(History.this)
				.setTitle(R.string.title_restore_alert)
				.setMessage(R.string.msg_restore_alert)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Restore replaces the database, so the list is reloaded right away.
						m_dbadapter.restore();
						_refresh();
		            }
		         })
		         .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		         }).show();
			}
			else {
				new AlertDialog.Builder(History.this)
					.setTitle(R.string.title_limitation)
					.setMessage(R.string.msg_limitation_restore)
					.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent it = new Intent(History.this, Register.class);
							startActivity(it);
			            }
			         })
			         .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			         }).show();
			}
			break;
		}
		case R.id.about: {
			View vw = LayoutInflater.from(this).inflate(R.layout.about, null);
			TextView tv_version = (TextView)vw.findViewById(R.id.tv_version);
			
			// If the package lookup fails, the version TextView keeps its layout default.
			try {
	    		String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    		tv_version.setText(version);
	    	}
	    	catch (Exception e) {
	    	}
			
			new AlertDialog.Builder(this)
				.setTitle("About")
				.setView(vw)
				.setPositiveButton(R.string.btn_register, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent it = new Intent(History.this, Register.class);
						startActivity(it);
		            	dialog.dismiss();
		            }
		         })
		         .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.dismiss();
		            }
		         }).show();
			break;
		}
		}
		
	     return super.onOptionsItemSelected(item);
	}

	private void _loadData() {
		Map<String, String> curMap;
		Cursor c = null;
		
		TsDbAdapter.log(TAG, "_loadData");
		
		m_data.clear();
		// A null cursor leaves m_data empty, since it was already cleared.
		c = m_dbadapter.getLists();
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					curMap = new HashMap<String, String>();
					m_data.add(curMap);
					// Copies every column named in Lists.FIELDS as a string, under the column name
					// as key.
					for (int i=0; i < TsDbAdapter.Lists.FIELDS.length; i++) {
						curMap.put(TsDbAdapter.Lists.FIELDS[i], c.getString(c.getColumnIndex(TsDbAdapter.Lists.FIELDS[i])));
					}
					
					// "amount" is set last to the formatted text, replacing any raw value the loop
					// stored under that key.
					curMap.put("amount", m_nf.format(c.getDouble(c.getColumnIndex("amount"))));
				} while (c.moveToNext());
			}
			
			c.close();
		}
	}

	protected void _refresh() {
		// No need to create a whole new array, just update the list
		_loadData();
		m_adapter.notifyDataSetChanged();
	}
	
	// Sub-class
	private static class HistoryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Same list instance as History.m_data, so reloading it there changes what this adapter
		 * shows.
		 */
		private List<? extends Map<String, ?>> m_history;
		
		private class ViewHolder {
			TextView buy_date;
			TextView place;
			TextView amount;
		}
		
		public HistoryAdapter(Context context, List<? extends Map<String, ?>> history) {
            mInflater = LayoutInflater.from(context);
			m_history = history;
		}

		@Override
		public int getCount() {
			return m_history.size();
	    }
	    
		@Override
		public Object getItem(int pos) {
			return pos;
	    }
	    
		@Override
		public long getItemId(int pos) {
			return pos;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
            if (convertView == null) {
                // A row is inflated only when no recycled view is given; its holder is kept in the
                // tag so later calls skip findViewById.
                convertView = mInflater.inflate(R.layout.list_history, null);
                
                holder = new ViewHolder();
                holder.buy_date = (TextView) convertView.findViewById(R.id.txt_date);
    			holder.place = (TextView) convertView.findViewById(R.id.txt_place);
    			holder.amount = (TextView) convertView.findViewById(R.id.txt_amount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every map must hold "buy_date", "place" and "amount"; a missing key throws
            // NullPointerException on toString.
            holder.buy_date.setText(m_history.get(position).get("buy_date").toString());
            holder.place.setText(m_history.get(position).get("place").toString());
            holder.amount.setText(m_history.get(position).get("amount").toString());
            
            return convertView;
        }
	}
}
