/*
 * Creates a new virtual box from a name and a reference the user can edit. onCreate prefills the
 * reference with a new one from FileConnector. Choosing OK starts SaveTask, which reads both
 * fields on the UI thread and builds a BoxDevice. On a worker thread it stores the box's info,
 * timers and initial settings, then the screen closes.
 */
package com.quavinor.digicode.install;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.FileConnector;

public class BoxInfosEditActivity extends BoxCommon {

	private final String LOG_TAG = "BoxInfosEditActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_box_infos_edit);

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

		EditText edReference = (EditText) findViewById(R.id.edReference);
				
		// The prefilled reference can still be changed; whatever the field holds when OK is
		// pressed is what gets saved.
		if (edReference != null) {
			
			FileConnector connector = new FileConnector(this);			
			edReference.setText(connector.getNewVirtualBoxReference());
		}
		
		pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

		setBreadCrumbs(deviceReference);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each press of OK starts a separate SaveTask.
		if (item.getItemId() == R.id.mnuOk) {

			Log.d(LOG_TAG, "OK BUTTON");
			
			// The thread pool keeps the save from queuing behind other tasks on the serial default
			// executor used from Honeycomb on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SaveTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new SaveTask().execute();
			}
		}

		// Returns true for every item, so no selection reaches the superclass handling.
		return true;
	}

	private class SaveTask extends AsyncTask<Void, Void, Boolean> {

		String boxName;
		String boxRef;
		
		@Override
		protected void onPreExecute() {

			if (pbLoader != null)
				pbLoader.setVisibility(View.VISIBLE);
			
			// The views are read here on the UI thread so doInBackground never touches them. A
			// missing view leaves boxName or boxRef null, and that null goes into the BoxDevice.
			EditText edBoxName = (EditText) findViewById(R.id.edBoxName);
			
			if (edBoxName != null) {
				boxName = edBoxName.getText().toString();
			}
			
			EditText edReference = (EditText) findViewById(R.id.edReference);
			
			if (edReference != null) {
				boxRef = edReference.getText().toString();
			}
			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			BoxDevice device = new BoxDevice(boxName, boxRef);
			
			FileConnector connector = new FileConnector(BoxInfosEditActivity.this);			
			connector.saveVirtualBoxInfo(device);
			// The new box starts with the default timers the device was built with.
			connector.saveVirtualBoxTimers(device);
			
			
			// These fixed two-character settings are applied only after the info and timers were
			// saved, then written through a new FileConnector.
			device.setMaincodeRelay1("AB");
			device.setMaincodeRelay2("13");
			device.setMaincodeRelay3("45");
			device.setNbTerms("05");
			device.setSoundSignal("01");
			new FileConnector(BoxInfosEditActivity.this).saveVirtualBoxSettings(device);
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			
			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);
			
			// The screen closes once the task finishes; doInBackground always returns true, so
			// there is no failure path.
			finish();
			overridePendingTransition(0, R.anim.right_slide_out);
		}
	}
}
