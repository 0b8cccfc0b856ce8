/*
 * Shows and edits four timers of a box device (three relays and the backlight), each either
 * bistable or timed in seconds through an edit text and a seek bar that are kept in step. On each
 * resume, LoadTask reads the device in the background from a file or over BLE, chosen by the
 * inherited workMode. Its onPostExecute calls updateScreen, which fills the widgets, or builds a
 * default device when nothing was read. The OK menu item runs SaveTask, which copies the widgets
 * into that same shared device before writing it back through the same source, then closes the
 * screen.
 */
package com.quavinor.digicode.install;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.Tempo;

public class BoxTemposActivity extends BoxCommon {

	private final String LOG_TAG = "BoxTemposActivity";
	
	/**
	 * Each timer has four widgets: an edit text with the seconds, a bistable radio button, a seek
	 * bar and a seconds label. Checking bistable hides the other three.
	 */
	EditText etRelay1;
	EditText etRelay2;
	EditText etRelay3;
	EditText etBacklit;
	RadioButton rbRelay1;
	RadioButton rbRelay2;
	RadioButton rbRelay3;
	RadioButton rbBacklit;
	
	SeekBar sbRelay1;
	SeekBar sbRelay2;
	SeekBar sbRelay3;
	SeekBar sbBacklit;
	
	TextView tvRelay1;
	TextView tvRelay2;
	TextView tvRelay3;
	TextView tvBacklit;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_box_tempos);

		// The toolbar shows only the back icon, with the title turned off.
		Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
		setSupportActionBar (toolbar);
		
		toolbar.setNavigationIcon (R.drawable.logo_header_back);
		getSupportActionBar ().setDisplayShowTitleEnabled (false);
		
		// Back navigation closes the screen with the same slide-out animation used after a
		// successful save.
		toolbar.setNavigationOnClickListener (new View.OnClickListener () {
		    @Override public void onClick (View v) {
		    	BoxTemposActivity.this.finish ();
				BoxTemposActivity.this.overridePendingTransition (0, R.anim.right_slide_out);
		    }
		});
		
		// The loader is looked up before the reference check so that it can still be hidden when
		// the screen cannot work.
		pbLoader = (ProgressBar) findViewById (R.id.pbLoader);
		
		// Without a reference, no widgets are bound and no listeners or breadcrumbs are set.
		// onResume also skips loading in this case, so the screen stays empty.
		if (deviceReference == null) {			
			Log.e (LOG_TAG, "onCreate() : deviceReference is null");
			if (pbLoader != null) pbLoader.setVisibility (View.GONE);
			return;
		}
		
		etRelay1 = (EditText) findViewById (R.id.etRelai1Time);
		etRelay2 = (EditText) findViewById (R.id.etRelai2Time);
		etRelay3 = (EditText) findViewById (R.id.etRelai3Time);
		etBacklit = (EditText) findViewById (R.id.etBackliTime);
		
		rbRelay1 = (RadioButton) findViewById (R.id.rbRelai1_bistable);
		rbRelay2 = (RadioButton) findViewById (R.id.rbRelai2_bistable);
		rbRelay3 = (RadioButton) findViewById (R.id.rbRelai3_bistable);
		rbBacklit = (RadioButton) findViewById (R.id.rbBacklit_bistable);
		
		sbRelay1 = (SeekBar) findViewById (R.id.sbRelai1);
		sbRelay2 = (SeekBar) findViewById (R.id.sbRelai2);
		sbRelay3 = (SeekBar) findViewById (R.id.sbRelai3);
		sbBacklit = (SeekBar) findViewById (R.id.sbBacklit);
		
		tvRelay1 = (TextView) findViewById (R.id.tvRelai1Seconds);
		tvRelay2 = (TextView) findViewById (R.id.tvRelai2Seconds);
		tvRelay3 = (TextView) findViewById (R.id.tvRelai3Seconds);
		tvBacklit = (TextView) findViewById (R.id.tvBacklitSeconds);
		
		// Only the bistable button has a listener. INVISIBLE rather than GONE keeps the layout
		// space, so rows do not shift when the mode changes. Unchecking the button shows the
		// controls again.
		if (rbRelay1 != null) {
			rbRelay1.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
	
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
					SeekBar sb = (SeekBar) findViewById (R.id.sbRelai1);
					if (isChecked) {
						etRelay1.setVisibility (View.INVISIBLE);
						tvRelay1.setVisibility (View.INVISIBLE);
						sbRelay1.setVisibility (View.INVISIBLE);
					} else {
						etRelay1.setVisibility (View.VISIBLE);
						tvRelay1.setVisibility (View.VISIBLE);
						sb.setVisibility (View.VISIBLE);
					}
				}
				
			});
		}
		
		if (rbRelay2 != null) {
			rbRelay2.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
	
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						etRelay2.setVisibility (View.INVISIBLE);
						tvRelay2.setVisibility (View.INVISIBLE);
						sbRelay2.setVisibility (View.INVISIBLE);
					} else {
						etRelay2.setVisibility (View.VISIBLE);
						tvRelay2.setVisibility (View.VISIBLE);
						sbRelay2.setVisibility (View.VISIBLE);
					}
				}
				
			});
		}
				
		if (rbRelay3 != null) {
			rbRelay3.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
	
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						etRelay3.setVisibility (View.INVISIBLE);
						tvRelay3.setVisibility (View.INVISIBLE);
						sbRelay3.setVisibility (View.INVISIBLE);
					} else {
						etRelay3.setVisibility (View.VISIBLE);
						tvRelay3.setVisibility (View.VISIBLE);
						sbRelay3.setVisibility (View.VISIBLE);
					}
				}
				
			});
		}
		
		if (rbBacklit != null) {
			rbBacklit.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
	
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						etBacklit.setVisibility (View.INVISIBLE);
						tvBacklit.setVisibility (View.INVISIBLE);
						sbBacklit.setVisibility (View.INVISIBLE);
					} else {
						etBacklit.setVisibility (View.VISIBLE);
						tvBacklit.setVisibility (View.VISIBLE);
						sbBacklit.setVisibility (View.VISIBLE);
					}
				}
				
			});
		}

		// Each key event, down and up alike, copies the text into the seek bar. An empty field is
		// reset to 1 in both widgets, so clearing "15" leaves "1". Returning false lets the edit
		// text still handle the key itself.
		if (etRelay1 != null) {
			etRelay1.setOnKeyListener (new View.OnKeyListener () {

				@Override
				public boolean onKey (View v, int keyCode, KeyEvent event) {					
					if (sbRelay1 != null) {
						if (etRelay1.getText ().toString ().length () > 0)
							sbRelay1.setProgress (Integer.parseInt (etRelay1.getText ().toString ()));
						else {
							sbRelay1.setProgress (1);
							etRelay1.setText ("1");
						}
					}

					return false;
				}
			
			});
		}

		// Same text-to-bar syncing as relay 1, for relay 2.
		if (etRelay2 != null) {
			etRelay2.setOnKeyListener (new View.OnKeyListener () {

				@Override
				public boolean onKey (View v, int keyCode, KeyEvent event) {					
					if (sbRelay2 != null) {
						if (etRelay2.getText ().toString ().length () > 0)
							sbRelay2.setProgress (Integer.parseInt (etRelay2.getText ().toString ()));
						else {
							sbRelay2.setProgress (1);
							etRelay2.setText ("1");
						}
					}

					return false;
				}
			
			});
		}
		
		// Same text-to-bar syncing as relay 1, for relay 3.
		if (etRelay3 != null) {
			etRelay3.setOnKeyListener (new View.OnKeyListener () {

				@Override
				public boolean onKey (View v, int keyCode, KeyEvent event) {					
					if (sbRelay3 != null) {
						if (etRelay3.getText ().toString ().length () > 0)
							sbRelay3.setProgress (Integer.parseInt (etRelay3.getText ().toString ()));
						else {
							sbRelay3.setProgress (1);
							etRelay3.setText ("1");
						}
					}

					return false;
				}
			
			});
		}
		
		// Same syncing for the backlight. Its bar listener raises any value under 10, so the 1 set
		// here does not stay on the bar.
		if (etBacklit != null) {
			etBacklit.setOnKeyListener (new View.OnKeyListener () {

				@Override
				public boolean onKey (View v, int keyCode, KeyEvent event) {					
					if (sbBacklit != null) {
						if (etBacklit.getText ().toString ().length () > 0)
							sbBacklit.setProgress (Integer.parseInt (etBacklit.getText ().toString ()));
						else {
							sbBacklit.setProgress (1);
							etBacklit.setText ("1");
						}
					}

					return false;
				}
			
			});
		}
		
		// Keeps the relay minimum at 1 second. A progress of 0 is pushed to 1, which re-enters
		// this listener and writes "1" into the edit text. Any other value is copied as text, for
		// example 25 gives "25".
		if (sbRelay1 != null) {
			sbRelay1.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
	
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					if (progress == 0)
						sbRelay1.setProgress (1);
					else
						etRelay1.setText ("" + progress);
				}
	
				@Override
				public void onStartTrackingTouch (SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch (SeekBar seekBar) {
				}
				
			});
		}
				
		// Same 1-second minimum and bar-to-text copying for relay 2.
		if (sbRelay2 != null) {
			sbRelay2.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
	
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					if (progress == 0)
						sbRelay2.setProgress (1);
					else
						etRelay2.setText ("" + progress);
				}
	
				@Override
				public void onStartTrackingTouch (SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch (SeekBar seekBar) {
				}
				
			});
		}
				
		// Same 1-second minimum and bar-to-text copying for relay 3.
		if (sbRelay3 != null) {
			sbRelay3.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
	
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					if (progress == 0)
						sbRelay3.setProgress (1);
					else
						etRelay3.setText ("" + progress);
				}
	
				@Override
				public void onStartTrackingTouch (SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch (SeekBar seekBar) {
				}
				
			});
		}
				
		if (sbBacklit != null) {
			sbBacklit.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
	
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					// For example, dragging to 4 calls setProgress(10). The listener then runs
					// again with 10 and writes "10".
					if (progress < 10)
						sbBacklit.setProgress (10); // sbBacklit progress starts at 10!
					else
						etBacklit.setText ("" + progress);
				}
	
				@Override
				public void onStartTrackingTouch (SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch (SeekBar seekBar) {
				}
				
			});
		}
		
		// Breadcrumbs are built from the reference, which is known to be non-null here.
		setBreadCrumbs (deviceReference);
	}

	@Override
	protected void onResume () {
		super.onResume ();
		
		// Loading runs on every resume, not only on creation, so returning to this screen shows
		// the device values again.
		if (deviceReference != null) {
			// executeOnExecutor only exists from API 11. With the thread pool, the task can run
			// alongside other AsyncTasks instead of waiting in the serial default queue.
			if (Build.VERSION.SDK_INT >= 11) {					
				LoadTask load = new LoadTask ();
				load.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				LoadTask load = new LoadTask ();
				load.execute ();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// The menu holds the OK item handled below.
		getMenuInflater ().inflate (R.menu.menu_ok, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId () == R.id.mnuOk) {

			Log.d (LOG_TAG, "OK BUTTON");

			// Before LoadTask and updateScreen have produced a device, OK does nothing and the
			// item is reported as not handled.
			if (device == null) return false;
			
			if (Build.VERSION.SDK_INT >= 11) {					
				SaveTask save = new SaveTask ();
				save.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				SaveTask save = new SaveTask ();
				save.execute ();
			}
		}
		
		// Every other item is also reported as handled, without any action.
		return true;
	}
	
	@Override
	public void updateScreen () {
		super.updateScreen ();
		
		// runOnUiThread runs the block at once when already on the UI thread, as from
		// LoadTask.onPostExecute. Otherwise it posts the block there.
		runOnUiThread (new Runnable () {
			
			@Override
			public void run () {
				if (device != null) { // Update fields
					// setProgress goes through the bar listeners when the value changes. A stored
					// timing under the minimum is therefore raised and rewritten into the edit
					// text, for example 0 becomes 1 on a relay.
					if (device.getTempoRelay1 () != null) {
						if (etRelay1 != null)
							etRelay1.setText ("" + device.getTempoRelay1 ().getmTimingInSec ());
						if (sbRelay1 != null)
							sbRelay1.setProgress (device.getTempoRelay1 ().getmTimingInSec ());
						
						// Checking a radio button fires the visibility listener only on a real
						// change of state. The explicit hiding below covers a bistable button that
						// was already checked.
						RadioButton rb = (RadioButton) findViewById (R.id.rbRelai1_bistable);
						
						if (rb != null)
							rb.setChecked (device.getTempoRelay1 ().isBistable ());
						
						rb = (RadioButton) findViewById (R.id.rbRelai1_monostable);
						
						if (rb != null)
							rb.setChecked (!device.getTempoRelay1 ().isBistable ());
						
						if (device.getTempoRelay1 ().isBistable ()) {
							etRelay1.setVisibility (View.INVISIBLE);
							tvRelay1.setVisibility (View.INVISIBLE);
							sbRelay1.setVisibility (View.INVISIBLE);
						}
					}

					// Same filling as relay 1, for relay 2.
					if (device.getTempoRelay2 () != null) {
						if (etRelay2 != null)
							etRelay2.setText ("" + device.getTempoRelay2 ().getmTimingInSec ());
						if (sbRelay2 != null)
							sbRelay2.setProgress (device.getTempoRelay2 ().getmTimingInSec ());
						
						RadioButton rb = (RadioButton) findViewById (R.id.rbRelai2_bistable);
						
						if (rb != null)
							rb.setChecked (device.getTempoRelay2 ().isBistable ());
						
						rb = (RadioButton) findViewById (R.id.rbRelai2_monostable);
						
						if (rb != null)
							rb.setChecked (!device.getTempoRelay2 ().isBistable ());
						
						if (device.getTempoRelay2 ().isBistable ()) {
							etRelay2.setVisibility (View.INVISIBLE);
							tvRelay2.setVisibility (View.INVISIBLE);
							sbRelay2.setVisibility (View.INVISIBLE);
						}
					}

					// Same filling as relay 1, for relay 3.
					if (device.getTempoRelay3 () != null) {
						if (etRelay3 != null)
							etRelay3.setText ("" + device.getTempoRelay3 ().getmTimingInSec ());
						if (sbRelay3 != null)
							sbRelay3.setProgress (device.getTempoRelay3 ().getmTimingInSec ());
						
						RadioButton rb = (RadioButton) findViewById (R.id.rbRelai3_bistable);
						
						if (rb != null)
							rb.setChecked (device.getTempoRelay3 ().isBistable ());
						
						rb = (RadioButton) findViewById (R.id.rbRelai3_monostable);
						
						if (rb != null)
							rb.setChecked (!device.getTempoRelay3 ().isBistable ());
						
						if (device.getTempoRelay3 ().isBistable ()) {
							etRelay3.setVisibility (View.INVISIBLE);
							tvRelay3.setVisibility (View.INVISIBLE);
							sbRelay3.setVisibility (View.INVISIBLE);
						}
					}

					// Same filling for the backlight. Its bar raises any value under 10 to 10.
					if (device.getTempoBacklit () != null) {
						if (etBacklit != null)
							etBacklit.setText ("" + device.getTempoBacklit ().getmTimingInSec ());
						if (sbBacklit != null)
							sbBacklit.setProgress (device.getTempoBacklit ().getmTimingInSec ());
						
						RadioButton rb = (RadioButton) findViewById (R.id.rbBacklit_bistable);
						
						if (rb != null)
							rb.setChecked (device.getTempoBacklit ().isBistable ());
						
						rb = (RadioButton) findViewById (R.id.rbBacklit_monostable);
						
						if (rb != null)
							rb.setChecked (!device.getTempoBacklit ().isBistable ());
						
						if (device.getTempoBacklit ().isBistable ()) {
							etBacklit.setVisibility (View.INVISIBLE);
							tvBacklit.setVisibility (View.INVISIBLE);
							sbBacklit.setVisibility (View.INVISIBLE);
						}
					}
				} else {
					// Nothing was read, so a default device is built. It gives SaveTask a target,
					// and its backlight timer starts at 10 to match that bar's minimum.
					device = new BoxDevice ();
					device.setReference (deviceReference);
					device.setTempoRelay1 (new Tempo ());
					device.setTempoRelay2 (new Tempo ());
					device.setTempoRelay3 (new Tempo ());
					device.setTempoBacklit (new Tempo (10));
				}
				
				// The loader is hidden on both paths, whether the device was found or a default
				// was built.
				if (pbLoader != null) pbLoader.setVisibility (View.GONE);
			}
			
		});
	}
	
	/**
	 * Writes the edited timers. onPreExecute runs on the UI thread, so the widgets are read there
	 * before the background write starts.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute () {
        	if (pbLoader != null)
    			pbLoader.setVisibility (View.VISIBLE);
        	
        	// A bistable timer is saved as "00" whatever the edit text holds. A monostable timer
        	// is saved with the text as typed.
        	if (rbRelay1.isChecked ()) // Put two '0' in case of bistable
        		device.setTempoRelay1 (new Tempo ("00"));
        	else if (etRelay1 != null)
        		device.setTempoRelay1 (new Tempo (etRelay1.getText ().toString ()));
        	
        	if (rbRelay2.isChecked ())
        		device.setTempoRelay2 (new Tempo ("00"));
        	else if (etRelay2 != null)
	    		device.setTempoRelay2 (new Tempo (etRelay2.getText ().toString ()));
	    	
        	if (rbRelay3.isChecked ())
        		device.setTempoRelay3 (new Tempo ("00"));
        	else if (etRelay3 != null)
	    		device.setTempoRelay3 (new Tempo (etRelay3.getText ().toString ()));
	    	
        	if (rbBacklit.isChecked ())
        		device.setTempoBacklit (new Tempo ("00"));
        	else if (etBacklit != null)
	    		device.setTempoBacklit (new Tempo (etBacklit.getText ().toString ()));
        	
            super.onPreExecute ();
        }

        @Override
        protected Boolean doInBackground (Void... params) {
        	// The background step works on the device already filled in onPreExecute.
        	if (device == null) return false;
        	
            // The destination follows workMode: a virtual file, an offline file, or the connected
            // box over BLE. Any other mode writes nothing and still returns true.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual)
        		(new FileConnector (BoxTemposActivity.this)).saveVirtualBoxTimers (device);
        	else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
        		(new FileConnector (BoxTemposActivity.this)).saveDisconnectedBoxTimers (device);
        	} else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected)
        		getCommonBleConnector ().saveTimers (device);

            return true;
        }

        @Override
        protected void onPostExecute (final Boolean success) {
            super.onPostExecute (success);
        	// success is not read here. The loader is hidden and the screen closes after every run
        	// of this task.
        	if (pbLoader != null)
    			pbLoader.setVisibility (View.GONE);
        	
        	finish ();
        	overridePendingTransition (0, R.anim.right_slide_out);
        }

    }
	
	/**
	 * Fetches the device for the current mode, then hands it to updateScreen on the UI thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute () {
        	if (pbLoader != null)
    			pbLoader.setVisibility (View.VISIBLE);
            super.onPreExecute ();
        }

        @Override
        protected Boolean doInBackground (Void... params) {
            // The field device is replaced by whatever the source returns, null included. A null
            // result leads updateScreen to build a default device.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual)
            	device = (new FileConnector (BoxTemposActivity.this)).getVirtualBoxTimers (deviceReference);
        	else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline)
            	device = (new FileConnector (BoxTemposActivity.this)).getDisconnectedBoxTimers (deviceReference);
        	else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
            	// In connected mode the device is found by the inherited deviceAddress, not by
            	// reference.
            	BleConnector commonBleConnector = getCommonBleConnector ();
            	device = commonBleConnector.getConnectedDevice (deviceAddress);
            	
            	if (device != null) {
	            	// The reference is then taken from the connected device, so later defaults and
	            	// breadcrumbs follow the box itself. The timer read is started only once a
	            	// device is found.
	            	deviceReference = device.getReference ();
		        	commonBleConnector.launchGetTimers ();
            	}
		    }

            // Always true; LoadTask.onPostExecute does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute (final Boolean success) {
            super.onPostExecute (success);
            // updateScreen also hides the loader that onPreExecute showed.
            updateScreen ();
        }

    }

}
