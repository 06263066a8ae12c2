/*
 * Shows a full-width popup at the bottom of the activity with a list of day labels, each with a
 * check icon, and reports which row positions the user picked. The constructor inflates the layout
 * and creates the PopupWindow, and setData then builds the rows, attaches the adapter and sizes
 * the popup, so it must run before show. Toggling goes through DayAdapter.toggleItem, which
 * applies either single-choice or capped multi-choice rules to the shared item list. Results reach
 * the DaySelectionListener either from the done button or, in single-choice mode with the button
 * hidden, straight from a row tap. Showing dims the activity window, and dismissal clears the
 * items and restores full brightness.
 */
package com.syvovio.activity.anniversary;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.mhome.R;

import java.util.ArrayList;

public class RemindDayPopup implements View.OnClickListener {

    /**
     * Receives the selected row positions, always in ascending order because getSelectedPositions
     * scans the list from index 0.
     */
    public interface DaySelectionListener {
        public void onDaysSelected(ArrayList<Integer> arrayList);
    }
    
    /**
     * One row's label and check state; the popup and the adapter hold the same list of these.
     */
    private class DayItem
    {
        public String text = null;
        public boolean selected = false;
    }
    
    /**
     * Binds the shared DayItem list to the ListView and owns the selection rules, reading the
     * enclosing popup's singleChoice and initialIndex.
     */
    private class DayAdapter extends BaseAdapter
    {
        private Context context = null;
        private ArrayList<DayItem> items = null;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }
        
        public DayAdapter(Context context, ArrayList<DayItem> items )
        {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }
        
        /**
         * Returns null only when no list was given; an index outside the list still throws from
         * ArrayList.get.
         */
        public DayItem getItemAt( int position )
        {
            return ( items != null ? items.get(position) : null );
        }
        
        @Override
        public long getItemId( int position )
        {
            return  0;
        }
        
        public void clearItems()
        {
            items.clear();
        }
        
        /**
         * In single-choice mode the tapped row becomes the only selected one. In multi-choice mode
         * the last remaining selection cannot be cleared, initialIndex acts as an exclusive
         * choice, and at most three rows can be selected. For example, with initialIndex 0 and
         * rows 1 and 4 selected, tapping 5 gives {1,4,5}, a further tap on 6 is ignored because
         * three rows are already selected, and tapping 0 leaves only {0}.
         */
        public void toggleItem(int index) {
            if ( singleChoice )
            {
                for( int i = 0; i < items.size(); i++ )
                {
                    if ( i == index )
                    {
                        items.get(index).selected = true;
                    }
                    else {
                        items.get(i).selected = false;
                    }
                }
            }
            else {
                // Tapping the only selected row does nothing, so at least one row stays selected.
                if ( (getSelectedPositions().size() == 1) && ( getSelectedPositions().get(0).intValue() == index ) )
                {
                    return;
                }
                if (items.get(index).selected) {
                    items.get(index).selected = false;
                } else {
                    // 选中 initialIndex 对应项时，只能选择该项，不能同时选择其他项；
                    if ( initialIndex >= 0 && index == initialIndex )
                    {
                        // 只选择该项
                        for( int i = 0; i < items.size(); i++ )
                        {
                            if ( i != initialIndex )
                            {
                                items.get(i).selected = false;
                            }
                            else
                            {
                                items.get(i).selected = true;
                            }
                        }
                    }
                    else if ( initialIndex >= 0 && (items.get(initialIndex).selected) && (index != initialIndex) )
                    {
                        items.get(initialIndex).selected = false;
                        items.get(index).selected = true;
                    }
                    else
                    {
                        int selectCount = 0;
                        for (DayItem item : items) {
                            if (item.selected) {
                                ++selectCount;
                            }
                        }
                        // The cap counts rows that are already selected, so a fourth selection is
                        // refused.
                        if (selectCount < 3) {
                            items.get(index).selected = true;
                        }
                    }
                }
            }
            // Redraws the rows so the check icons and text colours follow the new state.
            notifyDataSetChanged();
        }

        public ArrayList<Integer> getSelectedPositions() {
            ArrayList<Integer> positions = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).selected) {
                    positions.add(i);
                }
            }
            return positions;
        }

        /**
         * Reuses recycled row views through the ViewHolder kept in the view tag, so inflation and
         * findViewById run only for new rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            DayItem item = items.get(position);
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_remind_day, null);
                viewHolder.dayText = (TextView) convertView.findViewById(R.id.day);
                viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.selected);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Icon and text colour are both set on every call because a recycled view may still
            // show another row's state.
            viewHolder.checkIcon.setImageResource(item.selected ? R.drawable.selected_icon : R.drawable.unselected_icon);
            viewHolder.dayText.setText(item.text);
            if ( item.selected )
            {
                viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.remind_time_select));
            }
            else
            {
                viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.black));
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView dayText;
            public ImageView checkIcon;
        }
    }

    private Activity activity = null;
    private ListView listView;
    private String[] days;
    /**
     * Indices into days that start out selected; values outside 0..days.length-1 match no row.
     */
    private int[] selectedDays;
    private ArrayList<DayItem> items = new ArrayList<DayItem>();
    private DayAdapter adapter;
    private DaySelectionListener listener;
    private PopupWindow popup;
    /**
     * Index of the row that must be chosen alone in multi-choice mode; a negative value turns that
     * rule off.
     */
    private int initialIndex = -1;
    private boolean singleChoice = false;
    private Button doneButton;
    private TextView titleView;
    /**
     * Together with singleChoice, this decides whether a row tap reports and closes the popup at
     * once.
     */
    private boolean doneButtonVisible = false;

    public RemindDayPopup(Activity activity) {
        this.activity = activity;
        initViews();
    }

    /**
     * Null arrays become empty ones, which gives an empty list and a popup sized from zero rows.
     */
    public void setData(String[] days, int[] selectedDays, int index) {
        if (days == null) {
            days = new String[0];
        }
        if (selectedDays == null) {
            selectedDays = new int[0];
        }
        this.days = days;
        this.selectedDays = selectedDays;
        this.initialIndex = index;
        buildItems();
    }

    public void setListener(DaySelectionListener l) {
        listener = l;
    }
    
    public void setChoiceMode( boolean singleChoice, boolean doneVisible )
    {
        this.singleChoice = singleChoice;
        if ( doneVisible )
        {
            doneButtonVisible = true;
            doneButton.setVisibility(View.VISIBLE);
        }
        else
        {
            doneButtonVisible = false;
            // INVISIBLE rather than GONE, so the button still takes its space in the layout.
            doneButton.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setTitle( String title )
    {
        titleView.setText(title);
    }

    /**
     * Inflated without a parent because the view becomes the PopupWindow's content.
     */
    private void initViews() {
        View mainView = LayoutInflater.from(activity).inflate(R.layout.popup_remind_day, null);

        doneButton = (Button)mainView.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        
        titleView = (TextView)mainView.findViewById(R.id.date_pop_title);
        listView = (ListView) mainView.findViewById(R.id.list);
        popup = new PopupWindow(mainView);
    }

    /**
     * A row is selected if its index appears anywhere in selectedDays, so duplicate indices have
     * no extra effect. The adapter, the click listener and the popup size are all set up again on
     * each call.
     */
    private void buildItems() {
        for (int i = 0; i < days.length; ++i) {
            DayItem item = new DayItem();
            item.text = days[i];
            item.selected = false;

            for (int j = 0; j < selectedDays.length; ++j) {
                if (selectedDays[j] == i) {
                    item.selected = true;
                    break;
                }
            }
            items.add(item);
        }

        adapter = new DayAdapter(activity, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggleItem(position);
                // Single-choice with no done button means a tap is the final answer, so the
                // listener is called at once.
                if ( singleChoice && !doneButtonVisible )
                {
                    listener.onDaysSelected(adapter.getSelectedPositions());
                
                    // The Handler is created on the thread running the click callback. Dismissal
                    // is delayed by 200 ms so the updated check icon can draw before the popup
                    // closes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            popup.dismiss();
                        }
                    }, 200);
                }
            }
        });

        setupPopup();
    }

    private void setupPopup() {
        int screenWidth = DisplayUtil.getScreenWidth();
        
        // The height is 45 dp per row plus 48 dp, converted to pixels, plus one pixel for each gap
        // between adjacent rows. For example, 7 days gives 7*45+48 = 363 dp, then 6 more pixels.
        int height = this.days.length * 45 + 48;
        int heightPxInt = DisplayUtil.dpToPx(activity, height) + (this.days.length - 1);
        
        popup.setWidth(screenWidth);
        popup.setHeight(heightPxInt);
        popup.setAnimationStyle(R.style.popup_alt_anim);
        // Being focusable makes the popup take key input, such as the back key, while it is shown.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The popup and the adapter share this one list, so after dismissal the list stays
                // empty until setData rebuilds it.
                items.clear();
                if ( adapter != null )
                {
                    adapter.clearItems();
                }
                // Undoes dimBackground on every kind of dismissal, including the delayed
                // single-choice close and the done button.
                restoreBackground();
            }
        });
    }

    public void show() {
        // The activity's window supplies the token. Zero offsets pin the popup to the bottom edge.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        dimBackground();
    }

    private void dimBackground() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Alpha on the activity's own window attributes fades the whole screen behind the popup to
        // 35 percent.
        lp.alpha = 0.35f;
        activity.getWindow().setAttributes(lp);
    }

    private void restoreBackground() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        switch( view.getId())
        {
        // The current selection is reported before dismissing, because the dismiss listener
        // empties the item list.
        case R.id.done:
            if ( listener != null )
            {
                listener.onDaysSelected(adapter.getSelectedPositions());
            }
            popup.dismiss();
            break; 
        }
    }
}
