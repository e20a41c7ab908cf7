/*
 * Looks up past purchases either by item name or by barcode, as chosen by the "query_type" extra,
 * and lists them with date, place and price. onCreate runs the matching query into m_data, and if
 * any rows were found binds them to ItemAdapter; otherwise it shows a not-found dialog that
 * finishes the activity. Both query methods fill m_data with one map per item plus a computed
 * amount and the purchase place from a second lookup per row. The data is loaded once in onCreate
 * and not refreshed on resume.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryPrice extends Activity {

    // Class Variables
	private static final String TAG = QueryPrice.class.getSimpleName();

    // Instance Variables
    private List<Map<String, String>> m_data;
    private TsDbAdapter m_dbadapter;
    private ItemAdapter m_adapter;
    private long m_id;

	public QueryPrice() {
		m_data = new ArrayList<Map<String, String>>();
		m_id = 0;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.queryprice);

        Bundle bundle = getIntent().getExtras();
        // Both extras must be present; query_value is the name or barcode to search for.
        int qryType = bundle.getInt("query_type");
        String qryValue = bundle.getString("query_value");
        
        m_dbadapter=new TsDbAdapter(this);
        m_dbadapter.open();
        
        // The two type checks are independent; a type that matches neither constant leaves m_data
        // empty and leads to the not-found dialog.
        if (qryType == TsDbAdapter.QUERY_TYPE_ITEM_NAME)
        	_queryByName(qryValue);
        if (qryType == TsDbAdapter.QUERY_TYPE_BARCODE)
        	_queryByBarCode(qryValue);

        // The list view and adapter are set up only when results exist, so m_adapter stays null on
        // the empty path.
        if (m_data.size() > 0) {
	        ListView lv_items = (ListView) findViewById(R.id.lv_items);
	        m_adapter = new ItemAdapter(this, m_data);
	        lv_items.setAdapter(m_adapter);        
	        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				/*
				 * (non-Javadoc)
				 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
				 */
				@Override
				public void onItemClick(AdapterView<?> parent, View vw,
						int pos, long id) {
				}
	        });
        }
        else {
            // Dismissing with OK also finishes the activity, returning to the caller with nothing
            // to show.
            new AlertDialog.Builder(this)
            .setMessage("Can not find the price.")
            .setNegativeButton(R.string.btn_ok, 
            	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                	finish();
                }
            })
            .show();
        }
    }	
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	// Unlike the other list screens nothing is reloaded here, so results stay as queried in
    	// onCreate.
    	super.onResume();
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
     * The cursor is used without a null check, so getItemsByName must return a cursor; an empty
     * cursor leaves m_data empty.
     */
    private void _queryByName(String value) {
        m_data.clear();
    	Cursor c = m_dbadapter.getItemsByName(value);
    	if (c.moveToFirst()) {
    		do {
				Map<String, String> curMap = new HashMap<String, String>();
				m_data.add(curMap);
		    	for (int i = 0; i < TsDbAdapter.Items.FIELDS.length; i++)
		    		curMap.put(TsDbAdapter.Items.FIELDS[i], 
		    			c.getString(c.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
		    	// Stored unformatted via Double.toString, e.g. price 2.5 and qty 3 give "7.5".
		    	curMap.put("amount", Double.toString(c.getDouble(c.getColumnIndex("price")) * 
		    		c.getDouble(c.getColumnIndex("qty"))));
		    	// Resolves the place name with one extra database lookup per row, using the row's
		    	// list_id.
		    	curMap.put("place", 
		    		m_dbadapter.getPlaceByListId(c.getLong(c.getColumnIndex("list_id"))));
    		} while (c.moveToNext());
    	}
    	c.close();
    }
    
    /**
     * Same row building as _queryByName, differing only in the cursor source, which matches on
     * barcode.
     */
    private void _queryByBarCode(String value) {
        m_data.clear();
    	Cursor c = m_dbadapter.getItemsByBarCode(value);
    	if (c.moveToFirst()) {
    		do {
				Map<String, String> curMap = new HashMap<String, String>();
				m_data.add(curMap);
		    	for (int i = 0; i < TsDbAdapter.Items.FIELDS.length; i++)
		    		curMap.put(TsDbAdapter.Items.FIELDS[i], 
		    			c.getString(c.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
		    	curMap.put("amount", Double.toString(c.getDouble(c.getColumnIndex("price")) * 
		    		c.getDouble(c.getColumnIndex("qty"))));
		    	curMap.put("place", 
		    		m_dbadapter.getPlaceByListId(c.getLong(c.getColumnIndex("list_id"))));
    		} while (c.moveToNext());
    	}
    	c.close();
    }
    
    /**
     * Shows buy date, name, place and raw price string for each result in a list_item_query row;
     * the computed amount is not displayed.
     */
    private static class ItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<? extends Map<String, ?>> m_items;

        public ItemAdapter(Context context,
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
                convertView = mInflater.inflate(R.layout.list_item_query, null);

                holder = new ViewHolder();
                holder.barcode = (ImageView) convertView.findViewById(R.id.iv_code);
                holder.buy_date = (TextView) convertView.findViewById(R.id.txt_date);
                holder.item_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.place = (TextView) convertView.findViewById(R.id.txt_place);
                holder.price = (TextView) convertView.findViewById(R.id.txt_price);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.buy_date.setText(m_items.get(position).get("buy_date").toString());
            holder.item_name.setText(m_items.get(position).get("item_name").toString());
            holder.place.setText(m_items.get(position).get("place").toString());
            holder.price.setText(m_items.get(position).get("price").toString());
            // Both branches reset visibility because recycled rows may carry the state of an
            // earlier item.
            if (m_items.get(position).get("barcode") == null)
            	holder.barcode.setVisibility(View.INVISIBLE);
            else
            	holder.barcode.setVisibility(View.VISIBLE);
            return convertView;
        }

        private class ViewHolder {
            TextView buy_date;
            ImageView barcode;
            TextView item_name;
            TextView place;
            TextView price;
        }
    } // ItemAdapter


}
