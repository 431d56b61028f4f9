/*
 * Shows a beacon's proximity history records in a list, reading them from the connected device
 * (mBeacon, from the base class) one page at a time. Loading first reads the record count, then
 * requests pages; more pages come on a scroll to the bottom, by chaining in load-all mode, or from
 * the start again after a swipe refresh. Every request also posts a 10-second timeout, and both
 * outcomes end in LoadHandler, which clears mIsLoading and refreshes the adapter. The records can
 * be exported as a CSV file and shared, or erased on the device.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvilia.view.PullUpLoadListViewFooter;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDataMsg;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBSensorDataMsgBase;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CfgNBBeaconHistory extends CfgNBBeaconBase implements AbsListView.OnScrollListener {

    /**
     * Declared here, but this class never reads it; the device comes from mBeacon.
     */
    public final static String BLUETOOTH_ADDRESS_BUNDLE_KEY            = "bluetooth_address_key";
    public static final int MAX_READ_TIMEOUT_MS        = 10000;
    public static final int MAX_READ_DATA_RCD          = 30;

    /**
     * What a completed, failed or empty read posts to mHandler; LoadHandler then ends the load and
     * redraws the list.
     */
    public static final int MSG_LOAD_DATA_CMP           = 301;
    /**
     * Posted with a delay before each read; each read callback removes it first, so it only fires
     * when no reply comes within MAX_READ_TIMEOUT_MS.
     */
    public static final int MSG_READ_DATA_TIMEOUT       = 302;

    private static SimpleDateFormat mLogFileFmt = new SimpleDateFormat("yyyy&MM&dd HH&mm&ss");
    /**
     * Turns a record's UTC seconds into local time, for the CSV export and for the text export.
     */
    private static final SimpleDateFormat mRecordTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //GUI Component
    public ListView        mListView;
    /**
     * List footer that shows the loading text, or the no-more-data text once every record has been
     * read.
     */
    public PullUpLoadListViewFooter  mLoadMoreView;
    public LayoutInflater  mInflater;
    /**
     * Position just past the last visible row, updated by onScroll; when it equals mTotalIndex the
     * footer row is on screen.
     */
    public int             mLastIndex;
    public int             mTotalIndex;
    public CfgNBHistoryAdapter mRecordAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    //activity Tag
    private String LOG_TAG = "TrackDetailsActivity.";

    //read beacon data info
    KBProximityDataMsg mSensorDataMsg = new KBProximityDataMsg();
    /**
     * Holds every record read so far, in the order the pages came in; the adapter and both
     * exporters read from this same list.
     */
    public List<KBProximityRecord> mMovingRecordList = new ArrayList<>(10);

    /**
     * True from the moment a request is sent until LoadHandler handles its result or timeout;
     * scrolling and load-all skip sending another request while it is set.
     */
    public boolean            mIsLoading = false;
    /**
     * Set once the device reports no more records, or a record count of zero; scrolling then shows
     * the no-more-data footer and sends no request.
     */
    public boolean            mReadRecordComplete = false;

    public long               mTotalRecordCount = 0;
    /**
     * When true, each page that arrives starts the next one right away instead of ending the load.
     */
    boolean                   mLoadAllData = false;
    int                       mReadRecordCount = 0;
    boolean                   mbHasReadDataInfo = false;

    /**
     * Position passed with the next page request; 0xFFFFFFFFL until the first page sets it, and 0
     * once all records are read, which loadAllData treats as finished.
     */
    public long               mReadNextRecordPos = 0xFFFFFFFFL;

    /**
     * Created while the activity is built, so its messages run on that thread's looper, the UI
     * thread.
     */
    protected Handler         mHandler = new LoadHandler();

    /**
     * Cancelling the load-all dialog stops further pages from being chained; a page already
     * requested still completes, and the swipe spinner is shown while it is in flight.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mIsLoading){
                swipeRefreshLayout.setRefreshing(true);
            }
            mLoadAllData = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may have called finish(), for example with no usable device; setup stops
        // here in that case.
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_nb_record_list);

        mInflater = LayoutInflater.from(this);
        mListView = this.findViewById(R.id.lstMovingRcd);
        mLoadMoreView = new PullUpLoadListViewFooter(this);
        mLoadMoreView.setVisibility(View.GONE);

        mRecordAdapter = new CfgNBHistoryAdapter(this, mMovingRecordList);

        mListView.setOnScrollListener(this);
        // The footer must be added before setAdapter, so that it wraps the adapter and counts in
        // totalItemCount.
        mListView.addFooterView(mLoadMoreView);
        mListView.setAdapter(mRecordAdapter);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()

            {

                // Resetting after a 500 ms delay lets the pull gesture finish; the spinner is
                // stopped, the emptied list is drawn, and any pending timeout is dropped before
                // reading from the first page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //Stop show refresh progress view
                        swipeRefreshLayout.setRefreshing(false);
                        clearReadData();
                        mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                        mRecordAdapter.updateView(mMovingRecordList);
                        //restart reading from the first page
                        startReadFirstPage();
                    }
                }, 500);
            }

        });

        //start read first page record.
        startReadFirstPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);

        // Type 32 is read as the common settings, which hold the firmware version string.
        KBCfgCommon common = (KBCfgCommon)mBeacon.getConfigruationByType(32);
        String fw = common.getVersion();
        Float fwVersion = 0.0F;
        if (fw != null){
            // The first character of the version string is dropped and the rest is parsed as a
            // float, so a string like "x6.1" gives 6.1; a null version stays 0.0.
            fwVersion = Float.valueOf(fw.substring(1));
        }
        // Firmware below 6.0, or an unknown version, hides the clear-history item.
        if (fwVersion < 6.0){
            //hide clear history menu
            menu.findItem(R.id.menu_clear).setVisible(false);
        }
        return true;
    }

    /**
     * Puts every paging field back to its starting state; callers must also redraw the adapter,
     * which still shows the old rows until then.
     */
    private void clearReadData(){
        mReadRecordComplete = false;
        mMovingRecordList.clear();
        mIsLoading = false;
        mReadNextRecordPos = 0xFFFFFFFFL;
        mTotalRecordCount  = 0;
        mReadRecordCount   = 0;
        mLoadAllData       = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // For example, first visible row 20 and 10 rows on screen give 30; with 30 items in total,
        // footer included, the bottom is reached.
        mLastIndex = firstVisibleItem + visibleItemCount;
        mTotalIndex = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a scroll that has stopped with the last row on screen loads more; reaching the
        // bottom also turns off load-all mode.
        if( mLastIndex == mTotalIndex && scrollState == SCROLL_STATE_IDLE) {
            // 执行加载动作 , 加载下一页数据

            //load data from next page.
            mLoadAllData = false;
            if (mIsLoading == true)return;

            if (mReadRecordComplete){
                onNoMoreData();
            }else{
                startReadNextRecordPage(mReadNextRecordPos);
            }
        }
    }

    /**
     * Reads the record count first; its callback either marks the list complete or requests the
     * first page with that count as the position.
     */
    private void startReadFirstPage(){

        mIsLoading = true;

        mLoadMoreView.setVisibility(View.VISIBLE);
        mLoadMoreView.updateView(PullUpLoadListViewFooter.State.LOADING, getString(R.string.load_data_from_itrack));

        mSensorDataMsg.readSensorDataInfo(mBeacon, new KBSensorDataMsgBase.ReadSensorCallback() {
            @Override
            public void onReadComplete(boolean isSuccess, Object object, KBException error) {
                // Removing the timeout first stops it from firing after this reply has been
                // handled.
                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                if (!isSuccess) {

                    toastShow("read data failed");
                    Log.e(LOG_TAG, "start read sensor info failed");

                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    return;
                }

                //read message is success,
                KBProximityDataMsg.ReadSensorInfoRsp readInfoRsp = (KBProximityDataMsg.ReadSensorInfoRsp)object;
                Log.v(LOG_TAG, "Read device UTC clock:" + readInfoRsp.readInfoUtcSeconds);
                // A record number of 0, or all ones, means there is nothing to read, and the list is
                // marked complete without any record request.
                if (readInfoRsp.readInfoRecordNumber.intValue() == 0xFFFFFFFF || readInfoRsp.readInfoRecordNumber.intValue() == 0){

                    //no data to read
                    mReadRecordComplete = true;
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);

                }else{

                    // Kept so that later page positions can be worked out as total minus loaded.
                    mTotalRecordCount = readInfoRsp.readInfoRecordNumber.intValue();
                    startReadNextRecordPage(readInfoRsp.readInfoRecordNumber.intValue());
                }
                mbHasReadDataInfo = true;
            }
        });
        // Posted after the request is sent; if the callback runs first, its removeMessages finds
        // nothing to remove and this timeout still fires later.
        mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_TIMEOUT, MAX_READ_TIMEOUT_MS);
    }

    /**
     * Asks for the records at nReadRcdNo, adds them to the list, and then either chains on in
     * load-all mode or posts MSG_LOAD_DATA_CMP.
     */
    private void startReadNextRecordPage(final long nReadRcdNo){

        mIsLoading = true;

        mLoadMoreView.setVisibility(View.VISIBLE);
        mLoadMoreView.updateView(PullUpLoadListViewFooter.State.LOADING, getString(R.string.load_data_from_itrack));

        mSensorDataMsg.readSensorRecord(mBeacon, nReadRcdNo, 1, 100, new KBSensorDataMsgBase.ReadSensorCallback() {

            @Override
            public void onReadComplete(boolean isSuccess, Object object, KBException error) {

                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                if (!isSuccess){

                    toastShow("read data failed");
                    Log.e(LOG_TAG, "read next record failed:" + nReadRcdNo);

                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    return;
                }

                KBProximityDataMsg.ReadSensorDataRsp readDataRsp = (KBProximityDataMsg.ReadSensorDataRsp)object;

                ArrayList<KBProximityRecord> recordList = readDataRsp.readDataRspNearbyList;
                // Rows are only added here; the adapter sees them when LoadHandler calls
                // updateView.
                mMovingRecordList.addAll(recordList);
                mReadRecordCount += recordList.size();


                // A next number of 0 or 0xFFFFFFFF means the device has nothing after this page.
                if (readDataRsp.readDataNextNum.longValue() != 0xFFFFFFFFL && readDataRsp.readDataNextNum.longValue() != 0){

                    //have some data unread.
                    mReadNextRecordPos = mTotalRecordCount - mMovingRecordList.size();

                    Log.v(LOG_TAG, "Wait read next data No:" + mReadNextRecordPos);
                    // In load-all mode the dialog shows the running count, and the next page is
                    // requested here instead of ending the load.
                    if (mLoadAllData) {

                        //load all data from device
                        mProgressDialog.setMessage(getString(R.string.load_all_data_from_fam, mReadRecordCount));
                        startReadNextRecordPage(mReadNextRecordPos);
                    }else{
                        //load next page to display
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    }

                }else{

                    // Position 0 makes loadAllData report that everything is loaded.
                    mReadNextRecordPos = 0;
                    mReadRecordComplete = true;

                    //have read complete data.
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    Log.v(LOG_TAG, "Read data complete, total:" + mReadRecordCount);
                }
            }
        });
        mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_TIMEOUT, MAX_READ_TIMEOUT_MS);
    }

    /**
     * handle no more Data
     */
    private void onNoMoreData(){
        // The footer stays visible with the finished text instead of being hidden.
        mLoadMoreView.setVisibility(View.VISIBLE);
        mLoadMoreView.updateView(PullUpLoadListViewFooter.State.NOT_LOADING, getString(R.string.load_data_from_itrack_cmp));
    }

    /**
     * Writes all loaded records to a new private CSV file and returns it, or null when writing
     * fails.
     */
    public File writeHistoryToFile(){

        Date date = new Date();
        // The name carries month to second, such as Data_03_14_09_26_53.csv, so exports made in
        // different seconds do not overwrite one another.
        SimpleDateFormat format = new SimpleDateFormat("MM_dd_HH_mm_ss");
        String strTime = format.format(date);
        String fileName = "Data_" + strTime + ".csv";
        try {

            FileOutputStream output = openFileOutput(fileName, Context.MODE_PRIVATE);
            output.write("MAC,UTC,Times,GroupID,DeviceID\n".getBytes());
            for (int nIndex = 0; nIndex < mMovingRecordList.size(); nIndex++) {
                KBProximityRecord eRecord = mMovingRecordList.get(nIndex);
                // Multiplying by 1000L makes the product a long, as Date expects milliseconds.
                String strRcdTime = mRecordTimeFormat.format(new Date(eRecord.mNearbyUtcTime * 1000L));
                String strLine = eRecord.mMacAddress + "," + strRcdTime + "," + eRecord.mNearbyTime + ","
                        + eRecord.mMajorID + "," + eRecord.getDeviceID() + "\n";
                output.write(strLine.getBytes());
            }
            output.close();

            File path = getFilesDir();
            // openFileOutput writes into getFilesDir, so this File points at the file just
            // written.
            return new File(path, fileName);

        }catch (Exception e){
            Log.e("TestFile", "Error on write File.");
            return null;
        }
    }

    /**
     * Builds the same records as tab-separated text; returns null when there is no files directory
     * or no record is loaded.
     */
    public String writeHistoryToString(){

        if (getApplication().getFilesDir() == null){
            return null;
        }else if (mMovingRecordList.size() == 0){
            return null;
        }

        // The buffer starts at 20 KB and StringBuilder grows it when more rows are appended.
        int nbufferSize = 20 * 1024;
        StringBuilder strDetails = new StringBuilder(nbufferSize);

        strDetails.append("MAC");
        strDetails.append('\t');
        strDetails.append("UTC");
        strDetails.append('\t');
        strDetails.append("Times");
        strDetails.append('\t');
        strDetails.append("GroupID");
        strDetails.append('\t');
        strDetails.append("DeviceID");
        strDetails.append('\n');

        for (int nIndex = 0; nIndex < mMovingRecordList.size(); nIndex++) {

            KBProximityRecord eRecord = mMovingRecordList.get(nIndex);
            String strTime = mRecordTimeFormat.format(new Date(eRecord.mNearbyUtcTime * 1000L));
            strDetails.append(eRecord.mMacAddress);
            strDetails.append('\t');
            strDetails.append(strTime);
            strDetails.append('\t');
            strDetails.append(eRecord.mNearbyTime);
            strDetails.append('\t');
            strDetails.append(eRecord.mMajorID);
            strDetails.append('\t');
            strDetails.append(eRecord.mMinorID);
            strDetails.append('\n');
        }
        return strDetails.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.load_all) {

            loadAllData();

        } else if (id == R.id.menu_export) {

            makeSureExportData(mMovingRecordList.size());

        } else if (id == R.id.menu_clear) {

            clearAllHistory();
        }
        // The superclass still gets every item after the actions here have run.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before erasing the records stored on the device.
     */
    private void clearAllHistory() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(R.string.track_clear_history_desc);

        builder.setNegativeButton(R.string.Dialog_Cancel, null);
        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Only a successful clear on the device resets the local paging state and empties
                // the list on screen.
                mSensorDataMsg.clearSensorRecord(mBeacon, new KBSensorDataMsgBase.ReadSensorCallback() {
                    @Override
                    public void onReadComplete(boolean isSuccess, Object object, KBException error) {
                        if (!isSuccess){
                            //clear failed, show toast message
                            toastShow(getString(R.string.track_clear_fail));
                        }else{
                            //clear success,
                            clearReadData();
                            mMovingRecordList.clear();
                            mRecordAdapter.notifyDataSetChanged();
                            toastShow(getString(R.string.track_clear_success));
                        }
                    }
                });
            }
        });

        builder.show();
    }

    /**
     * Reads every remaining page one after another, behind a cancellable progress dialog.
     */
    public void loadAllData(){


        // Position 0 is set only after the final page has been read.
        if (mReadNextRecordPos == 0){
            //read data complete, all data have been loaded.
            toastShow(R.string.load_data_from_itrack_cmp);
            return;
        }

        // A request already in flight would otherwise run alongside a second chain of requests.
        if (mIsLoading) {
            Log.v(LOG_TAG, "busy for load data");
            return;
        }

        //show load all data progress
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.load_all_data_from_fam, 0));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(cancelListener);
        mProgressDialog.show();

        mLoadAllData = true;
        // The count restarts at zero so the dialog and the final toast show only the records read
        // by this load-all.
        mReadRecordCount = 0;
        // A timeout left from an earlier request is dropped so it cannot end this load early.
        mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
        startReadNextRecordPage(mReadNextRecordPos);
    }

    /**
     * Confirms the export with the number of loaded records, then writes the CSV and opens a share
     * chooser.
     */
    private void makeSureExportData(final int nRecordCnt){

        String strMessage = getString(R.string.export_history_makesure_msg, nRecordCnt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.track_alarm_history_export)
                .setMessage(strMessage)

                .setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{

                            //export data to email
                            File logFile = writeHistoryToFile();
                            if (logFile == null){
                                toastShow(getString(R.string.export_data_failed));
                                return;
                            }

                            // The authority has to match the FileProvider declared for the app, or
                            // getUriForFile throws and the catch shows a toast.
                            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                    "com.melvilia.kbeaconset2.fileprovider", logFile);

                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/csv");

                            //set to attach mail title
                            KBCfgIBeacon iBeacon = (KBCfgIBeacon)mBeacon.getConfigruationByType(4);
                            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EXPORT_HISTORY_DATA_EMAIL_TITLE,
                                    mBeacon.getMac(), iBeacon.getDeviceID()));

                            //set the new form file URL
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.putExtra(Intent.EXTRA_STREAM, uri);

                            startActivity(Intent.createChooser(i, "Send mail"));

                        } catch (Exception e) {
                            e.printStackTrace();
                            toastShow(R.string.export_start_email_failed);
                        }
                    }
                })
                .setNegativeButton(R.string.Dialog_Cancel, null)
                .show();
    }

    /**
     * Keys go on to the default Activity handling, so back closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go on to the default Activity handling, so back closes the screen.
        return super.onKeyDown(keyCode, event);
    }

    // Handler for load complete and read timeout events
    class LoadHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {

            // On timeout the load ends without redrawing the list; rows added so far stay in the
            // list and show on the next redraw.
            if (msg.what == MSG_READ_DATA_TIMEOUT){

                //timeout
                toastShow(getString(R.string.LOAD_MOVING_DATA_FAILED));

                // A timed-out page also ends load-all, so a late reply does not chain on.
                if (mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                // Without this, a reply arriving after the timeout could keep chaining pages in
                // load-all mode.
                mLoadAllData = false;
                mLoadMoreView.setVisibility(View.GONE);
                mIsLoading = false;
                return;
            }

            // Ends every completed or failed load: the dialog and spinner stop, a pending timeout
            // is dropped, and the list is redrawn with all records read so far.
            if (msg.what == MSG_LOAD_DATA_CMP){

                if (mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                // A chained load-all also ends here, because its final page posts this message.
                mLoadAllData = false;
                swipeRefreshLayout.setRefreshing(false);

                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                mRecordAdapter.updateView(mMovingRecordList);
                mIsLoading = false;

                //show load data complete.
                loadDataComplete();

                //show notification
                toastShow(getString(R.string.load_data_complete, mReadRecordCount));
                return;
            }

            return;
        }

        /**
         * handle page loaded complete
         */
        public void loadDataComplete(){
            // The footer is hidden after each page and shown again only when no more records
            // remain.
            mLoadMoreView.setVisibility(View.GONE);
            if (mReadRecordComplete){
                onNoMoreData();
            }
        }
    }
}
