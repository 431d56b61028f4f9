/*
 * Feeds a ListView with nearby proximity records, one row per record. Each row shows the record
 * time, the MAC address with an optional duration, and the major and minor IDs. Rows are recycled
 * through a ViewHolder kept as the view tag. updateView swaps in a new list and asks the list to
 * redraw.
 */
package com.melvilia.kbeaconset2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CfgNBHistoryAdapter extends BaseAdapter {

    public List<KBProximityRecord> list;
    private Context mCtx;
    public LayoutInflater inflater;

    /**
     * One static formatter is shared by every adapter instance, and it renders in the device's
     * default time zone.
     */
    private static final SimpleDateFormat mRecordTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CfgNBHistoryAdapter(Context context, List<KBProximityRecord> list){
        this.list = list;
        this.mCtx = context;
        inflater = LayoutInflater.from(context);
    }

    public CfgNBHistoryAdapter(Context context)
    {
        this.mCtx = context;
    }

    public int getCount()
    {
        return this.list.size();
    }
    public Object getItem(int position)
    {
        return list.get(position);
    }
    public long getItemId(int position)
    {
        // Every row reports ID 0.
        return 0;
    }

    /**
     * Stores the given list itself, so later changes to that list show on the next redraw.
     */
    public void updateView( List<KBProximityRecord> list )
    {
        this.list = list;
        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a fresh row is inflated and
        // its four TextViews are looked up once and stored in the tag.
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.ele_nearby_record, null);
            holder = new ViewHolder();
            holder.textViewNearbyTime = convertView.findViewById(R.id.nbRecordTime);
            holder.textViewMacAddress = convertView.findViewById(R.id.nbRecordMacAddress);
            holder.textViewMajorID = convertView.findViewById(R.id.majorID);
            holder.textViewMinorID = convertView.findViewById(R.id.minorID);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        KBProximityRecord recordObj = this.list.get(position);

        //set record time
        Date recordTime = new Date();
        // The record time is in seconds; casting to long before multiplying by 1000 keeps the
        // milliseconds from overflowing int, e.g. 3,000,000 s becomes 3,000,000,000 ms, which is
        // above the int maximum.
        recordTime.setTime((long)recordObj.mNearbyUtcTime * 1000);
        String strRecord = this.mRecordTimeFormat.format(recordTime);
        holder.textViewNearbyTime.setText(strRecord);

        //set mac address
        strRecord = recordObj.mMacAddress;
        // A duration of 0 or less leaves only the MAC address on that line; otherwise, e.g., " 15"
        // plus the seconds unit string is appended.
        if (recordObj.mNearbyTime > 0) {
            strRecord += " " + recordObj.mNearbyTime +
                    mCtx.getString(R.string.nearby_time_uint_sec);
        }
        holder.textViewMacAddress.setText(strRecord);

        //set major id
        strRecord = mCtx.getString(R.string.track_group_id) +
                String.valueOf(recordObj.mMajorID);
        holder.textViewMajorID.setText(strRecord);
        strRecord = mCtx.getString(R.string.track_serial_id) +
                String.valueOf(recordObj.mMinorID);
        holder.textViewMinorID.setText(strRecord);

        return convertView;
    }
    /**
     * Caches the row's TextViews so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView textViewNearbyTime;
        TextView textViewMacAddress;
        TextView textViewMajorID;
        TextView textViewMinorID;
    }
}
