/*
 * Feeds a ListView with timeline rows built from a list of maps, each read by the keys "address",
 * "time", "end" and "point". getView inflates or reuses a row, fills in the address and time text,
 * and sizes and picks the image for the row's bottom line. It also wires a click on the whole row
 * to the listener given by setLocationClickListener, passing that row's LatLng. The listener must
 * be set before any row is tapped, because onClick calls it directly.
 */
package com.syvovio.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;

import java.util.List;
import java.util.Map;

public class TimelineAdapter extends BaseAdapter {
    private Context             context;
    /**
     * The caller's list is stored, not copied, and getCount reads its size on every call, so
     * changes made by the caller appear once the list refreshes.
     */
    private List<Map<String, Object>> items;
    /**
     * Shared by every getView call, it only holds the holder of the row being bound at that
     * moment.
     */
    private ViewHolder          holder;
    private LayoutInflater      inflater;
    private OnLocationClickListener listener;

    public void setLocationClickListener(OnLocationClickListener listener) {
        this.listener = listener;
    }

    public TimelineAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the map stored at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout, caches its three views in a holder and stores the holder
        // as the view's tag. A recycled row takes that holder back, so those three lookups run
        // once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.listview_item, null);
            holder.timeView = (TextView) convertView.findViewById(R.id.view_time);
            holder.addressView = (TextView) convertView.findViewById(R.id.view_address);
            holder.wholeItemView = (RelativeLayout) convertView.findViewById(R.id.whole_item_view);
            convertView.setTag(holder);
            Logger.logInfo("timeline", "position 位置: "+position);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The bottom line image is not in the holder, so it is looked up again on every bind.
        ImageView bottomlineImageView = (ImageView) convertView.findViewById(R.id.view_bottomLine);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomlineImageView
                .getLayoutParams();
                // Every key must be present in the row's map, since toString is called on each
                // value.
                String address = items.get(position).get("address").toString();
                String time = items.get(position).get("time").toString();
                String end = items.get(position).get("end").toString();
                final LatLng point = (LatLng) items.get(position).get("point");
                // A fresh listener is set on each bind, so a reused row view reports the point of
                // the position it shows now.
                holder.wholeItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onLocationClick(point);

                    }
                });
                holder.addressView.setText(address);
                holder.timeView.setText(time);
                // An empty address gets a zero-height line when "end" is "1", and a grey line of
                // height 54 otherwise. A non-empty address gets a line of height 106 with the
                // other drawable. The heights are written straight into the layout params.
                if (address.equals("")) {
                    if (end.equals("1")) {
                        layoutParams.height = 0;
                        bottomlineImageView.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.height = 54;
                        bottomlineImageView.setLayoutParams(layoutParams);
                        bottomlineImageView.setImageResource(R.drawable.bottomgreyline);
                    }
                } else {
                    layoutParams.height = 106;
                    bottomlineImageView.setLayoutParams(layoutParams);
                    bottomlineImageView.setImageResource(R.drawable.bottomline);
                }

        return convertView;
    }

    public
    interface OnLocationClickListener {
        void onLocationClick(LatLng point);
    }

    static class ViewHolder {
        public TextView        timeView;
        public TextView        addressView;
        public RelativeLayout  wholeItemView;
    }
}
