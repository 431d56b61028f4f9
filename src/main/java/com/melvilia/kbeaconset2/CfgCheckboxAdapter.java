/*
 * Backs a list of rows, each pairing a title with a checkbox. The adapter keeps the caller's title
 * and boolean arrays by reference, not as copies, so a user's tap writes straight into the
 * caller's boolean array and the caller reads the states back from it later. Row i shows title i
 * and state i. Rows are recycled through a holder stored as the view's tag, and each checkbox
 * carries its current row position as its own tag.
 */
package com.melvilia.kbeaconset2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class CfgCheckboxAdapter extends BaseAdapter {
    private String[]        mEleTitleArray;
    private boolean[]       mEleCheckBoxArray;

    private Context mContext;


    public CfgCheckboxAdapter(Context cxt, String[] list, boolean[] checkBox){
        mContext = cxt;
        mEleTitleArray = list;
        mEleCheckBoxArray = checkBox;
    }


    /**
     * Turns the number into its decimal text and returns the index of the first title equal to it.
     * For example, 1000 matches a title "1000". Returns -1 when no title matches.
     */
    public int findEleIndexByValue(int index){

        String compValue = String.valueOf(index);

        for (int i=0; i<mEleTitleArray.length; i++) {
            if (compValue.equals(mEleTitleArray[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search by text; a null value returns -1 before the loop.
     */
    public int findEleIndexByValue(String compValue){
        if (compValue == null){
            return -1;
        }
        for (int i=0; i<mEleTitleArray.length; i++) {
            if (compValue.equals(mEleTitleArray[i])) {
                return i;
            }
        }
        return -1;
    }


    @Override
    public int getCount() {
        return mEleTitleArray.length;
    }

    @Override
    public Object getItem(int position) {
        if (position >= mEleTitleArray.length){
            return null;
        }
        return mEleTitleArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CfgCheckboxAdapter.ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_mutiple_element, null);
            viewHolder = new CfgCheckboxAdapter.ViewHolder();
            viewHolder.fieldValue = view.findViewById(R.id.muitiple_ele_value);
            viewHolder.chkFieldBtn = view.findViewById(R.id.checkbox_multiple_ele);
            view.setTag(viewHolder);
            // The listener is attached only once, when the row is first inflated. Recycled rows
            // keep it and learn their current row from the checkbox tag.
            viewHolder.chkFieldBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //如果是用户操作
                    if (buttonView.isPressed()) {
                        // Only presses by the user get here. The setChecked call during binding
                        // also fires this listener, and the pressed check stops that call from
                        // writing back. The bound check drops positions past the end of the state
                        // array.
                        int  index = (int)buttonView.getTag();
                        if (index < mEleCheckBoxArray.length) {
                            mEleCheckBoxArray[index] = isChecked;
                        }
                    }
                }
            });
        }
        else{
            viewHolder = (CfgCheckboxAdapter.ViewHolder)view.getTag();
        }

        if (position < mEleTitleArray.length){
            // Tagged on every bind, so a recycled row's listener writes its current position.
            viewHolder.chkFieldBtn.setTag(position);
            viewHolder.fieldValue.setText(mEleTitleArray[position]);
            // Setting the state here fires the listener, which ignores it because the box is not
            // pressed.
            viewHolder.chkFieldBtn.setChecked(mEleCheckBoxArray[position]);
        }

        return view;
    }

    class ViewHolder{
        TextView    fieldValue;
        CheckBox    chkFieldBtn;
    }
}
