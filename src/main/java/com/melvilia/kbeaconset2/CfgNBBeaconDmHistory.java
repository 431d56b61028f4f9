/*
 * Shows proximity history records read from a beacon in a list, and fetches more from the device
 * on pull-to-refresh. A read starts with startReadFirstPage, which gets the device's record-range
 * info and then calls startReadNextRecordPage for up to thirty records from the right message ID.
 * Fetched records are appended to the record file manager that backs the adapter. Both read
 * methods post a ten-second timeout message to LoadHandler, and the completion messages cancel it,
 * clear the loading flag and spinner, and toast the count. The read position is kept in fields
 * between refreshes, and the menu can clear or export the stored history.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvilia.view.PullUpLoadListViewFooter;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDmDataMsg;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDmRecord;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBSensorDataMsgBase;
import com.kbeacon.kbeaconlib.UTCTime;

import java.util.ArrayList;

/**
 * ClassName: CfgNBBeaconDmHistory
 * Description: display the proximity history records read from nb beacon
 */

public class CfgNBBeaconDmHistory extends CfgNBBeaconBase implements AbsListView.OnScrollListener{

    private String LOG_TAG = "CfgNBBeaconDmHistory.";
    /**
     * How long a device read may run before LoadHandler reports it as failed.
     */
    public final static int MAX_READ_TIMEOUT_MS = (10*1000);
    /**
     * Page size, passed as the record count to readSensorRecord.
     */
    public final static int MAX_READ_DATA_RCD = 30;
    /**
     * Sent when a page was read and the device reports that more records remain, and also when a
     * read fails.
     */
    public static final int MSG_LOAD_DATA_CMP = 301;
    public static final int MSG_LOAD_NO_MORE_DATA = 302;
    /**
     * Posted with a delay by each read, and removed by either completion message.
     */
    public static final int MSG_READ_DATA_TIMEOUT = 303;

    // the adapter used to display the recorder detail information
    public CfgNBHistoryDmAdapter mRecordAdapter = null;
    public LayoutInflater mInflater;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Issues the info, record and clear requests to the beacon.
     */
    KBProximityDmDataMsg  mSensorDataMsg = new KBProximityDmDataMsg();
    /**
     * Holds the stored records for this beacon, and is the data source of mRecordAdapter.
     */
    CfgNbRecordFileMgr mRecordFileMgr = new CfgNbRecordFileMgr();

    public ListView mListView;
    public  boolean mIsLoading = false;
    /**
     * Message ID to read from on the next refresh; 0xFFFFFFFFL means the device reported that
     * nothing is left.
     */
    private long mReadDataNextMsgID = 0;
    /**
     * False until a range-info read succeeds; the refresh handler then chooses between continuing
     * a read and re-reading the info.
     */
    private boolean mbHasReadDataInfo = false;
    private int mRecordFirstID = 0;
    private int mRecordLastID = 0;
    /**
     * Phone UTC seconds minus the device's UTC seconds at the info read, added to records whose
     * time falls below the threshold.
     */
    private long mUtcOffset = 0;

    public PullUpLoadListViewFooter mLoadMoreView; ///底部加载更多的控件，作为mListView的footer

    protected Handler mHandler = new LoadHandler();

    /**
     * Turns the read outcome messages into UI updates; every branch hides the footer, clears
     * mIsLoading and stops the refresh spinner.
     */
    class LoadHandler extends Handler {
        @Override
        public void handleMessage (Message msg){
            if(msg.what == MSG_READ_DATA_TIMEOUT){
                //失败
                mLoadMoreView.setVisibility(View.GONE);
                toastShow(getString(R.string.LOAD_MOVING_DATA_FAILED));
                mIsLoading = false;
                swipeRefreshLayout.setRefreshing(false);

            }else if(msg.what == MSG_LOAD_DATA_CMP) {
                mLoadMoreView.setVisibility(View.GONE);
                // Cancels the pending timeout, so that no failure toast follows a finished read.
                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                mRecordAdapter.updateView();
                mIsLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // arg1 is the number of records in the page, and 0 when the message came from
                // sendEmptyMessage after a failed read.
                toastShow(getString(R.string.load_data_complete, msg.arg1));

            }else if(msg.what == MSG_LOAD_NO_MORE_DATA){
                //成功
                mLoadMoreView.setVisibility(View.GONE);
                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                mRecordAdapter.updateView();
                mIsLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                toastShow(getString(R.string.load_data_complete_no_more_data, msg.arg1));
            }
        }
    }

    private boolean mRegisterBluetoothSrv = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity, in which case no views are set
        // up.
        if (isFinishing()) return;
        //显示窗口

        setContentView(R.layout.activity_cfg_nb_record_list);
        mInflater = LayoutInflater.from(this);

        //获取lstMovingRcd上的ListView对象
        mListView = findViewById(R.id.lstMovingRcd);

        //initialize the record file manager
        mRecordFileMgr.initHistoryRecord(mBeacon.getMac(), this);
        mRecordAdapter = new CfgNBHistoryDmAdapter(this, mRecordFileMgr );

        mListView.setOnScrollListener(this);

        mListView.setAdapter(mRecordAdapter);

        mbHasReadDataInfo = false;

        //为mListView添加多加底部加载更多界面
        mLoadMoreView = new PullUpLoadListViewFooter(this);
        mLoadMoreView.setVisibility(View.GONE);
        // The footer is only made visible while the automatic first read runs.
        mListView.addFooterView(mLoadMoreView);

        //设置swipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        //设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The read starts 500 ms after the pull gesture.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        // Drops any timeout left from an earlier read, because the read started
                        // below posts its own.
                        mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                        mRecordAdapter.updateView();

                        //check the record first time
                        if(mbHasReadDataInfo == false)
                        {
                            //start to read first page
                            startReadFirstPage();
                        }
                        else {
                            // When the newest stored ID equals the last ID of the earlier info
                            // read, the info is read again to find records added since.
                            long recordLoadStartPos = mRecordFileMgr.getMaxMessageID();
                            // The stored newest ID matches the device's last ID from the previous
                            // info read, so the info is fetched again to pick up records added
                            // since.
                            if(recordLoadStartPos == mRecordLastID){
                                startReadFirstPage();
                            }
                            else{

                                //read the next record page
                                if(mReadDataNextMsgID == 0xFFFFFFFFL)
                                {
                                    startReadFirstPage();
                                }
                                else{

                                    startReadNextRecordPage(mReadDataNextMsgID);
                                }
                            }
                        }
                    }
                }, 500);
            }
        });

        //start read data
        if(mRecordFileMgr.getRecordList().size() == 0){
            mLoadMoreView.setVisibility(View.VISIBLE);
            startReadFirstPage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);

        //hide the clear data option menu in old firmware
        String maxVersion = "v6";
        // Drops the leading character and parses the rest as a float; for example "v5.2" gives
        // 5.2, which is below 6.0 from "v6", so the clear item is hidden.
        KBCfgCommon commonConfig = (KBCfgCommon)mBeacon.
                getConfigruationByType(32);
        final String fullversion = commonConfig.getVersion();
        float fversion = 0.0f;
        if(fullversion != null){
            fversion = Float.valueOf(fullversion.substring(1));
        }
        float fmaxVersion = Float.valueOf(maxVersion.substring(1));
        if(fversion < fmaxVersion){
            menu.findItem(R.id.menu_clear).setVisible(false);
        }

        return true;
    }

    /********************Start to read the first mSensorDataMsg data record*****************************/
    private void startReadFirstPage(){
        // Set before the request; LoadHandler clears it on completion or timeout.
        mIsLoading = true;
        mSensorDataMsg.readSensorDataInfo(mBeacon, new KBSensorDataMsgBase.ReadSensorCallback() {
            @Override
            public void onReadComplete(boolean result, Object obj, final KBException exception) {
                if (!result) {
                    toastShow("read data failed");
                    // A failed read also goes through the completion message, which cancels the
                    // timeout and resets the UI with a count of 0.
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    return;
                }
                KBProximityDmDataMsg.ReadDmSensorInfoRsp  rsp = (KBProximityDmDataMsg.ReadDmSensorInfoRsp)obj;
                mRecordLastID = rsp.lastMessageID;
                mRecordFirstID = rsp.firstMessageID;
                // For example, with phone time 5000 and device time 4000 the offset is 1000, added
                // later to the affected record times.
                mUtcOffset = UTCTime.getUTCTimeSeconds() - rsp.readInfoUtcSeconds;
                mbHasReadDataInfo = true;

                //start to update moving data if exist new record
                long recordLoadStartPos = mRecordFileMgr.getMaxMessageID();
                // if has data then read the next from the last record. or else load the first record
                if (rsp.readInfoRecordNumber != 0 && recordLoadStartPos != rsp.lastMessageID) {
                    // Continues after the stored newest ID when it lies in the device range; for
                    // example, stored 120 in range 100..150 gives 121, and the modulo wraps 65535
                    // to 0. Otherwise reading starts at the device's first ID.
                    if(recordLoadStartPos != -1 && recordLoadStartPos >= mRecordFirstID
                            && recordLoadStartPos <= mRecordLastID){
                        mReadDataNextMsgID = (recordLoadStartPos + 1) % 0x10000;
                    }
                    else{
                        mReadDataNextMsgID = mRecordFirstID;
                    }
                    startReadNextRecordPage(mReadDataNextMsgID);
                }
                else {
                    // Nothing new to read, so the list is refreshed and the no-more-data toast is
                    // shown.
                    mHandler.sendEmptyMessage(MSG_LOAD_NO_MORE_DATA);
                }
            }
        });
        // Posted after the request is issued; if no completion message arrives within ten seconds,
        // the read is reported as failed.
        mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_TIMEOUT, MAX_READ_TIMEOUT_MS);
    }

    private void startReadNextRecordPage(long recordLoadStartPos){
        mIsLoading = true;
        mSensorDataMsg.readSensorRecord(mBeacon, recordLoadStartPos, 0, MAX_READ_DATA_RCD,
                new KBSensorDataMsgBase.ReadSensorCallback() {
            @Override
            public void onReadComplete(boolean result, Object obj, final KBException exception) {
                if (!result) {
                    toastShow("read data failed");
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    return;
                }
                KBProximityDmDataMsg.ReadSensorDmDataRsp rsp = (KBProximityDmDataMsg.ReadSensorDmDataRsp)obj;

                //shift the records without valid UTC time by the offset, then append them to mRecordFileMgr
                ArrayList<KBProximityDmRecord> recordList = rsp.readDataRspNearbyList;
                for(KBProximityDmRecord record : recordList){
                    // Records whose time is below this threshold are shifted by mUtcOffset into
                    // phone time; later times are kept as reported.
                    if(record.mNearbyUtcTime < 946080000){
                        record.mNearbyUtcTime = record.mNearbyUtcTime + mUtcOffset;
                    }
                }
                // Appended before the completion message is sent, so updateView in LoadHandler
                // sees the new records.
                mRecordFileMgr.appendRecord(recordList);
                int readRecordNumber = recordList.size();

                //update ui set next-time start position
                mReadDataNextMsgID = rsp.readDataNextMsgID;
                // The end marker gives the no-more-data message; any other value is kept as the
                // start of the next refresh.
                if(mReadDataNextMsgID  == 0xFFFFFFFFL){
                    Message msg = mHandler.obtainMessage(MSG_LOAD_NO_MORE_DATA);
                    msg.arg1 = readRecordNumber;
                    mHandler.sendMessage(msg);
                }
                else{
                    Log.v(LOG_TAG, "Wait read next data pos:" + mReadDataNextMsgID);
                    Message msg = mHandler.obtainMessage(MSG_LOAD_DATA_CMP);
                    msg.arg1 = readRecordNumber;
                    mHandler.sendMessage(msg);
                }
            }
        });
        mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_TIMEOUT, MAX_READ_TIMEOUT_MS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_clear: {
                clearAllHistory();
            }
                break;

            case R.id.menu_export: {
                // A null result means no records are stored, and no share intent is built.
                final String exportRecords = mRecordFileMgr.writeHistoryToString();
                if(exportRecords == null){
                    toastShow(getString(R.string.no_data_to_export));
                    return true;
                }
                Intent it = new Intent(Intent.ACTION_SEND);
                KBCfgIBeacon iBeaconCfg = (KBCfgIBeacon) mBeacon.
                        getConfigruationByType(4);
                it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EXPORT_HISTORY_DATA_EMAIL_TITLE,
                        mBeacon.getMac(), iBeaconCfg.getMinorID()));
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, exportRecords);
                startActivity(Intent.createChooser(it, "send to email"));
            }
                break;
        }

        // Every item, handled or not, also goes through the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /*
     * clearAllHistory
     * clear record file all the history record from beacon buffer
     */
    private void clearAllHistory() {

        // After the user confirms, the device buffer is cleared first; the local file is cleared
        // only if the device reports success.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        builder.setMessage(R.string.track_clear_history_desc);
        builder.setNegativeButton(R.string.Dialog_Cancel, null);
        builder.setPositiveButton(R.string.Dialog_OK,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSensorDataMsg.clearSensorRecord(mBeacon, new KBSensorDataMsgBase.ReadSensorCallback() {
                            @Override
                            public void onReadComplete(boolean result, Object obj, final KBException exception) {
                                if (!result) {
                                    //clear fail
                                    toastShow(getString(R.string.track_clear_fail));
                                }
                                else{
                                    //clear success
                                    mRecordFileMgr.clearHistoryRecord();
                                    // Refreshes the list after the local records are removed.
                                    mRecordAdapter.notifyDataSetChanged();
                                    toastShow(getString(R.string.track_clear_success));
                                }
                            }
                        });
                    }
                });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ){
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }
}
