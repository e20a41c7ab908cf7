/*
 * Shows a registration screen where a user can unlock the app by sending a name and code to a
 * remote server, or open a purchase page in a browser. onCreate derives a numeric device code from
 * the package name and the phone's device id, restores any saved authorization from the
 * TapShopPrefs preferences, and wires the buttons. The register button checks connectivity, shows
 * a modal progress dialog and starts doRegister on a new thread. That thread posts the form,
 * writes the authorized flag on success and dismisses the dialog. The dialog's dismiss listener
 * then rereads the flag, so the preferences are the only channel by which the result reaches the
 * UI.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class Register extends Activity {
	/**
	 * Used in this class only for its md5 helper when building the device code.
	 */
	private TsDbAdapter m_dbadapter;
	/**
	 * Created by the register click before the worker thread starts, and dismissed from that
	 * thread; doRegister relies on it being set by then.
	 */
	private ProgressDialog m_dlg;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        TextView tv_authorized  = (TextView)findViewById(R.id.tv_authorized); 
        TextView tv_version     = (TextView)findViewById(R.id.tv_version);
        TextView tv_device      = (TextView)findViewById(R.id.tv_device);
        EditText edt_name       = (EditText)findViewById(R.id.edt_name);
        EditText edt_code       = (EditText)findViewById(R.id.edt_code);
        Button btn_register     = (Button)findViewById(R.id.btn_save);
        Button btn_purchase     = (Button)findViewById(R.id.btn_purchase);

        // The version name is only shown as a label, so any lookup failure is swallowed and the
        // view keeps its layout text.
        try {
            tv_version.setText("Version " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (Exception e) {}
    
        m_dbadapter = new TsDbAdapter(this);
        
        TelephonyManager tManager     = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String           uid          = tManager.getDeviceId();
        // The hash input is the package name, an at sign and the device id, so the same phone gets
        // a different code for each package.
        String           device_code  = m_dbadapter.md5( this.getPackageName() + "@" + uid );
        
        TsDbAdapter.log("Register", "MD5 length --> " + device_code.length());
        TsDbAdapter.log("Register", "MD5 --> " +device_code);
        
        // map hex letters to digits so the device code is numeric
        device_code = device_code.replace('a', '0');
        device_code = device_code.replace('b', '1');
        device_code = device_code.replace('c', '2');
        device_code = device_code.replace('d', '3');
        device_code = device_code.replace('e', '4');
        device_code = device_code.replace('f', '5');

        // If md5 returns 32 lowercase hex characters, skipping the first 17 leaves 15, all digits
        // after the mapping above; for example a hash ending in 9fa0c shows as ending in 95002.
        // This displayed text is read back later as the device value for both purchase and
        // registration.
        tv_device.setText(device_code.substring(17));
        
    	SharedPreferences settings = getSharedPreferences( "TapShopPrefs", 0);

    	// A missing key counts as not authorized.
    	boolean is_authorized = settings.getBoolean("authorized", false);
    	
    	if (is_authorized) {
    		edt_name.setText(settings.getString("auth_name", ""));
    		edt_code.setText(settings.getString("auth_code", ""));
    		// Only the authorized branch locks the controls; otherwise the layout's default states
    		// stay in place.
    		_setControls(is_authorized);
    	}
    	else
    	{
    		edt_name.setText("");
    		edt_code.setText("");
    	}
    	
        btn_register.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	ConnectivityManager mConnMgr =
            		(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            	// If neither queried network is connected, a toast is shown and no dialog or
            	// thread is started.
            	if ((mConnMgr.getNetworkInfo(0).getState() != NetworkInfo.State.CONNECTED) &&
            		(mConnMgr.getNetworkInfo(1).getState() != NetworkInfo.State.CONNECTED))
            	{
            		Toast.makeText(Register.this, R.string.msg_internet_failure, Toast.LENGTH_SHORT).show();
            		return;
            	}
        		TsDbAdapter.log("Register", "show progress");
        		// The dialog is indeterminate and not cancelable, so the user waits until
        		// doRegister dismisses it.
        		m_dlg = ProgressDialog.show(Register.this, 
        				getResources().getString(R.string.title_wait),
        				getResources().getString(R.string.msg_register),
        				true, false);
        		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
				    	SharedPreferences settings = getSharedPreferences( "TapShopPrefs", 0);
				    	// Success is read back from the preferences rather than passed from the
				    	// worker, so this relies on doRegister committing before it dismisses;
				    	// every failure path leaves the stored flag unchanged.
				    	boolean is_authorized = settings.getBoolean("authorized", false);
						_setControls(is_authorized);
						
						boolean bResult = is_authorized;
						if (bResult) {
							Toast.makeText(Register.this, R.string.msg_register_success, Toast.LENGTH_LONG).show();
						} 
						else {
							Toast.makeText(Register.this, R.string.msg_register_failure, Toast.LENGTH_LONG).show();
						}
					}
				});
        		TsDbAdapter.log("Register", "doRegister");
        		new Thread(doRegister).start();
            }
        });
        
        btn_purchase.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	TextView tv_device = (TextView)findViewById(R.id.tv_device);
                // The purchase page receives the package name and the displayed device code as
                // query parameters.
                Uri uri = Uri.parse("http://android.vendor.example/purchase_m1.php?package=" + 
                		getPackageName() + "&device=" + tv_device.getText().toString()); 
                Intent it = new Intent(Intent.ACTION_VIEW, uri); 
                startActivity(it);
            }
        });        
        
        Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
    }
    
    /**
     * Passing true disables and unfocuses both text fields and hides the status label and both
     * action buttons; passing false only re-enables the fields and does not make anything visible
     * again.
     */
    private void _setControls(boolean is_authorized) {
        TextView tv_authorized  = (TextView)findViewById(R.id.tv_authorized); 
        EditText edt_name       = (EditText)findViewById(R.id.edt_name);
        EditText edt_code       = (EditText)findViewById(R.id.edt_code);
        Button btn_register     = (Button)findViewById(R.id.btn_save);
        Button btn_purchase     = (Button)findViewById(R.id.btn_purchase);
    	
		edt_name.setEnabled(!is_authorized);
		edt_name.setClickable(!is_authorized);
		edt_name.setFocusable(!is_authorized);
		edt_code.setEnabled(!is_authorized);
		edt_code.setClickable(!is_authorized);
		edt_code.setFocusable(!is_authorized);
		
		if (is_authorized) {
			tv_authorized.setVisibility(View.INVISIBLE);
			btn_register.setVisibility(View.GONE);
			btn_purchase.setVisibility(View.GONE);
		}
    }
    
    /**
     * Runs on the thread started by the register click. It posts four form fields encoded as
     * UTF-8, and only on HTTP 200 reads the whole body and compares it with fixed result codes.
     * Every path ends by dismissing m_dlg, which triggers the dismiss listener on the UI side.
     */
    private Runnable doRegister = new Runnable()
    {
        public void run() {
    		TsDbAdapter.log("Register", "doRegister on new thread");

    		//get views
    		TextView tv_device   = (TextView)findViewById(R.id.tv_device);
            EditText edt_name    = (EditText)findViewById(R.id.edt_name);
            EditText edt_code    = (EditText)findViewById(R.id.edt_code);
          
            String server_URL = "http://android.vendor.example/register.php";
            
            //Create a new HttpClient and Post Header
    		TsDbAdapter.log("Register", "Create a new HttpClient and Post Header");
            HttpClient httpclient = new DefaultHttpClient();
           	HttpPost httppost = new HttpPost(server_URL);
           	
            // Any ClientProtocolException or IOException from here on is caught below and ends the
            // same way as a failed registration.
            try {
                //Add the form fields
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("software", getPackageName()));
                nameValuePairs.add(new BasicNameValuePair("device", tv_device.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("name", edt_name.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("code", edt_code.getText().toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            
                //Execute HTTP Post Request
        		TsDbAdapter.log("Register", "Execute HTTP Post Request");
                HttpResponse response = httpclient.execute(httppost);
            	
        		TsDbAdapter.log("Register", "Response Code --> " + response.getStatusLine().getStatusCode());
                
                //read inputstream
                if (response.getStatusLine().getStatusCode() == 200)
                {
            		TsDbAdapter.log("Register", "Read response text");
                	String response_text;
                	InputStream is = response.getEntity().getContent();
                	// The body is copied in 1024-byte chunks into a growable buffer until read
                	// returns -1, then decoded as UTF-8 in one step.
                	byte[] data = new byte[1024];
                	int read;
                	ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                	while( (read = is.read(data)) != -1 )
                		baf.append(data, 0, read);
                	response_text = new String(baf.toByteArray(), "UTF-8");
                	
                	// Only the text after the first three characters is compared with the result
                	// codes, and each comparison is an exact match on that remainder.
                	response_text = response_text.substring(3);
            		TsDbAdapter.log("Register", "response code ---> " + response_text);
            		
                	// response code 10000 - registered successfully
                	if (response_text.compareTo("10000")==0)
                	{
                        // The name and code are stored with the flag so onCreate can refill and
                        // lock the fields next time; commit runs before dismiss so the listener
                        // sees the new value.
                        SharedPreferences.Editor editor = getSharedPreferences("TapShopPrefs", 0).edit();
                        editor.putBoolean("authorized", true);
                		editor.putString("auth_name", edt_name.getText().toString());
                		editor.putString("auth_code", edt_code.getText().toString());
                        editor.commit();
                		m_dlg.dismiss();
                		return;
                	}
                	else if ((response_text.compareTo("40001")==0) ||
                    		(response_text.compareTo("40002")==0)) {
                	}
                	else if (response_text.compareTo("40003")==0) {
                	}
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Reached for non-200 statuses, unmatched bodies and caught exceptions.
            m_dlg.dismiss();
    	}
    };
}
