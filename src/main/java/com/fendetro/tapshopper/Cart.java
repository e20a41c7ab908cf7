/*
 * An Android screen that shows the cart: item rows from the database grouped under their
 * categories, with a running total and a store name field. onCreate builds a number format from
 * the saved decimal digits, opens the database adapter and fills m_groupData and m_childData. The
 * expandable list adapter renders those two lists, and after any edit to an item row _refresh
 * reloads them and notifies it. Tapping an item records its id in m_id and opens an action dialog
 * whose handlers all act on that id. Checkout writes a purchase row and marks the cart checked
 * out, then offers to save the store and to pass the amount to another app by intent.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cart extends Activity {
	/**
	 * Supplies the decimal zeros for the price pattern; onCreate takes the first "digits"
	 * characters, so up to twelve decimal places can be requested.
	 */
	private static final String ZEROES = "000000000000";
	private static final String TAG = Cart.class.getSimpleName();
	
	private TsDbAdapter m_dbadapter;
	/**
	 * One map per displayed category group; entry n here matches child list n in m_childData,
	 * because _loadData always adds the two together.
	 */
	private List<Map<String, String>> m_groupData = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> m_childData = new ArrayList<List<Map<String, String>>>();
	private TapShopper.ItemExpandableListAdapter m_adapter;
	/**
	 * Id of the item last tapped in the list; every action method reads it, so it must be set
	 * before the action dialog appears.
	 */
	private long m_id = 0;
	private ArrayList<String> m_stores = new ArrayList<String>();
	private ArrayAdapter<String> m_acadapter;
	
	/**
	 * Unformatted sum of price times qty over every loaded item; _loadData resets it and rebuilds
	 * it.
	 */
	private double m_total;
	private NumberFormat m_nf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		// Number of decimal places shown for prices and totals; 0, the default, shows whole
		// numbers only.
		int digits = settings.getInt("digits", 0);
		String format = "#,###,##0";
		// For example, digits 2 gives "#,###,##0.00", so 1234.5 displays as "1,234.50", while
		// digits 0 keeps "#,###,##0" and shows "1,234".
		if (digits > 0)
			format += "." + ZEROES.substring(0, digits);
		m_nf = new DecimalFormat(format);
		
		m_dbadapter = new TsDbAdapter(this);
		m_dbadapter.open();
		// Data must be loaded after setContentView, because _loadData writes the total into
		// tv_total, and before the adapter is built, so the list starts out filled.
		_loadData();
		
		ExpandableListView lv_items = (ExpandableListView) findViewById(R.id.elv_items);
		
		// The adapter holds the same list objects that _loadData clears and refills, which is why
		// a later notifyDataSetChanged is enough to redraw.
		m_adapter = new TapShopper.ItemExpandableListAdapter(
			            this,
			            m_groupData,
			            R.layout.list_item_parent,
			            new String[] { "category_name" },
			            new int[] { R.id.txt_category },
			            m_childData,
			            R.layout.list_item_child,
			            new String[] {"item_name", "price", "qty", "amount"},
			            new int[] { R.id.txt_name, R.id.txt_price,
			            			R.id.txt_qty, R.id.txt_amount }
			        );
		
		lv_items.setAdapter(m_adapter);
		
		lv_items.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The "_id" value comes from the column copy in _loadData, so the child map must
				// keep that key for this parse to work.
				m_id = Long.parseLong(m_childData.get(groupPosition).get(childPosition).get("_id"));

				String[] _actions = getResources().getStringArray(R.array.cart_actions);
				new AlertDialog.Builder(Cart.this)
				.setItems(_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Case numbers are positions in R.array.cart_actions, so that array's
						// order must match these six cases.
						switch (which) {
						case 0:
							_changeName();
							break;
						case 1:
							_changePrice();
							break;
						case 2:
							_changeQty();
							break;
						case 3:
							_addToOften();
							break;
						case 4:
							_cancelItem();
							break;
						case 5:
							_deleteItem();
							break;
						}
						dialog.dismiss();
					}
				})
				.show();
				
				return false;
			}
		});
		
		// Every group starts out expanded so all cart items are visible at once.
		for (int i=0; i<m_groupData.size(); i++)
			lv_items.expandGroup(i);
		
		Button btn_store = (Button) findViewById(R.id.btn_store);
		btn_store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores are reloaded on each tap so the picker includes any store saved at
				// checkout since the screen opened.
				_loadStores();
				new AlertDialog.Builder(Cart.this)
					.setSingleChoiceItems(m_stores.toArray(new String[0]),
										  0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AutoCompleteTextView edt_store = (AutoCompleteTextView) findViewById(R.id.edt_store);
							// Choosing a store fills the store field, the same field checkout
							// reads as the place of purchase.
							edt_store.setText(m_stores.get(which).toString());
							dialog.dismiss();
						}
					})
					.show();
			}
		});
		
		// The suggestion adapter wraps m_stores itself, so _loadStores refills that list in place
		// and notifies the adapter rather than building a new one.
		m_acadapter = new ArrayAdapter<String>(this,
										android.R.layout.simple_dropdown_item_1line,
										m_stores);
		
		AutoCompleteTextView edt_store = (AutoCompleteTextView)findViewById(R.id.edt_store);
		edt_store.setAdapter(m_acadapter);
		
		// This must run after m_acadapter is created, because _loadStores calls
		// notifyDataSetChanged on it.
		_loadStores();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up item changes made on other screens while this one was
		// paused.
		_refresh();
	}
	
	@Override
	protected void onDestroy() {
		// The database adapter opened in onCreate is closed here, before the superclass finishes
		// teardown.
		m_dbadapter.close();
		
		super.onDestroy();
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cart, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		SharedPreferences settings = getSharedPreferences("TapShopPrefs", 0);
		
		switch (menu.getItemId()) {
		case R.id.checkout:
			// Checkout proceeds only when at least one group holds items; an empty cart makes the
			// menu item do nothing.
			if (m_childData.size() > 0) {
				final AutoCompleteTextView edt_store = (AutoCompleteTextView)findViewById(R.id.edt_store);
				// A blank or whitespace-only store name stops checkout with a toast, and nothing
				// is written.
				if (edt_store.getText().toString().trim().compareTo("") == 0) {
					Toast.makeText(this, "Please input where to buy.", Toast.LENGTH_SHORT).show();
					break;
				}
				
				TextView view = (TextView)findViewById(R.id.tv_total);
				// The same formatted date, such as "2000-01-31" in yyyy-MM-dd form, goes into the
				// list row and into setCheckout.
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		        final Calendar today = Calendar.getInstance();
		        today.setTime(new Date());
		        final ContentValues values = new ContentValues();
				values.put("buy_date", df.format(today.getTime()));
				values.put("place", edt_store.getText().toString().trim());
				values.put("amount", m_total);
				// The id returned for the new "lists" row links the checked-out items through
				// setCheckout and is later sent to the other app as SOURCE_ID.
				final long list = m_dbadapter.insert("lists", values);
				m_dbadapter.setCheckout(df.format(today.getTime()), list);
				
				// The save-store prompt appears only for a name not yet recorded, so known stores
				// are not inserted twice.
				if (!m_dbadapter.isExistsStoreByName(edt_store.getText().toString().trim())) {
					new AlertDialog.Builder(this)
						.setTitle(R.string.title_record_store)
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The place is read before values.clear(), because
										// clearing removes it from the shared ContentValues.
										String store = values.getAsString("place");
										values.clear();
										values.put("store_name", store);
										m_dbadapter.insert("stores", values);
										dialog.dismiss();
									}
						})
						.setNegativeButton(R.string.btn_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									} })
						.show();
				}

				
				new AlertDialog.Builder(this)
					.setTitle(R.string.title_record_transaction)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The record request is sent by action string rather than by
									// class; if no installed app handles it,
									// startActivityForResult throws ActivityNotFoundException and
									// the install prompt is shown instead.
									Intent intent = new Intent("com.fendetro.tappmt.RECORD");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("MODE", Activity.RESULT_OK);
									intent.putExtra("ACTION", R.id.record);
									intent.putExtra("SOURCE", getPackageName());
									intent.putExtra("SOURCE_ID", list);
									TsDbAdapter.log(TAG, "total ---> " + values.getAsString("amount"));
									// AMOUNT is the unformatted m_total stored at checkout, not
									// the display text shown in tv_total.
									intent.putExtra("AMOUNT", values.getAsDouble("amount"));
									intent.putExtra("PLACE", values.getAsString("place"));
									
									try {
										startActivityForResult(intent, 0);
									}
									catch (ActivityNotFoundException anfe) {
										showDownloadDialog(Cart.this, "Install Tap Money Tracker",
												   "This function requires Tap Money Tracker."
												   + "Would you like to install it?", "Yes", "No");
								    }
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								} })
					.show();

				// The cart is reloaded right away, without waiting for either dialog, so the
				// screen reflects the checkout that was just written.
				_refresh();
			}
			break;
		case R.id.settings: {
			Intent it = new Intent(this, Settings.class);
			startActivity(it);
			break; }
		case R.id.backup:
			// Backup runs only when the "authorized" preference is true; otherwise the dialog
			// offers to open the Register screen.
			if (settings.getBoolean("authorized", false)) {
				m_dbadapter.backup();
			} else {
				new AlertDialog.Builder(this)
					.setTitle(R.string.title_limitation)
					.setMessage(R.string.msg_limitation_backup)
					.setPositiveButton(R.string.btn_upgrade,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(Cart.this, Register.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.show();
				}
			break;
		case R.id.restore:
			if (settings.getBoolean("authorized", false)) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.title_restore_alert)
					.setMessage(R.string.msg_restore_alert)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// After a restore the database contents have changed, so the
									// list and total are rebuilt at once.
									m_dbadapter.restore();
									_refresh();
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.show();
			} else {
				new AlertDialog.Builder(this)
					.setTitle(R.string.title_limitation)
					.setMessage(R.string.msg_limitation_restore)
					.setPositiveButton(R.string.btn_upgrade,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(Cart.this, Register.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.show();
			}
			
			break;
		case R.id.about:
			View vw = LayoutInflater.from(this).inflate(R.layout.about, null);
			TextView tv_version = (TextView)vw.findViewById(R.id.tv_version);
			// If the package info lookup fails, the exception is ignored and the version text
			// keeps the layout's default.
			try {
				tv_version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			}
			catch (Exception e) { }
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle("About")
				.setView(vw)
				.setPositiveButton(R.string.btn_register,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent it = new Intent(Cart.this, Register.class);
								startActivity(it);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.btn_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
			
			alert.show();
			break;
		}
		
		// Each handled case breaks and still falls through to the superclass, whose result is
		// returned.
		return super.onOptionsItemSelected(menu);
	}
	
	/**
	 * This is static and takes the activity as an argument, so the dialog and the store search
	 * launch from whatever activity is passed in.
	 */
	private static void showDownloadDialog(Activity activity, String stringTitle, String stringMessage, String stringButtonYes, String stringButtonNo)
	{
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(stringTitle);
		downloadDialog.setMessage(stringMessage);
		downloadDialog.setPositiveButton(stringButtonYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// This searches the store app for the package of the required app. Where no store
				// app can handle the URI, nothing opens.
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
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		
		downloadDialog.show();
	}
	
	private void _saveData() {
		
	}
	
	/**
	 * Builds the "Uncategorized" group from category 0 first, then one group per category from
	 * getCategories, skipping any category with no cart items. Each child map copies every
	 * TsDbAdapter.Items.FIELDS column as text, then replaces "price" with its formatted value and
	 * adds a formatted "amount". For example, price 2.5 and qty 3 give an amount of 7.5, shown as
	 * "7.50" with two digits, and 7.5 is added to m_total.
	 */
	private void _loadData() {
		m_groupData.clear();
		m_childData.clear();
		// The total is zeroed here because each refresh adds every item again; without this it
		// would keep growing.
		m_total = 0d;
		
		int i;
		Cursor c_child = m_dbadapter.getCartByCategory(0);
		Map<String, String> curChildMap;
		List<Map<String, String>> children;
		double amount;
		if (c_child.moveToFirst()) {
			Map<String, String> curGroupMap = new HashMap<String, String>();
			m_groupData.add(curGroupMap);
			// Group id "0" marks the uncategorized bucket, matching the 0 passed to
			// getCartByCategory above.
			curGroupMap.put("_id", "0");
			curGroupMap.put("category_name", getResources().getString(R.string.caption_uncategory));
			children = new ArrayList<Map<String, String>>();
			
			while (true) {
				curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				for (i=0; i<TsDbAdapter.Items.FIELDS.length; i++) {
					curChildMap.put(TsDbAdapter.Items.FIELDS[i],
								    c_child.getString(c_child.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
				}
				// The amount is computed from the raw cursor doubles before "price" is overwritten
				// with formatted text, so rounding only affects what is displayed.
				amount = c_child.getDouble(c_child.getColumnIndex("price")) *
						 c_child.getDouble(c_child.getColumnIndex("qty"));
				curChildMap.put("price", m_nf.format(c_child.getDouble(c_child.getColumnIndex("price"))));
				curChildMap.put("amount", m_nf.format(amount));
				
				m_total += amount;
				
				if (!c_child.moveToNext())
					break;
			}		
			
			m_childData.add(children);
		}
		// The uncategorized cursor is closed before c_child is reused for each category below.
		c_child.close();

		Cursor c = m_dbadapter.getCategories();
		if (c.moveToFirst()) {
			while (true) {
				// One cart query runs per category, and its cursor is closed at the end of each
				// pass whether or not it had rows.
				c_child = m_dbadapter.getCartByCategory(c.getLong(c.getColumnIndex("_id")));
				if (c_child.moveToFirst()) {
					Map<String, String> curGroupMap = new HashMap<String, String>();
					m_groupData.add(curGroupMap);
					curGroupMap.put("_id", c.getString(c.getColumnIndex("_id")));
					curGroupMap.put("category_name", c.getString(c.getColumnIndex("category_name")));
					
					children = new ArrayList<Map<String, String>>();
					
					while (true) {
						curChildMap = new HashMap<String, String>();
						children.add(curChildMap);
						for (i=0; i<TsDbAdapter.Items.FIELDS.length; i++) {
							curChildMap.put(TsDbAdapter.Items.FIELDS[i],
										    c_child.getString(c_child.getColumnIndex(TsDbAdapter.Items.FIELDS[i])));
						}
						amount = c_child.getDouble(c_child.getColumnIndex("price")) *
								 c_child.getDouble(c_child.getColumnIndex("qty"));
						curChildMap.put("price", m_nf.format(c_child.getDouble(c_child.getColumnIndex("price"))));
						curChildMap.put("amount", m_nf.format(amount));
						
						m_total += amount;

						if (!c_child.moveToNext())
							break;
					}		
					
					m_childData.add(children);
					
				}
				c_child.close();
				
				if (!c.moveToNext())
					break;
			}
		}
		c.close();

		TextView tv_total = (TextView)findViewById(R.id.tv_total);
		// The total is formatted with the same pattern as the rows, so its decimal places match
		// the prices.
		tv_total.setText(m_nf.format(m_total));
	}
	
	private void _loadStores() {
		// The store list is cleared first so repeated loads don't duplicate names.
		m_stores.clear();
		Cursor c = m_dbadapter.getStores();
		if (c.moveToFirst()) {
			while (true) {
				m_stores.add(c.getString(c.getColumnIndex("store_name")));
	
				if (!c.moveToNext())
					break;
			}		
		}
		c.close();
		// Notifying is needed because m_stores is the adapter's backing list and was changed
		// behind its back.
		m_acadapter.notifyDataSetChanged();		
	}

	private void _changeName() {
		// The current name is read from the database, not from the list map, to prefill the
		// editor.
		Cursor c = m_dbadapter.getItemById(m_id);
		c.moveToFirst();
		String item_name = c.getString(c.getColumnIndex("item_name"));
		c.close();

		
		final EditText input = new EditText(Cart.this);
		input.setText(item_name);
		input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setSingleLine();

		new AlertDialog.Builder(Cart.this)
				.setTitle(R.string.title_change_name)
				.setView(input)
				.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Any exception thrown during the update is caught and ignored, so
								// the item keeps its old name.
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
				.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
						}).show();
	}
	
	private void _changePrice() {
		Cursor c = m_dbadapter.getItemById(m_id);
		c.moveToFirst();
		// The raw stored price is used as the starting text, not the formatted display value, so
		// no thousands separators appear in the editor.
		String item_price = c.getString(c.getColumnIndex("price"));
		c.close();

		
		final EditText input = new EditText(Cart.this);
		input.setText(item_price);
		input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_NUMBER | 
					       InputType.TYPE_NUMBER_FLAG_DECIMAL);

		new AlertDialog.Builder(Cart.this)
				.setTitle("Change Price")
				.setView(input)
				.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									// The parse result is discarded; its job is to throw on empty
									// or non-numeric text, which skips the update. The text itself
									// is then stored as entered.
									Double.parseDouble(input.getText().toString());
									
									ContentValues values = new ContentValues();
									values.put("price", input.getText().toString());
									m_dbadapter.update("items", values, m_id);
									_refresh();									
									dialog.dismiss();
								} catch (Exception e) {
								}
							}
						})
				.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
						}).show();
	}
	
	private void _changeQty() {
		Cursor c = m_dbadapter.getItemById(m_id);
		c.moveToFirst();
		// The raw stored quantity is used as the editor's starting text.
		String item_qty = c.getString(c.getColumnIndex("qty"));
		c.close();

		
		final EditText input = new EditText(Cart.this);
		input.setText(item_qty);
		input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_NUMBER | 
					       InputType.TYPE_NUMBER_FLAG_DECIMAL);

		new AlertDialog.Builder(Cart.this)
				.setTitle("Change Qty")
				.setView(input)
				.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									// As with price, this parse only checks the input; text that
									// fails to parse leaves qty unchanged, and valid text is
									// stored as typed.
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
				.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
						}).show();
	}
	
	/**
	 * Copies the tapped item's name, barcode and price into "oftens" and confirms with a toast. It
	 * does not refresh the cart, because no item row changes.
	 */
	private void _addToOften() {
		Cursor c = m_dbadapter.getItemById(m_id);
		if (c != null) {
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("item_name", c.getString(c.getColumnIndex("item_name")));
				values.put("barcode", c.getString(c.getColumnIndex("barcode")));
				values.put("price", c.getString(c.getColumnIndex("price")));
				
				m_dbadapter.insert("oftens", values);
				
	    		String msg = getResources().getString(R.string.msg_often_item_add);
	    		// The resource string is used as a format pattern, with the item name as its
	    		// single argument.
	    		msg = String.format(msg, values.getAsString("item_name"));
	    		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			c.close();
		}			
	}
	
	private void _cancelItem() {
		ContentValues values = new ContentValues();
		// Sets the item's done flag to "0" and then reloads, so the cart shows the item's new
		// state.
		values.put("done", "0");
		
		m_dbadapter.update("items", values, m_id);
		_refresh();
	}
	
	private void _deleteItem() {
		// The row is removed by id, and the reload drops it from both the list and the total.
		m_dbadapter.delete("items", m_id);
		_refresh();
	}

	/**
	 * Reloading before notifying matters: the adapter reads the refilled lists, and the total text
	 * is updated inside _loadData.
	 */
	protected void _refresh() {
		_loadData();
		m_adapter.notifyDataSetChanged();
	}
}
