/*
 * Shows and edits the settings of one box: its name, three two-character relay codes, a street
 * address, a buzzer choice and a four-or-five choice. The screen opens with no form data; each
 * onResume starts LoadTask, which reads the device from files (virtual and offline modes) or
 * through the Bluetooth connector (connected mode) and then fills the form through loadIsFinished.
 * On resume it also walks the location permission path, and the fused location fixes that follow
 * enable a button that reverse-geocodes the latest fix into the address fields. The OK menu item
 * starts SaveTask, which copies the form into device on the UI thread and writes it from a
 * background thread. In virtual and offline modes SaveTask also closes the screen; in connected
 * mode it does not, and saveAndClose repeats the same closing steps.
 */
package com.quavinor.digicode.install;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.FileConnector;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BoxParamsActivity extends BoxCommon {

    private final String LOG_TAG = "BoxParamsActivity";

    private ArrayList<String> boxParams = null;

    /**** GPS related Part ****/
    private LocationRequest mLocationRequest;
    /**
     * The one callback registered with the fused provider, kept so that onStop and a later
     * startLocationUpdates call can remove it; stays null until a location permission has been
     * seen as granted.
     */
    private LocationCallback locationCallback;

    /**
     * Latest fix from onLocationChanged; the geocode click handler returns at once while it is
     * null.
     */
    private Location location;

    /**
     * Request code passed by onResume to loadPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION = 0;

    private static final float LOCATION_DISTANCE = 1f;
    /**
     * Desired update interval in milliseconds, so about one fix every 2 seconds.
     */
    private static final int LOCATION_INTERVAL = 2000;
    /**
     * Used as the fastest interval, so fixes may arrive as often as every 500 ms when other
     * clients request them.
     */
    private static final int LOCATION_INTERVAL_MAX = 500;

    /*****************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(com.quavinor.digicode.install.R.layout.activity_box_params);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.logo_header_back);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BoxParamsActivity.this.finish();
                BoxParamsActivity.this.overridePendingTransition(0, R.anim.right_slide_out);
            }
        });

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        // Without a reference the method returns before the keyboard, the geocode button and the
        // breadcrumbs are set up. onResume still runs the location steps but skips LoadTask, so
        // the form stays empty.
        if(deviceReference == null) {
            Log.e(LOG_TAG, "onCreate() : deviceReference is null");
            if(pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }
            return;
        }

        // Init our custom keyboard
        keyboard = new Keyboard(this, R.xml.keyboard);
        keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(keyboard);
        // Key previews are turned off, so pressing a key shows no pop-up of that key.
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new DigocodeKeyboardActionListener());

        // These are the same three fields that the OK action requires to hold exactly two
        // characters each.
        registerEditText(R.id.etParamRelay1Code);
        registerEditText(R.id.etParamRelay2Code);
        registerEditText(R.id.etParamRelay3Code);

        Button btGeocode = (Button)findViewById(R.id.btGeocode);

        if(btGeocode != null) {
            // Starts disabled; onLocationChanged enables it once a non-null fix arrives, and
            // nothing disables it again.
            btGeocode.setEnabled(false);

            btGeocode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (location == null)
                        return;

                    // Locale.getDefault() asks the geocoder for names in the device language.
                    // getFromLocation is asked for at most one result.
                    Geocoder geoCoder = new Geocoder(BoxParamsActivity.this, Locale.getDefault());
                    List<Address> addresses = null;

                    try {
                        addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    } catch (IllegalArgumentException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                    if (addresses != null && addresses.size() != 0) {

                        Address address = addresses.get(0);
                        ArrayList<String> addressFragments = new ArrayList<String>();

                        // Fetch the address lines using getAddressLine and join them.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            Log.i(LOG_TAG, "address fragment found : " + address.getAddressLine(i));
                            addressFragments.add(address.getAddressLine(i));
                        }

                        String street = TextUtils.join(System.getProperty("line.separator"), addressFragments);
                        Log.i(LOG_TAG, "address found " + street);

                        EditText etStreet = (EditText) findViewById(R.id.etStreet);

                        if (etStreet != null) {

                            // Removes the comma separators, then the postal code, locality and
                            // country from the joined lines. For a line holding street, then
                            // postal code and locality, then country, only the street text and
                            // some spaces remain. Each removal uses replaceAll, so every
                            // occurrence is removed.
                            street = street.replaceAll(", ", "");

                            if (address.getPostalCode() != null)
                                street = street.replaceAll(address.getPostalCode(), "");

                            if (address.getLocality() != null) {
                                street = street.replaceAll(address.getLocality(), "");
                            }

                            if (address.getCountryName() != null) {
                                street = street.replaceAll(address.getCountryName(), "");
                            }

                            // A single pass that turns each pair of spaces left by the removals
                            // into one space.
                            street = street.replaceAll("  ", " ");
                            etStreet.setText(street);
                        }

                        // The postal code, locality and country go straight into their own fields,
                        // independent of the trimming done on the street text.
                        EditText etZipCode = (EditText) findViewById(R.id.etZipcode);
                        if (etZipCode != null)
                            etZipCode.setText(address.getPostalCode());

                        EditText etCity = (EditText) findViewById(R.id.etCity);
                        if (etCity != null)
                            etCity.setText(address.getLocality());

                        EditText etCountry = (EditText) findViewById(R.id.etCountry);
                        if (etCountry != null)
                            etCountry.setText(address.getCountryName());
                    }
                }
            });
        }

        ScrollView mScrollView = (ScrollView)findViewById(R.id.paramsScrollView);
        if(mScrollView != null) {
            // Any touch on the scrolling form hides the custom keyboard. Returning false leaves
            // the event unconsumed, so the scroll view still scrolls.
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    BoxParamsActivity.this.hideCustomKeyboard();

                    return false;
                }
            });
        }

        setBreadCrumbs(deviceReference);
    }

    /**
     * Builds a high-accuracy request and asks the settings client to check it. Any earlier
     * callback is then removed, and a new one is registered only when fine or coarse location is
     * granted.
     */
    protected void startLocationUpdates() {

        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(LOCATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCATION_INTERVAL_MAX);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // The returned task is not observed, so the result of this check does not change the steps
        // below.
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Either fine or coarse permission is enough to register. Without one, no callback is
        // created, so onStop has nothing to remove. A callback registered by an earlier call is
        // removed first, so only the latest one runs.
        if(locationCallback != null)
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {

                    onLocationChanged(locationResult.getLastLocation());
                }
            };

            FusedLocationProviderClient myLocation = LocationServices.getFusedLocationProviderClient(this);
            // Looper.myLooper() delivers results on the calling thread. The callers are onResume
            // and onRequestPermissionsResult, which run on the main thread, so onLocationChanged
            // may touch views.
            myLocation.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Stores every fix it receives, including null. A null fix after a good one leaves the button
     * enabled, but clicks then return early because location is null.
     */
    public void onLocationChanged(Location location) {

        Button btGeocode = (Button)findViewById(R.id.btGeocode);
        if(btGeocode != null && location != null)
            btGeocode.setEnabled(true);

        this.location = location;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From API 23 on, location needs a runtime permission. Below that it is granted at install
        // time, so updates start directly.
        if (Build.VERSION.SDK_INT >= 23) {
            loadPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_FINE_LOCATION);
        }
        else {
            startLocationUpdates();
        }

        //refresh ui
        if(deviceReference != null) {

            // Runs LoadTask on the thread pool. From API 11 on, plain execute() queues tasks on
            // one serial thread.
            if (Build.VERSION.SDK_INT >= 11) {
                // Each resume reloads, so in virtual and offline modes any unsaved edits are
                // replaced by the stored values when loading finishes.
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new LoadTask().execute();
            }
        }
    }

    @Override
    protected void onStop() {

        // Updates stop while the screen is not visible and are registered again only through the
        // permission path in onResume.
        if(locationCallback != null) {
            FusedLocationProviderClient myLocation = LocationServices.getFusedLocationProviderClient(this);
            myLocation.removeLocationUpdates(locationCallback);
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // The Up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.mnuOk:

                EditText etRelay1 = (EditText)findViewById(R.id.etParamRelay1Code);
                EditText etRelay2 = (EditText)findViewById(R.id.etParamRelay2Code);
                EditText etRelay3 = (EditText)findViewById(R.id.etParamRelay3Code);

                if(etRelay1 != null && etRelay2 != null && etRelay3 != null) {

                    // Saving starts only when all three relay codes hold exactly two characters.
                    // Otherwise the item does nothing, and it still returns true.
                    if(etRelay1.getText().toString().length() == 2 && etRelay2.getText().toString().length() == 2 &&
                            etRelay3.getText().toString().length() == 2) {

                        if (Build.VERSION.SDK_INT >= 11) {
                            new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new SaveTask().execute();
                        }
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void updateScreen() {
        super.updateScreen();

        runOnUiThread(new Runnable() {
            public void run() {
                loadIsFinished();
            }
        });
    }

    /**
     * Hides the loader and closes the screen with the same slide-out animation as SaveTask uses in
     * the other modes. It posts to the UI thread, so callers on any thread can use it.
     */
    public void saveAndClose() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(pbLoader != null)
                    pbLoader.setVisibility(View.GONE);
                BoxParamsActivity.this.finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });
    }

    /**
     * Copies device into the form and hides the loader. When device is null the fields keep their
     * text and only the loader is hidden.
     */
    public void loadIsFinished() {

        if(device != null) {
            EditText etName = (EditText) findViewById(R.id.etBoxName);
            if (etName != null)
                etName.setText(device.getName());
            EditText etMaincodeRelay1 = (EditText) findViewById(R.id.etParamRelay1Code);
            if (etMaincodeRelay1 != null) {
                // A missing relay code is shown as a fixed two-character value, which also passes
                // the length check of the OK action.
                if (device.getMaincodeRelay1() == null)
                    etMaincodeRelay1.setText("AB");
                else
                    etMaincodeRelay1.setText(device.getMaincodeRelay1());
            }
            EditText etMaincodeRelay2 = (EditText) findViewById(R.id.etParamRelay2Code);
            if (etMaincodeRelay2 != null) {
                if (device.getMaincodeRelay2() == null)
                    etMaincodeRelay2.setText("13");
                else
                    etMaincodeRelay2.setText(device.getMaincodeRelay2());
            }
            EditText etMaincodeRelay3 = (EditText) findViewById(R.id.etParamRelay3Code);
            if (etMaincodeRelay3 != null) {
                if (device.getMaincodeRelay3() == null)
                    etMaincodeRelay3.setText("45");
                else
                    etMaincodeRelay3.setText(device.getMaincodeRelay3());
            }

            EditText etStreet = (EditText) findViewById(R.id.etStreet);
            if (etStreet != null)
                etStreet.setText(device.getStreet());
            EditText etZipcode = (EditText) findViewById(R.id.etZipcode);
            if (etZipcode != null)
                etZipcode.setText(device.getZipCode());
            EditText etCity = (EditText) findViewById(R.id.etCity);
            if (etCity != null)
                etCity.setText(device.getCity());
            EditText etCountry = (EditText) findViewById(R.id.etCountry);
            if (etCountry != null)
                etCountry.setText(device.getCountry());

            RadioButton rbBuzzerOn = (RadioButton) findViewById(R.id.rbBuzzerOn);
            RadioButton rbBuzzerOff = (RadioButton) findViewById(R.id.rbBuzzerOff);

            // The mapping mirrors SaveTask: null or "01" checks the On button, and any other value
            // checks Off. For example, a stored "00" shows Off, and saving again writes "00".
            if (device.getSoundSignal() == null) {
                if (rbBuzzerOn != null)
                    rbBuzzerOn.setChecked(true);
            } else {
                if (rbBuzzerOn != null) {
                    if (device.getSoundSignal().equals("01")) {
                        rbBuzzerOn.setChecked(true);
                        rbBuzzerOff.setChecked(false);
                    } else {
                        rbBuzzerOn.setChecked(false);
                        rbBuzzerOff.setChecked(true);
                    }
                }
            }

            RadioButton rbTerms4 = (RadioButton) findViewById(R.id.rbTerms4);
            RadioButton rbTerms5 = (RadioButton) findViewById(R.id.rbTerms5);
            // null checks the five option, "04" checks four, and any other value checks five. A
            // stored "07" therefore shows five and is written back as "05" on save.
            if (device.getNbTerms() == null) {
                if (rbTerms5 != null)
                    rbTerms5.setChecked(true);
            } else {
                if (rbTerms4 != null) {
                    if (device.getNbTerms().equals("04")) {
                        rbTerms4.setChecked(true);
                        rbTerms5.setChecked(false);
                    } else {
                        rbTerms4.setChecked(false);
                        rbTerms5.setChecked(true);
                    }
                }
            }
        }

        if(pbLoader != null)
            pbLoader.setVisibility(View.GONE);
    }

    /**
     * Three outcomes. If the permission is missing and the platform gives no reason to show a
     * rationale, the system prompt is shown and the answer comes back in
     * onRequestPermissionsResult. If the permission is missing and a rationale is due,
     * startLocationUpdates is called and registers only if coarse location is granted. If the
     * permission is granted, updates start only when a location provider is on.
     */
    @TargetApi(23)
    private void loadPermissions(String perm, int requestCode) {
        if (ContextCompat.checkSelfPermission(this,
                perm) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    perm)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{perm},
                        requestCode);
            } else {
                startLocationUpdates();
            }
        }
        else {
            if(checkLocationEnabled()) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Returns true if the GPS or the network provider is on. A provider whose check throws counts
     * as off.
     */
    private boolean checkLocationEnabled(){

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = false;
        boolean gps_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        // With both providers off, a dialog offers the system location settings and returns false.
        // Cancel only closes the dialog, so nothing retries until the next resume.
        if(!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                }
            });
            dialog.show();

            return false;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            case REQUEST_FINE_LOCATION: {

                // grantResults is empty when the request was interrupted. On a grant the provider
                // check runs, which may show its dialog, but updates start whatever it returns. On
                // a denial nothing starts and the geocode button stays disabled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkLocationEnabled();
                    startLocationUpdates();
                }
            }

            break;
        }
    }

    /**
     * Reads every view in onPreExecute on the UI thread, so doInBackground works only on device. A
     * device is created here if loading never produced one.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            if(pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            if(device == null)
                device = new BoxDevice();

            EditText etName = (EditText)findViewById(R.id.etBoxName);
            if(etName != null)
                device.setName(etName.getText().toString());
            EditText etMaincodeRelay1 = (EditText)findViewById(R.id.etParamRelay1Code);
            if(etMaincodeRelay1 != null)
                device.setMaincodeRelay1(etMaincodeRelay1.getText().toString());
            EditText etMaincodeRelay2 = (EditText)findViewById(R.id.etParamRelay2Code);
            if(etMaincodeRelay2 != null)
                device.setMaincodeRelay2(etMaincodeRelay2.getText().toString());
            EditText etMaincodeRelay3 = (EditText)findViewById(R.id.etParamRelay3Code);
            if(etMaincodeRelay3 != null)
                device.setMaincodeRelay3(etMaincodeRelay3.getText().toString());

            RadioButton rbBuzzerOn = (RadioButton)findViewById(R.id.rbBuzzerOn);
            // On is saved as "01" and anything else, including a missing button, as "00". In the
            // same way, five is saved as "05" and anything else as "04".
            if(rbBuzzerOn != null && rbBuzzerOn.isChecked()) {
                device.setSoundSignal("01");
            }
            else {
                device.setSoundSignal("00");
            }

            RadioButton rbTerms5 = (RadioButton)findViewById(R.id.rbTerms5);
            if(rbTerms5 != null && rbTerms5.isChecked()) {
                device.setNbTerms("05");
            }
            else {
                device.setNbTerms("04");
            }

            EditText etStreet = (EditText)findViewById(R.id.etStreet);
            if(etStreet != null)
                device.setStreet(etStreet.getText().toString());
            EditText etZipcode = (EditText)findViewById(R.id.etZipcode);
            if(etZipcode != null)
                device.setZipCode(etZipcode.getText().toString());
            EditText etCity = (EditText)findViewById(R.id.etCity);
            if(etCity != null)
                device.setCity(etCity.getText().toString());
            EditText etCountry = (EditText)findViewById(R.id.etCountry);
            if(etCountry != null)
                device.setCountry(etCountry.getText().toString());

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                FileConnector fileConnector = new FileConnector(BoxParamsActivity.this);

                if(device != null) {

                    boolean res = fileConnector.saveVirtualBoxInfo(device);
                    // The non-short-circuit & runs the settings save even when the info save
                    // fails. The task returns true only when both saves succeed.
                    return  res & fileConnector.saveVirtualBoxSettings(device);
                }
            }
            else if(workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                FileConnector fileConnector = new FileConnector(BoxParamsActivity.this);

                if(device != null) {
                    boolean res = fileConnector.saveDisconnectedBoxInfo(device);
                    return res & fileConnector.saveDisconnectedBoxSettings(device);
                }
            }
            else if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

                FileConnector fileConnector = new FileConnector(BoxParamsActivity.this);
                // In connected mode the info goes to a file, and the settings go through the
                // shared connector. The task then returns true whatever those calls did.
                fileConnector.saveConnectedBoxInfo(device);

                BleConnector bleConnector = getCommonBleConnector();
                bleConnector.saveSettings(device);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Connected mode leaves the screen open with the loader still visible.
            if(workMode != Constants.CDVIInstallMode.CDVIInstallModeConnected) {

                if(pbLoader != null)
                    pbLoader.setVisibility(View.GONE);

                BoxParamsActivity.this.finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        String relayName;

        @Override
        protected void onPreExecute() {

            if(pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                FileConnector fileConnector = new FileConnector(BoxParamsActivity.this);

                BoxDevice storedDevice = fileConnector.getVirtualBoxInfo(deviceReference);
                // Both the info file and the settings file are read for the reference. The
                // settings object is kept when present, with the name taken from the info file.
                device = fileConnector.getVirtualBoxSettings(deviceReference);

                if(device != null && storedDevice != null) {
                    // Keep the stored name over the one from the settings
                    device.setName(storedDevice.getName());
                }
                else if(storedDevice != null){
                    device = storedDevice;
                }
                // With neither on file, device stays null and the form is left empty.
                if(device != null)
                    device.setReference(deviceReference);
            }
            else if(workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                FileConnector fileConnector = new FileConnector(BoxParamsActivity.this);

                BoxDevice storedDevice = fileConnector.getDisconnectedBoxInfo(deviceReference);
                device = fileConnector.getDisconnectedBoxSettings(deviceReference);

                if(device != null && storedDevice != null) {
                    // Keep the stored name over the one from the settings
                    device.setName(storedDevice.getName());
                }
                else if(storedDevice != null){
                    device = storedDevice;
                }
                // With neither on file, device stays null and the form is left empty.
                if(device != null)
                    device.setReference(deviceReference);
            }
            else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

                FileConnector fileConnector = new FileConnector(BoxParamsActivity.this);
                BoxDevice storedDevice = fileConnector.getConnectedBoxInfo(deviceReference);

                BleConnector bleconnector = getCommonBleConnector();
                // The device comes from the connector by deviceAddress. Its own reference replaces
                // deviceReference, and the name and address come from the stored info file.
                device = bleconnector.getConnectedDevice(deviceAddress);
                if(device != null) {
                    deviceReference = device.getReference();

                    device.setName(storedDevice.getName());
                    device.setStreet(storedDevice.getStreet());
                    device.setZipCode(storedDevice.getZipCode());
                    device.setCity(storedDevice.getCity());
                    device.setCountry(storedDevice.getCountry());

                    // Lecture des informations de configuration
                    bleconnector.launchGetSettings();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

           // Only the file-based modes fill the form here. In connected mode the form is filled,
           // and the loader hidden, only when updateScreen runs.
           if(workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual || workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline)
                loadIsFinished();
        }
    }
}
