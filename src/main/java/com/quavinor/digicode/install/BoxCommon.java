/*
 * Base activity holding the state shared by screens that work on one box: the reference, address
 * and work mode read from the launching intent, the loaded BoxDevice, a loader and a custom
 * on-screen keyboard. In connected mode onResume starts a timer that asks the application-wide
 * BleConnector for door status while it is authenticated, and onPause cancels that timer, so the
 * two stay paired. checkBleConnexion closes the screen once the GATT link reads as disconnected,
 * and displayLostConnection runs that check again after its timeout alert. LoadNbTermsTask gets
 * the term count from files in virtual and offline modes or requests it over BLE in connected
 * mode, and setNbTerms(String) applies the answer and hides the loader. Subclasses must assign
 * keyboardView before any keyboard method runs.
 */
package com.quavinor.digicode.install;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.FileConnector;

import java.util.Timer;
import java.util.TimerTask;

public class BoxCommon extends AppCompatActivity {

    private final String LOG_TAG = BoxCommon.class.getSimpleName();

    protected String deviceReference = null;
    protected String deviceAddress = null;
    /**
     * Connected, offline or virtual. It picks the data source in LoadNbTermsTask and decides
     * whether the door-status timer runs. It stays null when the intent had no extras.
     */
    protected Constants.CDVIInstallMode workMode;
    protected ProgressBar pbLoader;
    protected BoxDevice device;
    protected BluetoothGatt bluetoothGatt;
    /**
     * A new Timer is made on each connected resume because a cancelled Timer cannot schedule
     * again.
     */
    protected Timer dsTimer;
    protected boolean timerIsRunning = false;
    /**
     * Period in milliseconds between door-status requests, which follow a 1000 ms first delay.
     */
    protected int ds_refresh_time = Constants.DS_REFRESH_TIME;
    /**
     * Defaults to 5. Setting it from a string only ever yields 4 or 5.
     */
    protected int nbTerms = 5;
    protected Keyboard keyboard;
    protected KeyboardView keyboardView;
    /**
     * When true, displayLostConnection builds its alert but does not show it.
     */
    protected boolean isDestroying = false;
    protected boolean waitForBle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force the current activity to never go to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("reference")) {
                // A null reference value leaves any earlier deviceReference in place instead of
                // clearing it.
                if (extras.getString("reference") != null) {
                    deviceReference = extras.getString("reference");
                }
            }
            if (extras.containsKey("address")) {
                deviceAddress = extras.getString("address");
            }
            // get workmode from intent
            workMode = (Constants.CDVIInstallMode) getIntent().getSerializableExtra("workMode");
        }
    }

    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("reference")) {
                if (extras.getString("reference") != null) {
                    deviceReference = extras.getString("reference");
                }
            }
            if (extras.containsKey("workMode")) {
                // get workmode from intent
                workMode = (Constants.CDVIInstallMode) getIntent().getSerializableExtra("workMode");
            }
        }
        // The connector is pointed at this activity so its callbacks reach the screen now in
        // front. The task first fires after one second and then every ds_refresh_time ms.
        if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
            BleConnector bleConnector = ((CDVIInstallApplication) getApplication()).bleConnector;
            bleConnector.setmContext(this);
            dsTimer = new Timer();
            dsTimer.schedule(new DSTimerTask(), 1000, ds_refresh_time);
        }
        // Called in every mode, but it only acts once device holds a BLE device.
        checkBleConnexion();
    }

    protected void onPause() {
        if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
            // cancel stops later door-status runs, and purge drops the cancelled task from the
            // timer's queue.
            dsTimer.cancel();
            dsTimer.purge();
        }
        super.onPause();
    }

    public String getDeviceReference() {
        return deviceReference;
    }

    public void setDeviceReference(String deviceReference) {
        this.deviceReference = deviceReference;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public Constants.CDVIInstallMode getWorkMode() {
        return workMode;
    }

    public void setWorkMode(Constants.CDVIInstallMode workMode) {
        this.workMode = workMode;
    }

    public ProgressBar getPbLoader() {
        return pbLoader;
    }

    public void setPbLoader(ProgressBar pbLoader) {
        this.pbLoader = pbLoader;
    }

    public BoxDevice getDevice() {
        return device;
    }

    public void setDevice(BoxDevice device) {
        this.device = device;
    }


    public void registerEditText(int resid) {
        // Find the EditText 'resid'
        EditText edittext = (EditText) findViewById(resid);
        if (edittext == null) {
            return;
        }
        registerEditText(edittext);
    }

    public void registerEditText(EditText edittext) {
        if (edittext == null) {
            return;
        }
        // Make the custom keyboard appear
        // NOTE By setting the on focus listener, we can show the custom keyboard when the edit box gets focus, but also hide it when the edit box loses focus
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });

        // A click covers the case where the field already has focus, so the focus listener would
        // not fire again.
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });

        // Disable standard keyboard hard way
        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Calling onTouchEvent directly keeps cursor placement and focus working.
                // showCustomKeyboard then hides any system keyboard this raised, and returning
                // true stops the framework handling the touch a second time.
                EditText edittext = (EditText) v;
                edittext.onTouchEvent(event);
                showCustomKeyboard(v);
                return true; // Consume touch event
            }
        });
    }

    /**
     * Hides and disables the custom keyboard
     */
    public void hideCustomKeyboard() {
        // keyboardView is dereferenced directly here and in the methods below, so it must be set
        // beforehand.
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }

    /**
     * Make the custom keyboard visible, and hide the system keyboard for view v.
     */
    public void showCustomKeyboard(View v) {
        keyboardView.setVisibility(View.VISIBLE);
        // Enabling and disabling it together with visibility keeps the hidden keyboard from taking
        // input.
        keyboardView.setEnabled(true);
        if (v != null) {
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returns true if the custom keyboard is visible
     */
    public boolean isCustomKeyboardVisible() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    protected Bitmap getCroppedBitmap(Bitmap bitmap) {
        // Draws an opaque circle centred in a new transparent bitmap, then draws the source with
        // SRC_IN so only pixels inside the circle survive. The radius is half the width, so a
        // 100x60 source gets a radius-50 circle cut off at the top and bottom by the 60-pixel
        // height.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's alpha matters, because SRC_IN keeps the source colour wherever the
        // destination is opaque.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    protected void onStop() {
        super.onStop();
    }

    public void updateScreen() {
        if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

            if (timerIsRunning == true) {
            }
        }
    }

    public BleConnector getCommonBleConnector() {
        return ((CDVIInstallApplication) getApplication()).bleConnector;
    }

    /**
     * Writes "mode::level" into the breadcrumb view. In connected mode with level "Users" it gives
     * the connected_box string, "::", then "Users", and a null level shows only the mode text.
     * Nothing is written when workMode is null or the view is absent.
     */
    protected void setBreadCrumbs(String level_description) {
        TextView tvBreadCrumb = (TextView) findViewById(R.id.tvBreadcrumb);

        String mode_description = "";

        if (workMode == null) {
        } else {
            if (tvBreadCrumb != null) {
                switch (workMode) {
                    case CDVIInstallModeConnected:
                        mode_description = getResources().getString(R.string.connected_box);
                        break;
                    case CDVIInstallModeOffline:
                        mode_description = getResources().getString(R.string.log_out_box);
                        break;
                    case CDVIInstallModeVirtual:
                        mode_description = getResources().getString(R.string.virtual_box);
                        break;
                }
                String breadcrumb = "";
                if (level_description != null) {
                    breadcrumb = mode_description + "::" + level_description;
                } else {
                    breadcrumb = mode_description;
                }
                tvBreadCrumb.setText(breadcrumb);
            }
        }
    }

    public void setNbTerms(int nbTerms) {
        this.nbTerms = nbTerms;
    }

    public void setNbTerms(String value) {
        // Only the exact string "04" gives 4 terms; any other value, "4" included, gives 5, and
        // null throws on equals. The loader is hidden through runOnUiThread so this can be called
        // from any thread.
        if (value.equals("04")) {
            this.nbTerms = 4;
        } else {
            this.nbTerms = 5;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (pbLoader != null) {
                    pbLoader.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Empty hook that subclasses override to react to a code uniqueness answer.
     */
    public void codeUnicityCheckDidReturn(boolean isUnique) {
    }

    public void displayLostConnection() {
        Log.i(LOG_TAG, "displayLostConnection ALERT");
        // Shown on the UI thread. Pressing OK runs checkBleConnexion again, which finishes the
        // activity if the link is still down. Creating and showing the dialog sits in a try block
        // so a failure is only logged.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BoxCommon.this)
                        .setTitle(getApplicationContext().getResources().getString(R.string.error))
                        .setMessage(getApplicationContext().getResources().getString(R.string.connection_timed_out))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkBleConnexion();
                            }
                        });
                try {
                    AlertDialog alert = builder.create();
                    if (!isDestroying) {
                        alert.show();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        });
    }

    protected void checkBleConnexion() {

        int connectedState = 0;
        // Nothing is checked until a device with a BLE device has been loaded. The GATT connection
        // state comes from the system BluetoothManager, and a disconnected state closes this
        // screen.
        if (device != null && device.getBleDevice() != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            connectedState = bluetoothManager.getConnectionState(device.getBleDevice(), BluetoothProfile.GATT);
            Log.d(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!! statut de connexion = " + connectedState);
            if (connectedState == BluetoothGatt.STATE_DISCONNECTED) {
                finish();
                return;
            }
        }
    }

    public void setWaitForBle(boolean waitForBle) {
        Log.v(LOG_TAG, "setWaitForBle >" + waitForBle);
        this.waitForBle = waitForBle;
    }

    /**
     * Runs on the Timer's own thread, not the UI thread. It only asks for door status while the
     * connector reports being authenticated; otherwise it logs and waits for the next tick.
     */
    protected class DSTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.v(LOG_TAG, this.getClass().toString() + "> TimerTask !");
            if (getCommonBleConnector() != null && getCommonBleConnector().isAuthenticated()) {
                Log.v(LOG_TAG, this.getClass().toString() + "> refresh DS");
                getCommonBleConnector().launchDoorStatus();
            } else {
                Log.d(LOG_TAG, this.getClass().toString() + "> BleConnector not Authticated !");
            }
        }
    }

    /**
     * Turns the key codes from KeyboardView into KeyEvents dispatched to this activity, which
     * routes them to the focused view.
     */
    protected class DigocodeKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {

        @Override
        public void onKey(int i, int[] ints) {
            Log.i("Key", "You just keyed " + i + " button");

            long eventTime = System.currentTimeMillis();
            int shift;
            // Codes above 20, except 67 (the delete key code), get the shift meta state. Codes 20
            // and below, such as the digit keys, are sent without it.
            if (i > 20 && i != 67) {
                shift = KeyEvent.META_SHIFT_ON;
            } else {
                shift = 0;
            }

            // Only an ACTION_DOWN event is built, with the same down and event time and a repeat
            // count of 0.
            KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, i, 0, shift, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            dispatchKeyEvent(event);
        }

        @Override
        public void onPress(int i) {

        }

        @Override
        public void onRelease(int i) {

        }

        @Override
        public void onText(CharSequence charSequence) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }
    }

    /**
     * onPreExecute shows the loader on the UI thread. doInBackground reads the term string from
     * the virtual-box or disconnected-box directory in those modes. In connected mode it looks up
     * the device by address, copies its reference and sends a request whose answer arrives
     * elsewhere, so onPostExecute only applies a value in the two file modes.
     */
    protected class LoadNbTermsTask extends AsyncTask<Void, Void, Boolean> {

        String nbTermsStr;
        String relayName;

        protected void onPreExecute() {
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Log.v(LOG_TAG, "LoadNbTermsTask -> doBackground");
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                FileConnector fileConnector = new FileConnector(BoxCommon.this);
                nbTermsStr = fileConnector.getNbTerms(deviceReference, FileConnector.getNewVirtualBoxDir(BoxCommon.this));
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                FileConnector fileConnector = new FileConnector(BoxCommon.this);
                nbTermsStr = fileConnector.getNbTerms(deviceReference, FileConnector.getDisconnectedBoxDir(BoxCommon.this));
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                BleConnector mBleConnector = getCommonBleConnector();
                // device is overwritten even with null when the connector has no device at that
                // address, and then no request is sent.
                device = mBleConnector.getConnectedDevice(deviceAddress);
                if (device != null) {
                    deviceReference = device.getReference();
                    mBleConnector.launchGetNbTerms();
                }

            }
            // Always true; the result is not used to tell success from failure.
            return true;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // In connected mode the loader stays visible here until setNbTerms(String) is called
            // with the answer.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual || workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                setNbTerms(nbTermsStr);
                // setNbTerms already hides the loader through a posted runnable; this hides it at
                // once, since onPostExecute runs on the UI thread.
                if (pbLoader != null) {
                    pbLoader.setVisibility(View.GONE);
                }
            }
        }
    }
}
