/*
 * Tests of the offline box list. saveOfflineCopy lays down copies, then the list shows, deletes
 * and opens them, and the box menu passes the offline mode and the reference on to the relay
 * screen. MasterCodeTest and UsersTest also use saveOfflineCopy.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.widget.ListView;

import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.FileConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineBoxTest {

    @Before
    public void setUp() {
        AppRun.start();
    }

    /** Lays down an offline copy as the import does, through FileConnector's own save methods. */
    static void saveOfflineCopy(String name, String reference) {
        FileConnector fc = new FileConnector(RuntimeEnvironment.getApplication());
        new File(FileConnector.getDisconnectedBoxDir(RuntimeEnvironment.getApplication())).mkdirs();
        BoxDevice device = new BoxDevice(name, reference);
        device.setMaincodeRelay1("AB");
        device.setMaincodeRelay2("13");
        device.setMaincodeRelay3("45");
        device.setNbTerms("05");
        device.setSoundSignal("01");
        fc.saveDisconnectedBoxInfo(device);
        fc.saveDisconnectedBoxTimers(device);
        fc.saveDisconnectedBoxSettings(device);
    }

    @Test
    public void offlineListListsOpensAndDeletesCopies() {
        saveOfflineCopy("Hall", "BOX-0001");
        saveOfflineCopy("Garage", "BOX-0002");
        OffLineListActivity list = Robolectric.buildActivity(OffLineListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvConnectedScanList);
        AppRun.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

        // Deleting row 0 must remove the stored copy too, not only the row.
        AppRun.contextItem(list, R.id.mnuDelete, lv, 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, new FileConnector(list).getDisconnectedBoxList().size());

        shadowOf(lv).performItemClick(0);
        BoxMenuActivity menu = AppRun.follow(list, BoxMenuActivity.class);
        // The surviving copy is read back rather than assumed, so the test does not depend on list
        // order.
        String kept = new FileConnector(list).getDisconnectedBoxList().get(0).getReference();
        AppRun.waitFor(() -> AppRun.text(menu, R.id.tvReference).contains(kept));
        assertEquals(Constants.CDVIInstallMode.CDVIInstallModeOffline, menu.getWorkMode());
        assertEquals(menu.getString(R.string.log_out_box), AppRun.text(menu, R.id.tvBreadcrumb));

        // Tile 2 of the box menu starts BoxRelayActivity with the reference and workMode extras.
        AppRun.tapTile(menu, R.id.vpBoxMenu, 2);
        Intent relay = shadowOf(menu).getNextStartedActivity();
        assertEquals(BoxRelayActivity.class.getName(), relay.getComponent().getClassName());
        assertEquals(kept, relay.getStringExtra("reference"));
        assertEquals(Constants.CDVIInstallMode.CDVIInstallModeOffline, relay.getSerializableExtra("workMode"));
    }
}
