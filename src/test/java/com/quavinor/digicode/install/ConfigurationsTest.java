/*
 * Robolectric tests that move a box's configuration between the connected box, the offline copy on
 * the phone and a shared file. setUp writes relay codes and a relay-1 timer into the box from
 * AppRun.startWithBox. importBox drives the menu's import button through its confirmation and its
 * success dialog, and the other tests build on that imported copy. offlineCodes reads the copy
 * back through FileConnector as rank:code strings, so whole lists compare in one assertion. The
 * share tests follow the file from the menu's send intent into a SplashActivity whose store has
 * been emptied.
 */
package com.quavinor.digicode.install;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.quavinor.digicode.install.Constants.CDVIInstallMode;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;
import com.quavinor.digicode.install.data.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class)
public class ConfigurationsTest {

    /**
     * Box returned by AppRun.startWithBox and recreated before each test; its characteristics are
     * read and written in place through value(service, characteristic).
     */
    private StandInBox box;

    @Before
    public void setUp() {
        // Must come before the byte writes below, which patch the arrays of this particular box.
        box = AppRun.startWithBox();
        // The box holds 13579 on relay 1 row 0 and 24680 on row 45, and 10 s on relay 1.
        System.arraycopy(new byte[]{0x01, 0x35, 0x79}, 0, box.value("190b", "2932").getValue(), 0, 3);
        // Copies into the existing array at offset 15 instead of replacing it, so the rest of the
        // characteristic keeps its content.
        System.arraycopy(new byte[]{0x02, 0x46, (byte) 0x80}, 0, box.value("190b", "2936").getValue(), 15, 3);
        // Read back after import as getmTimingInSec() == 10, and checked unchanged after an
        // export.
        box.value("190b", "292a").getValue()[0] = 10;
    }

    /** Confirms the dialog shown last with its positive button. */
    private static void confirm() {
        // Captured before the click, so the wait watches this dialog close and not whatever dialog
        // the click opens next.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !dialog.isShowing());
    }

    /**
     * Connects, logs in, presses import, confirms, then requires the next dialog to carry the
     * success text; the returned menu is still connected for later steps.
     */
    private BoxMenuActivity importBox() {
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        menu.findViewById(R.id.ibImport).performClick();
        confirm();
        // The confirmed dialog is already closed, so a showing latest dialog here is the one the
        // import raised.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(menu.getString(R.string.configuration_correctly_imported), AppRun.dialogMessage());
        return menu;
    }

    /**
     * Rank 45 with code 24680 gives "45:24680"; a null list from FileConnector becomes an empty
     * list instead of a NullPointerException.
     */
    private static ArrayList<String> offlineCodes(String reference, int relay) {
        ArrayList<String> codes = new ArrayList<>();
        ArrayList<RelayCode> read = new FileConnector(RuntimeEnvironment.getApplication()).getDisonnectedBoxRelayCodes(reference, relay);
        for (RelayCode code : read == null ? new ArrayList<RelayCode>() : read) {
            codes.add(code.getRank() + ":" + code.getCode());
        }
        return codes;
    }

    @Test
    public void importFromTheBoxMakesAnOfflineCopy() {
        // A user stored for the connected box goes with the copy.
        FileConnector stored = new FileConnector(RuntimeEnvironment.getApplication());
        // The connected-box directory is created before anything is read or saved there.
        new File(FileConnector.getConnectedBoxDir(RuntimeEnvironment.getApplication())).mkdirs();
        stored.getConnectedBoxMastercode(box.name);
        User ada = new User("Smith", "Ada");
        // Ada's relay-1 code equals the code the box holds on row 0; relays 2 and 3 get empty
        // codes.
        ada.setRelai1(new RelayCode(-1, "", "13579"));
        ada.setRelai2(new RelayCode(-1, "", ""));
        ada.setRelai3(new RelayCode(-1, "", ""));
        ada.setEmail("ada@example.com");
        ada.setFloor("");
        ada.setPhone("");
        // The save must report success before the import runs, since the user is expected to
        // follow the copy.
        assertTrue(stored.saveConnectedlBoxUser(box.name, ada, null));
        importBox();
        // Waiting for exactly one row in the offline list proves the import produced one offline
        // box before its files are read.
        OffLineListActivity list = Robolectric.buildActivity(OffLineListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvConnectedScanList);
        AppRun.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        FileConnector fc = new FileConnector(list);
        // Both rows written in setUp come back in order with their ranks.
        assertEquals(Arrays.asList("0:13579", "45:24680"), offlineCodes(box.name, 1));
        assertEquals(10, fc.getDisconnectedBoxTimers(box.name).getTempoRelay1().getmTimingInSec());
        // 13, 12345 and 1.0.7 are not set in this class, so they come from the box's starting
        // state as read during import.
        assertEquals("13", fc.getDisconnectedBoxSettings(box.name).getMaincodeRelay2());
        assertEquals("12345", fc.getDisconnectedBoxMastercode(box.name));
        assertEquals("1.0.7", fc.getDisconnectedBoxInfos(box.name).getFirmwareRevision());
        assertEquals("Ada Smith", fc.getDisconnectedBoxUsers(box.name).get(0).getFullName());
    }

    @Test
    public void exportTheOfflineCopyToTheBox() {
        // Only the offline copy's relay 2 is changed before export; the box must then carry that
        // code and keep the relay-1 timer.
        BoxMenuActivity menu = importBox();
        FileConnector fc = new FileConnector(menu);
        // The assertion below expects this rank-60 code to show up as the first three bytes of
        // characteristic 2933.
        fc.saveDisconnectedBoxCodeRelay(box.name, 2, new RelayCode(60, "", "11111", ""));

        menu.findViewById(R.id.ibExport).performClick();
        confirm();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(menu.getString(R.string.configuration_correclty_exported), AppRun.dialogMessage());
        assertArrayEquals(new byte[]{0x01, 0x11, 0x11}, Arrays.copyOf(box.value("190b", "2933").getValue(), 3));
        // The timer imported as 10 is written back unchanged.
        assertEquals(10, box.value("190b", "292a").getValue()[0]);
    }

    @Test
    public void exportWithoutAnOfflineCopyIsRefused() {
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        // An offline folder holding only an empty BoxInformation gives the box an entry without
        // codes or settings, so the export must report the copy as not found.
        new File(FileConnector.getDisconnectedBoxDir(menu) + "/Box-" + box.name).mkdirs();
        new FileConnector(menu).saveDisconnetedBoxInfos(box.name, new com.quavinor.digicode.install.data.BoxInformation());
        menu.findViewById(R.id.ibExport).performClick();
        confirm();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(menu.getString(R.string.export_offline_box_not_found), AppRun.dialogMessage());
    }

    /** Shares the box from its menu and returns the file offered to the mail app. */
    private static Uri share(BoxMenuActivity menu) {
        // Taps tile 8 of the box menu pager, then waits for the dialog that has to be confirmed
        // before anything is sent.
        AppRun.tapTile(menu, R.id.vpBoxMenu, 8);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        // The started activity is a chooser; its EXTRA_INTENT holds the real send intent, which
        // carries the file as EXTRA_STREAM.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/digicode-install", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shareAndOpenTheFileOnAFreshApp() throws Exception {
        BoxMenuActivity connected = importBox();
        Uri fromConnected = share(connected);
        // The receiving app gets a content URI, not a file path.
        assertEquals("content", fromConnected.getScheme());
        AppRun.leave(connected);

        // Reopens the same box offline from the imported copy; the reference appearing shows the
        // copy has loaded before sharing again.
        BoxMenuActivity offline = AppRun.open(BoxMenuActivity.class, CDVIInstallMode.CDVIInstallModeOffline, box.name, null, 0);
        AppRun.waitFor(() -> AppRun.text(offline, R.id.tvReference).contains(box.name));
        Uri shared = share(offline);

        // A fresh app: no box is stored any more.
        deleteTree(new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.CDVI_DIR));
        Intent received = new Intent(Intent.ACTION_SEND).setType("application/digicode-install").putExtra(Intent.EXTRA_STREAM, shared);
        // The incoming intent has the same action, type and stream extra as the one the share step
        // built.
        Robolectric.buildActivity(SplashActivity.class, received).setup();
        FileConnector fc = new FileConnector(RuntimeEnvironment.getApplication());
        // The import runs in the background and writes the codes after the box and its timers.
        AppRun.waitFor(() -> offlineCodes(box.name, 1).equals(Arrays.asList("0:13579", "45:24680")));
        // The only offline box afterwards carries the box's reference.
        assertEquals(box.name, fc.getDisconnectedBoxList().get(0).getReference());
        assertEquals(10, fc.getDisconnectedBoxTimers(box.name).getTempoRelay1().getmTimingInSec());
    }

    @Test
    public void anUnreadableFileIsRefused() throws Exception {
        // Plain text saved as a .dgcd file and offered through the app's FileProvider authority,
        // as a file viewer would pass it.
        File bad = new File(FileConnector.getExternalBoxDir(RuntimeEnvironment.getApplication()), "bad.dgcd");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a configuration".getBytes());
        }
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.quavinor.digicode.install.provider", bad);
        // ACTION_VIEW with a content URI is the second way a file reaches SplashActivity.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // The sleep leaves time for the background reading of the file before the store is
        // checked.
        Thread.sleep(500);
        AppRun.waitFor(() -> true);
        // A file that cannot be read must not create any offline box.
        assertTrue(new FileConnector(RuntimeEnvironment.getApplication()).getDisconnectedBoxList().isEmpty());
    }

    /**
     * Depth first: children are deleted before their folder, since File.delete fails on a
     * non-empty directory; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
