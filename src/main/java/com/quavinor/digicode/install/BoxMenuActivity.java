/*
 * Runs the settings screen for one box. It shows ten settings pages that scroll on their own every
 * three seconds until the user touches them, and it runs the connect, import, export and share
 * flows. The work mode decides the path: virtual and offline boxes are read from files by LoadTask
 * on each resume, while connected mode builds a BleConnector with this activity and starts
 * AuthTask to open GATT. continueBle, gattWasDisconnected, the import* steps and setWaitForExport
 * are public and never called in this class; they are the hooks for that connector. Export and
 * share run on worker threads and wait on waitForExport between BLE writes. Both cancel the
 * polling dsTimer, and restartTimer starts it again at the end.
 */
package com.quavinor.digicode.install;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.BoxInformation;
import com.quavinor.digicode.install.data.BoxMenuPagerAdapter;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.fragments.BadgesBoxMenuFragment;
import com.quavinor.digicode.install.fragments.ConfigShareBoxMenuFragment;
import com.quavinor.digicode.install.fragments.InfoBoxMenuFragment;
import com.quavinor.digicode.install.fragments.MCodeBoxMenuFragment;
import com.quavinor.digicode.install.fragments.ParamsBoxMenuFragment;
import com.quavinor.digicode.install.fragments.Relay1BoxMenuFragment;
import com.quavinor.digicode.install.fragments.Relay2BoxMenuFragment;
import com.quavinor.digicode.install.fragments.Relay3BoxMenuFragment;
import com.quavinor.digicode.install.fragments.TemposBoxMenuFragment;
import com.quavinor.digicode.install.fragments.UserBoxMenuFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BoxMenuActivity extends BoxCommon {
    final private String LOG_TAG = "BoxMenuActivity";

    /**
     * Built in onCreate over the ten fragments; the pager is looked up separately and may be
     * absent from the layout, so every use of it checks for null.
     */
    private PagerAdapter mPagerAdapter;
    private ViewPager pager;

    /**
     * Signal-strength text taken from the optional "rssi" extra or from setRSSI; LoadTask shows it
     * only when the device carries no RSSI of its own.
     */
    private String RSSI = null;
    /**
     * Starts true and is set to false only by the two-second check in continueBle, and only if the
     * connector reports authentication by then. Nothing here sets it back to true. While it is
     * true, a disconnect asks the user for a master code; once false, a disconnect reconnects
     * silently.
     */
    private boolean needAuthentication = true;
    /**
     * Set to true when gattWasDisconnected forces a change of the default master code; onResume
     * reads it, and outside code can use the public setter and getter.
     */
    private boolean firstAuth = false;
    // Written by the BLE callbacks and read by the export and share tasks' wait loops.
    private volatile boolean waitForExport = false;
    /**
     * Index of the page on screen, updated both by swipes (onPageSelected) and by PagerTimerTask,
     * so auto-scroll carries on from wherever the user left the pager.
     */
    private int currentPage = 0;
    /**
     * A java.util.Timer cannot schedule again once cancelled, so onResume builds a new one each
     * time; the flag below records whether the current one is scheduled and not yet cancelled.
     */
    private Timer pagerTimer;
    private boolean pagerTimerIsRunning = false;
    /**
     * True while a master-code screen is open; gattWasDisconnected checks it so repeated
     * disconnects do not stack code screens, and onActivityResult clears it.
     */
    private boolean codeInputOpen = false;
    /**
     * Used only in onResume to read the real GATT connection state of the box once the connector
     * is authenticated.
     */
    BluetoothManager bluetoothManager;

    /**
     * Passed to the connector in getFirmwareVersion and read back in continueBle for the firmware
     * check; ExportTask replaces it with the stored offline box's infos.
     */
    private BoxInformation boxInfos = new BoxInformation();
    /**
     * The pager is drawn at 30% opacity whenever the status is anything other than connected (2),
     * so settings look disabled until the link is up.
     */
    private float disabledAlpha = 0.30f;

    /**
     * Request codes for BoxMCAlertActivity: REQUEST_MCODE is plain code entry,
     * REQUEST_MCODE_CHANGE is the forced change of a default code. onActivityResult branches on
     * them.
     */
    static final int REQUEST_MCODE = 1;
    static final int REQUEST_MCODE_CHANGE = 2;



	// --------------------------------------------------------
	// --------------------------------------------------------
	// --------------------------------------------------------
	// Cycle de vie activité / lifecycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_menu);

        bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);

		
		
		// The "rssi" extra is optional; without it RSSI stays null until setRSSI is called.
		Bundle b = getIntent().getExtras();
		if( b != null && b.containsKey("rssi") ){
			RSSI = b.getString("rssi");
		}

		// Set up the action bar.
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);	
	    toolbar.setNavigationIcon(R.drawable.logo_header_back);
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    // Back navigation finishes the screen; passing 0 as the enter animation and the slide-out
	    // as the exit makes the menu slide away to the right.
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BoxMenuActivity.this.finish();
				BoxMenuActivity.this.overridePendingTransition(0,R.anim.right_slide_out);

			}
		});
	    // The in-app keyboard comes from R.xml.keyboard; key previews are turned off, and key
	    // presses go to DigocodeKeyboardActionListener.
	    keyboard = new Keyboard(this, R.xml.keyboard);
		keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
	    keyboardView.setKeyboard(keyboard);
	    keyboardView.setPreviewEnabled(false);
	    keyboardView.setOnKeyboardActionListener(new DigocodeKeyboardActionListener());

		// The order of this list is the page order; PagerTimerTask wraps after index 9, which
		// matches these ten entries, so adding or removing a page also means changing that bound.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this,InfoBoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,TemposBoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,Relay1BoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, Relay2BoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, Relay3BoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, UserBoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ParamsBoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,MCodeBoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ConfigShareBoxMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, BadgesBoxMenuFragment.class.getName()));
		this.mPagerAdapter = new BoxMenuPagerAdapter(super.getSupportFragmentManager(), fragments);

        pager = (ViewPager) super.findViewById(R.id.vpBoxMenu);
        if(pager!= null){
			pager.setAdapter(this.mPagerAdapter);
			// With an offscreen limit of 1, only the neighbours of the current page are kept alive
			// among the ten fragments.
			pager.setOffscreenPageLimit(1);
			// Any touch stops auto-scroll until the next onResume builds a new timer. Returning
			// false leaves the event to the pager, so the swipe itself still works.
			pager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (pagerTimerIsRunning)
						pagerTimer.cancel();
					pagerTimerIsRunning = false;
					return false;
				}
			});
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					currentPage = position;
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// In connected mode the pager starts dimmed and only setStatus(2) brings it back to
			// full opacity.
			if( workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected)
				pager.setAlpha(disabledAlpha);

		}
		
		// The import/export bar is made visible only in connected mode; in other modes it keeps
		// whatever visibility the layout gives it.
		LinearLayout ll = (LinearLayout) findViewById(R.id.llImportExport);
		if(ll!=null){
			if( workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected)
				ll.setVisibility(View.VISIBLE);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.ibExport);
		if(ib!=null){
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// Export is offered only once the connector reports authentication; a tap
						// before that does nothing. The dialog warns that the connected box's
						// configuration will be replaced.
						if (getCommonBleConnector().isAuthenticated()) {
							new AlertDialog.Builder(BoxMenuActivity.this)
									.setTitle(getApplicationContext().getResources().getString(R.string.box_export_notice))
									.setMessage(getApplicationContext().getResources().getString(R.string.connected_box_configuration_will_be_replaced))
									.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												// From Honeycomb on, execute() runs AsyncTasks one
												// after another on a single serial executor. The
												// thread pool lets this task, which spins while it
												// waits for BLE replies, run without holding up the
												// other tasks of this screen.
												new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											} else
												new ExportTask().execute();
										}
									})
									.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									})
									.create()
									.show();
						}

				}
			});
		}
		
		ImageButton ibi = (ImageButton) findViewById(R.id.ibImport);
		if(ibi!=null){
			ibi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// Import follows the same gate and confirm dialog, but its warning is that
						// the stored offline box will be overwritten with the connected box's
						// data.
						if( getCommonBleConnector().isAuthenticated()) {
							new AlertDialog.Builder(BoxMenuActivity.this)
									.setTitle(getApplicationContext().getResources().getString(R.string.box_import_notice))
									.setMessage(getApplicationContext().getResources().getString(R.string.offline_box_will_be_replaced))
									.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												new ImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											} else
												new ImportTask().execute();
										}
									})
									.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									})
									.create()
									.show();
						}
				}
			});
		}

        this.pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

		// If we are connected, than init bluetooth task ( authentication, finish init)
		if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected){
            ((CDVIInstallApplication) getApplicationContext()).bleConnector = new BleConnector(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// AuthTask looks up the device, loads its stored name and master code, and opens
				// or reconnects GATT off the UI thread.
				new AuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else
				new AuthTask().execute();
		}
		
		setBreadCrumbs(null);
	}
	
	@Override
	protected void onResume() {
        Log.v(LOG_TAG, "onResume() -  needAuthentication=" + needAuthentication);
        // A missing deviceReference is only logged here; the blocks below check it again before
        // they use it.
        if (deviceReference == null) {
            Log.e(LOG_TAG, "onResume() deviceReference is null");
        }
		super.onResume();
					
		// First auto-scroll step after 3000 ms, then every 3000 ms, until a touch or onPause
		// cancels it.
		pagerTimer = new Timer();
		pagerTimer.schedule(new PagerTimerTask(), 3000, 3000);
		pagerTimerIsRunning = true;
		
		// Virtual and offline boxes are read again from files on every resume, so the labels show
		// what is stored now.
		if(workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual || workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else
				new LoadTask().execute();
		} else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
			// Example: once authenticated, getConnectionState returns a BluetoothProfile state (0
			// disconnected, 1 connecting, 2 connected, 3 disconnecting) that goes straight to
			// setStatus; a 3 leaves the status text unchanged and the pager dimmed.
			if (device != null && device.getBleDevice() != null) {
                if (getCommonBleConnector().isAuthenticated()) {
                    setStatus(bluetoothManager.getConnectionState(device.getBleDevice(), BluetoothProfile.GATT));
                } else {
                    // status 1 = connecting
                    if(getCommonBleConnector() != null && getCommonBleConnector().wasDisconnected()){
                        setStatus(1);
                        getCommonBleConnector().getBluetoothGatt().connect();
                    }else
                    setStatus(1);
                }
            }else
				{
                Log.w(LOG_TAG, "onResume: device is null!!");
					// status 0 = disconnected
					setStatus(0);
                }

            // This block only logs; it performs no GATT call.
            if (getCommonBleConnector().getBluetoothGatt() != null && !firstAuth) {
                if (getCommonBleConnector().isAuthenticated()) {
                    Log.v(LOG_TAG, "GATT is set already - now discoverServices");
                }
            }

            // The box name comes from the connected-box file under this reference and is shown
            // only if it is non-empty, e.g. "Hall" gives the name_invite text followed by " Hall".
            if (deviceReference != null) {
                String boxname = new FileConnector(this).getConnectedBoxName(deviceReference);
                TextView tv = (TextView) findViewById(R.id.tvBoxName);
                if (tv != null) {
                    if (!boxname.equals("")) {
                        tv.setText(getResources().getString(R.string.name_invite) + " " + boxname);
                    }
                }
            }
        }
}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops auto-scroll while the screen is hidden; onResume replaces the cancelled timer with
		// a new one.
		if(pagerTimerIsRunning)
			pagerTimer.cancel();
		pagerTimerIsRunning = false;
	}
	
	@Override
	protected void onDestroy() {
		// Set first so that the disconnect below, if it reaches gattWasDisconnected, does not open
		// a master-code screen on a closing activity.
		isDestroying = true;
		
		if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected){
            // Order matters: the connector is marked as disconnecting, then the GATT is
            // disconnected and closed, then both the connector's GATT and the application's
            // connector are cleared, so the next visit builds everything again.
            if(getCommonBleConnector().getBluetoothGatt() != null) {
                Log.i(LOG_TAG, "onDestroy disconnect GATT");
                getCommonBleConnector().setIsDisconnecting(true);
                getCommonBleConnector().getBluetoothGatt().disconnect();
            }
            // bluetoothGatt is a separate GATT reference from the base class and is disconnected
            // on its own.
            if(bluetoothGatt!=null)
                bluetoothGatt.disconnect();
            if(getCommonBleConnector().getBluetoothGatt() != null)
                getCommonBleConnector().getBluetoothGatt().close();
            getCommonBleConnector().setBluetoothGatt(null);
            ((CDVIInstallApplication) getApplication()).bleConnector=null;
        }
		super.onDestroy();
	}


	
	/**
	 * Overridden empty, so the base class connection check does nothing on this screen.
	 */
	@Override
	protected void checkBleConnexion(){
		
		
	}
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
        // codeInputOpen is cleared before any result is handled, so even a cancelled code screen
        // lets a later disconnect open a new one.
        Log.v(LOG_TAG, "onActivityResult() -  needAuthentication=" + needAuthentication);
		// Reset flag
		codeInputOpen = false;
		
		// Manage result messages
		super.onActivityResult(requestCode, resultCode, data);		
		// Only results with an "mcode" extra do anything; a code screen closed without a code
		// leaves the status and GATT as they were.
		if(data!=null){
			if(data.getExtras()!=null){
				if(data.getExtras().getString("mcode")!=null){
                    // After a forced code change the new code goes on the device and into the
                    // connected-box file, then GATT reconnects; continueBle authenticates with
                    // device.getMasterCode(), so the stored code is the one used next.
                    if(requestCode== REQUEST_MCODE_CHANGE) {

                        Log.v(LOG_TAG, "onActivityResult() - back from mcode change -  needAuthentication=" + needAuthentication);

                        // get the entered MasterCode.
                        device.setMasterCode(data.getExtras().getString("mcode"));
						new FileConnector(this).saveConnectedBoxMasterCode(deviceReference, device.getMasterCode());

                        Log.w(LOG_TAG, "onActivityResult() -  now try re reconnect with new codes");

                        setStatus(1);

                        if (getCommonBleConnector().getBluetoothGatt() != null)
                            getCommonBleConnector().getBluetoothGatt().connect();

                        codeInputOpen = false;



                    }else if(requestCode==REQUEST_MCODE){
                        Log.v(LOG_TAG, "onActivityResult() - back from mcode input -  needAuthentication=" + needAuthentication);

                        // get the entered MasterCode.
                        device.setMasterCode(data.getExtras().getString("mcode"));
                        // For plain code entry the code is always set on the device, but it is
                        // saved and the reconnect is started only when the box reference is known.
                        if (deviceReference == null) {
                            Log.e(LOG_TAG, "onActivityResult : deviceRefernce is null");
                        } else {
                            new FileConnector(this).saveConnectedBoxMasterCode(deviceReference, device.getMasterCode());

                            Log.w(LOG_TAG, "onActivityResult() - now connect Gatt");
                            setStatus(1);

                            if (getCommonBleConnector().getBluetoothGatt() != null)
                                getCommonBleConnector().getBluetoothGatt().connect();
                        }
					}
				}
			}
		}
	}


	// --------------------------------------------------------
	// --------------------------------------------------------
	// --------------------------------------------------------
	// BLE
	
	// Firmware version
	public void getFirmwareVersion(){
		// boxInfos is handed to the connector here; continueBle later reads its firmware revision.
		getCommonBleConnector().launchGetFirmwareVersion(boxInfos);
	}
	
	
	/**
	 * Runs the firmware check, then authentication and loading. On an incompatible box it stops
	 * after posting an alert whose OK button finishes the activity.
	 */
	public void continueBle(){
        Log.v(LOG_TAG, "continueBle() -  needAuthentication=" + needAuthentication);

		// The compatibility check is skipped when boxInfos is null, and the flow then goes on as
		// if the firmware were compatible.
		Log.v(LOG_TAG, "continueBle() - firmwaere version is "+(boxInfos != null ? boxInfos.getFirmwareRevision() : null));
		
		// check if we need to display an incompatibility alert
        if (boxInfos!=null && BleConnector.boxFirmwareVersionIsCompatible(boxInfos.getFirmwareRevision()) == false) {
			
			// Display alert in UI thread & Finish
			runOnUiThread(new Runnable() {
			    public void run() {
					new AlertDialog.Builder(BoxMenuActivity.this)
					.setTitle(getApplicationContext().getResources().getString(R.string.incompatible_box_version))
					.setMessage(getApplicationContext().getResources().getString(R.string.firmware_version_is_not_compatible))
					.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							BoxMenuActivity.this.finish();
						}
					})
					.create()
					.show();
			    }
			});
			
			return;
		}


        // One-shot check 2000 ms later: if the connector is authenticated by then,
        // needAuthentication turns false and later disconnects reconnect without asking for a
        // code.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (getCommonBleConnector().isAuthenticated()) {
                    Log.v(LOG_TAG, "continueBle() -  BleConnector is authenticaetd - set needAuthentication to false");
                    needAuthentication = false;
                }
            }

        }, 2000);

        // AsyncTask must be started on the UI thread, so authentication and LoadTask are launched
        // from a posted runnable; LoadTask then refreshes device, name and master code from the
        // connector and the files.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.v(LOG_TAG, "continueBle() - needauthentication => launchAuthenciation");

                getCommonBleConnector().launchAuthentication(device.getMasterCode());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    new LoadTask().execute();
            }
		});
    }


    /**
     * Marks the box disconnected, then either reconnects at once (authentication already settled)
     * or asks the user for a master code.
     */
    public void gattWasDisconnected() {
        Log.i(LOG_TAG, "gattWasDisconnected() -  needAuthentication=" + needAuthentication);
        // Bluetooth disconnected
        Log.v(LOG_TAG, "gattWasDisconnected() : setStatus (disconnected)");
        setStatus(0);

        // After a successful authentication a drop is treated as a lost link: GATT reconnects with
        // the stored code and the status shows connecting.
        if (needAuthentication == false) {
            Log.w(LOG_TAG, "gattWasDisconnected() -  now try re reonnect usign defaults");
            getCommonBleConnector().getBluetoothGatt().connect();
            Log.v(LOG_TAG, "gattWasDisconnected() : setStatus (connecting)");
            setStatus(1);
        } else {
            // No code screen opens while the activity is being destroyed or while one is already
            // open.
            if (!isDestroying && !codeInputOpen) {
                // If the connector reports that the box needs a new master code, the screen opens
                // with "newcode" true and its result returns as REQUEST_MCODE_CHANGE; otherwise it
                // opens with "newcode" false as REQUEST_MCODE. codeInputOpen is set only when the
                // runnable runs on the UI thread.
                if (getCommonBleConnector().isNeedMC()) {
                    firstAuth = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "FORCE CHANGE DEFAULT MCODE");
                            Intent intent = new Intent(BoxMenuActivity.this, BoxMCAlertActivity.class);
                            intent.putExtra("newcode", true);
                            startActivityForResult(intent, REQUEST_MCODE_CHANGE);
                            codeInputOpen = true;
                        }
                    });
                } else {
                    // In this case we have to display the choice to the user
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "gattWasDisconnected - open MCAlertActivity");
                            Intent intent = new Intent(BoxMenuActivity.this, BoxMCAlertActivity.class);
                            intent.putExtra("newcode", false);
                            startActivityForResult(intent, REQUEST_MCODE);
                            codeInputOpen = true;
                        }
                    });
                }
            }
        }
    }
	
	
	// --------------------------------------------------------
	// --------------------------------------------------------
	// --------------------------------------------------------
	// Import /export

	public void importSaveInfos(final BoxInformation infos){
		// The import chain runs in this order: infos, then timers (importSaveTimers), then relays
		// (importSaveRelays), then settings (importSaveSettings). Each step starts the next BLE
		// request only if its file save returned true; a failed save stops the chain with an
		// error dialog.
		Log.i(LOG_TAG,"Import infos");
		
		// Both saves must return true; && stops at the first failure, so the reference-based infos
		// are not written when saving the device info fails.
		FileConnector fc = new FileConnector(this);
		
		if( fc.saveDisconnectedBoxInfo(device) == true && fc.saveDisconnetedBoxInfos(deviceReference, infos))
			getCommonBleConnector().launchGetTimers();
		else
			importShowErrorDialog();
	}
	
	/**
	 * Second link: a successful timer save asks the connector for the relay data.
	 */
	public void importSaveTimers(BoxDevice infos){
		Log.i(LOG_TAG,"Import timers");
		
		FileConnector fc = new FileConnector(this);
		
		if( fc.saveDisconnectedBoxTimers(infos) == true )
			getCommonBleConnector().launchRelayImport();	
		else
			importShowErrorDialog();
	}
	
	/**
	 * Third link: the texts and durations of two relays are saved under the box reference, then
	 * the settings are requested.
	 */
	public void importSaveRelays(String r1text,String r1duration,String r2text,String r2duration){
		Log.i(LOG_TAG,"Import Relays");
		
		FileConnector fc = new FileConnector(this);
		if(fc.saveDisconnectedRelays(deviceReference, r1text, r1duration, r2text, r2duration)== true)
			getCommonBleConnector().launchGetSettings();
		else
			importShowErrorDialog();
	}
	
	/**
	 * Last link, which ends the chain with a dialog and restarts the polling timer.
	 */
	public void importSaveSettings(BoxDevice settings){
		Log.i(LOG_TAG,"Import seetings");
		
		// save config
		settings.setReference(deviceReference);
		// The street, zip code, city and country come from the connected box's stored info, so the
		// saved offline copy keeps the address held in the app instead of the one in settings;
		// with no stored info, settings keeps its own values.
		BoxDevice previousInfos = new FileConnector(this).getConnectedBoxInfo(deviceReference);
		
		if( previousInfos != null){
			settings.setStreet(previousInfos.getStreet());
			settings.setZipCode(previousInfos.getZipCode());
			settings.setCity(previousInfos.getCity());
			settings.setCountry(previousInfos.getCountry());
		}

		// Success shows the imported message and then restarts the timer below; failure restarts
		// it inside importShowErrorDialog and returns, so the timer is never restarted twice.
		if(new FileConnector(this).saveDisconnetedBoxSettings(settings)== true) {
			// Ok
			importShowDialog(R.string.configuration_correctly_imported);
		} else {
			importShowErrorDialog();
			return;
		}
        // ImportTask cancelled the timer at the start.
        restartTimer();
	}
	
	/**
	 * Stops the current dsTimer, if any, and starts a new one, so only one polls at a time.
	 */
	public void restartTimer(){
		// Restart the timer, which the import / export tasks cancel
		if( dsTimer != null )
			dsTimer.cancel();
		// ds_refresh_time is both the first delay and the period of DSTimerTask.
		dsTimer = new Timer();
		dsTimer.schedule(new DSTimerTask(), ds_refresh_time, ds_refresh_time);
	}
	
	/**
	 * Ends a failed import: the loader is hidden, the error is shown and the polling that
	 * ImportTask cancelled starts again.
	 */
	public void importShowErrorDialog(){
		importShowDialog(R.string.error);
		restartTimer();
	}

	/**
	 * Ends an import, on the UI thread: the loader is hidden and the message is shown with OK.
	 */
	private void importShowDialog(final int messageId){
		// import* steps may run on a non-UI thread, so the loader and dialog are changed inside
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				if( pbLoader != null )
					pbLoader.setVisibility(View.GONE);

				new AlertDialog.Builder(BoxMenuActivity.this)
				.setTitle("")
				.setMessage(getApplicationContext().getResources().getString(messageId))
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create()
				.show();
			}
		});
	}
	
	
	// --------------------------------------------------------
	// --------------------------------------------------------
	// --------------------------------------------------------
	// Share 

	public void shareConfiguration() {
		
		// Virtual boxes cannot be shared; the user gets an explanation and no file is generated.
		if(workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual){
			new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getApplicationContext().getResources().getString(R.string.service_not_available_in_virtual_box))
			.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.create()
			.show();
		} else {
			// Offline and connected boxes go through ShareGenerationTask, which writes the file
			// and then offers to send it.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new ShareGenerationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else
				new ShareGenerationTask().execute();
		
		}
	}
	
	public void emailConfig() {
		
		// Reads the share file written by ShareGenerationTask, at SHARECONF_FILE_2SEND in the
		// external box directory.
		File f = new File(FileConnector.getExternalBoxDir(this)+"/"+Constants.SHARECONF_FILE_2SEND);
		
		// The authority is the package name plus ".provider" and must match the FileProvider
		// declared in the manifest, or getUriForFile throws.
		Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", f);
		
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Uses a custom MIME type so the chooser offers apps that accept generic attachments.
        emailIntent.setType("application/digicode-install");
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.digicode_app_message_drag));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Configuration box "+device.getName());
        // Read permission on the content URI lets the chosen app open the file behind it.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION  );

        startActivity(Intent.createChooser(emailIntent, "Send email..."));
		
	}
	
	public void smsConfig() {
	
		// Sends the same file as a plain file URI, with the MMS compose activity named by its
		// class, and an options message as the SMS body.
		Uri uriSms = Uri.fromFile(new File(FileConnector.getExternalBoxDir(this)+"/"+Constants.SHARECONF_FILE_2SEND));

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
		intent.putExtra("sms_body", getResources().getString(R.string.digicode_app_message_options));   
		intent.putExtra(android.content.Intent.EXTRA_STREAM, uriSms);
		intent.setType("application/octet-stream");
		startActivity(intent);
	}

	
	/**
	 * Clearing the flag releases whichever wait loop is running in ExportTask or
	 * ShareGenerationTask; the field is volatile so the worker thread sees the change.
	 */
	public void setWaitForExport(boolean wait){
		Log.v(LOG_TAG, "setWaitForExport >" + wait);
		waitForExport = wait;
	}
	
	public void setRSSI(String rssi){
		RSSI = rssi;
		
		// The runnable reads the RSSI field, not the argument, so two quick calls both show the
		// latest value.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	TextView rssi = (TextView) findViewById(R.id.tvRSSI);
				if (rssi != null) {
					rssi.setText(String.format(getResources().getString(R.string.rssi_invite), RSSI));
				}
		    }
		});
	}


    // newStatus: 0 = disconnected, 1 = connecting, 2 = connected, 10 = authenticating
    public void setStatus(final int newStatus) {
        // The pager is dimmed first and only status 2 restores it. Example: 10 shows
        // "Authenticating..." with the pager dimmed, and any value not listed (such as 3) leaves
        // the text as it was but still dims the pager.
        Log.d(LOG_TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!!!! Nouveau statut = "+newStatus);

        runOnUiThread(new Runnable() {
            public void run() {
                TextView status = (TextView) findViewById(R.id.tvStatus);
                if (status != null) {

                    if( pager != null)
                        pager.setAlpha(disabledAlpha);

                    if( newStatus == 2){
                        status.setText(R.string.connected);

                        if(pager != null)
                            pager.setAlpha(1.0f);

                    } else if( newStatus == 1)
                        status.setText(R.string.connecting);
                    else if( newStatus == 0 )
                        status.setText(R.string.disconnected);
                    else if(newStatus == 10)
                        status.setText("Authenticating...");
                }
            }
        });

    }

    /**
     * firstAuth can be set and read from outside; within this class only gattWasDisconnected sets
     * it.
     */
    public void setFirstAuth(boolean firstAuth) {
        this.firstAuth = firstAuth;
    }

    public boolean isFirstAuth() {
        return firstAuth;
    }

    /**
     * Runs on the Timer's own thread, so each step is posted to the UI thread because the
     * ViewPager may only be changed there.
     */
    protected class PagerTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	// The page index wraps after the tenth page (index 9) back to 0.
			    	if( currentPage >= 9 )
			    		currentPage=0;
			    	else
			    		currentPage++;
			    	// Example: on page 9 the next step goes to 0; on page 4 it goes to 5. The true
			    	// argument animates the scroll.
			    	pager.setCurrentItem(currentPage, true);
			    }
			});
		}    	
    };
	
	
	// --------------------------------------------------------
	// --------------------------------------------------------
	// --------------------------------------------------------
	// Tasks


	private class ShareGenerationTask extends AsyncTask<Void, Void, Boolean> {	

		/**
		 * The loader is shown and the polling timer cancelled before generation; onPostExecute
		 * restarts the timer whatever the outcome.
		 */
		@Override
		protected void onPreExecute() {		
			if( pbLoader != null )
				pbLoader.setVisibility(View.VISIBLE);
			
			if( dsTimer!= null )
				dsTimer.cancel();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {		
			
			// In connected mode details is filled in order: name, reference, then (after the
			// connector finishes) street, zip code, city and country, six entries in all for
			// saveConnectedConfiguration.
			if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

				FileConnector fc = new FileConnector(BoxMenuActivity.this);
				BleConnector bc = getCommonBleConnector();
				
				ArrayList<String>details = new ArrayList<String>();
				details.add(fc.getConnectedBoxName(deviceReference));
				details.add(deviceReference);
				// The flag is raised before initShareConfigFile, so a reply that clears it quickly
				// is not overwritten afterwards.
				waitForExport = true;
				bc.initShareConfigFile(details);
				
				// Busy-waits on the worker thread until the BLE connector calls
				// setWaitForExport(false). Nothing in this loop times out, so a reply that never
				// arrives leaves the task spinning.
				while( waitForExport ){ 
				}
				Log.v(LOG_TAG,"done sharing gen");

				// The address comes from the stored connected-box info, read only after the
				// connector has released the wait.
				BoxDevice bd = fc.getConnectedBoxInfo(deviceReference);	
				details.add(bd.getStreet());
				details.add(bd.getZipCode());
				details.add(bd.getCity());
				details.add(bd.getCountry());
				
				
				return fc.saveConnectedConfiguration(deviceReference,details);			
			}else if(workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
				// Offline boxes are written straight from the device in memory; the virtual branch
				// returns false, though shareConfiguration never starts this task for a virtual
				// box.
				return new FileConnector(BoxMenuActivity.this).saveDisconnectedConfiguration(device);			
			}
			else
				return false;
		};
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if( pbLoader != null )
				pbLoader.setVisibility(View.GONE);
			// Ok
			if (result == true) {				
				// Only a successful generation shows the dialog; Email calls emailConfig and the
				// neutral button just dismisses it.
				new AlertDialog.Builder(BoxMenuActivity.this)
				.setTitle("")
				.setMessage(getApplicationContext().getResources().getString(R.string.share))
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.send_email), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						emailConfig();
					}
				})
				.setNeutralButton(getApplicationContext().getResources().getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create()
				.show();
			}
						
			// The polling timer cancelled in onPreExecute is restarted on both outcomes.
			restartTimer();
		}
	}
	
	/**
	 * Writes the stored offline copy of this box to the connected box, one BLE request at a time,
	 * then copies its files; it runs only after the user confirms.
	 */
	private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * resCode stays RESCODE_OK for failures without a dedicated message (incomplete import,
         * wrong relay code count), so those return false and show no dialog, only hide the loader.
         */
        private int resCode = -1;
        private int RESCODE_OK = 0;
        private int RESCODE_BOX_INCOMPATIBLE = 1;
        private int RESCODE_OFFLINE_BOX_NOT_FOUND = 2;
        private String boxname = "";


        @Override
		protected void onPreExecute() {
			if( pbLoader != null )
				pbLoader.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Outside connected mode nothing is written and true is returned, which shows the
			// exported message.
			if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

				FileConnector fc = new FileConnector(BoxMenuActivity.this);
				// boxInfos is replaced with the offline box's infos. A null firmware revision
				// gives "offline box not found", an incompatible one gives "version not
				// compatible", and null infos skip both checks.
				boxInfos = fc.getDisconnectedBoxInfos(deviceReference);
                resCode = RESCODE_OK;
                if (boxInfos != null) {
                    if(boxInfos.getFirmwareRevision()==null){
                        resCode = RESCODE_OFFLINE_BOX_NOT_FOUND;
                        return false;
                    }
                    else if (BleConnector.boxFirmwareVersionIsCompatible(boxInfos.getFirmwareRevision()) == false) {
                        resCode = RESCODE_BOX_INCOMPATIBLE;
                        return false;
                    }
				}
				
				// importIsFull decides below whether the offline copy is complete enough to
				// export.
				BleConnector bc = getCommonBleConnector();
				
				// First, check if there is really a full import
				if( fc.importIsFull(deviceReference) == false )
					return false;
				
				// The polling timer is cancelled only after the checks above; onPostExecute
				// restarts it in both outcomes.
				dsTimer.cancel();
                Log.d(LOG_TAG,"--export timers");

				// Save timer
				BoxDevice bd = fc.getDisconnectedBoxTimers(deviceReference);				
				// Each step sets the flag, starts one BLE write and spins until the connector
				// clears it. The order is timers, relays 1 to 4, settings and master code, and a
				// step starts only after the previous one is done.
				waitForExport= true;
				bc.saveTimers(bd);
				while( waitForExport ){ 
				}
                Log.d(LOG_TAG, "--export relay 1");

				waitForExport = true;
				// Exactly two strings are required for relay 1; any other count aborts here, after
				// the timers have already been written to the box.
				ArrayList<String> code1 = fc.getDisconnectedBoxRelayCodesString(deviceReference,1);
				if( code1.size() !=2 )
					return false;
				
				bc.saveRelayCodeString(1,code1);
				while( waitForExport ){ 
				}
                Log.d(LOG_TAG, "--export relay 2");

				// Check next relay config
				waitForExport = true;
				bc.saveRelayCodeString(2, code1);
				while( waitForExport ){ 
				}
                Log.d(LOG_TAG, "--export relay 3");

				waitForExport = true;
				bc.saveRelayCodeString(3, fc.getDisconnectedBoxRelayCodesString(deviceReference,2));
				while( waitForExport ){ 
				}
                Log.d(LOG_TAG, "--export relay 4");

				waitForExport = true;
				bc.saveRelayCodeString(4, fc.getDisconnectedBoxRelayCodesString(deviceReference,3));
				while( waitForExport ){ 
				}
                Log.d(LOG_TAG, "--export Settings 5");

				waitForExport = true;
				bc.saveSettings(fc.getDisconnectedBoxSettings(deviceReference));				
				while( waitForExport ){ 
				}

                Log.d(LOG_TAG, "--export MC 6");
				waitForExport = true;
				bc.saveMCode(fc.getDisconnectedBoxMastercode(deviceReference));	
					
				while( waitForExport ){ 
				}
					
				// With all writes done, the offline box's user files and other files are copied
				// for the connected device.
				fc.exportDisconnectedBoxCopyUserFiles(device);
				fc.exportDisconnectedBoxCopyFiles(device);

				// The offline box's name is kept for onPostExecute, which shows it in place of the
				// current name.
				BoxDevice infos = fc.getDisconnectedBoxInfo(deviceReference);
				if(infos !=null)
					boxname = infos.getName();
				
				Log.d(LOG_TAG,"--export END 7");

				return true;
			}else
				return true;
		};
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Ok
			if( result == true ) {							
				// The label changes only when the exported name is non-empty and the device
				// already has a non-empty name.
				if( boxname!=null && boxname.length() > 0){
					TextView tv = (TextView) findViewById(R.id.tvBoxName);
					if (tv != null) {
						if (!device.getName().equals(""))
							tv.setText(getResources().getString(R.string.name_invite) + " " + boxname);
					}
				}

				new AlertDialog.Builder(BoxMenuActivity.this)
				.setTitle("")
				.setMessage(getApplicationContext().getResources().getString(R.string.configuration_correclty_exported))
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create()
				.show();
				
				restartTimer();
			} else {
                // Only the two dedicated codes show a failure dialog; the timer restarts after any
                // failure.
                if (resCode == RESCODE_BOX_INCOMPATIBLE) {
                    new AlertDialog.Builder(BoxMenuActivity.this)
                            .setTitle(getApplicationContext().getResources().getString(R.string.export_not_possible))
                            .setMessage(getApplicationContext().getResources().getString(R.string.export_version_not_compatible))
                            .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                } else if (resCode == RESCODE_OFFLINE_BOX_NOT_FOUND) {
                    new AlertDialog.Builder(BoxMenuActivity.this)
                            .setTitle(getApplicationContext().getResources().getString(R.string.export_not_possible))
                            .setMessage(getApplicationContext().getResources().getString(R.string.export_offline_box_not_found))
                            .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                }
				restartTimer();
			}
			
			if( pbLoader !=null )
				pbLoader.setVisibility(View.GONE);
		}		
	}

	/**
	 * Starts an import from the connected box into its offline copy; the BLE replies then go
	 * through importSaveInfos, importSaveTimers, importSaveRelays and importSaveSettings.
	 */
	private class ImportTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if( pbLoader != null )
				pbLoader.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

				// dsTimer is dereferenced without a null check here. The import assumes a timer
				// was already started; it is restarted in importSaveSettings when the chain ends, or
				// in importShowErrorDialog when it fails.
				dsTimer.cancel();

				FileConnector fc = new FileConnector(BoxMenuActivity.this);

				BleConnector bc = getCommonBleConnector();

				// The BLE import starts only when copying the connected box's files succeeds; the
				// rest of the chain is driven by the import* callbacks.
				if( fc.importConnectedBoxCopyFiles(device) ) {
					bc.launchBoxImport();
				} else {
					return false;
				}
			}

			// Outside connected mode nothing is done and true is returned; onPostExecute reacts
			// only to false, and a successful chain reports through importSaveSettings.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A failed file copy shows the error dialog, which also restarts the polling timer
			// cancelled above.
			if( !result )
				importShowErrorDialog();
		}
	}

	/**
	 * Finds the connected device by its address and starts or resumes its GATT link; the return
	 * value is always true and onPostExecute does nothing with it.
	 */
	private class AuthTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Log.v(LOG_TAG, "AuthTask() -  needAuthentication="+needAuthentication);

			super.onPreExecute();
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

                BleConnector bc = getCommonBleConnector();
				// device and deviceReference are set from the connector here, and the stored name
				// (when not null) and master code are loaded from the connected-box files.
				device = bc.getConnectedDevice(deviceAddress);
				if (device != null) {
					deviceReference = device.getReference();
					FileConnector fc = new FileConnector(BoxMenuActivity.this);
					String name = fc.getConnectedBoxName(device.getReference());
					if (name != null)
						device.setName(name);
					device.setMasterCode(fc.getConnectedBoxMastercode(device.getReference()));

					// With no GATT yet, connectGatt opens one with autoConnect false (a direct
					// attempt), the connector's shared callback and LE transport, and hands it to
					// the connector; otherwise the existing GATT reconnects.
					if (getCommonBleConnector().getBluetoothGatt() == null) {
						Log.v(LOG_TAG, "AuthTask : Gatt no set - now connectGatt()");
                        getCommonBleConnector().setBluetoothGatt(device.getBleDevice().connectGatt(BoxMenuActivity.this, false, getCommonBleConnector().getGlobalCallBack(), BluetoothDevice.TRANSPORT_LE));
					} else {
						// else try reconnect
						Log.w(LOG_TAG, "AuthTask : Gatt set already - now connect()");
						getCommonBleConnector().getBluetoothGatt().connect();
                        Log.v(LOG_TAG, "AuthTask : setStatus (connecting)");
                        setStatus(1);
                    }
				} else {
					Log.v(LOG_TAG, "AuthTask : device is null");
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
			
	}
	
	/**
	 * Rewrites the stored address of the box in whichever file set the work mode uses, using the
	 * address chosen in LoadTask's dialog.
	 */
	private class AddressMigrationTask extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Must be set before execute; a null value makes doInBackground return false without
		 * touching any file.
		 */
		public String addressToSet = null;
		
		public AddressMigrationTask() {}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( pbLoader != null )
				pbLoader.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if (addressToSet == null)
				return false;
			
			FileConnector fc = new FileConnector(BoxMenuActivity.this);
			
			// Picks the migration that matches the work mode; any other mode returns false.
			if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual)
				return fc.migrateVirtualBoxAddresses(deviceReference, addressToSet);
			else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline)
				return fc.migrateDisconnectedBoxAddresses(deviceReference, addressToSet);
			else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected)
				return fc.migrateConnectedBoxAddresses(deviceReference, addressToSet);

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if( pbLoader !=null )
				pbLoader.setVisibility(View.GONE);			
			
			// The completion message is shown whether the migration returned true or false.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BoxMenuActivity.this);
			alertDialogBuilder.setMessage(R.string.alert_migration_completed);
			alertDialogBuilder.create().show();
		}
	}
	
	
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled only when stored addresses need migrating; onPostExecute uses it to decide
		 * whether to ask the user.
		 */
		ArrayList<String> addresses = null;
		
		@Override
		protected void onPreExecute() {
			Log.v(LOG_TAG, "LoadTask() -  needAuthentication="+needAuthentication);

			// Show loader
			if( pbLoader != null )
				pbLoader.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			if(workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
				
				FileConnector fc = new FileConnector(BoxMenuActivity.this);
				
				// With exactly one stored address it is migrated at once; with two or more the
				// choice is left to onPostExecute; with none or null nothing is migrated. Example:
				// one address migrates, three addresses open a three-item dialog.
				if (fc.virtualBoxAddressNeedsMigration(deviceReference)) {
					addresses = fc.getVirtualBoxAddresses(deviceReference);
					if (addresses != null && addresses.size() == 1)
						fc.migrateVirtualBoxAddresses(deviceReference, addresses.get(0));
				}
				// The virtual box is read from its file after any migration, so the labels show
				// the migrated data.
				device = fc.getVirtualBoxInfo(deviceReference);
				
			} else if(workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
				
				FileConnector fc = new FileConnector(BoxMenuActivity.this);
				if (fc.disconnectedBoxAddressNeedsMigration(deviceReference)) {
					addresses = fc.getDisconnectedBoxAddresses(deviceReference);
					if (addresses != null && addresses.size() == 1)
						fc.migrateDisconnectedBoxAddresses(deviceReference, addresses.get(0));
				}
				device = new FileConnector(BoxMenuActivity.this).getDisconnectedBoxInfo(deviceReference);
				
			} else if(workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {

				BleConnector bc = getCommonBleConnector();
				FileConnector fc = new FileConnector(BoxMenuActivity.this);
				
				if (fc.connectedBoxAddressNeedsMigration(deviceReference)) {
					addresses = fc.getConnectedBoxAddresses(deviceReference);
					if (addresses!=null && addresses.size() == 1)
						fc.migrateConnectedBoxAddresses(deviceReference, addresses.get(0));
				}
				
				
				// Connected mode looks the device up through the connector and loads its stored
				// name and master code, the same steps as AuthTask.
				device = bc.getConnectedDevice(deviceAddress);
				if( device != null ){
                    Log.v(LOG_TAG, "LoadTask : device found");
                    deviceReference = device.getReference();
					String name = fc.getConnectedBoxName(device.getReference());
					if( name!=null)
						device.setName(name);
					device.setMasterCode(fc.getConnectedBoxMastercode(device.getReference()));

				} else
                    Log.d(LOG_TAG, "LoadTask : device NOT found");

			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

            // Picking an entry migrates to that address; cancelling the dialog still runs a
            // migration, with the literal string set in the cancel listener.
            if (addresses != null && addresses.size() > 1) {

                final CharSequence[] items = addresses.toArray(new CharSequence[addresses.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(BoxMenuActivity.this);
                builder.setTitle(R.string.alert_address_migration);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        AddressMigrationTask addrTask = new AddressMigrationTask();
                        addrTask.addressToSet = items[item].toString();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            addrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            addrTask.execute();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AddressMigrationTask addrTask = new AddressMigrationTask();
                        addrTask.addressToSet = "|||";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            addrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            addrTask.execute();
                    }
                });

                builder.create().show();

            }


			// With no device found, the labels stay as they were and only the loader is hidden.
			if( device != null){

                Log.v(LOG_TAG, device.toString());

                // Name
				TextView tv = (TextView) findViewById(R.id.tvBoxName);
				if (tv != null) {
					// The name label changes only for a non-empty device name, so an empty name
					// leaves the layout text.
					if (!device.getName().equals(""))
						tv.setText(getResources().getString(R.string.name_invite) + " " + device.getName());
				}
				
				// Reference
				tv = (TextView) findViewById(R.id.tvReference);
				if (tv != null) {
					tv.setText(getResources().getString(R.string.reference_invite) + " " +  device.getReference());
				}
				
				// RSSI
				tv = (TextView) findViewById(R.id.tvRSSI);
                if (tv != null) {

                    // affichage soit en cas passé à partir d'une connexion
                    // soit si scan effectué sur la box courante
                    if (device.getRssi() != null) {
                        tv.setText(String.format(getResources().getString(R.string.rssi_invite), device.getRssi()));
                    } else if (RSSI != null) {
                        tv.setText(String.format(getResources().getString(R.string.rssi_invite), RSSI));
                    }
                }
				tv = (TextView) findViewById(R.id.tvStatus);
				if (tv != null) {
                    // Only non-connected modes set "disconnected" here; in connected mode the
                    // status label belongs to setStatus.
                    if (workMode != Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                        tv.setText(getResources().getString(R.string.disconnected));
                    }
				}

            }
			
			// Hide loader
			if( pbLoader != null )
				pbLoader.setVisibility(View.GONE);
		}
	}


}
