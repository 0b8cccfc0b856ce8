/*
 * Fills a screen of box details (manufacturer, model, hardware, firmware and software revisions,
 * system ID and PnP ID) into text views, each as a localized label, a space and the value. Every
 * onResume starts a load task chosen by the inherited workMode. The virtual task writes fixed
 * sample values. The real task either asks the BLE connector for the connected device or reads
 * stored data for an offline box through FileConnector. updateScreen redraws the same views on the
 * UI thread from the activity's boxInfos field, which setBoxInfos replaces; pbLoader, workMode,
 * deviceReference and device are inherited state shared with the tasks.
 */
package com.quavinor.digicode.install;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.BoxInformation;
import com.quavinor.digicode.install.data.FileConnector;

public class BoxInfosActivity extends BoxCommon {

	private final String LOG_TAG = "BoxInfosActivity";

	/**
	 * Starts as an empty object rather than null, so updateScreen can call its getters before
	 * setBoxInfos is used. Passing null to setBoxInfos would make the next updateScreen throw.
	 */
	BoxInformation boxInfos = new BoxInformation();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_box_infos);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.logo_header_back);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Called right after finish so the closing screen slides out to the right, with no
				// enter animation for the screen below.
				finish();
				overridePendingTransition(0, R.anim.right_slide_out);
			}
		});

		pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

		// Without a reference the loader is hidden and breadcrumbs are skipped. onResume still
		// runs afterwards and starts a load task anyway.
		if (deviceReference == null) {

			Log.e(LOG_TAG, "onCreate() : deviceReference is null");

			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);

			return;
		}

		setBreadCrumbs(deviceReference);
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	public void setBoxInfos(BoxInformation infos) {
		this.boxInfos = infos;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// A new task starts on every resume, so returning to this screen reloads the details. Any
		// other workMode value starts no task and leaves the loader as it is.
		if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
			new VirtualLoadTask().execute();
		}
		
		else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected ||
				workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
			
			
			// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
			// executor. The thread pool lets this load run without waiting behind other AsyncTasks
			// of the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new RealBoxLoadTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new RealBoxLoadTask().execute();
			}
		}
	}

	private class VirtualLoadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			if (pbLoader != null)
				pbLoader.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			// No background work is needed here. The task exists so the loader shows in
			// onPreExecute and the fixed values are set on the UI thread in onPostExecute.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			// The values below are fixed sample text for a virtual box, appended after each
			// localized label.
			TextView tvManufacturer = (TextView) findViewById(R.id.tvManufacturer);

			if (tvManufacturer != null) {
				tvManufacturer
						.setText(getResources().getString(
								R.string.manufacturer_name)
								+ " CDVI Group Company");
			}

			TextView tvModelNumber = (TextView) findViewById(R.id.tvModelNumber);

			if (tvModelNumber != null) {
				tvModelNumber.setText(getResources().getString(
						R.string.model)
						+ " CDVI BOX Model 3 Relays");
			}

			TextView tvHardwareRevision = (TextView) findViewById(R.id.tvHardwareRevision);

			if (tvHardwareRevision != null) {
				tvHardwareRevision.setText(getResources().getString(
						R.string.hardware_revision)
						+ " PCB VER 1.0.3");
			}

			TextView tvFirmware = (TextView) findViewById(R.id.tvFirmware);

			if (tvFirmware != null) {
				tvFirmware.setText(getResources().getString(
						R.string.firmaware_revision)
						+ " VER 1.0.7");
			}

			TextView tvSoftware = (TextView) findViewById(R.id.tvSoftware);

			if (tvSoftware != null) {
				tvSoftware.setText(getResources().getString(
						R.string.software_revision)
						+ " 1.0.0");
			}

			TextView tvSystemID = (TextView) findViewById(R.id.tvSystemID);

			if (tvSystemID != null) {
				tvSystemID.setText(getResources().getString(
						R.string.system_id)
						+ " 0000000000000000");
			}

			TextView tvPnPID = (TextView) findViewById(R.id.tvPnPID);

			if (tvPnPID != null) {
				tvPnPID.setText(getResources().getString(
						R.string.pnp_id)
						+ " 01000000000000");
			}

			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);
		}
	}

	private class RealBoxLoadTask extends AsyncTask<Void, Void, Boolean> {

		// Task-local infos, distinct from the activity's boxInfos
		BoxInformation boxInfos;

		@Override
		protected void onPreExecute() {

			if (pbLoader != null)
				pbLoader.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			// Runs on a worker thread, yet writes the inherited device and deviceReference fields
			// that UI-thread code also reads.
			if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
				
				BleConnector connector = getCommonBleConnector();
				// If no connected device matches deviceAddress, nothing is requested and the
				// task's boxInfos stays null.
				device = connector.getConnectedDevice(deviceAddress);

				if (device != null) {
					
					deviceReference = device.getReference();					
					connector.launchGetInfos(boxInfos);
				}
			}
			
			else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
				FileConnector connector = new FileConnector(getApplicationContext());
				// Offline data is looked up by whatever deviceReference was set before the task
				// started.
				boxInfos = connector.getDisconnectedBoxInfos(deviceReference);
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			
			// In connected mode doInBackground never assigns the task's boxInfos, so it is null
			// here and the method returns before touching the views. The loader is left visible in
			// that case; updateScreen is the other place that hides it.
			if (workMode != Constants.CDVIInstallMode.CDVIInstallModeOffline && boxInfos == null)
				return;

			TextView tvManufacturer = (TextView) findViewById(R.id.tvManufacturer);

			if (tvManufacturer != null) {
				tvManufacturer.setText(getResources().getString(
						R.string.manufacturer_name)
						+ " " + boxInfos.getManufacturerName());
			}

			TextView tvModelNumber = (TextView) findViewById(R.id.tvModelNumber);

			if (tvModelNumber != null) {
				tvModelNumber.setText(getResources().getString(
						R.string.model_number)
						+ " " + boxInfos.getModelNumber());
			}

			TextView tvHardwareRevision = (TextView) findViewById(R.id.tvHardwareRevision);

			if (tvHardwareRevision != null) {
				tvHardwareRevision.setText(getResources().getString(
						R.string.hardware_revision)
						+ " " + boxInfos.getHardwareRevision());
			}

			TextView tvFirmware = (TextView) findViewById(R.id.tvFirmware);

			if (tvFirmware != null) {
				tvFirmware.setText(getResources().getString(
						R.string.firmaware_revision)
						+ " " + boxInfos.getFirmwareRevision());
			}

			TextView tvSoftware = (TextView) findViewById(R.id.tvSoftware);

			if (tvSoftware != null) {
				tvSoftware.setText(getResources().getString(
						R.string.software_revision)
						+ " " + boxInfos.getSoftwareRevision());
			}

			TextView tvSystemID = (TextView) findViewById(R.id.tvSystemID);

			if (tvSystemID != null) {
				tvSystemID.setText(getResources().getString(R.string.system_id)
						+ " " + boxInfos.getSystemId());
			}

			TextView tvPnPID = (TextView) findViewById(R.id.tvPnPID);

			if (tvPnPID != null) {
				tvPnPID.setText(getResources().getString(R.string.pnp_id) + " "
						+ boxInfos.getPnpId());
			}

			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateScreen() {
		super.updateScreen();

		// Wrapped in runOnUiThread so updateScreen can be called from any thread, since view
		// changes must happen on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				TextView tvManufacturer = (TextView) findViewById(R.id.tvManufacturer);

				// Each field is checked for null on its own. A partly filled boxInfos updates only
				// the known values and leaves the other views with their earlier text.
				if (tvManufacturer != null && boxInfos.getManufacturerName() != null) {
					tvManufacturer.setText(getResources().getString(
							R.string.manufacturer_name)
							+ " " + boxInfos.getManufacturerName());
				}

				TextView tvModelNumber = (TextView) findViewById(R.id.tvModelNumber);

				if (tvModelNumber != null && boxInfos.getModelNumber() != null) {
					tvModelNumber.setText(getResources().getString(
							R.string.model_number)
							+ " " + boxInfos.getModelNumber());
				}

				TextView tvHardwareRevision = (TextView) findViewById(R.id.tvHardwareRevision);

				if (tvHardwareRevision != null && boxInfos.getHardwareRevision() != null) {
					tvHardwareRevision.setText(getResources().getString(
							R.string.hardware_revision)
							+ " " + boxInfos.getHardwareRevision());
				}

				TextView tvFirmware = (TextView) findViewById(R.id.tvFirmware);

				if (tvFirmware != null && boxInfos.getFirmwareRevision() != null) {
					tvFirmware.setText(getResources().getString(
							R.string.firmaware_revision)
							+ " " + boxInfos.getFirmwareRevision());
				}

				TextView tvSoftware = (TextView) findViewById(R.id.tvSoftware);

				if (tvSoftware != null && boxInfos.getSoftwareRevision() != null) {
					tvSoftware.setText(getResources().getString(
							R.string.software_revision)
							+ " " + boxInfos.getSoftwareRevision());
				}

				TextView tvSystemID = (TextView) findViewById(R.id.tvSystemID);

				if (tvSystemID != null && boxInfos.getSystemId() != null) {
					tvSystemID.setText(getResources().getString(R.string.system_id)
							+ " " + boxInfos.getSystemId());
				}

				TextView tvPnPID = (TextView) findViewById(R.id.tvPnPID);

				if (tvPnPID != null && boxInfos.getPnpId() != null) {
					tvPnPID.setText(getResources().getString(R.string.pnp_id) + " "
							+ boxInfos.getPnpId());
				}

				// The loader is hidden even when no field had a value.
				if (pbLoader != null)
					pbLoader.setVisibility(View.GONE);
			}
		});
	}
}
