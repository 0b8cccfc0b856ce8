package com.quavinor.digicode.install;

import android.Manifest;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import standin.StandInBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class)
public class ConnectedModeTest {

    private StandInBox box;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRun.start();
        box = new StandInBox("BOX-0001", "AA:BB:CC:DD:EE:01", -55).inRange();
    }

    private BoxMenuActivity openFromScan() {
        ConnectedListActivity list = Robolectric.buildActivity(ConnectedListActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListView lv = list.findViewById(R.id.lvConnectedScanList);
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        return AppRun.follow(list, BoxMenuActivity.class);
    }

    private static String status(BoxMenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.tvStatus)).getText().toString();
    }

    @Test
    public void scanThenConnectAndLogIn() {
        BoxMenuActivity menu = openFromScan();
        AppRun.waitFor(() -> menu.getCommonBleConnector().isAuthenticated());
        AppRun.waitFor(() -> status(menu).equals(menu.getString(R.string.connected)));
        assertEquals(1.0f, menu.findViewById(R.id.vpBoxMenu).getAlpha(), 0.001);
    }
}
