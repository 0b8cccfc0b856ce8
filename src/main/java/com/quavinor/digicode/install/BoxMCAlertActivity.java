/*
 * Collects a master code through a custom in-app keyboard and returns it to the calling activity.
 * The boolean extra "newcode" picks the mode. For a new code, a confirmation field is shown and
 * both entries are checked before returning. Otherwise only the first field is shown and its text
 * is returned as is. A returned code goes under the extra "mcode" with result code 1, and the
 * screen finishes.
 */
package com.quavinor.digicode.install;

import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

public class BoxMCAlertActivity extends BoxCommon {

	private final String LOG_TAG = "BoxMCAlertActivity";

	private boolean isNewCode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		isNewCode = intent.getBooleanExtra("newcode", false);

		setContentView(R.layout.activity_box_mcode_alert);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.logo_header_back);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.right_slide_out);
			}
		});

		pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

		setBreadCrumbs(deviceReference);

		keyboard = new Keyboard(this, R.xml.keyboard);
		keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		keyboardView.setKeyboard(keyboard);
		// With preview off, pressed keys are not shown in a popup above the keyboard.
		keyboardView.setPreviewEnabled(false);
		keyboardView
				.setOnKeyboardActionListener(new DigocodeKeyboardActionListener());

		registerEditText(R.id.edMCode1);

		// The confirmation field is wired to the keyboard only for a new code; otherwise it is
		// hidden and never read.
		if (isNewCode) {
			registerEditText(R.id.edMCode2);
		} else {
			EditText edMCCode2 = (EditText) findViewById(R.id.edMCode2);

			if (edMCCode2 != null) {
				edMCCode2.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		EditText edMCCode1 = (EditText) findViewById(R.id.edMCode1);

		if (edMCCode1 != null) {
			final EditText ed = edMCCode1;

			// A Handler built with no arguments inside onResume posts to the main looper, so the
			// focus request runs on the UI thread half a second after each resume.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ed.requestFocusFromTouch();
				}
			}, 500);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.mnuOk) {

			Log.d(LOG_TAG, "OK BUTTON");

			EditText edMCCode1 = (EditText) findViewById(R.id.edMCode1);

			// IF IT IS THE MASTER CODE CHANGE SCREEN
			if (isNewCode) {

				EditText edMCCode2 = (EditText) findViewById(R.id.edMCode2);

				if (edMCCode1 != null && edMCCode2 != null) {

					// An entry is rejected if the two entries differ, if it is "00000" or "12345",
					// or if it is not exactly 5 characters. For example "54321" twice passes,
					// "1234" twice fails on length, and "12345" twice fails even though both
					// match.
					if (!edMCCode1.getText().toString()
							.equals(edMCCode2.getText().toString())
							|| edMCCode1.getText().toString().equals("00000")
							|| edMCCode1.getText().toString().equals("12345")
							|| edMCCode1.getText().toString().length() != 5) {

						new AlertDialog.Builder(this)
								.setTitle("ALERT")
								.setMessage(
										getApplicationContext().getResources()
												.getString(
														R.string.master_code_incorrect))
								.setPositiveButton(
										getResources().getString(R.string.ok2),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Only the dialog closes; the return below keeps the
												// activity open so the code can be entered again.
												dialog.cancel();
											}
										}).create().show();
						
						return true;
					}

					Intent returnIntent = new Intent();
					returnIntent.putExtra("mcode",
							((EditText) findViewById(R.id.edMCode1)).getText()
									.toString());
					// Result code 1 is RESULT_FIRST_USER, not RESULT_OK, so callers must test for
					// 1.
					setResult(1, returnIntent);

					finish();

				} else {
					// If either field is missing, the activity finishes without setResult, so the
					// caller gets the default RESULT_CANCELED and no code.
					finish();
				}
			} else {
				// Outside new-code mode the entry is returned unchecked, whatever its length,
				// empty text included.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mcode",
						((EditText) findViewById(R.id.edMCode1)).getText()
								.toString());
				setResult(1, returnIntent);

				finish();
			}
		}

		return true;
	}
	
	/**
	 * Replaces the inherited checkBleConnexion with an empty body, so calling it on this screen
	 * does nothing.
	 */
	@Override
	protected void checkBleConnexion() {	
	}
}
