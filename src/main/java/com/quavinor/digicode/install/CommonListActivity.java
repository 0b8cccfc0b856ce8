package com.quavinor.digicode.install;

import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.data.DeviceListAdapter;

/**
 * Base of the box lists (connected, offline and virtual): the list adapter and the loader.
 */
public class CommonListActivity extends AppCompatActivity {
    /**
     * Subclasses assign both in onCreate; pbLoader is null when the layout has none.
     */
    protected DeviceListAdapter mDeviceListAdapter;
    protected ProgressBar pbLoader;
}
