/*
 * Tests of the master-code screen in virtual, offline and connected modes. open starts
 * BoxMCodeActivity for a box and waits until the first field shows the current code. changeCode
 * makes two refused entries, then a good one, and reopens the screen to see the new code. For a
 * connected box the screen gets the box address, and the change must reach both the box and the
 * stored code used at the next log-in.
 */
package com.quavinor.digicode.install;


import com.quavinor.digicode.install.Constants.CDVIInstallMode;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.FileConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class)
public class MasterCodeTest {

    private StandInBox box;

    @Before
    public void setUp() {
        box = AppRun.startWithBox();
    }

    /**
     * Only connected mode passes the box address; the other modes work on stored files found by
     * reference.
     */
    private BoxMCodeActivity open(CDVIInstallMode mode, String reference, String shown) {
        BoxMCodeActivity screen = AppRun.open(BoxMCodeActivity.class, mode, reference,
                mode == CDVIInstallMode.CDVIInstallModeConnected ? box.address : null, 0);
        // Waiting for the prefilled field also proves the stored code was loaded before any
        // typing.
        AppRun.waitFor(() -> AppRun.text(screen, R.id.edMCode1).equals(shown));
        return screen;
    }

    /**
     * OK is pressed right after both fields are typed; the caller checks the outcome.
     */
    private static void enter(BoxMCodeActivity screen, String first, String second) {
        AppRun.type(screen, R.id.edMCode1, first);
        AppRun.type(screen, R.id.edMCode2, second);
        shadowOf(screen).clickMenuItem(R.id.mnuOk);
    }

    /** Two different entries and the factory code are refused, then a good code is taken. */
    private void changeCode(CDVIInstallMode mode, String reference, String from, String to) {
        BoxMCodeActivity screen = open(mode, reference, from);
        // Mismatched fields give master_code_incorrect; 12345 typed twice is refused the same way
        // and the screen stays open.
        enter(screen, to, "11111");
        assertEquals(screen.getString(R.string.master_code_incorrect), AppRun.dialogMessage());
        enter(screen, "12345", "12345");
        assertEquals(screen.getString(R.string.master_code_incorrect), AppRun.dialogMessage());
        assertFalse(screen.isFinishing());
        enter(screen, to, to);
        AppRun.waitFor(screen::isFinishing);
        // Reopening must prefill the new code, proving it was saved.
        open(mode, reference, to);
    }

    @Test
    public void changeTheCodeOfVirtualAndOfflineBoxes() {
        String virtual = AppRun.virtualBox("Hall");
        changeCode(CDVIInstallMode.CDVIInstallModeVirtual, virtual, "12345", "24680");

        // A city is set on the offline settings first, so the check after the change shows the
        // settings were rewritten without losing other fields.
        OfflineBoxTest.saveOfflineCopy("Garage", "BOX-0002");
        FileConnector fc = new FileConnector(RuntimeEnvironment.getApplication());
        BoxDevice settings = fc.getDisconnectedBoxSettings("BOX-0002");
        settings.setReference("BOX-0002");
        settings.setCity("Lyon");
        fc.saveDisconnectedBoxSettings(settings);
        changeCode(CDVIInstallMode.CDVIInstallModeOffline, "BOX-0002", "12345", "97531");
        // The address stays with the settings.
        assertEquals("Lyon", fc.getDisconnectedBoxSettings("BOX-0002").getCity());
    }

    @Test
    public void changeTheCodeOfAConnectedBox() {
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        changeCode(CDVIInstallMode.CDVIInstallModeConnected, box.name, "12345", "86420");
        assertEquals("86420", box.getMasterCode());
        AppRun.leave(menu);

        // A fresh connection logs in with the new code, without asking for it.
        BoxMenuActivity again = AppRun.connectedMenu();
        AppRun.loggedIn(again);
        // No screen is started at the second log-in, so the stored code matches the box.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
