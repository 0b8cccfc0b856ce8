/*
 * Shows the access codes stored for one relay of a door box. In virtual and offline modes the
 * codes come from local files; in connected mode they are read over Bluetooth LE. Each onResume
 * runs the inherited LoadNbTermsTask, and its setNbTerms callback then starts LoadTask, so the
 * term count is set before any codes are requested. In file modes LoadTask fills the list itself
 * in onPostExecute; in connected mode it only starts the relay read, and updateScreen later shows
 * whatever setRelayCodes stored. An empty list opens the editor on first display and leaves the
 * screen on later displays.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;
import com.quavinor.digicode.install.data.RelayListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Device reference, address, work mode, loader and BLE access come from BoxCommon; this class adds
 * the per-relay code list on top.
 */
public class BoxRelayActivity extends BoxCommon {

    /**
     * Every use checks for null, so the screen still works if the layout has no list view with
     * this id.
     */
    ListView lv;
    private final String LOG_TAG = "BoxRelayActivity";

    /**
     * Item clicks index this list by adapter position, so it must hold the same codes, in the same
     * order, as the adapter currently set on lv.
     */
    private ArrayList<RelayCode> relayCodes;
    /**
     * Recreated whenever a non-empty list is loaded; the context menu reads and removes items
     * through it rather than through relayCodes.
     */
    private RelayListAdapter mRelayListAdapter;
    /**
     * Stays -1 only until onCreate reads the "relay" extra; 2 and 3 get their own default names,
     * and any other value gets the relay 1 name.
     */
    private int relayNum = -1;
    /**
     * True until the first onPause; it decides whether an empty list opens the editor or closes
     * the screen.
     */
    private boolean firstLaunch = true;
    /**
     * Map from rank to label, filled only in connected mode; while it stays null, setRelayCodes
     * leaves labels untouched.
     */
    private Hashtable connectedBoxRelayLabels = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_list);


        // Récupération du numéro du relai
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 when the key is absent, and 0 later falls into the relay 1
        // default name.
        relayNum = extras.getInt("relay");

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Finishes with a slide-out animation instead of the default transition.
                finish();
                overridePendingTransition(0,R.anim.right_slide_out);
            }
        });


        // Initialisation du RelayListAdapter
        mRelayListAdapter = new RelayListAdapter(BoxRelayActivity.this);

        lv = (ListView) findViewById(R.id.lvRelayList);
        if (lv != null) {
            lv.setAdapter(mRelayListAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(BoxRelayActivity.this, BoxRelayEditActivity.class);
                    intent.putExtra("reference", deviceReference);
                    intent.putExtra("address", deviceAddress);
                    intent.putExtra("workMode", workMode);
                    intent.putExtra("relay", relayNum);
                    intent.putExtra("relayCode", relayCodes.get(position).getCode());
                    intent.putExtra("relayRow", relayCodes.get(position).getRank());
                    intent.putExtra("codeLabel", relayCodes.get(position).getLabel());
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_slide_out,R.anim.right_slide_in);
                }
            });

            // Enables the long-press menu that onCreateContextMenu fills with the delete entry.
            registerForContextMenu(lv);
        }

        pbLoader = (ProgressBar) this.findViewById(R.id.pbLoader);

        // Si le reference de la porte n'a pas ete fournie, on quitte
        if (deviceReference == null) {
            // Without a reference there are no breadcrumbs, and the loader is hidden; onResume
            // still starts loading afterwards.
            Log.e(LOG_TAG, "onCreate() : deviceReference is null");
            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);
            return;
        }

        // Positionnement du bread crumbs
        setBreadCrumbs(deviceReference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume -> LoadTask");

        // Chargement du nombre de termes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On Honeycomb and later, AsyncTasks run one at a time by default; the thread pool
            // lets this one run alongside other tasks.
            new BoxCommon.LoadNbTermsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new BoxCommon.LoadNbTermsTask().execute();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before leaving, so coming back from the editor with a still-empty list calls
        // onBackPressed instead of opening the editor again in a loop.
        firstLaunch = false;
        Log.v(LOG_TAG, "onPause  -> firstlaunch = false");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // In each mode the row is removed from the adapter first, then from its store, and only
        // then is the view refreshed.
        if (item.getItemId() == R.id.mnuDelete) {
            RelayCode relayCode = (RelayCode) mRelayListAdapter.getItem(info.position);
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                if (relayCode != null) {
                    // Suppression de la liste
                    mRelayListAdapter.removeItem(info.position);
                    //Suppression du fichier
                    FileConnector fc = new FileConnector(BoxRelayActivity.this);
                    // Virtual boxes keep their codes in files, so deletion only touches the file
                    // for this reference and relay.
                    fc.deleteVirtualBoxCodeRelay(deviceReference, relayNum, relayCode);
                    // Mise a jour de l'affichage
                    mRelayListAdapter.notifyDataSetChanged();
                }
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                if (relayCode != null) {
                    // Suppression de la liste
                    mRelayListAdapter.removeItem(info.position);
                    // Suppression du fichier
                    FileConnector fc = new FileConnector(BoxRelayActivity.this);
                    // Offline boxes also keep their codes in files, but under the disconnected-box
                    // storage.
                    fc.deleteDisconnectedBoxCodeRelay(deviceReference, relayNum, relayCode);
                    // Mise a jour de l'affichage
                    mRelayListAdapter.notifyDataSetChanged();
                }
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                if (relayCode != null) {
                    // Supperssion de la liste
                    mRelayListAdapter.removeItem(info.position);
                    // Suppression du code sur la boxe
                    BleConnector bleConnector = getCommonBleConnector();
                    // The row is already gone from the list; the box's reply to this deletion is
                    // not waited for here.
                    bleConnector.deleteRelayCode(relayCode);
                    // Mise a jour de l'affichage
                    mRelayListAdapter.notifyDataSetChanged();
                }
            }
            // Returns true for the delete item even when the code is null or no work mode matches.
            return true;
        }
        // Any other menu item is handled by the parent class.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                this.onBackPressed();
                break;
            }
            case R.id.mnuAdd: {
                Log.d(LOG_TAG, "ADD BUTTON");
                // Unlike a row click, no code, rank or label extras are sent, so the editor starts
                // without an existing code.
                Intent intent = new Intent(this, BoxRelayEditActivity.class);
                intent.putExtra("relay", relayNum);
                intent.putExtra("address", deviceAddress);
                intent.putExtra("reference", deviceReference);
                intent.putExtra("workMode", workMode);
                startActivity(intent);
                overridePendingTransition(0,R.anim.right_slide_out);
                break;
            }
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateScreen() {
        super.updateScreen();

        Log.v(LOG_TAG, "updateScreen");
        // Posted to the UI thread because the list view and loader may only be touched there,
        // whatever thread calls updateScreen.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (relayCodes != null) {
                    if (relayCodes.size() > 0) {
                        // An empty relay name is passed here, unlike onPostExecute, which passes
                        // the loaded relayName.
                        mRelayListAdapter = new RelayListAdapter(BoxRelayActivity.this, relayCodes, "");
                        if (lv != null)
                            lv.setAdapter(mRelayListAdapter);
                        mRelayListAdapter.notifyDataSetChanged();
                        Log.v(LOG_TAG, "listadapater notified...");
                    } else if (relayCodes.size() == 0) {
                        // Same rule as in onPostExecute: an empty list opens the editor on the
                        // first display and goes back on later displays.
                        if (firstLaunch) {
                            Log.v(LOG_TAG, "updatScreen -> firstlaunch !");
                            Intent intent = new Intent(BoxRelayActivity.this, BoxRelayEditActivity.class);
                            intent.putExtra("relay", relayNum);
                            intent.putExtra("address", deviceAddress);
                            intent.putExtra("reference", deviceReference);
                            intent.putExtra("workMode", workMode);
                            startActivity(intent);
                            overridePendingTransition(0,R.anim.right_slide_out);
                        } else {
                            onBackPressed();
                        }
                    }
                }
                // Hidden even when relayCodes is still null, so a failed connected read does not
                // leave the loader spinning.
                if (pbLoader != null)
                    pbLoader.setVisibility(View.GONE);

            }
        });
    }

    public void setRelayCodes(ArrayList<RelayCode> relayCodes) {
        // Each code's label is replaced by the table entry for its rank, so a rank with no entry
        // ends up with a null label.
        if (connectedBoxRelayLabels != null) {
            for (int i = 0; i < relayCodes.size(); i++) {
                RelayCode r = relayCodes.get(i);
                String label = (String) connectedBoxRelayLabels.get(r.getRank());
                r.setLabel(label);
            }
        }
        this.relayCodes = relayCodes;
    }

    @Override
    public void setNbTerms(final String data) {
        // The parent class stores the term count first, because LoadTask reads nbTerms in
        // connected mode.
        super.setNbTerms(data);

        // The AsyncTask is started on the UI thread, as older platform versions require.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new LoadTask().execute();
                }
            }
        });

    }

    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Either the stored relay name or a default chosen from relayNum; onPostExecute hands it
         * to the adapter.
         */
        String relayName;

        @Override
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.v(LOG_TAG, "LoadTask -> doBackground");
            // The three branches differ only in their storage calls; each one resolves relayName
            // before using it.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                FileConnector fc = new FileConnector(BoxRelayActivity.this);
                relayName = fc.getVirtualBoxRelayCodeName(deviceReference, relayNum);
                if (relayName == null || relayName.length() == 0) {
                    // Worked example: relayNum 2 gives relay_2 and 3 gives relay_3, while 1, 0 or
                    // -1 all give relay_1.
                    if (relayNum == 2)
                        relayName = getResources().getString(R.string.relay_2);
                    else if (relayNum != 3)
                        relayName = getResources().getString(R.string.relay_1);
                    else
                        relayName = getResources().getString(R.string.relay_3);
                }
                relayCodes = fc.getVirtualBoxRelayCodes(deviceReference, relayNum);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                FileConnector fc = new FileConnector(BoxRelayActivity.this);
                relayName = fc.getDisconnectedBoxRelayCodeName(deviceReference, relayNum);
                if (relayName == null || relayName.length() == 0) {
                    if (relayNum == 2)
                        relayName = getResources().getString(R.string.relay_2);
                    else if (relayNum != 3)
                        relayName = getResources().getString(R.string.relay_1);
                    else
                        relayName = getResources().getString(R.string.relay_3);
                }
                // Offline codes come from the disconnected-box files.
                relayCodes = fc.getDisonnectedBoxRelayCodes(deviceReference, relayNum);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                FileConnector fc = new FileConnector(BoxRelayActivity.this);
                relayName = fc.getConnectedBoxRelayCodeName(deviceReference, relayNum);
                // Labels are read from the connected-box directory before the BLE read, so
                // setRelayCodes can attach them when the codes arrive.
                connectedBoxRelayLabels = fc.getBoxRelayCodeLabels(deviceReference, FileConnector.getConnectedBoxDir(BoxRelayActivity.this));
                if (relayName == null || relayName.length() == 0) {
                    if (relayNum == 2)
                        relayName = getResources().getString(R.string.relay_2);
                    else if (relayNum != 3)
                        relayName = getResources().getString(R.string.relay_1);
                    else
                        relayName = getResources().getString(R.string.relay_3);
                }
                BleConnector bleConnector = getCommonBleConnector();
                // If no connected device matches the address, relayCodes keeps its earlier value
                // and no read is started.
                device = bleConnector.getConnectedDevice(deviceAddress);
                if (device != null) {
                    deviceReference = device.getReference();
                    // Starts from an empty list because the codes arrive asynchronously from the
                    // box and not from this method.
                    relayCodes = new ArrayList<RelayCode>();

                    // Lance la lecture de tous les codes du relai
                    bleConnector.setNbTerms("0" + nbTerms);
                    bleConnector.launchRelayCodesList(relayNum, relayName);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Connected mode does nothing here; its list and the loader are handled by
            // updateScreen once the box answers.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual || workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {

                if (relayCodes != null) {
                    if (relayCodes.size() > 0) {
                        // Building a new adapter, rather than updating the old one, keeps lv and
                        // relayCodes pointing at the same list for item clicks.
                        mRelayListAdapter = new RelayListAdapter(BoxRelayActivity.this, relayCodes, relayName);
                        if (lv != null)
                            lv.setAdapter(mRelayListAdapter);
                        mRelayListAdapter.notifyDataSetChanged();
                        Log.v(LOG_TAG, "listadapater notified...");
                    } else if (relayCodes.size() == 0) {
                        if (firstLaunch) {
                            Intent intent = new Intent(BoxRelayActivity.this, BoxRelayEditActivity.class);
                            intent.putExtra("relay", relayNum);
                            intent.putExtra("address", deviceAddress);
                            intent.putExtra("reference", deviceReference);
                            intent.putExtra("workMode", workMode);
                            startActivity(intent);
                            overridePendingTransition(0,R.anim.right_slide_out);
                        } else {
                            onBackPressed();
                        }
                    }
                }
                if (pbLoader != null)
                    pbLoader.setVisibility(View.GONE);

            }
        }
    }


}
