package com.melvilia.kbeaconset2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;
import com.kbeacon.kbeaconlib.KBeaconsMgr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Start screen: lists the beacons in range. A tap connects with the password saved for that
 * beacon (the factory default when none is saved), buffers its nearby trigger config and opens
 * its details.
 */
public class MainActivity extends AppBaseActivity implements AdapterView.OnItemClickListener {
    static final String DEFAULT_PASSWORD = "0000000000000000";
    static final int CONNECT_TIMEOUT_MS = 15000;

    private KBeaconsMgr mBeaconMgr;
    private KBeacon[] mBeacons = new KBeacon[0];
    private ListView mListView;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.scan_beacons_title);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        mListView = findViewById(R.id.listBeacons);
        mListView.setOnItemClickListener(this);

        mBeaconMgr = KBeaconsMgr.sharedBeaconManager(this);
        mBeaconMgr.setDelegate(new KBeaconsMgr.KBeaconMgrDelegate() {
            @Override
            public void onBeaconDiscovered(KBeacon[] beacons) {
                mBeacons = beacons;
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                for (KBeacon beacon : beacons) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("name", beacon.getName());
                    row.put("mac", beacon.getMac());
                    rows.add(row);
                }
                mListView.setAdapter(new SimpleAdapter(MainActivity.this, rows,
                        android.R.layout.simple_list_item_2, new String[]{"name", "mac"},
                        new int[]{android.R.id.text1, android.R.id.text2}));
            }
        });
        mBeaconMgr.startScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBeaconMgr.stopScanning();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing to upload on this screen.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        final KBeacon beacon = mBeacons[index];
        final SharePreferenceMgr prefMgr = SharePreferenceMgr.shareInstance(this);
        String password = prefMgr.getSingleBeaconPassword(beacon.getMac());
        if (password == null) {
            password = DEFAULT_PASSWORD;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.connecting_device));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        beacon.connect(password, CONNECT_TIMEOUT_MS, new KBeacon.ConnStateDelegate() {
            @Override
            public void onConnStateChange(KBeacon connBeacon, int state, int nReason) {
                //state 3: connected, state 0: disconnected
                if (state == 3) {
                    connBeacon.readTriggerConfig(4, new KBeacon.ReadConfigCallback() {
                        @Override
                        public void onReadComplete(boolean bSuccess, KBCfgBase cfg, KBException error) {
                            mProgressDialog.dismiss();
                            if (!bSuccess) {
                                toastShow(getString(R.string.connect_device_failed, beacon.getMac()));
                                return;
                            }
                            prefMgr.setBufferTriggerCfg(beacon.getMac(), (KBCfgNearbyTrigger) cfg);
                            Intent intent = new Intent(MainActivity.this, NBBeaconDetailsActivity.class);
                            intent.putExtra("INTENT_PARA_MAC_ADDRESS", beacon.getMac());
                            startActivity(intent);
                        }
                    });
                } else if (state == 0) {
                    mProgressDialog.dismiss();
                    toastShow(getString(R.string.connect_device_failed, beacon.getMac()));
                }
            }
        });
    }
}
