/*
 * Adapts POI search results to two-line rows of title and snippet, optionally with an extra
 * leading placeholder row before the real items. The search activity creates it over its
 * accumulated result list and calls updateResults after each page arrives. That call refreshes the
 * rows and moves the selection to the start of the new page.
 */
package com.syvovio.activity.where.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.syvovio.mhome.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private List<PoiItem> items;
    /**
     * When true, position 0 is the placeholder row and every item shifts down by one position.
     */
    private boolean showNoneItem = false;

    private class ViewHolder {
        TextView nameView;
        TextView addressView;
    }

    @Override
    public Object getItem(int position) {
        return getPoiItem(position);
    }

    public PoiAdapter(ListView listView, List<PoiItem> items, boolean noneItem) {
        this.listView = listView;
        context = listView.getContext();
        this.items = items;
        this.showNoneItem = noneItem;
    }

    private PoiSearch.Query query;

    public void updateResults(List<PoiItem> items, int page, int initPosition) {
        this.items = items;
        this.notifyDataSetChanged();
        // The placeholder row only pushes later pages down; with it, page 1 and initPosition 3
        // select row 10 + 3 + 1 = 14 when no query is set.
        int offset = showNoneItem && page > 0 ? 1 : 0;
        if (query != null) {
            listView.setSelection(query.getPageSize() * page + initPosition + offset);
        } else {
            listView.setSelection(page * 10 + initPosition + offset);
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else if (showNoneItem) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    public PoiItem getPoiItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are inflated only when no tagged view can be reused; the holder tag caches both
        // TextViews.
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

        // Position 0 of the placeholder layout carries no POI, so only later positions index into
        // items, at position minus one.
        if (showNoneItem) {
            if (position == 0) {
                viewHolder.nameView.setText("不显示");
                viewHolder.addressView.setText("");
            } else {
                PoiItem item = items.get(position - 1);
                viewHolder.nameView.setText(item.getTitle());
                viewHolder.addressView.setText(item.getSnippet() == null ? ""
                        : item.getSnippet());
            }
        } else {
            PoiItem item = items.get(position);
            viewHolder.nameView.setText(item.getTitle());
            viewHolder.addressView.setText(item.getSnippet() == null ? ""
                    : item.getSnippet());
        }

        return convertView;
    }
}
