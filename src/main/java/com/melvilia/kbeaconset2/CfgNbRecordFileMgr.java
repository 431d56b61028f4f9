/*
 * Keeps one beacon's proximity records in an in-memory list that mirrors a tab-separated text file
 * in the app's files directory. initHistoryRecord must run first: it sets the context and file,
 * then loads any saved lines into the list. appendRecord adds to the list and appends to the file,
 * and clearHistoryRecord empties both. Through DmProximityDataInterface, get returns records
 * newest first. writeHistoryToFile and writeHistoryToString export the list oldest first, with a
 * readable time column.
 */
package com.melvilia.kbeaconset2;

import android.content.Context;
import android.util.Log;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDmRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CfgNbRecordFileMgr implements DmProximityDataInterface{
    final private String  LOG_TAG ="CfgNbRecordFileMgr";
    final private String  RECORD_FILE_NAME ="record_";
    /**
     * Turns the current time into export file names, with '&' in place of the usual date and time
     * separators.
     */
    private static SimpleDateFormat mLogFileFmt = new SimpleDateFormat("yyyy&MM&dd HH&mm&ss");
    /**
     * Formats a record's UTC seconds, scaled to milliseconds, as the readable time column in
     * exports.
     */
    private static final SimpleDateFormat mRecordTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Records are held in the order they were loaded or appended, so index 0 is the oldest; the
     * capacity of 500 only presizes the list.
     */
    private List<KBProximityDmRecord> mMovingRecordList = new ArrayList<> (500);
    private Context mCtx;
    private File mRecordFile;

    public List<KBProximityDmRecord> getRecordList(){
        return mMovingRecordList;
    }

    /**
     * Reads the ID of the last record in list order rather than searching for the largest one, and
     * returns -1 when the list is empty.
     */
    public long getMaxMessageID(){
        int count = mMovingRecordList.size();
        if (count > 0) {
            KBProximityDmRecord lastRecord = mMovingRecordList.get(count - 1);
            Log.d(LOG_TAG,String.format("max message id:%d",lastRecord.mMessageID));
            return lastRecord.mMessageID;
        }
        return -1;
    }

    @Override
    public int size(){
        return mMovingRecordList.size();
    }

    // index 0 returns the newest record
    @Override
    public KBProximityDmRecord get(int index){
        // Reverses the list order, e.g. with 10 records index 0 maps to position 9, the last
        // appended, and index 9 maps to 0; an index outside 0..size-1 throws from the list.
        int position = mMovingRecordList.size() -1 - index;
        return mMovingRecordList.get(position);
    }

    /**
     * Must be called before the append, clear and export methods, which use mCtx and mRecordFile.
     * A MAC such as "AA:BB:CC" gives the file "aabbccrecord_.txt". Lines are added to the existing
     * list, so a second call loads them again.
     */
    public void initHistoryRecord(String mac,Context ctx){
        mCtx = ctx;
        String mac_name = mac.replace(":","").toLowerCase();
        mRecordFile = new File(mCtx.getFilesDir(), mac_name+RECORD_FILE_NAME+".txt");
        try {
            InputStream in = new FileInputStream(mRecordFile);
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader bream = new BufferedReader(reader);
            String line;
            while ((line = bream.readLine()) != null) {
                String[] valueArray = line.split("\t");
                // Lines that don't have exactly five tab-separated fields are skipped.
                if (valueArray.length != 5)
                    continue;
                KBProximityDmRecord item = new KBProximityDmRecord();
                // Field order matches what appendRecord writes: message ID, distance, nearby time,
                // UTC time, device ID.
                item.mMessageID     = Integer.valueOf(valueArray[0]);
                item.mDistance      = Integer.valueOf(valueArray[1]);
                item.mNearbyTime    = Integer.valueOf(valueArray[2]);
                item.mNearbyUtcTime = Integer.valueOf(valueArray[3]);
                item.mDeviceID      = Integer.valueOf(valueArray[4]);
                mMovingRecordList.add(item);
            }
            in.close();
        }
        catch(FileNotFoundException e) {
            Log.d(LOG_TAG,"The File doesn't not exist.");
        }
        catch(IOException e){
            Log.d(LOG_TAG,e.getMessage());
        }
    }

    public void clearHistoryRecord(){
        mMovingRecordList.clear();
        // Deleting the file as well keeps a later initHistoryRecord from reloading the cleared
        // records.
        if(mRecordFile.exists() && mRecordFile.isFile()) {
            mRecordFile.delete();
        }
    }
    public void appendRecord(List<KBProximityDmRecord> dmRecordList) {
        // The list is updated before the write, so an IOException leaves these records in memory
        // but not in the file.
        mMovingRecordList.addAll(dmRecordList);

        try {
            // Opened in append mode, which creates the file if it is absent and keeps earlier
            // lines.
            FileWriter fwriter = new FileWriter(mRecordFile,true);
            BufferedWriter bw = new BufferedWriter(fwriter);
            for(KBProximityDmRecord item : dmRecordList){
                bw.write(item.mMessageID + "\t" + item.mDistance + "\t" + item.mNearbyTime + "\t" + item.mNearbyUtcTime+ "\t" + item.mDeviceID + "\n");
            }
            bw.close();
            fwriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void appendRecord(KBProximityDmRecord dmRecord) {
        mMovingRecordList.add(dmRecord);

        try {
            FileWriter fwriter = new FileWriter(mRecordFile,true);
            BufferedWriter bw = new BufferedWriter(fwriter);
            bw.write(dmRecord.mMessageID + "\t" + dmRecord.mDistance + "\t" + dmRecord.mNearbyTime + "\t" + dmRecord.mNearbyUtcTime+ "\t" + dmRecord.mDeviceID + "\n");
            bw.close();
            fwriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the files directory is null, the list is empty, the folder can't be
     * created or any write fails; otherwise it returns the written file.
     */
    public File writeHistoryToFile(){
        File f = null;
        FileWriter fwriter = null;
        BufferedWriter bw = null;
        File fileCtx = mCtx.getFilesDir();
        if(fileCtx == null)
            return null;
        if (mMovingRecordList.size() == 0)
            return null;

        // The export goes into the folder "history" under the files dir, named by the timestamp.
        String pathFolder = fileCtx.getPath() + "/history/";
        File fileFolder = new File(pathFolder);
        // mkdir creates only the last level, which works because the files directory already
        // exists.
        if(!fileFolder.exists()){
            if(!fileFolder.mkdir())
                return null;
        }

        Date nowDate = new Date();
        String pathFileName = pathFolder + mLogFileFmt .format(nowDate) + ".txt";
        f = new File(pathFileName);
        try {
            // Append mode means two exports within the same second go into one file.
            fwriter = new FileWriter(f, true);
            bw = new BufferedWriter(fwriter);

            for (int i = 0; i<mMovingRecordList.size();i++) {
                KBProximityDmRecord dmRecord = mMovingRecordList.get(i);
                // The 1000L factor widens the seconds to long before scaling, so the millisecond
                // value can't overflow int.
                String logTime = mRecordTimeFormat.format(dmRecord.mNearbyUtcTime* 1000L);
                // The export column order differs from the stored order: device ID, time, nearby
                // time, distance, message ID.
                bw.write(dmRecord.mDeviceID + "\t" + logTime + "\t" + dmRecord.mNearbyTime + "\t" + dmRecord.mDistance + "\t" + dmRecord.mMessageID + "\n");
            }
            bw.close();
            fwriter.close();
        }
        catch(Exception e){
            Log.e(LOG_TAG,"Error on write File.");
            return null;
        }
        return f;
    }

    /**
     * Builds the same rows as writeHistoryToFile under a header line, returning null in the same
     * empty cases, including a null files directory even though no file is written.
     */
    public String writeHistoryToString(){
        File fileCtx = mCtx.getFilesDir();
        if(fileCtx == null)
            return null;
        if (mMovingRecordList.size() == 0)
            return null;

        StringBuilder builderString = new StringBuilder(1024*20);
        builderString.append("DeviceID\tUTC\tTimes\tDistance\tMessageID\n");

        for (int i = 0; i<mMovingRecordList.size();i++) {
            KBProximityDmRecord dmRecord = mMovingRecordList.get(i);
            String logTime = mRecordTimeFormat.format(dmRecord.mNearbyUtcTime* 1000L);
            builderString.append(dmRecord.mDeviceID + "\t" + logTime + "\t" + dmRecord.mNearbyTime + "\t" + dmRecord.mDistance + "\t" + dmRecord.mMessageID + "\n");
        }
        return builderString.toString();
    }
}
