/*
 * Shows a splash screen for two seconds and then replaces itself with MainMenuActivity, while
 * creating the app's base folder and importing a configuration file passed in by another app. A
 * one-shot Timer drives the hand-off, and onDestroy cancels it. The incoming Uri is taken from a
 * share's stream extra or else from the intent data, and ImportTimerTask copies its content into
 * the offline box folder and hands it to FileConnector for import. Nothing waits for the import,
 * so the main menu may open before it ends.
 */
package com.quavinor.digicode.install;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.quavinor.digicode.install.data.FileConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    private final String LOG_TAG = "SplashActivity"; 
    /**
     * Delay in milliseconds before the main menu opens.
     */
    final long SPLASH_TIME=2000;
    /**
     * Set in onCreate before ImportTimerTask starts and read by that task on its background
     * thread.
     */
    private Uri receivedUri=null; 
    private Timer splashtimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_splash);

        //set copyright
        TextView tvCopy = (TextView)findViewById(R.id.tvCopyright);
        if (tvCopy!=null) {
    		// The text ends with the version name, a "b", then the version code: name 1.2 and code
    		// 7 give "1.2b7". Any exception leaves the layout's own text.
    		try {
				PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				int appVersionNb = packageInfo.versionCode;
				String appVersionName = packageInfo.versionName;
				tvCopy.setText("Copyright © 2016 CDVI Group. All rights reserved. " +appVersionName+"b"+ appVersionNb);
    		}
    		catch (Exception e) {
			}
        }
        
        splashtimer = new Timer();
        //setup splash screen timer
        splashtimer.schedule(new TimerTask(){
					// Runs once on the Timer thread; finish removes the splash so Back from the
					// main menu does not return to it.
					public void run() {
		    			//start MainMenu activity
		                Intent myIntent = new Intent(SplashActivity.this, MainMenuActivity.class);
		                SplashActivity.this.startActivity(myIntent);
		                SplashActivity.this.finish();
					}
				}, 
        		SPLASH_TIME
        );
        //Setup file structure
        Thread thread;
        thread = new Thread(new Runnable(){
			public void run(){
				//Create file path
				String baseFolder = getFilesDir()+"/"+ Constants.CDVI_DIR;
				if (!new File(baseFolder).exists()) {
					new File(baseFolder).mkdir();;
				}
			}
		});
        thread.start();
	    Intent receivedIntent = getIntent();
	    String action = receivedIntent.getAction();
	    // Action and type are only logged; whether an import runs depends solely on a Uri being
	    // found below.
	    if (action != null) {
		    String type = receivedIntent.getType();			
		    if (action.equals(Intent.ACTION_SEND)) {
		    	Log.i(LOG_TAG,"Mainmenu received ACTION_SEND");						
		    } 
		    else if (action.equals(Intent.ACTION_MAIN)) {
		    	Log.i(LOG_TAG,"Mainmenu received ACTION_MAIN");						
		    }
		    Log.i(LOG_TAG,"Mainmenu received type "+type);						
	    }
        // ACTION_SEND carries the file in EXTRA_STREAM; other intents, such as a view request,
        // carry it as their data.
        receivedUri=(Uri)receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(receivedUri == null){
        	receivedUri = receivedIntent.getData();
        }
        if(receivedUri != null){
        	//launch import task 
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			new ImportTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
    		}
    		else {
    			new ImportTimerTask().execute();	
    		}
        }                	
    }//end onCreate

    @Override
    protected void onDestroy() {
        // Back or a rotation during the splash cancels its timer; a recreated splash starts its own.
        splashtimer.cancel();
        super.onDestroy();
    }
    
    protected class ImportTimerTask extends AsyncTask<Void, Void, Boolean> {
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (receivedUri != null) {
	        	//process new data
	    		InputStream in = null;
	            // Only content Uris are read; any other scheme skips the copy and the task returns
	            // true without importing.
	            if ("content".equals(receivedUri.getScheme())) {
	                try {
						in = getContentResolver().openInputStream(receivedUri);
					        if (in == null) {
								return false;
							}
						// The whole stream is copied to the received configuration file, which is
						// then imported as an offline box.
						String boxDir = FileConnector.getDisconnectedBoxDir(SplashActivity.this);
						// mkdirs also creates any missing parent folders.
						new File(boxDir).mkdirs();
						OutputStream out = new FileOutputStream(boxDir + "/" + Constants.SHARECONF_FILE_2SEND);
						byte [] btBuff = new byte[1024];
						int len;
						// read returns -1 at end of stream, ending the loop; each pass writes only
						// the len bytes actually read.
						while ((len = in.read(btBuff)) > 0) {
							out.write(btBuff, 0, len);
						}
						out.close();
						in.close();
						// The task's result is whatever the import reports.
						return new FileConnector(SplashActivity.this).importDisconnectedConfiguration(SplashActivity.this);
					} 
	                catch (Exception e) {
	                	// After an exception the method falls through to the final return true.
	                	Log.e(LOG_TAG,e.getMessage() );
					} 
	            }
			}
			else {
				return false;
			}
			return true;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	
	}
  
    /**
     * Resolves a download Uri to a local file name by taking the last segment of its encoded path
     * as a DownloadManager id: a path ending in /42 queries id 42 and returns the local-filename
     * column of the first row. A non-numeric last segment makes Integer.parseInt throw, and a null
     * cursor gives null.
     */
    public static String getRealPathFromURI(Uri contentUri, Activity context) {
       DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
       String[] arrUri = contentUri.getEncodedPath().split("/");
       DownloadManager.Query query = new DownloadManager.Query().setFilterById(Integer.parseInt(arrUri[arrUri.length -1]));
       Cursor cursor = downloadManager.query(query);
       if(cursor == null)
           return null;
       cursor.moveToFirst();
       return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
   }
    
    
}
