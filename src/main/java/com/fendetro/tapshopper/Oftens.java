/*
 * Lists the saved frequently bought items by name and lets a long press delete one after a yes or
 * no confirmation. The database adapter is opened in onCreate and closed in onDestroy; each
 * onResume, and each confirmed delete, reloads m_data in place from the database and notifies the
 * adapter, which holds the same list.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Oftens extends Activity {

    // Class Variables
	private static final String TAG = History.class.getSimpleName();

    // Instance Variables
    private List<Map<String, String>> m_data;
    private TsDbAdapter m_dbadapter;
    private OftensAdapter m_adapter;
    /**
     * Id of the row picked by the last long press, stored here so the confirm button's listener
     * can read it later.
     */
    private long m_id;

	public Oftens() {
		m_data = new ArrayList<Map<String, String>>();
		m_id = 0;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.oftens);

        m_dbadapter=new TsDbAdapter(this);
        m_dbadapter.open();

        // No data is loaded here; the first fill happens in onResume, which always follows
        // onCreate.
        ListView lv_oftens = (ListView) findViewById(R.id.lv_oftens);
        m_adapter = new OftensAdapter(this, m_data);
        lv_oftens.setAdapter(m_adapter);        
        lv_oftens.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Reads the row's "_id" string copied by _loadData and parses it, so the delete
				// targets the database row rather than the list position.
				m_id = Long.parseLong(m_data.get(position).get("_id"));
				new AlertDialog.Builder(Oftens.this)
				.setTitle(R.string.title_delete)
	            .setPositiveButton(R.string.btn_yes, 
	            		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	    				// Deletes from the "oftens" table, then reloads so the removed row
	    				// disappears from the list; choosing No changes nothing.
	    				m_dbadapter.delete("oftens", m_id);
	    				_refresh();
	                }
	            })
	            .setNegativeButton(R.string.btn_no, 
	            		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .show();
				// Returning true consumes the long press so no normal click is delivered
				// afterwards.
				return true;
			}
        });
    }	
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	_refresh();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        m_dbadapter.close();
    	super.onDestroy();
    }
    
    /**
     * Clears the shared list and adds one map per cursor row holding every Oftens.FIELDS column as
     * a string; a null or empty cursor leaves the list empty.
     */
    private void _loadData() {
    	TsDbAdapter.log(TAG, "_loadData");
    	m_data.clear();
    	Cursor c = m_dbadapter.getOftens();
    	if (c != null) {
    		if (c.moveToFirst()) {
    			do {
    				Map<String, String> curMap = new HashMap<String, String>();
    				m_data.add(curMap);
    		    	for (int i = 0; i < TsDbAdapter.Oftens.FIELDS.length; i++)
    		    		curMap.put(TsDbAdapter.Oftens.FIELDS[i], 
    		    			c.getString(c.getColumnIndex(TsDbAdapter.Oftens.FIELDS[i])));
    			} while (c.moveToNext());
    		}
    		c.close();
    	}
    }

    /**
     * Depends on m_adapter, so it is valid only after onCreate has set the adapter.
     */
    protected void _refresh() {
    	_loadData();
    	m_adapter.notifyDataSetChanged();
    }

    
    /**
     * Displays only each map's "item_name" value in a list_simple_item row, caching the text view
     * in the row's tag for reuse.
     */
    private static class OftensAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<? extends Map<String, ?>> m_items;

        public OftensAdapter(Context context,
                List<? extends Map<String, ?>> items) {
            mInflater = LayoutInflater.from(context);
            m_items = items;
        }

        public int getCount() {
            return m_items.size();
        }

        public Object getItem(int position) {
        	return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_simple_item, null);

                holder = new ViewHolder();
                holder.item_name = (TextView) convertView.findViewById(R.id.txt_name);
                
                convertView.setTag(holder);
            } 
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.item_name.setText(m_items.get(position).get("item_name").toString());

            return convertView;
        }

        private class ViewHolder {
            TextView item_name;
        }
    } // OftensAdapter

    
}
