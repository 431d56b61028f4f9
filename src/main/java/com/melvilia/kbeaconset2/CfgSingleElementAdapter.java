/*
 * Backs a single-choice list: each row shows one option string followed by a unit suffix, with a
 * radio button checked only on the selected index. A tap on a button reads that row's position
 * from the button tag, stores it as the selection, notifies the listener and redraws every row, so
 * only one stays checked. findEleIndexByValue maps a value back to its option index.
 */
package com.melvilia.kbeaconset2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class CfgSingleElementAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mSingleEleArray;
    private String   mElementUint;
    /**
     * -1 means no row is checked.
     */
    private int		 mSelectIndex = -1;
    OnItemCheckListener mListener;

    public CfgSingleElementAdapter(Context context, String[] singleEleArray, String elementUint, int selectIndex){
        mContext = context;
        mSingleEleArray = singleEleArray;
        mElementUint = elementUint;
        mSelectIndex = selectIndex;
    }

    public int findEleIndexByValue(float value)
    {
        // Whole values are matched without a fraction, e.g. 5.0f becomes "5" and 2.5f becomes
        // "2.5"; the match is exact string equality, so "5.0" in the array would not be found.
        int vInt = (int)value;
        String findValue;
        if (value == vInt){
            findValue = String.valueOf(vInt);
        }
        else{
            findValue = String.valueOf(value);
        }

        for (int i = 0;i<mSingleEleArray.length; i++){
            if (findValue.equals(mSingleEleArray[i]))
                return i;
        }
        return -1;
    }

    public int findEleIndexByValue(String value)
    {
        // Returns -1 for null, as it does when nothing matches.
        if (value == null)
            return -1;

        for (int i = 0;i<mSingleEleArray.length; i++){
            if (value.equals(mSingleEleArray[i]))
                return i;
        }
        return -1;
    }

    class ViewHolder{
        TextView fieldValue;
        RadioButton rdBtn;
    }

    public interface OnItemCheckListener {
        void onItemCheck(int index);
    }

    public void setOnItemCheckListener(OnItemCheckListener obj){
        mListener = obj;
    }
    public void setSelectIndex(int index){mSelectIndex = index;}

    @Override
    public int getCount() {
        return mSingleEleArray.length;
    }

    @Override
    public Object getItem(int position) {
        if (position > mSingleEleArray.length)
            return null;
        return mSingleEleArray[position];
    }

    public int getSlectIndex(){return mSelectIndex;}

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        ViewHolder holder;
        // A click listener is attached only when a row is inflated; recycled rows keep theirs and
        // rely on the tag to report the current position.
        if (converView == null) {
            converView = LayoutInflater.from(mContext).inflate(R.layout.list_single_element, null);
            holder = new ViewHolder();
            holder.fieldValue = converView.findViewById(R.id.single_ele_value);
            holder.rdBtn = converView.findViewById(R.id.radio_single_ele_btn);

            converView.setTag(holder);

            holder.rdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectIndex = (Integer)view.getTag();
                    if (mListener != null)
                        mListener.onItemCheck(mSelectIndex);
                    // Redrawing unchecks the previously selected row.
                    notifyDataSetChanged();
                }
            });
        } else {
            holder = (ViewHolder)converView.getTag();
        }
        if (position < mSingleEleArray.length) {
            holder.fieldValue.setText(mSingleEleArray[position] + mElementUint);
        }
        // The click handler reads this tag to learn which row was chosen; it is set on every bind
        // because a recycled view still carries the previous row's position.
        holder.rdBtn.setTag(position);

        // Set in both directions because a recycled button may still be checked from an earlier
        // row.
        if (mSelectIndex == position)
            holder.rdBtn.setChecked(true);
        else
            holder.rdBtn.setChecked(false);

        return converView;
    }
}
