/*
 * Tests of box users in virtual, offline and connected modes. usersJob runs one flow for each
 * mode: add two users, refuse one without e-mail, view and edit one, delete the other, then check
 * what is left on disk in that mode's folder. Relay 1 must hold 13579 before the flow starts,
 * because the form's relay-1 spinner takes its first code. Further tests open a relay from a user
 * on a connected box, save a camera picture, and fill the form from a contact served by
 * PhoneContacts.
 */
package com.quavinor.digicode.install;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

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

import standin.StandInBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class)
public class UsersTest {

    private StandInBox box;

    @Before
    public void setUp() {
        box = AppRun.startWithBox();
    }

    /**
     * Connected mode needs the box address; virtual and offline users are found by reference
     * alone.
     */
    private BoxUsersActivity users(CDVIInstallMode mode, String reference) {
        return AppRun.open(BoxUsersActivity.class, mode, reference, mode == CDVIInstallMode.CDVIInstallModeConnected ? box.address : null, 0);
    }

    /**
     * Waits for exactly count rows, so callers know loading has finished.
     */
    private static ListView rows(BoxUsersActivity list, int count) {
        ListView lv = list.findViewById(R.id.lvRelayList);
        AppRun.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv;
    }

    /** Fills the user form and saves it; the relay-1 spinner takes its first code, after the blank entry. */
    private static BoxUserEditActivity fill(BoxUserEditActivity edit, String first, String last, String email, String phone) {
        // Index 1 is chosen because index 0 is the blank entry; null names leave the loaded fields
        // alone, which editing an existing user relies on.
        Spinner spRelai1 = edit.findViewById(R.id.spRelai1);
        AppRun.waitFor(() -> spRelai1.getAdapter() != null && spRelai1.getAdapter().getCount() > 1);
        assertEquals("", spRelai1.getAdapter().getItem(0).toString());
        if (first != null) AppRun.type(edit, R.id.etFirstname, first);
        if (last != null) AppRun.type(edit, R.id.etLastname, last);
        AppRun.type(edit, R.id.etEmail, email);
        AppRun.type(edit, R.id.etPhone, phone);
        spRelai1.setSelection(1);
        AppRun.waitFor(() -> true);
        shadowOf(edit).clickMenuItem(R.id.mnuOk);
        // An empty e-mail is refused and the form stays open, so the wait ends at once in that
        // case.
        AppRun.waitFor(() -> edit.isFinishing() || email.isEmpty());
        return edit;
    }

    /** Creates two users, refuses one with no e-mail, edits and views one, deletes the other. */
    private void usersJob(CDVIInstallMode mode, String reference) {
        BoxUsersActivity list = users(mode, reference);
        rows(list, 0);
        for (String name : new String[]{"Ada", "Bob"}) {
            shadowOf(list).clickMenuItem(R.id.mnuAdd);
            BoxUserEditActivity edit = AppRun.follow(list, BoxUserEditActivity.class);
            // In every mode the form must be handed a term count of 5.
            assertEquals(5, edit.getIntent().getExtras().get("nbTerms"));
            assertTrue(fill(edit, name, "Smith", name + "@example.com", "01").isFinishing());
        }
        shadowOf(list).clickMenuItem(R.id.mnuAdd);
        BoxUserEditActivity refused = fill(AppRun.follow(list, BoxUserEditActivity.class), "Cy", "Smith", "", "02");
        // The refused form stays open and gives the e-mail field the edittext_missing background.
        assertFalse(refused.isFinishing());
        assertEquals(R.drawable.edittext_missing, shadowOf(refused.findViewById(R.id.etEmail).getBackground()).getCreatedFromResId());
        AppRun.leave(list);

        // Reopening reloads from storage, so two rows prove both saves.
        list = users(mode, reference);
        ListView lv = rows(list, 2);
        // Row order is not assumed; Ada's index is worked out from row 0.
        int ada = ((User) lv.getAdapter().getItem(0)).getFullName().equals("Ada Smith") ? 0 : 1;
        shadowOf(lv).performItemClick(ada);
        BoxUserDisplayActivity display = AppRun.follow(list, BoxUserDisplayActivity.class);
        AppRun.waitFor(() -> AppRun.text(display, R.id.tvUserFullName).equals("Ada Smith"));
        // The display ends relay 1's line with the user's code.
        assertTrue(AppRun.text(display, R.id.tvRelay1Code).endsWith(" 13579"));

        display.findViewById(R.id.btEditUser).performClick();
        BoxUserEditActivity edit = AppRun.follow(display, BoxUserEditActivity.class);
        AppRun.waitFor(() -> AppRun.text(edit, R.id.etFirstname).equals("Ada"));
        assertEquals("13579", ((Spinner) edit.findViewById(R.id.spRelai1)).getSelectedItem().toString());
        // Names stay null, so only the e-mail and the phone change.
        assertTrue(fill(edit, null, null, "ada@example.org", "0607").isFinishing());

        // 1 - ada is the other row, Bob's.
        AppRun.contextItem(list, R.id.mnuDelete, lv, 1 - ada);
        AppRun.leave(list);

        list = users(mode, reference);
        User left = (User) rows(list, 1).getAdapter().getItem(0);
        assertEquals("Ada Smith", left.getFullName());
        // The user is stored under first_last, here Ada_Smith, in the folder matching the mode.
        assertEquals("0607", new FileConnector(list).getBoxUser(reference, "Ada_Smith",
                mode == CDVIInstallMode.CDVIInstallModeVirtual ? FileConnector.getNewVirtualBoxDir(list)
                        : mode == CDVIInstallMode.CDVIInstallModeOffline ? FileConnector.getDisconnectedBoxDir(list)
                        : FileConnector.getConnectedBoxDir(list)).getPhone());
    }

    @Test
    public void usersOfVirtualAndOfflineBoxes() {
        String virtual = AppRun.virtualBox("Hall");
        FileConnector fc = new FileConnector(RuntimeEnvironment.getApplication());
        // Relay 1 holds 13579, laid down as the relay screens do: read first, then saved.
        fc.getVirtualBoxRelayCodes(virtual, 1);
        fc.saveVirtualBoxCodeRelay(virtual, 1, new RelayCode(0, "", "13579", ""));
        usersJob(CDVIInstallMode.CDVIInstallModeVirtual, virtual);

        OfflineBoxTest.saveOfflineCopy("Garage", "BOX-0002");
        // The offline copy gets the same read-then-save of relay 1.
        fc.getDisonnectedBoxRelayCodes("BOX-0002", 1);
        fc.saveDisconnectedBoxCodeRelay("BOX-0002", 1, new RelayCode(0, "", "13579", ""));
        usersJob(CDVIInstallMode.CDVIInstallModeOffline, "BOX-0002");
    }

    @Test
    public void usersOfAConnectedBoxOpenTheirRelay() {
        // The box holds 13579 on relay 1, row 0.
        box.value("190b", "2932").getValue()[0] = 0x01;
        box.value("190b", "2932").getValue()[1] = 0x35;
        box.value("190b", "2932").getValue()[2] = 0x79;
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        usersJob(CDVIInstallMode.CDVIInstallModeConnected, box.name);

        // The user's code opens relay 1 on the box, and the door status shows it.
        BoxUsersActivity list = users(CDVIInstallMode.CDVIInstallModeConnected, box.name);
        ListView lv = rows(list, 1);
        shadowOf(lv).performItemClick(0);
        BoxUserDisplayActivity display = AppRun.follow(list, BoxUserDisplayActivity.class);
        AppRun.waitFor(() -> AppRun.text(display, R.id.tvUserFullName).equals("Ada Smith"));
        // Tapping the relay-1 code must switch relay 1 on at the box, and the state line must turn
        // to relay_on.
        display.findViewById(R.id.tvRelay1Code).performClick();
        assertTrue(box.isRelayOn(1));
        AppRun.waitFor(() -> AppRun.text(display, R.id.tvRelay1State).equals(display.getString(R.string.relay_on)));

        // Once the code is gone from the box, the user is marked in the list.
        box.value("190b", "2932").setValue(new byte[120]);
        // A fresh list checks the user's code against the box and flags the user with
        // needsAttention and a visible warning icon.
        BoxUsersActivity marked = users(CDVIInstallMode.CDVIInstallModeConnected, box.name);
        ListView markedRows = rows(marked, 1);
        AppRun.waitFor(() -> ((User) markedRows.getAdapter().getItem(0)).needsAttention());
        // getView is called directly to inspect the row the adapter builds.
        View row = markedRows.getAdapter().getView(0, null, markedRows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivWarning).getVisibility());
    }

    @Test
    public void aPictureFromTheCameraIsSavedWithTheUser() {
        String virtual = AppRun.virtualBox("Hall");
        FileConnector fc = new FileConnector(RuntimeEnvironment.getApplication());
        fc.getVirtualBoxRelayCodes(virtual, 1);
        fc.saveVirtualBoxCodeRelay(virtual, 1, new RelayCode(0, "", "13579", ""));
        BoxUsersActivity list = users(CDVIInstallMode.CDVIInstallModeVirtual, virtual);
        rows(list, 0);
        shadowOf(list).clickMenuItem(R.id.mnuAdd);
        BoxUserEditActivity edit = AppRun.follow(list, BoxUserEditActivity.class);

        // The phone has a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        edit.findViewById(R.id.ibUserPicture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The result carries a 40x40 bitmap in the "data" extra, the extra a capture intent uses
        // for its thumbnail.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        assertTrue(fill(edit, "Ada", "Smith", "ada@example.com", "01").isFinishing());
        // The picture is saved under the same Ada_Smith key as the user.
        assertTrue(fc.getVirtualBoxUserPicture(virtual, "Ada_Smith") != null);
    }

    /** The phone's address book, with one contact. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            if (uri.getPath().startsWith("/contacts")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[]{"7", "Ada Smith"});
            } else if (uri.getPath().equals("/data/emails")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                cursor.addRow(new Object[]{"ada@example.com"});
            } else {
                cursor = new MatrixCursor(new String[]{ContactsContract.Data.MIMETYPE, "data1", "data2", "data3"});
                cursor.addRow(new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ada Smith", "Ada", "Smith"});
                cursor.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "0611",
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
            }
            return cursor;
        }

        /**
         * The write methods do nothing, since the form only reads contacts.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fieldsComeFromAPickedContact() {
        // READ_CONTACTS is granted and the provider registered under ContactsContract.AUTHORITY
        // before the pick, so the form's queries reach PhoneContacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        String virtual = AppRun.virtualBox("Hall");
        BoxUsersActivity list = users(CDVIInstallMode.CDVIInstallModeVirtual, virtual);
        shadowOf(list).clickMenuItem(R.id.mnuAdd);
        BoxUserEditActivity edit = AppRun.follow(list, BoxUserEditActivity.class);

        edit.findViewById(R.id.btImportContact).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns contact 7 as the pick; the form must then split the name into Ada and Smith and
        // fill in the mobile 0611 and the e-mail.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Ada", AppRun.text(edit, R.id.etFirstname));
        assertEquals("Smith", AppRun.text(edit, R.id.etLastname));
        assertEquals("0611", AppRun.text(edit, R.id.etPhone));
        assertEquals("ada@example.com", AppRun.text(edit, R.id.etEmail));
    }
}
