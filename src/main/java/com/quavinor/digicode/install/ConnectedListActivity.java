/*
 * Scans for Bluetooth LE devices for a fixed period and lists the named ones with their signal
 * strength. Each resume first makes sure the connected box directory exists, on a worker thread.
 * It then checks that Bluetooth is on and fine location is granted, clears the list and starts the
 * scan. scanLeDevice is the one place that starts and stops scanning, and the mScanning flag makes
 * a stop from the timer, onPause or an item tap act only once. A tapped item stops the scan and
 * opens BoxMenuActivity in connected mode with the device's address, reference and signal
 * strength.
 */
package com.quavinor.digicode.install;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.data.DeviceListAdapter;
import com.quavinor.digicode.install.data.FileConnector;

import java.io.File;

/**
 * Scans for boxes in range and lists them by signal strength; an item opens BoxMenuActivity in
 * connected mode.
 */
public class ConnectedListActivity extends CommonListActivity {

    private final String LOG_TAG = "ConnectedListActivity";
    /**
     * Request codes for the Bluetooth enable dialog and the location permission. Only
     * REQUEST_LOCATION is checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION = 2;
    /**
     * Scan length in milliseconds, i.e. 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private ListView lv;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a start and a stop, so stopping when no scan runs does nothing.
     */
    private boolean mScanning = false;
    private Handler mHandler = new Handler();

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The list is changed on the UI thread, since an adapter bound to a ListView must be
            // updated there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Bluetooth name is the box reference, so unnamed devices are not boxes.
                    if (device.getName() == null) return;
                    mDeviceListAdapter.addDevice(device, rssi);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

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
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });

        // getAdapter returns null on hardware without Bluetooth, which onResume checks before
        // scanning.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDeviceListAdapter = new DeviceListAdapter(this);

        lv = (ListView) findViewById(R.id.lvConnectedScanList);
        if (lv != null) {
            lv.setAdapter(mDeviceListAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The scan stops before leaving, as onPause would also do.
                    scanLeDevice(false);
                    Intent intent = new Intent(ConnectedListActivity.this, BoxMenuActivity.class);
                    intent.putExtra("address", mDeviceListAdapter.getDevice(position).getBleAdress());
                    intent.putExtra("reference", mDeviceListAdapter.getDevice(position).getReference());
                    intent.putExtra("rssi", mDeviceListAdapter.getDevice(position).getRssi());
                    intent.putExtra("workMode", Constants.CDVIInstallMode.CDVIInstallModeConnected);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
                }
            });
        }

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // create connected box dir if not exist
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread so file access does not block it. mkdir creates only the
                // last level of the path.
                String dir = FileConnector.getConnectedBoxDir(ConnectedListActivity.this);
                if (!new File(dir).exists()) {
                    new File(dir).mkdir();
                }
            }
        }).start();

        // Without a Bluetooth adapter nothing is scanned and the list stays empty.
        if (mBluetoothAdapter == null) return;
        if (!mBluetoothAdapter.isEnabled()) {
            // After the enable dialog this activity resumes again, and these checks run once more.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A grant is handled in onRequestPermissionsResult. A refusal leaves the screen
            // without a scan.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        // Cleared on each resume so devices from an earlier scan do not remain.
        mDeviceListAdapter.clear();
        mDeviceListAdapter.notifyDataSetChanged();
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan and its pending timer whenever the screen leaves the foreground.
        scanLeDevice(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Starts the scan directly. The list was not cleared, since onResume returned before
            // that step.
            scanLeDevice(true);
        }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, SCAN_PERIOD);
            // Set before starting so that a later stop from the timer or onPause sees a running
            // scan.
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            if (pbLoader != null) pbLoader.setVisibility(View.VISIBLE);
        } else if (mScanning) {
            mScanning = false;
            // Removes every pending message on mHandler, so the 10-second stop does not fire later
            // and cut a newer scan short.
            mHandler.removeCallbacksAndMessages(null);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (pbLoader != null) pbLoader.setVisibility(View.GONE);
            Log.v(LOG_TAG, "scan stopped");
        }
    }
}
