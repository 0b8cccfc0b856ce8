/*
 * Screen for entering or editing one access code of a relay: a row (rank), a code of fixed length,
 * a name and a label. The code is saved to local files in virtual and offline modes, and through
 * the BLE connector in connected mode. onResume starts LoadNbTermsTask. Its result reaches
 * setNbTerms, which limits the code length and then starts LoadTask to fill the row spinner and
 * the name. Pressing OK checks the code and runs SaveTask. In connected mode the rows arrive later
 * through setAvailableRows and updateScreen, and the save finishes through
 * codeUnicityCheckDidReturn and saveAndClose.
 */
package com.quavinor.digicode.install;

import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavinor.digicode.install.Constants.CDVIInstallMode;
import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;

import java.util.ArrayList;

/**
 * workMode, deviceReference, deviceAddress, device, nbTerms, pbLoader, keyboard and keyboardView
 * are not declared here and are inherited from BoxCommon.
 */
public class BoxRelayEditActivity extends BoxCommon {
    private final String LOG_TAG = "BoxRelayEditActivity";

	private Spinner			spRow;
	private EditText		etName;
	private EditText		etCode;
	private EditText		etLabel;
    /**
     * Code as it was when the screen opened, or null for a new code. Saving the unchanged code
     * skips the uniqueness check, and in connected mode it skips the BLE write.
     */
    private String 			startCode;
    private String 			startName;

	/**
	 * Only 2 and 3 choose their own strings; any other value uses the relay 1 texts.
	 */
	private int relayNum = -1;
	/**
	 * Rank as text, later parsed with Integer.parseInt in SaveTask. It stays null until the
	 * spinner selects a row or an existing code supplies its rank, and OK does nothing while it is
	 * null.
	 */
	private String			 row = null;
	/**
	 * Non-null means an existing code is being edited. The row is then fixed, the spinner is
	 * hidden and no available rows are loaded.
	 */
	private RelayCode		 relayCode = null;

	private ArrayAdapter<String>  dataAdapter;
	/**
	 * Filled by LoadTask in virtual and offline modes, or by setAvailableRows in connected mode.
	 */
	private ArrayList<String> 	  availableRows;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.activity_relay_edit);

        Bundle extras =  getIntent().getExtras();
        // Extras are read without a null check, so the starting intent must carry them; a missing
        // "relay" key yields 0, which is shown as relay 1.
        relayNum = extras.getInt("relay");
		String label = "";
		if(extras.containsKey("codeLabel"))
			label = extras.getString("codeLabel");

		// Both keys are needed to enter edit mode. The name is left empty because LoadTask fills
		// the name field later.
		if(extras.containsKey("relayCode") && extras.containsKey("relayRow"))
        	relayCode = new RelayCode(extras.getInt("relayRow"),"",extras.getString("relayCode"),label);
		
		if(relayCode != null) {
            startCode = relayCode.getCode();
		} else {
            startCode = null;
        }

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.setNavigationIcon(R.drawable.logo_header_back);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.right_slide_out);   
			}
		});

        // Create the Keyboard
    	keyboard= new Keyboard(this, R.xml.keyboard);
      	
    	// Lookup the KeyboardView
        keyboardView= (KeyboardView)findViewById(R.id.keyboardview);
           
      	// Attach the keyboard to the view
        keyboardView.setKeyboard( keyboard);
      	
      	// Do not show the preview balloons
        keyboardView.setPreviewEnabled(false);
      	
      	// Install the key handler
        keyboardView.setOnKeyboardActionListener(new DigocodeKeyboardActionListener());
        
        spRow = (Spinner)findViewById(R.id.spRow);
        etCode = (EditText)findViewById(R.id.etCode);
        etName = (EditText)findViewById(R.id.etRelayName);
        etLabel = (EditText)findViewById(R.id.etLabel);

        registerEditText(R.id.etCode);

        if(spRow != null) {
        	// In edit mode the row cannot change, so it is shown in tvRow instead of the spinner.
        	if(relayCode != null)
        		spRow.setVisibility(View.GONE);

    		spRow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		    @Override
    		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		    	row = (String) parent.getItemAtPosition(position);
    		    }

    		    @Override
    		    public void onNothingSelected(AdapterView<?> parent) {
    		    	
    		    }
    		});
        }

        if(relayCode != null) {
        	// A rank of 4 becomes the row "4" and is parsed back to 4 when saving.
        	row = "" + relayCode.getRank();
            TextView tv = (TextView)findViewById(R.id.tvRow);
            if(tv != null)
            	tv.setText(getResources().getString(R.string.row_invite)+" "+relayCode.getRank());

            if(etCode != null)
            	etCode.setText(relayCode.getCode());
            if(etLabel != null)
            	etLabel.setText(relayCode.getLabel());
        }
        
        TextView tvRelayName = (TextView)findViewById(R.id.tvRelayName);
        if(tvRelayName != null) {
            if(relayNum == 2)
                tvRelayName.setText(getResources().getString(R.string.relay_2_name_invite));
            else if(relayNum == 3)
                tvRelayName.setText(getResources().getString(R.string.relay_3_name_invite));
        }
        
		pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        setBreadCrumbs(deviceReference);
	}
	
	@Override
	protected void onResume()
    {
        super.onResume();
        Log.d(LOG_TAG, "onResume - now get nbTerms");
        // Without a device reference, nbTerms is never requested, so setNbTerms and LoadTask are
        // never started from here.
        if(deviceReference != null)
        {
            // From API 11 on, the thread pool lets this task run alongside other AsyncTasks
            // instead of waiting in the serial queue.
            if (android.os.Build.VERSION.SDK_INT >= 11)
            {
                new LoadNbTermsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                new LoadNbTermsTask().execute();
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
        case R.id.mnuOk:
        	// The save is only attempted when a row is set and the typed code has exactly nbTerms
        	// characters. nbTerms is set by setNbTerms after LoadNbTermsTask runs. Otherwise
        	// nothing happens and the menu item still returns true.
        	if(etCode != null && row != null && etCode.getText().toString().length() == nbTerms)
        	{
        		// Codes of four or five zeros are refused before any uniqueness check. For
        		// example, with nbTerms 4, typing "0000" only shows the code_not_allowed dialog.
        		if(etCode.getText().toString().equals("00000") || etCode.getText().toString().equals("0000"))
        		{
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			AlertDialog alert = builder.setMessage(getApplicationContext().getResources().
        					getString(R.string.code_not_allowed)).
        					setPositiveButton(getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() 
        					{
        						public void onClick(DialogInterface dialog, int which) 
        						{
        							dialog.cancel();
        						}
        					}
        					).create();
        			alert.show();

        			// This is the only branch that returns false; every other path returns true.
        			return false;
        		}
        		
        		if(workMode == CDVIInstallMode.CDVIInstallModeVirtual)
        		{
        			// Keeping the original code counts as unique, so changing only the name or
        			// label does not clash with the code's own entry.
        			if(etCode.getText().toString().equals(startCode) || 
        					(new FileConnector(this)).checkVirtualBoxCodeUnicity(deviceReference,etCode.getText().toString()))
        			{
	                    if (android.os.Build.VERSION.SDK_INT >= 11)
	                    {
	                        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                    }
	                    else
	                    {
	                        new SaveTask().execute();
	                    }
        			}
        			else
        			{
        				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            			AlertDialog alert = builder.setMessage(getApplicationContext().getResources().
            					getString(R.string.code_already_exists)).
            					setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
            					{
            						public void onClick(DialogInterface dialog, int which) 
            						{
            							dialog.cancel();
            						}
            					}
            					).create();
            			alert.show();
        			}
        		}
        		else if(workMode == CDVIInstallMode.CDVIInstallModeOffline)
        		{
        			if(etCode.getText().toString().equals(startCode) || 
        					(new FileConnector(this)).checkDisconnectedBoxCodeUnicity(deviceReference,etCode.getText().toString()))
        			{
	                    if (android.os.Build.VERSION.SDK_INT >= 11)
	                    {
	                        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                    }
	                    else
	                    {
	                        new SaveTask().execute();
	                    }
        			}
        			else
        			{
        				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            			AlertDialog alert = builder.setMessage(getApplicationContext().getResources().
            					getString(R.string.code_already_exists)).
            					setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
            					{
            						public void onClick(DialogInterface dialog, int which) 
            						{
            							dialog.cancel();
            						}
            					}
            					).create();
            			alert.show();
        			}
        		}
        		else if(workMode == CDVIInstallMode.CDVIInstallModeConnected)
        		{
        			// The device answers asynchronously in codeUnicityCheckDidReturn, which then
        			// starts SaveTask or shows the duplicate dialog.
        			getCommonBleConnector().checkCodeUnicity(etCode.getText().toString());
        		}
        	}
        	break;
        case android.R.id.home:
			finish();
        	break;
				
        }
        
        return true;
    }
	
	@Override
	public void codeUnicityCheckDidReturn(boolean isUnique)
	{
		// Applies the same rule as the file modes: the unchanged start code is accepted even when
		// the device reports it as taken.
		if(isUnique || (startCode != null && startCode.equals(etCode.getText().toString())))
		{
			// Both branches post to the UI thread, so this callback may arrive on any thread; the
			// AsyncTask and the dialog are then created on the UI thread.
			runOnUiThread(new Runnable() 
            { 
                public void run() 
                { 
                	if (android.os.Build.VERSION.SDK_INT >= 11)
                    {
                        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        new SaveTask().execute();
                    }
                } 
            });
		}
		else
		{
			runOnUiThread(new Runnable() 
            { 
                public void run() 
                { 
                	AlertDialog.Builder builder = new AlertDialog.Builder(BoxRelayEditActivity.this);
        			AlertDialog alert = builder.setMessage(getApplicationContext().getResources().
        					getString(R.string.code_already_exists)).
        					setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
        					{
        						public void onClick(DialogInterface dialog, int which) 
        						{
        							dialog.cancel();
        						}
        					}
        					).create();
        			alert.show();
                }
            });
		}
	}

    /**
     * Saves the code for the current mode and closes the screen. In connected mode with a changed
     * code, it leaves closing to saveAndClose.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * These fields hide the activity's relayCode. They hold plain strings taken from the views
    	 * on the UI thread before the background step runs.
    	 */
    	String  	relayCode;
    	String		relayName;
    	String		relayLabel;
    	
    	@Override
    	protected void onPreExecute()
    	{
    		if(pbLoader != null)
    			pbLoader.setVisibility(View.VISIBLE);
    		
    		relayName = etName.getText().toString();
    		relayCode = etCode.getText().toString();
    		relayLabel = etLabel.getText().toString();
    		super.onPreExecute();
    	}
    	
        @Override
        protected Boolean doInBackground(Void... params) 
        {
        	// row comes from the spinner selection, or from the rank passed in when an existing
        	// code is edited; the OK button starts this task only once it is set.
        	RelayCode	code = new RelayCode(Integer.parseInt(row),relayName,relayCode,relayLabel);
        	// In the file modes the result is the connector's return value; onPostExecute does not
        	// read it.
        	if(workMode == CDVIInstallMode.CDVIInstallModeVirtual)
        		return (new FileConnector(BoxRelayEditActivity.this)).saveVirtualBoxCodeRelay(deviceReference,relayNum,code);
        	else if(workMode == CDVIInstallMode.CDVIInstallModeOffline)
        		return (new FileConnector(BoxRelayEditActivity.this)).saveDisconnectedBoxCodeRelay(deviceReference,relayNum,code);
        	else if(workMode == CDVIInstallMode.CDVIInstallModeConnected)
        	{
        		// The code goes to the device only when it is new or changed. The name is always
        		// written locally afterwards.
        		if(startCode == null || !startCode.equals(relayCode))
        		{
        			// This RelayCode has no label, so the label is kept only in the local file
        			// written below.
        			getCommonBleConnector().saveRelayCode(new RelayCode(Integer.parseInt(row),relayName,relayCode));
        		}
        		(new FileConnector(BoxRelayEditActivity.this)).saveConnectedBoxCodeRelayName(deviceReference,relayNum,relayName);
        		
        		// Save relay label if not null otherwise ignore it
        		if(relayLabel != null)
        			(new FileConnector(BoxRelayEditActivity.this)).saveConnectedBoxCodeRelayLabel(deviceReference,code);
        	}
        	
        	return true;
        }
     
        @Override
        protected void onPostExecute(Boolean result) 
        {
            super.onPostExecute(result);
            
            // The screen closes at once for file saves, or when no BLE write was sent because the
            // code is unchanged. Otherwise the loader stays visible until saveAndClose.
            if(workMode == CDVIInstallMode.CDVIInstallModeVirtual ||
    				workMode == CDVIInstallMode.CDVIInstallModeOffline ||
    				(startCode != null && startCode.equals(relayCode)))
    		{
    			if(pbLoader != null)
    				pbLoader.setVisibility(View.GONE);
    			
    			finish();
    			overridePendingTransition(0, R.anim.right_slide_out);
    		}
            //else wait for saveAndClose
        }
    	
    }

    /**
     * Loads the relay name and, for a new code, the rows still free. Connected mode only requests
     * the rows from the device here.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean>
    {
    	String relayName = null;
    	@Override
    	protected void onPreExecute()
    	{
    		if(pbLoader != null)
    			pbLoader.setVisibility(View.VISIBLE);
    		
    		super.onPreExecute();
    	}
    	
        @Override
        protected Boolean doInBackground(Void... params) 
        {
    		if(workMode == CDVIInstallMode.CDVIInstallModeVirtual)
    		{
    			FileConnector fileConnector = (new FileConnector(BoxRelayEditActivity.this));
    			// Rows are loaded only for a new code; in edit mode the row is already fixed.
    			if(relayCode == null)
    			{
    				availableRows = fileConnector.getVirtualBoxRelayAvailableRows(deviceReference,relayNum);
    				dataAdapter = new ArrayAdapter<String>(BoxRelayEditActivity.this, android.R.layout.simple_spinner_item, availableRows);
    			}
    			
        		relayName = fileConnector.getVirtualBoxRelayCodeName(deviceReference,relayNum);
    		}
    		else if(workMode == CDVIInstallMode.CDVIInstallModeOffline)
    		{
    			FileConnector fileConnector = (new FileConnector(BoxRelayEditActivity.this));
    			if(relayCode == null)
    			{
    				availableRows = fileConnector.getDisconnectedBoxRelayAvailableRows(deviceReference,relayNum);
    				dataAdapter = new ArrayAdapter<String>(BoxRelayEditActivity.this, android.R.layout.simple_spinner_item, availableRows);
    			}
        		
        		relayName = fileConnector.getDisconnectedBoxRelayCodeName(deviceReference,relayNum);
    		}
    		else if(workMode == CDVIInstallMode.CDVIInstallModeConnected)
    		{
        		relayName = (new FileConnector(BoxRelayEditActivity.this)).getConnectedBoxRelayCodeName(deviceReference,relayNum);
        		// When no name is stored, the default relay 1, 2 or 3 string is used; startName is
        		// set only in this case.
        		if(relayName == null || relayName.length() == 0)
        		{
        			int id = R.string.relay_1;
        			if(relayNum == 2)
        				id = R.string.relay_2;
        			else if(relayNum == 3)
        				id = R.string.relay_3;
        			relayName = getResources().getString(id);
        			startName = relayName;
        		}
        		
        		if(relayCode == null) 
    			{
	        		BleConnector bleConnector = getCommonBleConnector();
	        		// The device is looked up by deviceAddress, and its reference replaces
	        		// deviceReference before the free ranks are requested; they come back through
	        		// setAvailableRows and updateScreen.
	        		device = bleConnector.getConnectedDevice(deviceAddress);
	        		if(device != null)
	        		{
	        			deviceReference = device.getReference();
	        			getCommonBleConnector().launchAvailableRelayCodesRanks(relayNum, relayName);
	        		}
    			}
    		}
    		
    		return true;
        }
     
        @Override
        protected void onPostExecute(Boolean result) 
        {
            super.onPostExecute(result);
            
    		// The adapter is attached on the UI thread because views cannot be touched from
    		// doInBackground.
    		if(dataAdapter != null && spRow != null && relayCode == null)
            	spRow.setAdapter(dataAdapter);
    		
    		// The name is written to the field here, on the UI thread, after the background step
    		// has read it.
    		if(relayName != null)
    			etName.setText(relayName);
    		
    		// Hide pbloader
    		if(pbLoader != null)
				pbLoader.setVisibility(View.GONE);
        }
    	
    }

    /**
     * Builds a new adapter from whatever availableRows holds at that moment, so setAvailableRows
     * must be called before this.
     */
    @Override
    public void updateScreen()
    {
        super.updateScreen();

        runOnUiThread(new Runnable()
        {
            public void run()
            {
    			dataAdapter = new ArrayAdapter<String>(BoxRelayEditActivity.this, android.R.layout.simple_spinner_item, availableRows);
    			if(dataAdapter != null && spRow != null && relayCode == null)
    				spRow.setAdapter(dataAdapter);
    			
    			// Done loading so hide pbloader
        		if(pbLoader != null)
    				pbLoader.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Only stores the list reference; nothing is shown until updateScreen runs.
     */
    public void setAvailableRows(ArrayList<String> rows)
    {
    	availableRows = rows;
    }
    
    /**
     * Final step of a connected save that sent a code to the device; it hides the loader and
     * closes the screen that SaveTask left open.
     */
    public void saveAndClose()
    {
        runOnUiThread(new Runnable() 
        { 
            public void run() 
            { 
    			// Done saving so hide pbloader
            	if(pbLoader != null)
    				pbLoader.setVisibility(View.GONE);
            	finish();
    			overridePendingTransition(0, R.anim.right_slide_out);
            } 
        });
    }

    /**
     * LoadTask starts only once the code length is known, so loading always follows the nbTerms
     * answer.
     */
    @Override
    public void setNbTerms(String terms)
    {
        super.setNbTerms(terms);

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(etCode != null)
                {
                    InputFilter[] FilterArray = new InputFilter[1];
                    // With nbTerms 4, typing stops at the fourth character, and OK requires
                    // exactly 4 characters.
                    FilterArray[0] = new InputFilter.LengthFilter(nbTerms);
                    etCode.setFilters(FilterArray);
                }

                if (android.os.Build.VERSION.SDK_INT >= 11)
                {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    new LoadTask().execute();
                }
            }
        });
    }
}
