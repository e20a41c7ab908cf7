/*
 * Asks for a password and checks it against the MD5 hash stored in the "TapShopPrefs" preferences
 * under "PASSWD". On a match it finishes with RESULT_OK and an "authorized" extra set to true; on
 * a mismatch it shows an error dialog and stays open. Cancel also finishes with RESULT_OK but
 * without extras, so callers must test the extra rather than the result code.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Password extends Activity {

    // Class Variables
	private static final String TAG = Password.class.getSimpleName();

    // Instance Variables
    private TsDbAdapter m_dbadapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.password);

        m_dbadapter=new TsDbAdapter(this);
        m_dbadapter.open();

        Button btn_ok = (Button) findViewById(R.id.btn_ok);
	    btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no stored hash the default is an empty string, which is then compared
                // against the hash of whatever was typed.
                SharedPreferences prefs = getSharedPreferences("TapShopPrefs", 
                    Context.MODE_PRIVATE);
                String md5 = prefs.getString("PASSWD", "");
                EditText edtPasswd = (EditText) findViewById(R.id.edt_password);
            	// Hashes the entered text with the database adapter's md5 so it can be compared
            	// against the stored hash.
            	String pass = m_dbadapter.md5(edtPasswd.getText().toString());
            	// compareTo returning 0 means the two hash strings are equal character for
            	// character.
            	if (md5.compareTo(pass) == 0) {
            		Intent it = new Intent();
            		Bundle extra = new Bundle();
            		extra.putBoolean("authorized", true);
            		it.putExtras(extra);
            		setResult(RESULT_OK, it);
            		finish();
            	}
            	else {
            		new AlertDialog.Builder(Password.this)
                    .setMessage(R.string.msg_password_failure)
                    .setPositiveButton(R.string.btn_ok, 
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        }
                    })
                    .show();
            	}
            }        	
        });	    
        
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
	    btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// No intent is passed here, so the caller sees RESULT_OK with no "authorized"
            	// flag.
            	setResult(RESULT_OK, null);
        		finish();
            }        	
        });	    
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
    
    
}
