/*
 * Adapts input tips to rows that show the tip name, with the first occurrence of the typed keyword
 * coloured, and the tip address underneath. The keyword is fixed when the adapter is built, and
 * the activity builds a fresh adapter each time tips arrive. Rows without an address drop the
 * second line and centre the name vertically.
 */
package com.syvovio.activity.where.route;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.syvovio.mhome.R;

import java.util.List;

public class TipAdapter extends BaseAdapter {
    private Context context;
    private List<Tip> tips;
    /**
     * Keyword captured at construction and searched for, case-sensitively, in each tip name.
     */
    private String keyword;

    private class ViewHolder {
        TextView nameView;
        TextView addressView;
        /**
         * Layout params the name view had when first inflated, kept so a recycled row can be
         * restored after being centred.
         */
        ViewGroup.LayoutParams nameParams;

    }

    @Override
    public Object getItem(int position) {
        return getTip(position);
    }

    public TipAdapter(Context context, List<Tip> tips, String keyword) {
        this.tips = tips;
        this.context = context;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        return tips == null ? 0 : tips.size();
    }

    public Tip getTip(int position) {
        return tips.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_baidu_search, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.adapter_poisearch_input_poiname);
            viewHolder.addressView = (TextView) convertView
                    .findViewById(R.id.adapter_poisearch_input_poiaddress);
            viewHolder.nameParams = viewHolder.nameView.getLayoutParams();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Tip tip = tips.get(position);
        String name = tip.getName();
        // For the name "Central Park" and keyword "Park", start is 8 and end is 12, so the span
        // covers exactly the keyword; when indexOf returns -1 the plain name is shown.
        int start = name.indexOf(keyword);
        int end = start + keyword.length();
        if (start != -1) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(
                    name);
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(
                    118,
                    173,
                    255)),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            viewHolder.nameView.setText(spannableString);
        } else {
            viewHolder.nameView.setText(name);
        }
        // With an address, the original params are put back, since this recycled view may have
        // been centred for an earlier tip without an address.
        if(tip.getAddress()!= null && !tip.getAddress().equals("")){
            viewHolder.nameView.setLayoutParams(viewHolder.nameParams);
            viewHolder.addressView.setText(tip.getAddress());
        }else{
            // Without an address, the name gets new wrap-content params centred vertically in its
            // RelativeLayout parent, and the address line is emptied.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            viewHolder.nameView.setLayoutParams(params);
            viewHolder.addressView.setText("");
        }
        return convertView;
    }
}
