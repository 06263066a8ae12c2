/*
 * Adapts a list of bus lines to rows that show the line name over its first and last departure
 * times, reusing recycled row views through a ViewHolder stored as the view tag. The owning
 * activity builds it over its shared bus line list and calls scrollToPage after each page of
 * results is appended.
 */
package com.syvovio.activity.where.route;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusLineQuery;
import com.syvovio.mhome.R;

import java.util.Date;
import java.util.List;

public class BusLineAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private List<BusLineItem> items;

    private class ViewHolder {
        TextView nameView;
        TextView addressView;
    }

    @Override
    public Object getItem(int position) {
        return getBusLine(position);
    }

    public BusLineAdapter(ListView listView, List<BusLineItem> items) {
        this.listView = listView;
        context = listView.getContext();
        this.items = items;
    }

    private BusLineQuery query;

    /**
     * Selects the first row of the given page, using the query's page size when one is set and
     * otherwise ten rows per page; page 2 selects row 20.
     */
    public void scrollToPage(int page) {
        if (query != null) {
            listView.setSelection(query.getPageSize() * page);
        } else {
            listView.setSelection(page * 10);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return items == null ? 0 : items.size();
    }

    public BusLineItem getBusLine(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated when nothing can be reused or the recycled view carries no
        // holder tag; otherwise the cached TextViews are reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_baidu_search, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.adapter_poisearch_input_poiname);
            viewHolder.addressView = (TextView) convertView
                    .findViewById(R.id.adapter_poisearch_input_poiaddress);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BusLineItem item = items.get(position);

        String busname = item.getBusLineName();

        Date FirstTime = item.getFirstBusTime();
        Date LastTime = item.getLastBusTime();

        String descString = null;

        // Times are shown as HH:mm only when both are known; if either is missing the row shows
        // the two labels without times.
        if (FirstTime != null && LastTime != null) {
            descString = "首班车：" + DateFormat.format("HH:mm", FirstTime)
                    + "末班车："
                    + DateFormat.format("HH:mm", LastTime);
        } else {
            descString = "首班车：" + "末班车：";
        }

        viewHolder.nameView.setText(busname);
        viewHolder.addressView.setText(descString == null ? "" : descString);

        return convertView;
    }
}
