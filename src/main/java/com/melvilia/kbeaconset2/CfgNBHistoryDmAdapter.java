/*
 * Feeds a ListView from a DmProximityDataInterface source, one row per record showing its time,
 * nearby duration in seconds, distance and device ID. The adapter keeps no list of its own: count
 * and rows are read from the source on each call. updateView therefore only has to signal that the
 * source changed. Rows are recycled through a ViewHolder stored as the view tag.
 */
package com.melvilia.kbeaconset2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDmRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CfgNBHistoryDmAdapter extends BaseAdapter {

    DmProximityDataInterface mProximityData;
    private Context mCtx;
    public LayoutInflater inflater;

    /**
     * Shared by all instances; its output follows the device's default time zone.
     */
    private static final SimpleDateFormat mRecordTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CfgNBHistoryDmAdapter(Context context, DmProximityDataInterface proximityData){
        this.mProximityData = proximityData;
        this.mCtx = context;
        inflater = LayoutInflater.from(context);
    }

    public CfgNBHistoryDmAdapter(Context context)
    {
        this.mCtx = context;
    }

    public int getCount()
    {
        // Counting and lookup go straight to the source, so the row count follows whatever the
        // source holds at draw time.
        return this.mProximityData.size();
    }
    public Object getItem(int position)
    {
        return mProximityData.get(position);
    }
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Takes no argument, since the adapter always reads the source it was built with.
     */
    public void updateView()
    {
        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            // A row is inflated only when no recycled one is given; its four TextViews are then
            // found once and kept in the tag.
            convertView = this.inflater.inflate(R.layout.ele_nearby_dm_record, null);
            holder = new ViewHolder();
            holder.textViewUTCTime = convertView.findViewById(R.id.nbUtcRecordTime);
            holder.textViewNearbyTime = convertView.findViewById(R.id.nearbyTimeID);
            holder.textViewDistance = convertView.findViewById(R.id.nbDistance);
            holder.textViewDeviceID = convertView.findViewById(R.id.deviceID);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        KBProximityDmRecord recordObj = this.mProximityData.get(position);

        //set record time
        Date recordTime = new Date();
        // The record time is in seconds and is scaled by 1000 to the milliseconds that Date
        // expects.
        recordTime.setTime(recordObj.mNearbyUtcTime * 1000);
        String strRecord = this.mRecordTimeFormat.format(recordTime);
        holder.textViewUTCTime.setText(strRecord);

        //nearby time
        strRecord = recordObj.mNearbyTime +
                " " + mCtx.getString(R.string.nearby_time_uint_sec);
        holder.textViewNearbyTime.setText(strRecord);

        //distance
        strRecord = mCtx.getString(R.string.nearby_device_distance, recordObj.mDistance);
        holder.textViewDistance.setText(strRecord);

        //device id
        strRecord = mCtx.getString(R.string.track_serial_id) +
                " " + recordObj.mDeviceID;
        holder.textViewDeviceID.setText(strRecord);

        return convertView;
    }
    static class ViewHolder
    {
        TextView textViewUTCTime;
        TextView textViewNearbyTime;
        TextView textViewDistance;
        TextView textViewDeviceID;
    }
}
