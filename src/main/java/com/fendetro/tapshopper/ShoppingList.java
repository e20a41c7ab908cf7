/*
 * Shows a shopping list grouped by category in an expandable list, backed by a TsDbAdapter that is
 * opened in onCreate and closed in onDestroy. Rows are read from the database into m_groupData and
 * m_childData as string maps, and the list adapter displays those maps. Each edit writes to the
 * database and then calls _refresh, which rebuilds the maps. Tapping an item stores its id in m_id
 * and its category in m_category_id, and the chosen action reads those fields. Barcode scans go to
 * an external scanner, and a "scan_for" preference written before each scan tells onActivityResult
 * whether to add an item, tag the tapped item or buy a matching item.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingList extends Activity {
	
	private static final String TAG = ShoppingList.class.getSimpleName();
	
	/**
	 * Scan modes stored under "scan_for" in the "TapShopPrefs" preferences and switched on in
	 * onActivityResult, so the three values must stay distinct.
	 */
	private static final int NEW_ITEM = 0;
	private static final int QUERY_ITEM = 1;
	private static final int BUY_ITEM = 2;

	/**
	 * One map with "_id" and "category_name" for each category that has at least one item. Index i
	 * here matches index i of m_childData because _loadData adds to both lists together.
	 */
	private List<Map<String, String>> m_groupData = new ArrayList<Map<String, String>>();
	/**
	 * For each group, its item rows as maps keyed by the column names in TsDbAdapter.Items.FIELDS.
	 * This lets the group and child positions reported by the list view index straight into it.
	 */
	private List<List<Map<String, String>>> m_childData = new ArrayList<List<Map<String, String>>>(); 
	private TapShopper.ItemExpandableListAdapter m_adapter;
	private TsDbAdapter  m_dbadapter;
	/**
	 * Autocomplete source for the name field. It holds the m_items list itself, so _loadItems
	 * refills m_items in place and then notifies the adapter.
	 */
	private ArrayAdapter<String> m_acadapter;
	private ArrayList<String> m_items = new ArrayList<String>();
	/**
	 * Every category, including empty ones, with the uncategorized entry "0" always first.
	 * _changeCategory maps dialog positions to this list.
	 */
	private List<Map<String, String>> m_category = new ArrayList<Map<String, String>>();
	/**
	 * Often-bought entries loaded by _loadOftens; the picker in _addOftenItem maps its positions
	 * to this list.
	 */
	private List<Map<String, String>> m_oftenitems = new ArrayList<Map<String, String>>();
	/**
	 * Id of the item last tapped, shared by every action method and by the QUERY_ITEM and BUY_ITEM
	 * scan results. It persists between taps, so a scan result applies to whichever id was set
	 * most recently.
	 */
	private long m_id = 0;
	/**
	 * Category id of the item last tapped; used to preselect the current choice in
	 * _changeCategory.
	 */
	private long m_category_id = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping);
		
		//---------------
		m_dbadapter = new TsDbAdapter(this);
		// The adapter must be open before _loadData and _loadOftens query it just below.
		m_dbadapter.open();
		
		// Loaded before the list adapter is built, so the expand loop further down already sees
		// every group.
		_loadData();
		_loadOftens();
		
		ExpandableListView lv_items = (ExpandableListView)this.findViewById(R.id.elv_items);
		// Group rows show "category_name", and child rows show "item_name" and "qty" taken from
		// each item map.
		m_adapter = new TapShopper.ItemExpandableListAdapter(this, 
				m_groupData,
				R.layout.list_item_parent,
				new String[] {"category_name"},
				new int[] {R.id.txt_category},
				
				m_childData,
				R.layout.list_simple_item_child, 
				new String[] {"item_name", "qty"}, 
				new int[] {R.id.txt_name, R.id.txt_qty} );
		
		lv_items.setAdapter(m_adapter);
		lv_items.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Positions from the view index the same lists the adapter shows, so the tapped
				// row's "_id" and its group's "_id" come from the data as it is currently
				// displayed.
				m_id = Long.parseLong(m_childData.get(groupPosition).get(childPosition).get("_id"));
				m_category_id = Long.parseLong(m_groupData.get(groupPosition).get("_id"));
				// Captured at tap time so that action 3 can query by the item's stored barcode
				// string.
				final String code = m_childData.get(groupPosition).get(childPosition).get("barcode");
				
				final String[] _actions;
				// The which index in the switch below follows the order of this string array
				// resource, so reordering the array changes what each entry does.
				_actions = getResources().getStringArray(R.array.list_actions);
				
				new AlertDialog.Builder(ShoppingList.this).setItems(_actions, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								_addToCart();
								break;
								
							case 1:
								{
									// The scanner result arrives later in onActivityResult with no
									// link to this tap. The scan mode is therefore stored in
									// preferences first. QUERY_ITEM means the barcode goes to the
									// tapped item m_id.
									SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.putInt("scan_for", QUERY_ITEM);
									editor.commit();
									
									_scanBarcode();
								}
								break;
								
							case 2:
								_queryPriceByName();
								break;
								
							case 3:
								_queryPriceByBarCode(code);
								break;
								
							case 4:
								_changeName();
								break;
								
							case 5:
								_changeCategory();
								break;
								
							case 6:
								_changeQty();
								break;

							case 7:
								_addToOften();
								break;
								
							case 8:
								_deleteItem();
								break;
							}

							// Dismisses the action list after any choice; dialogs opened by the
							// actions are separate and stay open.
							dialog.dismiss();
						}
					}).show();
				
				// Returning false leaves the click reported as not handled.
				return false;
			}
		});
		
		// expand all groups
		for (int i = 0; i < m_groupData.size(); i++) {
			lv_items.expandGroup(i);
		}
		
		//---------------
		Button btn_new = (Button)this.findViewById(R.id.btn_new_item);
		btn_new.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refuses the add and shows the limitation dialog when an unregistered list has
				// reached its item cap.
				if (_checkPermission() == false) {
					return;
				}
				
				EditText edt_name = (EditText)ShoppingList.this.findViewById(R.id.edt_name);
				EditText edt_qty = (EditText)ShoppingList.this.findViewById(R.id.edt_qty);
				
				ContentValues values;

				// An empty name opens the often-items picker instead. A name with an empty
				// quantity adds nothing.
				if (edt_name.getText().toString().compareTo("") == 0) {
					_addOftenItem();
				}
				else {
					if (edt_qty.getText().toString().compareTo("") != 0) {
						// add to DB
						values = new ContentValues();
						values.put("item_name", edt_name.getText().toString());
						values.put("category_id", "0");
						values.put("price", "0");
						values.put("qty", edt_qty.getText().toString());
						values.put("amount", "0");
						values.put("done", "0");
						values.put("buy_date", "");

						
						// When a row has selection focus, the new item joins that row's group. A
						// child position and a group position both give the group index, which
						// picks the category id. Example: a selected child in the second group
						// gives group 1, so category_id becomes m_groupData.get(1).get("_id").
						long pos = lv_items.getSelectedPosition();
						if (pos != ExpandableListView.PACKED_POSITION_VALUE_NULL) {
							int group = -1;
							
							int posType = ExpandableListView.getPackedPositionType(pos);
							if (posType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
								group = ExpandableListView.getPackedPositionGroup(pos);
							}
							else if (posType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
								group = ExpandableListView.getPackedPositionGroup(pos);
							}
							values.put("category_id", m_groupData.get(group).get("_id"));
						}
						
						m_dbadapter.insert("items", values);
						
						// refresh
						_refresh();
						
						// reset value
						edt_name.setText("");
						// The quantity resets to 1 rather than empty, so the next typed name can
						// be added directly.
						edt_qty.setText("1");
					}
				}
			}
		});
		
		//---------------
		Button btn_barcode = (Button)this.findViewById(R.id.btn_new_barcode);
		btn_barcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_checkPermission() == false) {
					return;
				}
				
				// Sets NEW_ITEM mode before starting the scanner, so the result adds an item.
				_scanNewBarcode();
			}
		});
		
		// The adapter starts empty; _loadItems below fills m_items and notifies it.
		m_acadapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, m_items);
		AutoCompleteTextView edtName = (AutoCompleteTextView)findViewById(R.id.edt_name);
		edtName.setAdapter(m_acadapter);
		_loadItems();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		// Reloads whenever the screen returns to the front, so database changes made while away
		// are shown. Because onResume follows onCreate, the first display loads the data twice.
		_refresh();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with open in onCreate; nothing should call m_dbadapter after this point.
		m_dbadapter.close();
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Only scanner results are handled. A cancelled scan, or a result with null contents,
		// changes nothing.
		case IntentIntegrator.REQUEST_CODE: // barcode scanner request
			if (resultCode == RESULT_OK) {
		        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		        if (scanResult != null) {
		        	String out = scanResult.getContents();
		        	if (out != null) {
		                // Every stored barcode is the format name, ":", and the contents. For
		                // example, format EAN_13 with contents 123 becomes "EAN_13:123". Each
		                // lookup and comparison below uses that same string.
		                String format = scanResult.getFormatName();
		                
		                Toast.makeText(ShoppingList.this, format + " : " + out, Toast.LENGTH_SHORT).show();

		        		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		                ContentValues values;
		                Cursor c;
						// The mode comes from the preference written before the scan. A missing
						// value is treated as QUERY_ITEM.
						switch (settings.getInt("scan_for", QUERY_ITEM)) {
						case NEW_ITEM: // add new item
							// add to list
							values = new ContentValues();
							values.put("item_name", format + ":" + out);
							values.put("category_id", "0");
							values.put("qty", "1");
							values.put("price", "0");
							values.put("amount", "0");
							values.put("barcode", format + ":" + out);
							values.put("done", "0");
							values.put("buy_date", "");

							// query items
							c = m_dbadapter.getItemsByBarCode(format + ":" + out);
							if (c.moveToFirst()) {
								values.put("item_name", c.getString(c.getColumnIndex("item_name")));
								values.put("category_id", c.getString(c.getColumnIndex("category_id")));
								values.put("qty", c.getString(c.getColumnIndex("qty")));
								values.put("price", c.getString(c.getColumnIndex("price")));
								values.put("amount", "0");
								values.put("barcode", format + ":" + out);
								values.put("done", "0");
							}
							c.close();
							
							// No refresh is needed here, because onActivityResult runs just before
							// onResume, and onResume calls _refresh.
							m_dbadapter.insert("items", values);
							break;
							
						case QUERY_ITEM: // update barcode of the tapped item
							Log.d(TAG, "update barcode --> " + format + ":" + out);
							
							values = new ContentValues();
							values.put("barcode", format + ":" + out);
							// Tags the item last tapped (m_id) with the scanned code, then opens a
							// price query for that code.
							m_dbadapter.update("items", values, m_id);

							_queryPriceByBarCode(format + ":" + out);
							break;
							
						case BUY_ITEM: // buy item
							// Searches the displayed items in order, and the first item whose
							// barcode string equals the scan is bought. Setting i to the size and
							// breaking ends both loops. If nothing matches, nothing happens.
							for (int i = 0; i < m_childData.size(); i++) {
								for (int j = 0; j < m_childData.get(i).size(); j++) {
									if (m_childData.get(i).get(j).get("barcode") != null && 
										m_childData.get(i).get(j).get("barcode").toString().compareTo(format + ":" + out) == 0) {
										// set the matched item id first
										m_id = Long.parseLong(m_childData.get(i).get(j).get("_id"));
										
										_addToCart();
										
										// exit
										i = m_childData.size(); 
										break;
									}
								}
							}
							break;
						}
		        	}
		        }
			}
			break;
		}
	}
	
	//---------------------------------------------------------------
	// Menu
	//---------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		final SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		
		switch (menu.getItemId()) {
		case R.id.settings:
			{
				Intent it = new Intent(ShoppingList.this, Settings.class);
				startActivity(it);
			}
			break;
			
		case R.id.backup:
			// Backup and restore run only when the "authorized" preference is true; otherwise a
			// dialog offers the Register screen.
			if (settings.getBoolean("authorized", false)) {
				m_dbadapter.backup();
			}
			else {
				new AlertDialog.Builder(ShoppingList.this).setTitle(R.string.title_limitation)
				.setMessage(R.string.msg_limitation_backup)
				.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// register
						Intent it = new Intent(ShoppingList.this, Register.class);
						startActivity(it);
					}
				})
				.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
			break;
			
		case R.id.restore:
			if (settings.getBoolean("authorized", false)) {
				new AlertDialog.Builder(ShoppingList.this).setTitle(R.string.title_restore_alert)
					.setMessage(R.string.msg_restore_alert)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_dbadapter.restore();
							// Reloads after the restore so the list shows the restored rows.
							_refresh();
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			}
			else {
				new AlertDialog.Builder(ShoppingList.this).setTitle(R.string.title_limitation)
				.setMessage(R.string.msg_limitation_restore)
				.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// register
						Intent it = new Intent(ShoppingList.this, Register.class);
						startActivity(it);
					}
				})
				.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
			break;
			
		case R.id.about:
			View vw = LayoutInflater.from(this).inflate(R.layout.about, null);
			TextView tv_version = (TextView)vw.findViewById(R.id.tv_version);
			// A failed version lookup is ignored, and the text keeps whatever the about layout
			// sets.
			try {
				tv_version.setText(this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (Exception e) {
			} 
			
			new AlertDialog.Builder(this)
				.setTitle("About")
				.setView(vw)
				.setPositiveButton(R.string.btn_register, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(ShoppingList.this, Register.class);
						startActivity(it);
						
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			break;

		case R.id.scan: // buy item by barcode
			{
				final SharedPreferences.Editor editor = settings.edit();
				// BUY_ITEM makes the scan result mark the matching listed item as bought.
				editor.putInt("scan_for", BUY_ITEM);
				editor.commit();
				
				_scanBarcode();
			}
			break;
			
		case R.id.clear:
			new AlertDialog.Builder(this)
			.setTitle("Clear List")
			.setMessage("Delete all items ?")
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes the list items through the adapter, then reloads so the screen
					// empties.
					m_dbadapter.deleteListItems();
					_refresh();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
			break;
			
		default:
			break;
		}
		
		// Every case, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(menu);
	}

	//---------------------------------------------------------------
	//
	//---------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
	}

	/**
	 * Reports every context item as handled without acting on it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	//---------------------------------------------------------------
	//
	//---------------------------------------------------------------
	private void _loadData() {
		// Clears the lists in place instead of replacing them, because m_adapter keeps references
		// to these same list objects. New list objects would leave the adapter showing stale data
		// after notifyDataSetChanged.
		m_groupData.clear();
		m_childData.clear();
		m_category.clear();
		Map<String, String> curMap = new HashMap<String, String>();
		// The uncategorized entry "0" is added to m_category first, whether or not any item uses
		// it, so _changeCategory can always offer it.
		m_category.add(curMap);
		curMap.put("_id", "0");
		curMap.put("category_name", getResources().getString(R.string.caption_uncategory));
		
		// uncategorized group
		Cursor c_child = m_dbadapter.getItemsByCategory(0);
		if (c_child.moveToFirst()) {
			Map<String, String> curGroupMap = new HashMap<String, String>();
			m_groupData.add(curGroupMap);
			curGroupMap.put("_id", "0");
			curGroupMap.put("category_name", getResources().getString(R.string.caption_uncategory));

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			do {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				// Each row copies every column named in FIELDS as a string, so the items query
				// must return all of those columns.
				for (int i = 0; i < TsDbAdapter.Items.FIELDS.length; i++) {
					curChildMap.put(TsDbAdapter.Items.FIELDS[i], c_child.getString(c_child.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
				}
			} while (c_child.moveToNext());   
			
			m_childData.add(children);
		}
		c_child.close();
		
		// load data
		Cursor c = m_dbadapter.getCategories();
		if (c.moveToFirst()) {
			do {
				// category
				Map<String, String> curCategoryMap = new HashMap<String, String>();
				m_category.add(curCategoryMap);
				curCategoryMap.put("_id", c.getString(c.getColumnIndex("_id")));
				curCategoryMap.put("category_name", c.getString(c.getColumnIndex("category_name")));

				// Runs one items query for each category row, and each child cursor is closed
				// before moving to the next category.
				c_child = m_dbadapter.getItemsByCategory(c.getLong(c.getColumnIndex("_id")));
				if (c_child.moveToFirst()) {
					Map<String, String> curGroupMap = new HashMap<String, String>();
					m_groupData.add(curGroupMap);
					curGroupMap.put("_id", c.getString(c.getColumnIndex("_id")));
					curGroupMap.put("category_name", c.getString(c.getColumnIndex("category_name")));
					
					List<Map<String, String>> children = new ArrayList<Map<String, String>>();
					do {
						Map<String, String> curChildMap = new HashMap<String, String>();
						children.add(curChildMap);
						for (int i = 0; i < TsDbAdapter.Items.FIELDS.length; i++) {
							curChildMap.put(TsDbAdapter.Items.FIELDS[i], c_child.getString(c_child.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
						}
					} while (c_child.moveToNext());   
					
					m_childData.add(children);
				}
				c_child.close();
				
			} while (c.moveToNext());
		}
		c.close();
	}
	
	private void _loadOftens() {
		// Cleared first so that each reload replaces the entries rather than appending to them.
		m_oftenitems.clear();
		
		Cursor c = m_dbadapter.getOftens();
		if (c.moveToFirst()) {
			do {
				Map<String, String> curMap = new HashMap<String, String>();
				m_oftenitems.add(curMap);
				curMap.put("_id", c.getString(c.getColumnIndex("_id")));
				curMap.put("item_name", c.getString(c.getColumnIndex("item_name")));
				curMap.put("barcode", c.getString(c.getColumnIndex("barcode")));
				curMap.put("price", c.getString(c.getColumnIndex("price")));
				
			} while (c.moveToNext());
		}
		c.close();
	}
	
	private void _loadItems() {
		// Refilled in place, because m_acadapter holds this list, and then notified below.
		m_items.clear();
		
		Cursor c = m_dbadapter.getDistinctItems();
		if (c.moveToFirst()) {
			do {
				m_items.add(c.getString(c.getColumnIndex("item_name")));
			} while (c.moveToNext());
		}
		c.close();
		
		m_acadapter.notifyDataSetChanged();
	}
	
	protected void _refresh() {
		// Rebuilds only the grouped list. The often items and autocomplete names are reloaded
		// elsewhere, not here.
		_loadData();
		m_adapter.notifyDataSetChanged();
	}

	
	private void _addOftenItem() {
		// Names come from _getList in the same order as m_oftenitems, so which indexes both lists.
		// Entry 0 is preselected. Tapping any entry adds it at once, with no category, quantity 1
		// and the often item's saved price.
		List<String> list = _getList(m_oftenitems, "item_name");
		
		new AlertDialog.Builder(ShoppingList.this)
		.setSingleChoiceItems(list.toArray(new String[0]), 0, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContentValues values = new ContentValues();
					values.put("item_name", m_oftenitems.get(which).get("item_name").toString());
					values.put("barcode", m_oftenitems.get(which).get("barcode"));
					values.put("category_id", "0");
					values.put("price", m_oftenitems.get(which).get("price").toString());
					values.put("qty", "1");
					values.put("amount", "0");
					values.put("done", "0");
					values.put("buy_date", "");
					m_dbadapter.insert("items", values);
					
					_refresh();
					
					dialog.dismiss();
				}
			})
		.show();
	}

	private void _addToCart() {
		// Price entry for item m_id, prefilled with its stored price when the row is found.
		EditText input = new EditText(this);
		input.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setText("");
		
		Cursor c = m_dbadapter.getItemById(m_id);
		if (c != null) {
			if (c.moveToFirst()) {
				input.setText(c.getString(c.getColumnIndex("price")));
			}
			
			c.close();
		}
		
		new AlertDialog.Builder(ShoppingList.this)
			.setTitle("Price ?")
			.setView(input)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Parsing only checks that the text is a number, and the text is stored as
						// typed. On non-numeric input the exception is swallowed and nothing is
						// saved. A valid price also sets done to "1", marking the item bought.
						Double.parseDouble(input.getText().toString());
						
						ContentValues values = new ContentValues();
						values.put("price", input.getText().toString());
						values.put("done", "1");
						m_dbadapter.update("items", values, m_id);
						
						_refresh();
						
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	private void _addToOften() {
		// Copies name, barcode and price of item m_id into a new oftens row, one row per call. It
		// then reloads m_oftenitems so the picker sees the new entry.
		Cursor c = m_dbadapter.getItemById(m_id);
		if (c != null && c.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("item_name", c.getString(c.getColumnIndex("item_name")));
			values.put("barcode", c.getString(c.getColumnIndex("barcode")));
			values.put("price", c.getString(c.getColumnIndex("price")));
			m_dbadapter.insert("oftens", values);
			
			String msg = getResources().getString(R.string.msg_often_item_add);
			// The message resource is a format string that takes the item name.
			msg = String.format(msg, values.getAsString("item_name"));
			Toast.makeText(ShoppingList.this, msg, Toast.LENGTH_SHORT).show();
			
			// reload oftens
			_loadOftens();
		}
	}

	private void _scanNewBarcode() {
		// scan for new barcode
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("scan_for", NEW_ITEM);
		editor.commit();

		_scanBarcode();
	}
	
	private void _scanBarcode() {
		// Starts the external scanner, whose result arrives in onActivityResult under
		// IntentIntegrator.REQUEST_CODE. Each caller writes "scan_for" first.
		new IntentIntegrator(ShoppingList.this).initiateScan();

	}
	
	private void _queryPriceByName() {
		// Looks up the current name of item m_id so the price query can search by that name.
		Cursor c = m_dbadapter.getItemById(m_id);
		c.moveToFirst();

		Intent it = new Intent(ShoppingList.this, QueryPrice.class);
		it.putExtra("query_target", m_id);
		it.putExtra("query_type", TsDbAdapter.QUERY_TYPE_ITEM_NAME);
		it.putExtra("query_value", c.getString(c.getColumnIndex("item_name")));
		c.close();
		startActivity(it);
	}
	
	private void _queryPriceByBarCode(String code) {
		Intent it = new Intent(ShoppingList.this, QueryPrice.class);
		// Sends the query twice over, under the query_* keys and under TARGET, TYPE and VALUE with
		// type "CODE". Both sets carry the same target and value.
		it.putExtra("query_target", m_id);
		it.putExtra("query_type", TsDbAdapter.QUERY_TYPE_BARCODE);
		it.putExtra("query_value", code);
		
		it.putExtra("TARGET", m_id);
		it.putExtra("TYPE", "CODE");
		it.putExtra("VALUE", code);
		
		startActivity(it);
	}

	private void _changeName() {
		Cursor c = m_dbadapter.getItemById(m_id);
		// The input is prefilled with the current name. Any text, including an empty string, is
		// saved on OK.
		c.moveToFirst();
		String item_name = c.getString(c.getColumnIndex("item_name"));
		c.close();
		
		final EditText input = new EditText(this);
		input.setText(item_name);
		input.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		input.setSingleLine();
		
		new AlertDialog.Builder(ShoppingList.this)
			.setTitle(R.string.title_change_name)
			.setView(input)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ContentValues values = new ContentValues();
						values.put("item_name", input.getText().toString());
						m_dbadapter.update("items", values, m_id);
						
						_refresh();
						
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	private void _changeCategory() {
		List<String> list = _getList(m_category, "category_name");
		// Preselects the tapped item's current category by finding its id string among the ids in
		// m_category. For example, m_category_id 3 matches the entry whose "_id" is "3". With no
		// match the index is -1, so no entry is checked.
		int index = _getList(m_category, "_id").indexOf(Long.toString(m_category_id));
		
		new AlertDialog.Builder(ShoppingList.this)
		.setSingleChoiceItems(list.toArray(new String[0]), index, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContentValues values = new ContentValues();
					// The which index maps to m_category because the names list was built from it
					// in the same order.
					values.put("category_id", m_category.get(which).get("_id").toString());
					m_dbadapter.update("items", values, m_id);
					
					_refresh();
					
					dialog.dismiss();
				}
			})
		.show();
	}
	
	private void _changeQty() {
		Cursor c = m_dbadapter.getItemById(m_id);
		c.moveToFirst();
		String item_qty = c.getString(c.getColumnIndex("qty"));
		c.close();
		
		final EditText input = new EditText(this);
		input.setText(item_qty);
		input.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		input.setSingleLine();
		// Numeric keyboard with decimals, so a fractional quantity such as 1.5 can be entered.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		new AlertDialog.Builder(ShoppingList.this)
			.setTitle(R.string.title_change_qty)
			.setView(input)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Same check as the price: non-numeric text throws, is swallowed and saves
						// nothing, while valid text is stored as typed.
						Double.parseDouble(input.getText().toString());
						
						ContentValues values = new ContentValues();
						values.put("qty", input.getText().toString());
						m_dbadapter.update("items", values, m_id);
						
						_refresh();
						
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	private void _deleteItem() {
		// Deletes the tapped row at once, with no confirmation, then reloads the list.
		m_dbadapter.delete("items", m_id);
		_refresh();
	}

	/**
	 * Takes one key from each map in order, so index i of the result matches index i of data. The
	 * value is converted with toString, so every map must hold the key.
	 */
	private List<String> _getList(List<? extends Map<String, ?>> data, String key) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			list.add(data.get(i).get(key).toString());
		}
		
		return list;
	}
	
	private boolean _checkPermission() {
		// Registered users always pass. Otherwise adding is allowed while getItemCount is under
		// 50: at 49 items one more add goes through, and at 50 the add is refused and the dialog
		// is shown.
		boolean permission = true;
		
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		
		if (!settings.getBoolean("authorized", false)) {
			// 非註冊版 50 以內才可去增加
			if (m_dbadapter.getItemCount() < 50) {
				permission = true;
			}
			else {
				permission = false;
			}
		}
		
		if (permission == false) {
			new AlertDialog.Builder(ShoppingList.this).setTitle(R.string.title_limitation)
			.setMessage(R.string.msg_limitation_items)
			.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// register
					Intent it = new Intent(ShoppingList.this, Register.class);
					startActivity(it);
					// Choosing upgrade opens Register and also finishes this screen.
					ShoppingList.this.finish();
				}
			})
			.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
		
		return permission;
	}
}
