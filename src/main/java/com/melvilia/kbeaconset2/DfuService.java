package com.melvilia.kbeaconset2;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service; its notification opens the firmware update screen.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return CfgBeaconDFUActivity.class;
    }
}
