/*
 * Shows one shopping list: a header with its date, place and total, and its items with formatted
 * price and line amount. onCreate opens the database adapter, builds the number format and fills
 * m_data before handing that same list to ItemAdapter, and onResume reloads it in place and
 * notifies the adapter. The options menu opens an about dialog with a register button, or sends
 * this list's total to an external recording app. onDestroy closes the database adapter.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemView extends Activity {

    // Class Variables
	private static final String TAG = ItemView.class.getSimpleName();
	/**
	 * Source of fraction digits for the number pattern, so the stored "digits" preference must be
	 * between 0 and 12 or substring throws.
	 */
	private static final String ZEROES = "000000000000";

    // Instance Variables
    private List<Map<String, String>> m_data;
    private TsDbAdapter m_dbadapter;
    private ItemAdapter m_adapter;
    /**
     * Row id of the list being shown, read from the "_id" extra and used for every query and for
     * the record intent.
     */
    private long m_id;
    private NumberFormat m_nf;
    /**
     * Total read from the list row in _loadData, shown in the header and sent as AMOUNT by the
     * record menu item.
     */
    private double m_total;

	public ItemView() {
		m_data = new ArrayList<Map<String, String>>();
		m_id = 0;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.itemview);

        // The adapter must be open before _loadData runs below, and stays open until onDestroy
        // closes it.
        m_dbadapter=new TsDbAdapter(this);
        m_dbadapter.open();

        Bundle bundle = getIntent().getExtras();
        m_id = bundle.getLong("_id");
        
        SharedPreferences prefs =
            getSharedPreferences("TapShopPrefs", Context.MODE_PRIVATE);
        
        // Builds the pattern from the digits preference, e.g. digits 2 gives "#,###,##0.00", so
        // 1234.5 formats as "1,234.50"; with 0 no decimal part is added and the value is rounded
        // to a whole number.
        int digits = prefs.getInt("digits", 0);
        String format = "#,###,##0";
        if (digits > 0)
            format += "." + ZEROES.substring(0, digits);
        m_nf = new DecimalFormat(format);

        // m_nf must exist before this call because _loadData formats every amount with it.
        _loadData();

        ListView lv_items = (ListView) findViewById(R.id.lv_items);
        // The adapter keeps a reference to m_data rather than a copy, so later in-place reloads
        // show up after notifyDataSetChanged.
        m_adapter = new ItemAdapter(this, m_data);
        lv_items.setAdapter(m_adapter);        
    }	
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs after onCreate as well, so the data is loaded a second time on first display; it
    	// also picks up edits made in other screens.
    	_refresh();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so the database adapter opened in onCreate is released
        // with the activity.
        m_dbadapter.close();
    	super.onDestroy();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.itemview, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
    	switch (menu.getItemId()) {
    	case R.id.about:
        	View vw = LayoutInflater.from(ItemView.this).inflate(R.layout.about, null);
    		TextView tv_version = (TextView) vw.findViewById(R.id.tv_version);
        	// If the package lookup fails, the version text is simply left as the layout sets it.
        	try {
        	    PackageInfo packageInfo = 
        	    	getPackageManager().getPackageInfo(getPackageName(), 0);
        	    tv_version.setText(packageInfo.versionName);
        	}
        	catch (Exception e) {
        	}
        	new AlertDialog.Builder(ItemView.this)
            .setTitle("About")
        	.setView(vw)
            .setPositiveButton(R.string.btn_register, 
            	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	startActivity(new Intent(ItemView.this, Register.class));
                	dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.btn_close, 
            	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    		break;
    	case R.id.record:
    		// Implicit intent answered by another installed app; the extras carry this app's
    		// package, the list id and the list total.
    		Intent intent = new Intent("com.fendetro.tappmt.RECORD");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("MODE", Activity.RESULT_OK);
            intent.putExtra("ACTION", 2131230788);
            intent.putExtra("SOURCE", getPackageName());
            intent.putExtra("SOURCE_ID", m_id);
            intent.putExtra("AMOUNT", m_total);
    		try {
                // Started for a result with request code 0, but no result handler exists in this
                // class, so any reply is ignored.
                startActivityForResult(intent, 0);
    		}
    		catch(ActivityNotFoundException e) {
    			// Reached only when no installed app handles the RECORD action; offers to open a
    			// store search for it instead.
    			showDownloadDialog(this, "Install Tap Money Tracker", 
    				"This function requires Tap Money Tracker." 
    				+ "Would you like to install it?", "Yes", "No");
    		}
    		break;
    	}
    	// Both handled items fall through to the superclass result instead of returning true.
    	return super.onOptionsItemSelected(menu);
    }

	/**
	 * Static so it only needs the activity passed in; the Yes button opens the store search and
	 * swallows the error when no store app exists, and No just closes the dialog.
	 */
	private static void showDownloadDialog(final Activity activity, 
			String stringTitle,
		    String stringMessage, String stringButtonYes, String stringButtonNo) {

		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(stringTitle);
		downloadDialog.setMessage(stringMessage);
		downloadDialog.setPositiveButton(stringButtonYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri uri = Uri.parse("market://search?q=pname:com.fendetro.tappmt");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
				}
			}
		});
		downloadDialog.setNegativeButton(stringButtonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		downloadDialog.show();
	}
    
    /**
     * Reloads both the header from the list row and the item rows into m_data; the header views
     * are only updated when the list row exists.
     */
    private void _loadData() {
    	TsDbAdapter.log(TAG, "_loadData");
    	Cursor c = m_dbadapter.getListById(m_id);
    	if (c != null) {
    		if (c.moveToFirst()) {
                TextView tv_store = (TextView) findViewById(R.id.tv_store);
    	    	tv_store.setText(c.getString(c.getColumnIndex("buy_date")) + 
		    		" " + c.getString(c.getColumnIndex("place")));
                TextView tv_total = (TextView) findViewById(R.id.tv_total);
                // Kept unformatted in m_total so the record intent sends the raw number, while the
                // header shows the formatted text.
                m_total = c.getDouble(c.getColumnIndex("amount"));
                tv_total.setText(m_nf.format(m_total));
    		}
    		c.close();
    	}
    	// Clears and refills the shared list in place so the adapter's reference stays valid.
    	m_data.clear();
    	c = m_dbadapter.getItemsByList(m_id);
    	if (c != null) {
    		if (c.moveToFirst()) {
    			do {
    				Map<String, String> curMap = new HashMap<String, String>();
    				m_data.add(curMap);
    		    	// Copies every Items.FIELDS column as a string first; price is then
    		    	// overwritten with its formatted form and amount added, while qty stays as
    		    	// stored.
    		    	for (int i = 0; i < TsDbAdapter.Items.FIELDS.length; i++)
    		    		curMap.put(TsDbAdapter.Items.FIELDS[i], 
    		    			c.getString(c.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
    		    	// Line amount is price times quantity, e.g. price 2.5 and qty 3 give 7.5,
    		    	// shown as "7.50" when digits is 2.
    		    	double amount = c.getDouble(c.getColumnIndex("price")) * 
    		    		c.getDouble(c.getColumnIndex("qty"));
    		    	curMap.put("price", m_nf.format(c.getDouble(c.getColumnIndex("price"))));
    		    	curMap.put("amount", m_nf.format(amount));
    			} while (c.moveToNext());
    		}
    		c.close();
    	}
    }

    /**
     * Must only be called after onCreate has created m_adapter.
     */
    protected void _refresh() {
    	_loadData();
    	m_adapter.notifyDataSetChanged();
    }    
    
    /**
     * Renders each map in the shared list into a list_item row, reusing views through a ViewHolder
     * kept in the view's tag.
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

        /**
         * Returns the position itself rather than the row map; callers that need data read the
         * list directly.
         */
        public Object getItem(int position) {
        	return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows look up their child views once and store them in the tag, and recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);

                holder = new ViewHolder();
                holder.barcode = (ImageView) convertView.findViewById(R.id.iv_code);
                holder.item_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.price = (TextView) convertView.findViewById(R.id.txt_price);
                holder.qty = (TextView) convertView.findViewById(R.id.txt_qty);
                holder.amount = (TextView) convertView.findViewById(R.id.txt_amount);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.item_name.setText(m_items.get(position).get("item_name").toString());
            holder.price.setText(m_items.get(position).get("price").toString());
            holder.qty.setText(m_items.get(position).get("qty").toString());
            holder.amount.setText(m_items.get(position).get("amount").toString());
            // Both branches are needed because a recycled row may keep the visibility set for an
            // earlier item; INVISIBLE keeps the icon's space so rows stay aligned.
            if (m_items.get(position).get("barcode") == null)
            	holder.barcode.setVisibility(View.INVISIBLE);
            else
            	holder.barcode.setVisibility(View.VISIBLE);
            return convertView;
        }

        private class ViewHolder {
            ImageView barcode;
            TextView item_name;
            TextView price;
            TextView qty;
            TextView amount;
        }
    } // ItemAdapter

    
}
