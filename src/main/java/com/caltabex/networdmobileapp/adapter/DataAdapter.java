/*
 * Binds a list of Business records to list rows, inflating each row once and keeping its child
 * views in a ViewHolder stored as the row's tag so that recycled rows skip the lookups. Each bind
 * fills in the text, sets the row colours from the premium field, and hides a blank phone. Taps on
 * the phone text and the map image are passed to the OnViewClickListner with the row's position,
 * and the caller maps that position back to its own list.
 */
package com.caltabex.networdmobileapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltabex.networdmobileapp.R;
import com.caltabex.networdmobileapp.model.Business;

import java.util.ArrayList;

public class DataAdapter extends BaseAdapter {

    /**
     * Receives contact and map taps. The click handlers call it with no null check, so a listener
     * must be supplied before any row is tapped.
     */
    public OnViewClickListner monViewClickListner;

    public static class ViewHolder {
        public LinearLayout llMain;
        public RelativeLayout rlSub;
        public TextView txtTitle;
        public TextView txtAddress,txtContactNo,txtDistance;
        public ImageView imgMap;
    }

    private ArrayList<Business> mList = new ArrayList<Business>();
    Activity mContext;


    /**
     * Keeps the passed list itself rather than a copy, so each bind reads the caller's current
     * contents.
     */
    public DataAdapter(Activity context, ArrayList<Business> list, OnViewClickListner monViewClickListner) {
        mList = list;
        mContext = context;
        this.monViewClickListner = monViewClickListner;
    }

    @Override
    public int getCount() {
        return (mList == null) ? 0 : mList.size();
    }

    @Override
    public Business getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow positions and do not stay with a Business
        // when the list is reordered.
        return position;
    }

    // Highest position rendered so far with premium highlighting
    int primPos = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mview;

        LayoutInflater inflator = mContext.getLayoutInflater();
        if (convertView == null) {
            mview = new ViewHolder();
            convertView = inflator.inflate(R.layout.list_row_data, null);

            mview.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            mview.llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
            mview.rlSub = (RelativeLayout) convertView.findViewById(R.id.rlSub);
            mview.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
            mview.txtContactNo = (TextView) convertView.findViewById(R.id.txtContactNo);
            mview.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
            mview.imgMap = (ImageView) convertView.findViewById(R.id.imgMap);
            convertView.setTag(mview);
        } else {
            mview = (ViewHolder) convertView.getTag();
        }
        // The match ignores case, so "Premium" and "PREMIUM" both highlight the row. Any other
        // value, including an empty one, takes the white branch.
        if(mList.get(position).getBPremium().equalsIgnoreCase("premium"))
        {
            mview.rlSub.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
            mview.llMain.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
                // primPos only grows. A premium row above it, scrolled back into view, keeps its
                // highlighting too.
                if (primPos <= position) {
                    primPos = position;
                    mview.rlSub.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                    mview.llMain.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
                } else {
                    mview.rlSub.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                    mview.llMain.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
                }

        }
        else
        {
            // A recycled row keeps whatever colours it last had, so non-premium rows must be set
            // back to white here or they would show an earlier premium row's highlight.
            mview.rlSub.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            mview.llMain.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        mview.txtTitle.setText(mList.get(position).getBName());
        mview.txtAddress.setText(mList.get(position).getBAddress());
        mview.txtContactNo.setText(mList.get(position).getBTel());
        // The distance is shown as stored plus a unit suffix; for example, a value of 2.4 shows as
        // "2.4 mi".
        mview.txtDistance.setText(mList.get(position).getBDist()+" mi");


        // A phone made only of spaces counts as blank and hides the field. Both branches set
        // visibility because a recycled row may still carry the other state.
        if(mList.get(position).getBTel().trim().length()>0)
        mview.txtContactNo.setVisibility(View.VISIBLE);
        else
            mview.txtContactNo.setVisibility(View.GONE);

        // Listeners are replaced on every bind so that the captured position belongs to the row
        // now shown, not to the row this view held before it was recycled.
        mview.txtContactNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monViewClickListner.contactClick(position);
            }
        });

        mview.imgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monViewClickListner.mapClick(position);
            }
        });

        return convertView;
    }

    public interface OnViewClickListner {
        public void contactClick(int pos);

        public void mapClick(int pos);
    }
}
