/*
 * Lists offline boxes stored as files and lets the user open or delete them. Each onResume reloads
 * the list in LoadTask, which reads it through FileConnector on a background thread and binds it
 * to the inherited mDeviceListAdapter on the UI thread, showing the inherited pbLoader meanwhile.
 * Tapping a row opens BoxMenuActivity for that box's reference in offline work mode. A long press
 * offers a delete menu that removes both the stored file and the row.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.DeviceListAdapter;
import com.quavinor.digicode.install.data.FileConnector;

import java.io.File;
import java.util.ArrayList;

public class OffLineListActivity extends CommonListActivity {

	private final String LOG_TAG = "OffLineListActivity";
	private ListView lv;
	/**
	 * Replaced by each LoadTask; a null load result keeps the rows already shown.
	 */
	private ArrayList<BoxDevice> mDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_common_scan_list);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        //inflate menu bar
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Define button listeners
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes instead of starting another screen, returning to whichever screen
				// launched this one, with this screen sliding out to the right.
				OffLineListActivity.this.finish();
				OffLineListActivity.this.overridePendingTransition(0, R.anim.right_slide_out);
			}
		});
        
        mDeviceListAdapter = new DeviceListAdapter(this);
        lv=(ListView) findViewById(R.id.lvConnectedScanList);
		if (lv != null) {

	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	Intent myIntent = new Intent(OffLineListActivity.this, BoxMenuActivity.class);
	            	// The next screen receives the box only as its reference string, looked up by
	            	// row position.
	            	myIntent.putExtra("reference", mDeviceListAdapter.getDevice(position).getReference());
	            	myIntent.putExtra("workMode", Constants.CDVIInstallMode.CDVIInstallModeOffline);
		            OffLineListActivity.this.startActivity(myIntent);
		            OffLineListActivity.this.overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	            }
	        });
	        // A long press on a row then builds the menu in onCreateContextMenu and reports the
	        // row through AdapterContextMenuInfo.
	        registerForContextMenu(lv); 
		}
		pbLoader=(ProgressBar)findViewById(R.id.pbLoader);
		
	} 

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_delete, menu);
	};
        
	@Override    
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the row that was long-pressed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.mnuDelete: 			        	   
			FileConnector conn = new FileConnector(OffLineListActivity.this);	
			//Delete box file
		   	if (conn.deleteDisconnectedBox( ((BoxDevice)mDeviceListAdapter.getItem(info.position)).getReference() )) {
		   		//remove adapter entry
		   		mDeviceListAdapter.removeItem(info.position);
				mDeviceListAdapter.notifyDataSetChanged();
		   	}
			// Returning true marks the item handled; any other menu id goes to the superclass.
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Creates the new-virtual-box folder off the UI thread; mkdir makes only the last path
		// level. Nothing here waits for it before LoadTask starts.
		new Thread(new Runnable(){
			public void run(){
				//Create file path
				String baseFolder = FileConnector.getNewVirtualBoxDir(OffLineListActivity.this);
				if (!new File(baseFolder).exists()) {
					new File(baseFolder).mkdir();;
				}
			}
		}).start();
		//launch list load task
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		}
		else {
			new LoadTask().execute();	
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (pbLoader!=null) {
				pbLoader.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			FileConnector conn = new FileConnector(OffLineListActivity.this);	
			// Runs on the background thread; the list is handed over through the mDevices field
			// and read in onPostExecute on the UI thread.
			mDevices=conn.getDisconnectedBoxList();		
			return true;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result leaves the previous list and adapter as they were.
			if (mDevices!=null) {
				mDeviceListAdapter.setmLeDevices(mDevices); 
				if (lv!= null) {
					// The adapter is set again on every load, now holding the newly read device
					// list.
					lv.setAdapter(mDeviceListAdapter);
				}
				mDeviceListAdapter.notifyDataSetChanged();
				Log.v(LOG_TAG,"listadapater notified...");
			}
			if (pbLoader!=null) {
				pbLoader.setVisibility(View.GONE);
			}
		}
	
	}
	
}
