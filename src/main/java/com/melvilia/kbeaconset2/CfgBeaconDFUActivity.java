package com.melvilia.kbeaconset2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBeacon;
import com.kbeacon.kbeaconlib.KBeaconsMgr;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Updates the beacon's firmware with a package file the user picks, through the DFU library. On
 * completion the beacon reboots, so the screen returns FINISH_DEVICE_REBOOT.
 */
public class CfgBeaconDFUActivity extends AppBaseActivity implements View.OnClickListener {
    public static final String DEVICE_MAC_ADDRESS = "DEVICE_MAC_ADDRESS";
    static final int REQUEST_SELECT_FILE = 1;

    private String mDeviceMacAddress;
    private Uri mFileUri;
    private TextView mFileNameView;
    private TextView mStatusView;
    private ProgressBar mProgressBar;
    private Button mStartButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfg_dfu);

        mDeviceMacAddress = getIntent().getStringExtra(DEVICE_MAC_ADDRESS);
        KBeacon beacon = KBeaconsMgr.sharedBeaconManager(this).getBeacon(mDeviceMacAddress);
        KBCfgCommon common = (KBCfgCommon) beacon.getConfigruationByType(32);

        TextView modelView = findViewById(R.id.dfuModel);
        modelView.setText(getString(R.string.track_model) + " " + beacon.model());
        TextView versionView = findViewById(R.id.dfuVersion);
        versionView.setText(getString(R.string.track_version) + " " + common.getVersion());

        mFileNameView = findViewById(R.id.dfuFileName);
        mStatusView = findViewById(R.id.dfuStatus);
        mProgressBar = findViewById(R.id.dfuProgressBar);
        mStartButton = findViewById(R.id.dfuStart);
        mStartButton.setOnClickListener(this);
        findViewById(R.id.dfuSelectFile).setOnClickListener(this);

        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No upload item here: the upgrade button starts the update.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dfuSelectFile) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/zip");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        } else if (v.getId() == R.id.dfuStart) {
            if (mFileUri == null) {
                toastShow(R.string.dfu_no_file);
                return;
            }
            mStartButton.setEnabled(false);
            DfuServiceInitiator.createDfuNotificationChannel(this);
            new DfuServiceInitiator(mDeviceMacAddress)
                    .setKeepBond(false)
                    .setZip(mFileUri)
                    .start(this, DfuService.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mFileUri = data.getData();
            mFileNameView.setText(mFileUri.getLastPathSegment());
        }
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                      int currentPart, int partsTotal) {
            mProgressBar.setProgress(percent);
            mStatusView.setText(getString(R.string.dfu_progress, percent));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            toastShow(R.string.dfu_completed);
            setResult(CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT);
            finish();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            mStatusView.setText(R.string.dfu_aborted);
            mStartButton.setEnabled(true);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            mStatusView.setText(getString(R.string.dfu_failed, message));
            mStartButton.setEnabled(true);
        }
    };
}
