/*
 * Shows a list of MenuValue entries as title-and-details rows, inflating them with CfgNBBeaconBase
 * as the layout context. updateMenu swaps in a new list and redraws. A recycled row view is reused
 * only when it was built for the same menu index.
 */
package com.melvilia.kbeaconset2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    ArrayList<MenuValue> mMenuTitleList;

    CfgNBBeaconBase mCtx;

    class ViewHolder {
        TextView mMenuTitle;
        TextView mMenuDetails;
        int mTag;
    }

    MenuAdapter(CfgNBBeaconBase baseCtx, KBeacon beacon, ArrayList<MenuValue> menuList) {
        mMenuTitleList = menuList;
        mCtx = baseCtx;
    }

    @Override
    public int getCount() {
        return mMenuTitleList.size();
    }

    void updateMenu(ArrayList<MenuValue> menuList) {
        mMenuTitleList = menuList;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mMenuTitleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mCtx);
        ViewHolder holder;
        // Positions past the end of the list return no view.
        if(position >= mMenuTitleList.size())
            return null;

        MenuValue value = mMenuTitleList.get(position);
        // The tag of any incoming view is assumed to be this adapter's ViewHolder; a view built
        // for another menu index is replaced by a fresh inflation.
        if(convertView != null && ((ViewHolder)convertView.getTag()).mTag == value.mMenuIndex) {
            holder = (ViewHolder) convertView.getTag();
        }
        else{
            convertView = inflater.inflate(R.layout.nearby_menu_setting, parent, false);
            holder = new ViewHolder();
            holder.mMenuTitle = convertView.findViewById(R.id.cellTitle);
            holder.mMenuDetails = convertView.findViewById(R.id.cellDetails);
            holder.mTag = value.mMenuIndex;
            convertView.setTag(holder);
        }

        // Text is set on every bind, so a reused row picks up changed titles or details.
        holder.mMenuTitle.setText(value.mMenuTitle);
        holder.mMenuDetails.setText(value.mMenuDetails);

        return convertView;
    }
}
