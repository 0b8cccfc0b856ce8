/*
 * Robolectric tests for virtual boxes, which are created through the AppRun helpers, listed by
 * VirtualListActivity and opened in BoxMenuActivity. The first test deletes one of two boxes from
 * the list and opens the other. The second fills the storage directory so that only one reference
 * is still free. The third opens a box through openVirtualBox and taps each menu tile. Each test
 * starts from AppRun.start in setUp and passes the box reference and the virtual work mode to the
 * next screen as intent extras.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.widget.ListView;

import com.quavinor.digicode.install.data.FileConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VirtualBoxTest {

    @Before
    public void setUp() {
        AppRun.start();
    }

    @Test
    public void createTwoVirtualBoxesDeleteOneAndOpenTheOther() {
        String first = AppRun.virtualBox("Hall");
        String second = AppRun.virtualBox("Garage");
        assertNotEquals(first, second);

        VirtualListActivity list = Robolectric.buildActivity(VirtualListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvConnectedScanList);
        // The null check runs first so that the count is only read once an adapter is set; the
        // wait ends when both boxes are listed.
        AppRun.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

        // Deleting row 0 must drop both the shown rows and the stored box list to one.
        AppRun.contextItem(list, R.id.mnuDelete, lv, 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, new FileConnector(list).getVirtualBoxList().size());

        // The survivor's reference is read from storage, so that the click on the only row can be
        // checked against it.
        String kept = new FileConnector(list).getVirtualBoxList().get(0).getReference();
        shadowOf(lv).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(BoxMenuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(kept, intent.getStringExtra("reference"));
        assertEquals(Constants.CDVIInstallMode.CDVIInstallModeVirtual, intent.getSerializableExtra("workMode"));
    }

    @Test
    public void newVirtualReferenceSkipsTakenFolders() {
        VirtualListActivity list = Robolectric.buildActivity(VirtualListActivity.class).setup().get();
        String dir = FileConnector.getNewVirtualBoxDir(list);
        // The folders below are created inside this directory, so it must exist before mkdir can
        // succeed.
        AppRun.waitFor(() -> new File(dir).exists());
        // Every reference the generator can make is taken but one.
        for (int n = 1; n <= 74; n++) {
            // For example, n = 7 creates "Box-BX09875F7643B0C57C", while n = 40 is skipped and
            // left free.
            if (n != 40) assertTrue(new File(dir, "Box-BX09875F7643B0C5" + n + "C").mkdir());
        }
        // Only n = 40 is left, so the generator must return that reference without the "Box-"
        // folder prefix.
        assertEquals("BX09875F7643B0C540C", new FileConnector(list).getNewVirtualBoxReference());
    }

    /**
     * Starts the menu with the same extras that a list click sends, then waits until the reference
     * is on screen.
     */
    static BoxMenuActivity openVirtualBox(String name) {
        String reference = AppRun.virtualBox(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoxMenuActivity.class)
                .putExtra("reference", reference)
                .putExtra("workMode", Constants.CDVIInstallMode.CDVIInstallModeVirtual);
        BoxMenuActivity menu = Robolectric.buildActivity(BoxMenuActivity.class, intent).setup().get();
        AppRun.waitFor(() -> AppRun.text(menu, R.id.tvReference).contains(reference));
        return menu;
    }

    @Test
    public void boxMenuShowsTheBoxAndEachTileOpensItsScreen() {
        BoxMenuActivity menu = openVirtualBox("Hall");
        assertEquals(menu.getString(R.string.name_invite) + " Hall", AppRun.text(menu, R.id.tvBoxName));
        assertEquals(menu.getString(R.string.virtual_box), AppRun.text(menu, R.id.tvBreadcrumb));
        // A virtual box never has a link, so the status shows disconnected.
        assertEquals(menu.getString(R.string.disconnected), AppRun.text(menu, R.id.tvStatus));

        // Indexed by tile page: pages 2, 3 and 4 open the same relay screen.
        Class<?>[] screens = {BoxInfosActivity.class, BoxTemposActivity.class, BoxRelayActivity.class, BoxRelayActivity.class,
                BoxRelayActivity.class, BoxUsersActivity.class, BoxParamsActivity.class, BoxMCodeActivity.class};
        for (int page = 0; page < screens.length; page++) {
            AppRun.tapTile(menu, R.id.vpBoxMenu, page);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[page].getName(), intent.getComponent().getClassName());
            assertEquals(menu.getDeviceReference(), intent.getStringExtra("reference"));
            assertEquals(Constants.CDVIInstallMode.CDVIInstallModeVirtual, intent.getSerializableExtra("workMode"));
            // The relay extra is page - 1, so pages 2 to 4 select relays 1 to 3.
            if (page >= 2 && page <= 4) assertEquals(page - 1, intent.getIntExtra("relay", 0));
        }

        // Tiles 8 and 9 start no screen; each shows a dialog that says why.
        AppRun.tapTile(menu, R.id.vpBoxMenu, 8);
        assertEquals(menu.getString(R.string.service_not_available_in_virtual_box), AppRun.dialogMessage());
        AppRun.tapTile(menu, R.id.vpBoxMenu, 9);
        assertEquals(menu.getString(R.string.service_not_available_in_product), AppRun.dialogMessage());
    }
}
