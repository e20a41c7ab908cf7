/*
 * Lets the user turn password protection on or off and set the password, storing the choice and an
 * md5 of the password in the TapShopPrefs preferences. The toggle only shows or hides the two
 * password fields, and nothing is saved until OK is pressed. OK either commits and closes the
 * screen or, when protection is on and the password is blank or not confirmed, shows an alert and
 * saves nothing.
 */
package com.fendetro.tapshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

public class Security extends Activity {

	private static final String TAG = Security.class.getSimpleName();
	/**
	 * Used only for its md5 helper when storing the password.
	 */
	private TsDbAdapter m_dbadapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security);

		m_dbadapter = new TsDbAdapter(this);
		SharedPreferences settings = getSharedPreferences(
				"TapShopPrefs", 0);

		// Defaults to false, so the password fields start hidden on first use.
		boolean secu_enabled = settings.getBoolean("SECURITY_ENABLED", false);
		ToggleButton btnSecurity = (ToggleButton) findViewById(R.id.btn_security);
		btnSecurity.setChecked(secu_enabled);
		btnSecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton btn = (ToggleButton) v;

				EditText edtPasswd = (EditText) findViewById(R.id.edt_password);
				EditText edtConfirm = (EditText) findViewById(R.id.edt_confirm);

				if (btn.isChecked()) {
					edtPasswd.setVisibility(View.VISIBLE);
					edtConfirm.setVisibility(View.VISIBLE);
				} else {
					edtPasswd.setVisibility(View.INVISIBLE);
					edtConfirm.setVisibility(View.INVISIBLE);
				}
			}
		});

		EditText edtPasswd = (EditText) findViewById(R.id.edt_password);
		EditText edtConfirm = (EditText) findViewById(R.id.edt_confirm);

		if (!secu_enabled) {
			edtPasswd.setVisibility(View.INVISIBLE);
			edtConfirm.setVisibility(View.INVISIBLE);
		}

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Save Setting
				SharedPreferences settings = getSharedPreferences(
						"TapShopPrefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				ToggleButton btnSecurity = (ToggleButton) findViewById(R.id.btn_security);
				// This value is persisted only when one of the commit calls below runs.
				editor.putBoolean("SECURITY_ENABLED", btnSecurity.isChecked());

				EditText edtPasswd = (EditText) findViewById(R.id.edt_password);
				EditText edtConfirm = (EditText) findViewById(R.id.edt_confirm);

				if (btnSecurity.isChecked()) {
					// A blank password is rejected; the editor is dropped without commit, so the
					// toggle state is not saved either and the screen stays open.
					if (edtPasswd.getText().toString().length() == 0) {
						new AlertDialog.Builder(Security.this)
								.setMessage("Password can not blank.")
								.setPositiveButton(
										R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					} else {
						// An exact string comparison; the confirmation text is what gets hashed,
						// and it equals the password at this point.
						if (edtPasswd.getText().toString()
								.compareTo(edtConfirm.getText().toString()) == 0) {
							String md5 = m_dbadapter.md5(edtConfirm.getText()
									.toString());
							// Only the hash is stored, under the PASSWD key.
							editor.putString("PASSWD", md5);
							editor.commit();
							Security.this.finish();
						} else {
							new AlertDialog.Builder(Security.this)
									.setMessage("Password not match.")
									.setPositiveButton(
											R.string.btn_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						}
					}
				} else {
					// Turning protection off saves the flag but leaves any earlier PASSWD value in
					// place.
					editor.commit();
					Security.this.finish();
				}
			}
		});

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Security.this.finish();
			}
		});
	}
}
