/*
 * Shows a form that creates or edits one user of a box: first and last name, floor, phone, email,
 * a photo, and up to three relay codes chosen from spinners. On start, LoadTask gets the relay
 * code lists, the relay names and any existing user. In virtual and offline modes it reads them
 * from FileConnector files. In connected mode it starts a BLE cycle, and the public setRelais1 to
 * setRelais3 and updateRelayCodes then receive the lists for relays 1, 2 and 3 one after another.
 * Once the adapters are attached, displayUser copies the shared user field into the views and
 * clears it. The OK item checks the mandatory fields, then SaveTask rebuilds user from the views
 * and writes it and the photo with the FileConnector method that matches workMode.
 */
package com.quavinor.digicode.install;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.quavinor.digicode.install.Constants.CDVIInstallMode;
import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;
import com.quavinor.digicode.install.data.User;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Uses deviceReference, workMode, nbTerms, pbLoader, device and deviceAddress, which it inherits
 * from BoxCommon. workMode picks which FileConnector methods load and save, and nothing is loaded
 * unless deviceReference is non-null when onCreate runs.
 */
public class BoxUserEditActivity extends BoxCommon
{
    /**
     * Tag for the Log.e call made when a picked gallery image cannot be decoded.
     */
    private final String LOG_TAG = "BoxUserEditActivity";

    /**
     * One spinner per relay. In virtual and offline modes, position 0 holds the blank RelayCode
     * that LoadTask inserts, and it means no code for that relay.
     */
    private Spinner spRelai1;
    private Spinner spRelai2;
    private Spinner spRelai3;

    /**
     * Lists behind the three adapters. In virtual and offline modes they come from FileConnector
     * with a blank entry at index 0. In connected mode they are assigned by setRelais1 to
     * setRelais3.
     */
    ArrayList<RelayCode> relais1;
    ArrayList<RelayCode> relais2;
    ArrayList<RelayCode> relais3;

    /**
     * The RelayCode currently chosen in each spinner, or null when position 0 is selected.
     * SaveTask reads these and sets the typed name on the chosen object itself.
     */
    RelayCode relayCode1;
    RelayCode relayCode2;
    RelayCode relayCode3;

    /**
     * Stay null until their list is loaded. updateRelayCodes attaches nothing until all three are
     * non-null.
     */
    private ArrayAdapter<RelayCode> relai1Adapter = null;
    private ArrayAdapter<RelayCode> relai2Adapter = null;
    private ArrayAdapter<RelayCode> relai3Adapter = null;

    /**
     * Shows the cropped photo; clicking it opens the camera or gallery dialog.
     */
    private ImageButton ibPicture;
    /**
     * Full bitmap from the camera, the gallery or a stored picture. SaveTask writes a picture only
     * when this is non-null.
     */
    private Bitmap imageBitmap;
    /**
     * The activity results use codes 1, 2 and 3. Code 0 is used only as a permission request code,
     * so onActivityResult and onRequestPermissionsResult can each tell their callers apart.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int PICK_IMAGE = 2;
    private static final int REQUEST_READ_CONTACT = 0;
    private static final int REQUEST_CONTACT = 3;

    /**
     * Shared between tasks. LoadTask fills it from storage, displayUser reads it and the caller
     * then sets it to null, and SaveTask replaces it with a new User built from the form.
     */
    User user = null;
    /**
     * Null when a new user is being created. Otherwise it is passed to every FileConnector load
     * and save call so the same record is read and overwritten.
     */
    private String userReference = null;
    private String oldFileReference = null;

    /**
     * Maps a relay rank to a label for connected mode. It is filled by LoadTask and read by
     * setRelais1 to setRelais3.
     */
    private Hashtable connectedBoxRelayLabels;

    /**
     * App Indexing client. It is built in onCreate, connected in onStart and disconnected in
     * onStop.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_user_edit);

        // userReference is optional. getInt gives 0 when nbTerms is absent, and nbTerms later sets
        // how many trailing characters of a loaded code are kept.
        Bundle orderParameters = this.getIntent().getExtras();
        if (orderParameters.containsKey("userReference"))
        {
            userReference = orderParameters.getString("userReference");
        }
        nbTerms = orderParameters.getInt("nbTerms");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow closes the form without saving. overridePendingTransition is called right
        // after finish so the slide-out replaces the default exit animation.
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                BoxUserEditActivity.this.overridePendingTransition(0, R.anim.right_slide_out);

            }
        });

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        // Appends " *" to the hints of the fields that mandatoryFieldsAreValid later checks.
        initMandatoryField(R.id.etFirstname);
        initMandatoryField(R.id.etLastname);
        initMandatoryField(R.id.etEmail);

        spRelai1 = (Spinner) findViewById(R.id.spRelai1);
        spRelai2 = (Spinner) findViewById(R.id.spRelai2);
        spRelai3 = (Spinner) findViewById(R.id.spRelai3);

        ibPicture = (ImageButton) findViewById(R.id.ibUserPicture);
        if (ibPicture != null)
        {
            // Opens a three-button dialog: neutral just dismisses it, negative starts the camera,
            // and positive opens an image chooser. Both launches come back through
            // onActivityResult.
            ibPicture.setOnClickListener(new View.OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BoxUserEditActivity.this);
                    alertDialogBuilder.setTitle(R.string.take_a_photo).setMessage(R.string.take_a_photo)
                                      .setCancelable(true)
                                      .setNeutralButton(R.string.remind_me_later,
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                dialog.cancel();
                                                            }
                                                        })
                                      .setNegativeButton(R.string.camera, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                                // Starts the camera only when some app can handle
                                                                // the capture intent. Otherwise the tap does
                                                                // nothing.
                                                                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                                                                {
                                                                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                                                }
                                                            }
                                                        })
                                      .setPositiveButton(R.string.photo_library, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                Intent takePictureFromGaleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                                                takePictureFromGaleryIntent.setType("image/*");

                                                                Intent intent = new Intent(Intent.ACTION_PICK,
                                                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                                                intent.setType("image/*");

                                                                Intent chooserIntent = Intent.createChooser(takePictureFromGaleryIntent, "Select Image");
                                                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
                                                                startActivityForResult(chooserIntent, PICK_IMAGE);
                                                            }
                                                        });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

        if (spRelai1 != null)
        {
            // Keeps the relay 1 fields in step with the spinner. Choosing a code copies the
            // relay's default name from the hint into the name field, and choosing the blank entry
            // empties both fields and marks the code field as required again.
            spRelai1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    EditText etRelay1Code = (EditText) findViewById(R.id.etRelai1Code);
                    // Cleared first so that position 0, or a miss in the adapter, leaves no stale
                    // selection for SaveTask.
                    relayCode1 = null;
                    if (position > 0)
                    {
                        if (etRelay1Code != null)
                        {
                            EditText etRelay1Name = (EditText) findViewById(R.id.etRelai1Name);
                            // The hint holds the relay name that LoadTask.onPostExecute set, so it
                            // becomes the editable default name.
                            etRelay1Name.setText(etRelay1Name.getHint());

                            etRelay1Code.setHint("");

                        }
                        // Keeps the adapter's own object, not a copy. SaveTask's setName therefore
                        // changes the entry in relais1.
                        relayCode1 = relai1Adapter.getItem(position);
                    } else
                    {
                        if (etRelay1Code != null)
                        {
                            etRelay1Code.setText("");
                            // setHint is called twice so the string resource comes first and then
                            // gets the " *" marker, matching initMandatoryField.
                            etRelay1Code.setHint(R.string.user_code_relay_1);
                            etRelay1Code.setHint(etRelay1Code.getHint() + " *");
                        }
                        EditText etRelay1Name = (EditText) findViewById(R.id.etRelai1Name);
                        if (etRelay1Name != null)
                        {
                            etRelay1Name.setText("");
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
        if (spRelai2 != null)
        {
            // Same handling as relay 1 for relay 2. Here the name field is looked up only when the
            // code field exists.
            spRelai2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    EditText etRelay2Code = (EditText) findViewById(R.id.etRelai2Code);
                    relayCode2 = null;
                    if (position > 0)
                    {
                        if (etRelay2Code != null)
                        {
                            etRelay2Code.setHint("");
                            EditText etRelay2Name = (EditText) findViewById(R.id.etRelai2Name);
                            etRelay2Name.setText(etRelay2Name.getHint());
                        }
                        relayCode2 = relai2Adapter.getItem(position);
                    } else
                    {
                        if (etRelay2Code != null)
                        {
                            etRelay2Code.setText("");
                            etRelay2Code.setHint(R.string.user_code_relay_2);
                            etRelay2Code.setHint(etRelay2Code.getHint() + " *");
                        }
                        EditText etRelay2Name = (EditText) findViewById(R.id.etRelai2Name);
                        if (etRelay2Name != null)
                        {
                            etRelay2Name.setText("");
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
        if (spRelai3 != null)
        {
            // Same handling as relay 1 for relay 3.
            spRelai3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    EditText etRelay3Code = (EditText) findViewById(R.id.etRelai3Code);
                    relayCode3 = null;
                    if (position > 0)
                    {
                        if (etRelay3Code != null)
                        {
                            etRelay3Code.setHint("");
                            EditText etRelay3Name = (EditText) findViewById(R.id.etRelai3Name);
                            etRelay3Name.setText(etRelay3Name.getHint());
                        }
                        relayCode3 = relai3Adapter.getItem(position);
                    } else
                    {
                        if (etRelay3Code != null)
                        {
                            etRelay3Code.setText("");
                            etRelay3Code.setHint(R.string.user_code_relay_3);
                            etRelay3Code.setHint(etRelay3Code.getHint() + " *");
                        }
                        EditText etRelay3Name = (EditText) findViewById(R.id.etRelai3Name);
                        if (etRelay3Name != null)
                        {
                            etRelay3Name.setText("");
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }

        Button btImportContact = (Button) findViewById(R.id.btImportContact);

        if (btImportContact != null)
        {
            btImportContact.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    // From API 23 on, READ_CONTACTS must be granted at run time, so
                    // loadPermissions decides whether to ask. On older versions the manifest
                    // permission is enough and the picker opens at once.
                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        loadPermissions(android.Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACT);
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CONTACT);
                    }
                }
            });
        }

        // Loading needs a deviceReference. On Honeycomb and later, THREAD_POOL_EXECUTOR keeps this
        // task from waiting behind other AsyncTasks on the default serial executor.
        if (deviceReference != null)
        {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                new LoadTask().execute();
            }
        }

        setBreadCrumbs(deviceReference);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
    /**
     * Opens the contact picker at once if READ_CONTACTS is already granted. Otherwise it asks for
     * the permission, and the picker is opened from onRequestPermissionsResult once it is granted.
     */
    @TargetApi(23)
    private void loadPermissions(String perm,int requestCode)
    {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
            {
                ActivityCompat.requestPermissions(this, new String[]{perm},requestCode);
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the contacts request is handled. An empty grantResults, as when the request is
        // interrupted, or a denial leaves the picker closed.
        switch (requestCode) {
            case REQUEST_READ_CONTACT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CONTACT);
                }

                break;
        }
    }





    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true tells the framework the item was handled. Returning false for an invalid
        // form means SaveTask is never started.
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }

            case R.id.mnuOk:
            {
                // Highlights every missing field before giving up, so all problems are visible at
                // once.
                if (!mandatoryFieldsAreValid())
                {
                    return false;
                }

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                {
                    new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    new SaveTask().execute();
                }

                return true;
            }
        }
        return true;
    }
    /**
     * Returns true only if first name, last name and email are filled in and the three spinners
     * are not all on an entry whose text is empty. Each failing field gets the edittext_missing
     * background.
     */
    private boolean mandatoryFieldsAreValid()
    {
        boolean result = true;

        // The first call overwrites the initial true. The non-short-circuit &= still runs the
        // last-name and email checks after a failure, so each of them gets its background updated.
        result = checkMandatoryField(R.id.etFirstname);
        result &= checkMandatoryField(R.id.etLastname);
        result &= checkMandatoryField(R.id.etEmail);

        // Flags the relay codes only when all three spinners exist, have a selection, and show
        // empty text. One chosen relay is enough to pass.
        if (spRelai1 != null && spRelai1.getSelectedItem() != null &&
                spRelai2 != null && spRelai2.getSelectedItem() != null &&
                spRelai3 != null && spRelai3.getSelectedItem() != null &&
                spRelai1.getSelectedItem().toString().length() == 0 &&
                spRelai2.getSelectedItem().toString().length() == 0 &&
                spRelai3.getSelectedItem().toString().length() == 0)
        {
            EditText etRelay1Code = (EditText) findViewById(R.id.etRelai1Code);
            EditText etRelay2Code = (EditText) findViewById(R.id.etRelai2Code);
            EditText etRelay3Code = (EditText) findViewById(R.id.etRelai3Code);

            etRelay1Code.setBackgroundResource(R.drawable.edittext_missing);
            etRelay2Code.setBackgroundResource(R.drawable.edittext_missing);
            etRelay3Code.setBackgroundResource(R.drawable.edittext_missing);

            result = false;
        }
        else
        {
            // Resets the three code fields to the normal border so an earlier failed attempt no
            // longer shows.
            EditText etRelay1Code = (EditText) findViewById(R.id.etRelai1Code);
            EditText etRelay2Code = (EditText) findViewById(R.id.etRelai2Code);
            EditText etRelay3Code = (EditText) findViewById(R.id.etRelai3Code);

            etRelay1Code.setBackgroundResource(R.drawable.edittext_border);
            etRelay2Code.setBackgroundResource(R.drawable.edittext_border);
            etRelay3Code.setBackgroundResource(R.drawable.edittext_border);
        }


        return result;
    }

    /**
     * Resets the background before testing, so a field marked missing earlier goes back to normal
     * once it is filled. A layout without this view counts as invalid.
     */
    private boolean checkMandatoryField(int fieldId)
    {
        EditText etTempField = (EditText) findViewById(fieldId);
        if (etTempField == null)
        {
            return false;
        }

        etTempField.setBackgroundResource(R.drawable.edittext_border);
        if (etTempField.getText().toString().length() == 0)
        {
            etTempField.setBackgroundResource(R.drawable.edittext_missing);
            return false;
        }

        return true;
    }

    /**
     * Marks a field as required by adding " *" to its hint. Missing views are skipped.
     */
    private void initMandatoryField (int fieldId)
    {
        EditText etTempField = (EditText) findViewById(fieldId);

        if (etTempField == null)
        {
            return;
        }

        etTempField.setHint(etTempField.getHint() + " *");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail bitmap in the "data"
        // extra, and that thumbnail becomes imageBitmap.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK)
        {
            Bundle extras = data.getExtras();
            imageBitmap = (Bitmap) extras.get("data");
            ibPicture.setImageBitmap(getCroppedBitmap(imageBitmap));

        } else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK)
        {
            Uri uri = data.getData();
            try
            {
                // Decodes the full image at the picked URI. A failure is only logged, and the
                // previous imageBitmap and button image stay as they were.
                imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                ibPicture.setImageBitmap(getCroppedBitmap(imageBitmap));
            } catch (Exception ex)
            {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
        else if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK)
        {
            contactPicked(data);
        }
    }

    /**
     * Fills the form from the picked contact. It reads the contact _ID from the returned URI, then
     * scans that contact's Data rows: a structured-name row fills first and last name, and a
     * mobile phone row sets phoneNo. If no mobile number is found, the first phone of any type is
     * used, and the first email row fills email. Any exception aborts the rest of the import and
     * is printed, leaving fields already set in place.
     */
    private void contactPicked(Intent data)
    {
        ContentResolver cr = getContentResolver();
        Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        contacts.moveToFirst();
        contacts.close();
        try
        {
            Uri result = data.getData();
            Cursor cursor = getContentResolver().query(result, null, null, null, null);
            cursor.moveToFirst();
            // _ID links the picked contact to its rows in the Data, Phone and Email tables queried
            // below.
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
            cursor.close();

            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ?", new String[]{id}, null);

            String phoneNo = null;
            if (cursor != null)
            {
                // Each Data row has a MIME type telling which kind of detail it holds, and the
                // switch routes name and phone rows to their handling.
                while (cursor.moveToNext())
                {
                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE));
                    switch (mimeType)
                    {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        {
                            EditText etFirstname = (EditText) findViewById(R.id.etFirstname);
                            if (etFirstname != null)
                            {
                                etFirstname.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                            }
                            EditText etLastname = (EditText) findViewById(R.id.etLastname);
                            if (etLastname != null)
                            {
                                etLastname.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                            }
                        }
                        break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        {
                            int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            switch (phoneType)
                            {
                                // Only TYPE_MOBILE numbers are taken here. With two mobile numbers
                                // the later row wins, because the loop keeps running.
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                {
                                    phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                }
                            }

                            break;
                        }
                    }

                }
                cursor.close();
            }

            // Fallback when the contact has no mobile number: the first phone row of any type. If
            // there is none, phoneNo stays null and etPhone is left untouched.
            if (phoneNo == null)
            {
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (cursor.moveToFirst()) {
                    phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                cursor.close();
            }


            if (phoneNo != null)
            {
                EditText etPhone = (EditText) findViewById(R.id.etPhone);
                if (etPhone != null)
                {
                    etPhone.setText(phoneNo);
                }
            }

            String email = null;
            // Only the first email row is used, and it replaces whatever was typed in etEmail.
            Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{id}, null);

            if (emailCur.moveToFirst())
            {
                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                EditText etEmail = (EditText) findViewById(R.id.etEmail);
                if (etEmail != null)
                {
                    etEmail.setText(email);
                }

            }
            emailCur.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the App Indexing view action that onStart and onStop report for this screen.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("BoxUserEdit Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before start is called so the view can be recorded against it.
        // In onStop, end likewise comes before disconnect.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Load and save tasks
    //////////////////////////////////////////////////////////////////////////////////////////////

    private class SaveTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs on the UI thread before doInBackground, so every view is read here, and the form is
         * turned into a new User that replaces the shared field. A chosen relay keeps its
         * RelayCode and takes the typed name. With no relay chosen, a RelayCode with rank -1, the
         * typed name and an empty code is stored instead.
         */
        @Override
        protected void onPreExecute()
        {
            if (pbLoader != null)
            {
                pbLoader.setVisibility(View.VISIBLE);
            }

            EditText etFirstname = (EditText) findViewById(R.id.etFirstname);
            EditText etLastname = (EditText) findViewById(R.id.etLastname);
            user = new User(etLastname.getText().toString(), etFirstname.getText().toString());

            EditText etRelay1Name = (EditText) findViewById(R.id.etRelai1Name);

            if (relayCode1 != null)
            {
                relayCode1.setName(etRelay1Name.getText().toString());
                user.setRelai1(relayCode1);
            }
            else
            {
                user.setRelai1(new RelayCode(-1, etRelay1Name.getText().toString(), ""));
            }

            EditText etRelay2Name = (EditText) findViewById(R.id.etRelai2Name);

            if (relayCode2 != null)
            {
                relayCode2.setName(etRelay2Name.getText().toString());
                user.setRelai2(relayCode2);
            }
            else
            {
                user.setRelai2(new RelayCode(-1, etRelay2Name.getText().toString(), ""));
            }

            EditText etRelay3Name = (EditText) findViewById(R.id.etRelai3Name);

            if (relayCode3 != null)
            {
                relayCode3.setName(etRelay3Name.getText().toString());
                user.setRelai3(relayCode3);
            }
            else
            {
                user.setRelai3(new RelayCode(-1, etRelay3Name.getText().toString(), ""));
            }

            EditText etFloor = (EditText) findViewById(R.id.etFloor);
            user.setFloor(etFloor.getText().toString());

            EditText etPhone = (EditText) findViewById(R.id.etPhone);
            user.setPhone(etPhone.getText().toString());

            EditText etEmail = (EditText) findViewById(R.id.etEmail);
            user.setEmail(etEmail.getText().toString());
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... visibility)
        {
            // Stays true when workMode matches none of the three modes, so the screen then closes
            // as if saved.
            boolean savedSuccesfully = true;

            if (workMode == CDVIInstallMode.CDVIInstallModeVirtual)
            {
                if (user != null)
                {
                    // The picture is written only after the user record has been saved, and only
                    // when a bitmap exists. Any failure in either step turns the result false.
                    savedSuccesfully = new FileConnector(BoxUserEditActivity.this).saveVirtualBoxUser(deviceReference, user, userReference);

                    if (savedSuccesfully && imageBitmap != null)
                    {
                        savedSuccesfully &= new FileConnector(BoxUserEditActivity.this).saveVirtualBoxUserPicture(deviceReference, user, imageBitmap, userReference);
                    }
                }
            }
            else if (workMode == CDVIInstallMode.CDVIInstallModeOffline)
            {
                if (user != null)
                {
                    savedSuccesfully = new FileConnector(BoxUserEditActivity.this).saveDisconnectedBoxUser(deviceReference, user, userReference);

                    if (savedSuccesfully && imageBitmap != null)
                    {
                        savedSuccesfully &= new FileConnector(BoxUserEditActivity.this).saveDisconnectedBoxUserPicture(deviceReference, user, imageBitmap, userReference);
                    }
                }
            }
            else if (workMode == CDVIInstallMode.CDVIInstallModeConnected)
            {
                if (user != null)
                {
                    savedSuccesfully = new FileConnector(BoxUserEditActivity.this).saveConnectedlBoxUser(deviceReference, user, userReference);
                    if (savedSuccesfully && imageBitmap != null)
                    {
                        savedSuccesfully &= new FileConnector(BoxUserEditActivity.this).saveConnectedBoxUserPicture(deviceReference, user, imageBitmap, userReference);
                    }
                }
            }

            return savedSuccesfully;
        }

        @Override
        protected void onPostExecute(Boolean messagesAreVisible)
        {
            super.onPostExecute(messagesAreVisible);

            if (pbLoader != null)
            {
                pbLoader.setVisibility(View.GONE);
            }

            // A failed save keeps the screen open with what was typed, and says so.
            if (!messagesAreVisible)
            {
                new AlertDialog.Builder(BoxUserEditActivity.this)
                        .setMessage(getResources().getString(R.string.error))
                        .setPositiveButton(getResources().getString(R.string.ok2), null)
                        .create()
                        .show();
                return;
            }

            // Closes the form only after a successful save, with the same slide-out as the back
            // arrow.
            finish();

            BoxUserEditActivity.this.overridePendingTransition(0, R.anim.right_slide_out);

        }
    }

    /**
     * Fetches what the form needs off the UI thread. In virtual and offline modes it loads the
     * three relay lists, builds their adapters, and reads the relay names, the user and the
     * picture. In connected mode it reads the labels, names and user, and starts the BLE relay
     * listing, which later feeds setRelais1 to setRelais3 and updateRelayCodes. Loaded codes are
     * then trimmed to their last nbTerms characters.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Relay display names read in doInBackground and applied as the name-field hints in
         * onPostExecute.
         */
        String relayName1;
        String relayName2;
        String relayName3;

        @Override
        protected void onPreExecute()
        {
            if (pbLoader != null)
            {
                pbLoader.setVisibility(View.VISIBLE);
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... visibility)
        {
            if (workMode == CDVIInstallMode.CDVIInstallModeVirtual)
            {
                FileConnector fileConnector = new FileConnector(BoxUserEditActivity.this);

                relais1 = fileConnector.getVirtualBoxRelayCodes(deviceReference, 1);
                // Index 0 becomes the blank entry, which the spinner listeners treat as no relay
                // code.
                relais1.add(0, new RelayCode(-1,"",""));
                if (relais1 != null)
                {
                    relai1Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                                                       android.R.layout.simple_spinner_item, relais1);
                }

                relais2 = fileConnector.getVirtualBoxRelayCodes(deviceReference, 2);
                relais2.add(0, new RelayCode(-1,"",""));
                if (relais2 != null)
                {
                    relai2Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                                                       android.R.layout.simple_spinner_item, relais2);
                }

                relais3 = fileConnector.getVirtualBoxRelayCodes(deviceReference, 3);
                relais3.add(0, new RelayCode(-1,"",""));
                if (relais3 != null)
                {
                    relai3Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                                                       android.R.layout.simple_spinner_item, relais3);
                }

                // Only an existing user is loaded. The picture is read only when the user record
                // was found.
                if (userReference != null)
                {
                    user = fileConnector.getVirtualBoxUser(deviceReference, userReference);
                    if (user != null)
                    {
                        imageBitmap = fileConnector.getVirtualBoxUserPicture(deviceReference, userReference);
                    }
                }

                relayName1 = fileConnector.getVirtualBoxRelayCodeName(deviceReference, 1);
                relayName2 = fileConnector.getVirtualBoxRelayCodeName(deviceReference, 2);
                relayName3 = fileConnector.getVirtualBoxRelayCodeName(deviceReference, 3);
            }
            else if (workMode == CDVIInstallMode.CDVIInstallModeOffline)
            {
                FileConnector fileConnector = new FileConnector(BoxUserEditActivity.this);

                relais1 = fileConnector.getDisonnectedBoxRelayCodes(deviceReference, 1);
                relais1.add(0, new RelayCode(-1,"",""));
                if (relais1 != null)
                {
                    relai1Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                                                       android.R.layout.simple_spinner_item, relais1);
                }

                relais2 = fileConnector.getDisonnectedBoxRelayCodes(deviceReference, 2);
                relais2.add(0, new RelayCode(-1,"",""));
                if (relais2 != null)
                {
                    relai2Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                                                       android.R.layout.simple_spinner_item, relais2);
                }

                relais3 = fileConnector.getDisonnectedBoxRelayCodes(deviceReference, 3);
                relais3.add(0, new RelayCode(-1,"",""));
                if (relais3 != null)
                {
                    relai3Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                                                       android.R.layout.simple_spinner_item, relais3);
                }

                relayName1 = fileConnector.getDisconnectedBoxRelayCodeName(deviceReference, 1);
                relayName2 = fileConnector.getDisconnectedBoxRelayCodeName(deviceReference, 2);
                relayName3 = fileConnector.getDisconnectedBoxRelayCodeName(deviceReference, 3);

                if (userReference != null)
                {
                    user = fileConnector.getDisconnectedBoxUser(deviceReference,userReference);
                    if (user != null)
                    {
                        imageBitmap = fileConnector.getDisconnectedBoxUserPicture(deviceReference,userReference);
                    }
                }

            }
            else if (workMode == CDVIInstallMode.CDVIInstallModeConnected)
            {
                FileConnector fileConnector = new FileConnector(BoxUserEditActivity.this);
                BleConnector bleConnector = new BleConnector(BoxUserEditActivity.this);

                device = bleConnector.getConnectedDevice(deviceAddress);
                // When the device is found, deviceReference is taken from it before the labels,
                // names and user are read with it.
                if (device != null)
                {
                    deviceReference = device.getReference();
                    getCommonBleConnector().setmContext(BoxUserEditActivity.this);
                    // The term count is sent with a leading "0", so nbTerms 4 becomes "04".
                    getCommonBleConnector().setNbTerms("0" + String.valueOf(nbTerms));
                    getCommonBleConnector().launchRelayCodesList(1,""); // Lancement du cycle d'interrogation des coeurs
                }

                // Labels for the connected box directory, keyed by rank, so setRelais1 to
                // setRelais3 can name each RelayCode as it arrives.
                connectedBoxRelayLabels = fileConnector.getBoxRelayCodeLabels(deviceReference, FileConnector.getConnectedBoxDir(BoxUserEditActivity.this));

                relayName1 = fileConnector.getConnectedBoxRelayCodeName(deviceReference, 1);
                relayName2 = fileConnector.getConnectedBoxRelayCodeName(deviceReference, 2);
                relayName3 = fileConnector.getConnectedBoxRelayCodeName(deviceReference, 3);

                if (userReference != null)
                {
                    user = fileConnector.getConnectedBoxUser(deviceReference,userReference);
                    if (user != null)
                    {
                        imageBitmap = fileConnector.getConnectedBoxUserPicture(deviceReference,userReference);
                    }
                }
            }

            if (user != null)
            {
                if (user.getRelai1() != null)
                {
                    if (user.getRelai1().getCode().length() > 0)
                    {
                        // Uses length minus nbTerms as the start index to keep the tail of the
                        // corrected code. If getCorrectedCode gives "001234" and nbTerms is 4, the
                        // code becomes "1234"; with nbTerms 0 the whole corrected code is kept.
                        user.getRelai1().setCode(user.getRelai1().getCorrectedCode().substring(user.getRelai1().getCorrectedCode().length() - nbTerms));

                    }
                }
                if (user.getRelai2() != null)
                {
                    if (user.getRelai2().getCode().length() > 0)
                    {
                        user.getRelai2().setCode(user.getRelai2().getCorrectedCode().substring(user.getRelai2().getCorrectedCode().length() - nbTerms));
                    }
                }
                if (user.getRelai3() != null)
                {
                    if (user.getRelai3().getCode().length() > 0)
                    {
                        user.getRelai3().setCode(user.getRelai3().getCorrectedCode().substring(user.getRelai3().getCorrectedCode().length() - nbTerms));
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean messagesAreVisible)
        {
            super.onPostExecute(messagesAreVisible);

            // The names become hints, not text, so a spinner listener can copy one into its field
            // when a code is chosen.
            if (relayName1 != null && relayName1.length() > 0)
            {
                EditText etRelay1Name = (EditText) findViewById(R.id.etRelai1Name);
                if (etRelay1Name != null)
                {
                    etRelay1Name.setHint(relayName1);
                }
            }

            if (relayName2 != null && relayName2.length() > 0)
            {
                EditText etRelay2Name = (EditText) findViewById(R.id.etRelai2Name);
                if (etRelay2Name != null)
                {
                    etRelay2Name.setHint(relayName2);
                }
            }

            if (relayName3 != null && relayName3.length() > 0)
            {
                EditText etRelay3Name = (EditText) findViewById(R.id.etRelai3Name);
                if (etRelay3Name != null)
                {
                    etRelay3Name.setHint(relayName3);
                }
            }

            // Only virtual and offline modes finish here. In connected mode, updateRelayCodes
            // attaches the adapters, displays the user and hides the loader once all three lists
            // have arrived.
            if (workMode == CDVIInstallMode.CDVIInstallModeVirtual ||
                workMode == CDVIInstallMode.CDVIInstallModeOffline)
            {
                if (relai1Adapter != null && spRelai1 != null)
                {
                    spRelai1.setAdapter(relai1Adapter);
                }
                if (relai2Adapter != null && spRelai2 != null)
                {
                    spRelai2.setAdapter(relai2Adapter);
                }
                if (relai3Adapter != null && spRelai3 != null)
                {
                    spRelai3.setAdapter(relai3Adapter);
                }

                // The adapters are attached first because displayUser looks up each loaded
                // RelayCode with getPosition on them. user is cleared afterwards, so later
                // displayUser calls do nothing until user is set again.
                displayUser();
                user = null;

                if (pbLoader != null)
                {
                    pbLoader.setVisibility(View.GONE);
                }
                return;
            }
        }
    }
    /**
     * Connected-mode step for relay list msgNumber. It wraps the list stored by the matching
     * setRelais method in an adapter and requests the next relay's list, so relays are fetched in
     * order 1, 2, 3. Only when all three adapters exist does it attach them and show the user.
     */
    public void updateRelayCodes(int msgNumber)
    {
        if (msgNumber == 1)
        {
            relai1Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                    android.R.layout.simple_spinner_item, relais1);
            getCommonBleConnector().launchRelayCodesList(2,""); // Lancement du cycle d'interrogation des coeurs
        }
        else if (msgNumber == 2)
        {
            relai2Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                    android.R.layout.simple_spinner_item, relais2);
            getCommonBleConnector().launchRelayCodesList(3,""); // Lancement du cycle d'interrogation des coeurs
        }
        else if (msgNumber == 3)
        {
            relai3Adapter = new ArrayAdapter<>(BoxUserEditActivity.this,
                    android.R.layout.simple_spinner_item, relais3);
        }

        // Returns early while lists are still pending. With msgNumber 1 or 2 at least one adapter
        // is still null on a first load.
        if (relai1Adapter == null || relai2Adapter == null || relai3Adapter == null)
        {
            return;
        }

        // runOnUiThread puts the spinner and view updates on the main thread whatever thread calls
        // this method.
        runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              if (relai1Adapter != null && spRelai1 != null)
                              {
                                  spRelai1.setAdapter(relai1Adapter);
                              }
                              if (relai2Adapter != null && spRelai2 != null)
                              {
                                  spRelai2.setAdapter(relai2Adapter);
                              }
                              if (relai3Adapter != null && spRelai3 != null)
                              {
                                  spRelai3.setAdapter(relai3Adapter);
                              }

                              displayUser();
                              user = null;

                              if (pbLoader != null)
                              {
                                  pbLoader.setVisibility(View.GONE);
                              }

                              return;
                          }
                      }
        );
    }

    /**
     * Copies the shared user into the form and selects each relay's spinner entry. It must run
     * after the adapters are set, because it calls getPosition on them. getPosition finds the
     * entry through the list's indexOf, which relies on RelayCode equality.
     */
    private void displayUser()
    {
        if (user == null)
        {
            return;
        }

        EditText etFirstname = (EditText) findViewById(R.id.etFirstname);
        if (etFirstname != null)
        {
            etFirstname.setText(user.getFirstname());
        }
        EditText etLastname = (EditText) findViewById(R.id.etLastname);
        if (etLastname != null)
        {
            etLastname.setText(user.getLastname());
        }

        EditText etFloor = (EditText) findViewById(R.id.etFloor);
        if (etFloor != null)
        {
            etFloor.setText(user.getFloor());
        }

        EditText etPhone = (EditText) findViewById(R.id.etPhone);
        if (etPhone != null)
        {
            etPhone.setText(user.getPhone());
        }

        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        if (etEmail != null)
        {
            etEmail.setText(user.getEmail());
        }

        // This local shadows the field of the same name. The relayCode1 field only changes when
        // the spinner listener reacts to the new selection.
        RelayCode relayCode1 = user.getRelai1();
        if (relayCode1 != null)
        {
            EditText etRelai1Name = (EditText) findViewById(R.id.etRelai1Name);
            if (etRelai1Name != null)
            {
                etRelai1Name.setText(relayCode1.getName());
            }
            if (spRelai1 != null)
            {
                int count = relai1Adapter.getPosition(relayCode1);
                spRelai1.setSelection(count);
            }
        }

        RelayCode relayCode2 = user.getRelai2();
        if (relayCode2 != null)
        {
            EditText etRelai2Name = (EditText) findViewById(R.id.etRelai2Name);
            if (etRelai2Name != null)
            {
                etRelai2Name.setText(relayCode2.getName());
            }
            if (spRelai2 != null)
            {
                int count = relai2Adapter.getPosition(relayCode2);
                spRelai2.setSelection(count);
            }
        }

        RelayCode relayCode3 = user.getRelai3();
        if (relayCode3 != null)
        {
            EditText etRelai3Name = (EditText) findViewById(R.id.etRelai3Name);
            if (etRelai3Name != null)
            {
                etRelai3Name.setText(relayCode3.getName());
            }
            if (spRelai3 != null)
            {
                int count = relai3Adapter.getPosition(relayCode3);
                spRelai3.setSelection(count);
            }
        }

        // Shows the loaded picture cropped, the same way a new camera or gallery image is shown.
        if (imageBitmap != null)
        {
            ibPicture.setImageBitmap(getCroppedBitmap(imageBitmap));
        }
    }

    /**
     * Receives the relay 1 list in connected mode. Before storing it, each RelayCode gets the
     * label stored under its rank. If connectedBoxRelayLabels is still null, the list is stored
     * without labels, and a rank with no entry gets a null label.
     */
    public void setRelais1 (ArrayList<RelayCode> relais)
    {
        // Marche à suivre pour les box connectées
        // il faut renseigner les libelles dans la liste là connectedBoxRelayLabels
        if (connectedBoxRelayLabels != null)
        {
            for (int i = 0; i < relais.size(); i++)
            {
                RelayCode tmprelayCode = relais.get(i);
                tmprelayCode.setLabel((String) connectedBoxRelayLabels.get(tmprelayCode.getRank()));
            }
        }
        relais1 = relais;
    }

    /**
     * Same as setRelais1, for relay 2's list.
     */
    public void setRelais2 (ArrayList<RelayCode> relais)
    {
        if (connectedBoxRelayLabels != null)
        {
            for (int i = 0; i < relais.size(); i++)
            {
                RelayCode tmprelayCode = relais.get(i);
                tmprelayCode.setLabel((String) connectedBoxRelayLabels.get(tmprelayCode.getRank()));
            }
        }
        relais2 = relais;
    }

    /**
     * Same as setRelais1, for relay 3's list.
     */
    public void setRelais3 (ArrayList<RelayCode> relais)
    {
        if (connectedBoxRelayLabels != null)
        {
            for (int i = 0; i < relais.size(); i++)
            {
                RelayCode tmprelayCode = relais.get(i);
                tmprelayCode.setLabel((String) connectedBoxRelayLabels.get(tmprelayCode.getRank()));
            }
        }
        relais3 = relais;
    }

}
