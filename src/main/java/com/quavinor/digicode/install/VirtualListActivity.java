/*
 * Lists the virtual boxes saved on the device and lets the user open, add or delete them. Each
 * onResume starts a thread that creates the virtual box folder if it is missing. It also starts
 * LoadTask, which reads the box list through FileConnector in the background and then, on the UI
 * thread, hands that list to the adapter and binds it to the ListView. A tap opens BoxMenuActivity
 * in virtual mode for the row's reference. The add menu opens BoxInfosEditActivity. A long press
 * offers delete, which removes the box file first and only then its row.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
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

public class VirtualListActivity extends CommonListActivity {

    private final String LOG_TAG = "VirtualListActivity";
    private ListView lv;
    /**
     * Filled by LoadTask in the background and read in onPostExecute; it stays null until a load
     * has run, or if FileConnector returns null.
     */
    private ArrayList<BoxDevice> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_scan_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and slides it out to the right, with no enter animation for
                // the screen below.
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });
        // Initializes list view adapter.
        mDeviceListAdapter = new DeviceListAdapter(this);

        // The adapter created above starts empty and shows no rows until LoadTask finishes; it and
        // pbLoader are not declared here, so they come from a superclass.
        lv = (ListView) findViewById(R.id.lvConnectedScanList);
        // The layout may lack this list, so click handling and the context menu are wired only
        // when it is found.
        if (lv != null) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(VirtualListActivity.this, BoxMenuActivity.class);
                    // Only the reference is passed on; position indexes the adapter's current
                    // list, so that list must match the rows on screen.
                    intent.putExtra("reference", mDeviceListAdapter.getDevice(position).getReference());
                    intent.putExtra("workMode", Constants.CDVIInstallMode.CDVIInstallModeVirtual);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);

                }
            });

            // Registering the list makes a long press call onCreateContextMenu, which offers the
            // delete action handled in onContextItemSelected.
            registerForContextMenu(lv);
        }

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflater un menu
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuAdd) {
            Log.d(LOG_TAG, "ADD BUTTON");
            startActivity(new Intent(VirtualListActivity.this, BoxInfosEditActivity.class));
            overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
        }
        // Returns true for every item, so any selected item is reported as handled, not only
        // mnuAdd.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.mnuDelete:
                FileConnector fileConnector = new FileConnector(VirtualListActivity.this);
                // info.position is the long-pressed row. The row leaves the list only when
                // deleteVirtualBox reports success; otherwise the box stays on screen.
                if (fileConnector.deleteVirtualBox(((BoxDevice) mDeviceListAdapter.getItem(info.position)).getReference())) {
                    mDeviceListAdapter.removeItem(info.position);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // create virtual box dir if not exist
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing orders this thread against the LoadTask started below; both begin on
                // every resume.
                String dir = FileConnector.getNewVirtualBoxDir(VirtualListActivity.this);
                // mkdir creates only the last level of the path.
                if (!new File(dir).exists()) {
                    new File(dir).mkdir();
                }
            }
        }).start();

        // Asynchronous loader task of boxes from folder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, the thread pool lets this load run alongside other AsyncTasks
            // instead of waiting in the serial queue; older versions use plain execute.
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadTask().execute();
        }
    }

    /**
     * Shows the loader, reads the saved boxes in doInBackground, then binds them and hides the
     * loader on the UI thread; it runs again on every resume, so returning from the edit or menu
     * screens refreshes the list.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (pbLoader != null) pbLoader.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // extract boxes list from file system
            FileConnector fileConnector = new FileConnector(VirtualListActivity.this);
            // The Boolean result is always true, so success is judged by whether mDevices is null.
            mDevices = fileConnector.getVirtualBoxList();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A null result leaves the adapter and its rows as they were.
            if (mDevices != null) {
                // The adapter keeps this same list object, so a later removeItem also changes
                // mDevices.
                mDeviceListAdapter.setmLeDevices(mDevices);
                if (lv != null) {
                    // Binding here is what first shows the rows; later loads re-bind the same
                    // adapter instance.
                    lv.setAdapter(mDeviceListAdapter);
                }
                mDeviceListAdapter.notifyDataSetChanged();
                Log.v(LOG_TAG, "listadapater notified...");
            }

            // The loader is hidden whether or not a list was loaded.
            if (pbLoader != null) pbLoader.setVisibility(View.GONE);
        }
    }
}
