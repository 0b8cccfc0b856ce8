/*
 * Connected-mode tests against the box from AppRun.startWithBox. They cover scanning, connecting
 * and logging in, and the master-code screen the menu opens for a factory box or a wrong stored
 * code. They also cover a relay-code read that gets no answer and a firmware the app refuses. Each
 * test shapes the box (factoryReset, setMasterCode, setFirmware) before the menu connects, because
 * the menu reads it while connecting.
 */
package com.quavinor.digicode.install;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class)
public class ConnectedModeTest {

    private StandInBox box;

    @Before
    public void setUp() {
        box = AppRun.startWithBox();
    }


    /** Answers the master-code screen that the menu opened, as the user does. */
    private static void enterMasterCode(BoxMenuActivity menu, String code, boolean twice) {
        BoxMCAlertActivity alert = AppRun.follow(menu, BoxMCAlertActivity.class);
        AppRun.type(alert, R.id.edMCode1, code);
        if (twice) AppRun.type(alert, R.id.edMCode2, code);
        shadowOf(alert).clickMenuItem(R.id.mnuOk);
        // The alert must have finished after OK, so its result code is final before it is passed
        // on.
        assertTrue(alert.isFinishing());
        shadowOf(menu).receiveResult(alert.getIntent(), shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
    }

    private BluetoothManager bluetooth() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Test
    public void scanThenConnectAndLogIn() {
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        // After log-in the pager is drawn at full alpha, and -55, the signal strength the box
        // reports, is formatted into rssi_invite.
        assertEquals(1.0f, menu.findViewById(R.id.vpBoxMenu).getAlpha(), 0.001);
        assertEquals(String.format(menu.getString(R.string.rssi_invite), "-55"), AppRun.text(menu, R.id.tvRSSI));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llImportExport).getVisibility());

        // Leaving the menu drops the link.
        AppRun.leave(menu);
        // Once the menu is left, the system BluetoothManager reports the GATT link to the box's
        // address as disconnected.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED,
                bluetooth().getConnectionState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.address), BluetoothProfile.GATT));
    }

    @Test
    public void factoryBoxTakesANewCode() {
        // A factory box makes the menu start the code screen with newcode=true, so the code is
        // typed twice.
        box.factoryReset();
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertTrue(shadowOf(menu).peekNextStartedActivity().getBooleanExtra("newcode", false));
        enterMasterCode(menu, "24680", true);
        AppRun.loggedIn(menu);
        // The new code is both set on the box and stored for the connected box.
        assertEquals("24680", box.getMasterCode());
        assertEquals("24680", new FileConnector(menu).getConnectedBoxMastercode(box.name));
    }

    @Test
    public void wrongStoredCodeAsksForTheRightOneWhichIsKept() {
        // The box's code differs from the stored one, so the menu asks for the existing code:
        // newcode reads false even with a default of true, and the code is typed once.
        box.setMasterCode("54321");
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertFalse(shadowOf(menu).peekNextStartedActivity().getBooleanExtra("newcode", true));
        enterMasterCode(menu, "54321", false);
        AppRun.loggedIn(menu);
        AppRun.leave(menu);

        // The second connection finds the right code stored, so no screen is started.
        BoxMenuActivity again = AppRun.connectedMenu();
        AppRun.loggedIn(again);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aLaunchThatReadsNothingLeavesTheLinkFree() throws Exception {
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        BleConnector connector = menu.getCommonBleConnector();
        // The box has no fourth relay, so nothing is read and no answer will come.
        assertFalse(connector.launchRelayCodesList(4, ""));
        // A second launch runs on a daemon thread under a 5 s limit: if the first call had left
        // the link waiting for an answer, this call would block and get() would time out; the
        // daemon flag keeps a stuck thread from holding the JVM open.
        FutureTask<Boolean> next = new FutureTask<>(() -> connector.launchRelayCodesList(4, ""));
        Thread launcher = new Thread(next);
        launcher.setDaemon(true);
        launcher.start();
        assertFalse(next.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void incompatibleFirmwareIsRefused() {
        // Firmware 2.0.1 stops the connection at the version check, with the incompatible-firmware
        // dialog and no authentication.
        box.setFirmware("2.0.1");
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(menu.getString(R.string.firmware_version_is_not_compatible), AppRun.dialogMessage());
        assertFalse(menu.getCommonBleConnector().isAuthenticated());
    }
}
