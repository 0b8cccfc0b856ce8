/*
 * Loads the master code of one box on each resume and lets the user replace it after typing the
 * new code twice. LoadTask and SaveTask pick the source by workMode. In the virtual and offline
 * modes they read and write files through FileConnector and finish in onPostExecute. In connected
 * mode they only start a Bluetooth request and leave the rest to the box's replies, which arrive
 * through setMastercode, updateScreen and saveAndClose. The mastercode field is written by the
 * background task or by setMastercode and read by the UI runnable in updateScreen.
 */
package com.quavinor.digicode.install;

import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;

/**
 * Shows the box's master code and changes it: the new code is typed twice on the custom keyboard
 * and saved to the box files, or written to the box when it is connected.
 */
public class BoxMCodeActivity extends BoxCommon {

    private final String LOG_TAG = "BoxMCodeActivity";

    /**
     * Last code loaded. It is written from LoadTask's background thread or through setMastercode
     * and read inside updateScreen's runnable. It is null until a load has produced a value, and
     * while it is null the field on screen is left as it is.
     */
    private String mastercode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_mcode_alert);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish first, then override the transition so the screen slides out to the right
                // instead of using the default animation.
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        setBreadCrumbs(deviceReference);

        // The digit keyboard stands in for the system one for the two code fields. Previews are
        // off, and key presses go to DigocodeKeyboardActionListener.
        keyboard = new Keyboard(this, R.xml.keyboard);
        keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new DigocodeKeyboardActionListener());

        registerEditText(R.id.edMCode1);
        registerEditText(R.id.edMCode2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume. From Honeycomb on, the task runs on the thread pool so it does
        // not queue behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item still returns true below, so it is reported as handled.
        if (item.getItemId() == R.id.mnuOk) {
            Log.d(LOG_TAG, "OK BUTTON");
            // Both fields are read as typed text. The first one is also where a loaded code is
            // shown.
            String code1 = ((EditText) findViewById(R.id.edMCode1)).getText().toString();
            String code2 = ((EditText) findViewById(R.id.edMCode2)).getText().toString();

            // Same rules as a new code in BoxMCAlertActivity: typed twice, 5 digits, and neither
            // "00000" nor the factory "12345".
            if (!code1.equals(code2) || code1.equals("00000") || code1.equals("12345") || code1.length() != 5) {
                // A rejected code leaves both fields as they are. For example, 54321 typed twice
                // passes, 1234 fails on length, and 12345 typed twice fails as the factory value.
                new AlertDialog.Builder(this)
                        .setTitle("ALERT")
                        .setMessage(getResources().getString(R.string.master_code_incorrect))
                        .setPositiveButton(getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
                // Returning here keeps SaveTask from starting.
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // code1 is passed on alone since it equals code2 at this point.
                new SaveTask(code1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new SaveTask(code1).execute();
            }
        }
        return true;
    }

    public void setMastercode(String mastercode) {
        // Only stores the value. It reaches the screen when updateScreen runs next.
        this.mastercode = mastercode;
    }

    @Override
    public void updateScreen() {
        // runOnUiThread lets this be called from any thread: LoadTask calls it from onPostExecute,
        // while in connected mode it follows the box's reply.
        super.updateScreen();
        runOnUiThread(new Runnable() {
            public void run() {
                EditText edMCode1 = (EditText) findViewById(R.id.edMCode1);
                // A null code leaves the field untouched, so typed text is not cleared; the loader
                // is hidden either way.
                if (edMCode1 != null && mastercode != null) {
                    edMCode1.setText(mastercode);
                }
                if (pbLoader != null) {
                    pbLoader.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called once the box has taken the new code: the code is stored for the next login.
     */
    public void saveAndClose(String mastercode) {
        // The code goes to the connected box's file in the calling thread before the close is
        // posted to the UI thread.
        new FileConnector(this).saveConnectedBoxMasterCode(deviceReference, mastercode);
        runOnUiThread(new Runnable() {
            public void run() {
                if (pbLoader != null) {
                    pbLoader.setVisibility(View.GONE);
                }
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });
    }

    /**
     * Stores a validated code for the current mode. In connected mode it only issues the write,
     * and the loader stays visible until saveAndClose.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        private final String code;

        SaveTask(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work. It is hidden in onPostExecute for
            // the file modes or in saveAndClose for the connected one.
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileConnector fileConnector = new FileConnector(BoxMCodeActivity.this);
            // workMode picks which set of box files receives the code, and the file save's result
            // is handed to onPostExecute.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                return fileConnector.saveVirtualBoxMasterCode(deviceReference, code);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                return fileConnector.saveDisconnectedBoxMasterCode(deviceReference, code);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                // The screen closes from saveAndClose once the box has acknowledged the write.
                getCommonBleConnector().saveMCode(code);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // In the file modes the save has finished once doInBackground returns, so the loader
            // is hidden and the screen closes with the slide-out animation.
            if (workMode != Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                if (pbLoader != null) {
                    pbLoader.setVisibility(View.GONE);
                }
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        }
    }

    /**
     * Fetches the code for display. The file modes set mastercode directly, while the connected
     * mode looks up the device and asks the box for its code.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileConnector fileConnector = new FileConnector(BoxMCodeActivity.this);
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                mastercode = fileConnector.getVirtualBoxMastercode(deviceReference);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                mastercode = fileConnector.getDisconnectedBoxMastercode(deviceReference);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                // The code read from the box comes back through setMastercode and updateScreen.
                BleConnector bleConnector = getCommonBleConnector();
                // The connected device for deviceAddress is stored in the inherited device field
                // before the request is sent.
                device = bleConnector.getConnectedDevice(deviceAddress);
                bleConnector.launchMastercode();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only the file modes draw here, since mastercode is already set. In connected mode
            // this would run before the box's reply and show an older value.
            if (workMode != Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                updateScreen();
            }
        }
    }
}
