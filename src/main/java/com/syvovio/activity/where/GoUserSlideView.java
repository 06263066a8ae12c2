/*
 * Shows a horizontally scrolling single row of user avatars with nicknames, and passes the chat ID
 * of the tapped user to a selection listener. The parent layout supplies the grid, scroll
 * container, display metrics, context and listener. initAttributes attaches the inner adapter to
 * the grid. setContent sizes the grid to one column per user and refreshes it. onItemClick
 * restyles the previous selection so one item is highlighted at a time, and the adapter renders
 * from the same users list as the outer class.
 */
package com.syvovio.activity.where;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ScrollArrowLayout;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GoUserSlideView extends ScrollArrowLayout
{
    
    /**
     * Shared with UserAdapter; it starts empty so counts are zero before setContent, and
     * setContent replaces the reference rather than copying.
     */
    private List<User> users = new ArrayList<User>();
    
    private UserAdapter adapter;
    
    private View selectedView;
    
    public GoUserSlideView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }
    
    
    public void setContent(List<User> _users)
    {
        // Null or empty input leaves the previous list and sizes unchanged.
        if (_users == null || _users.isEmpty())
        {
            return;
        }
        
        this.users = _users;
        int itemCount = _users.size();
        // Each user gets its own column, so the grid stays a single row.
        int columnCount = itemCount;
        gridView.setNumColumns(columnCount);
        
        // 计算缩略背景所占用的长度
        gridView.getLayoutParams().width = (int)(columnCount * metrics.density * 74);
        // 计算缩略背景所占用高度
        gridView.getLayoutParams().height = (int)(75 * metrics.density);
        
        // For example, 5 users at density 2.0 give a width of 5*2*74 = 740 px and a height of 150
        // px; on a 720 px-wide screen, 740 > 720 shows the right arrow.
        if (gridView.getLayoutParams().width > metrics.widthPixels)
        {
            this.setRightVisibility(true);
        }
        else
        {
            this.setRightVisibility(false);
        }
        
        gridView.setColumnWidth((int)metrics.density);
        
        // The scroll container is pinned to the screen width and the grid's height, so a grid
        // wider than the screen scrolls inside it.
        scrollView.getLayoutParams().width = metrics.widthPixels;
        scrollView.getLayoutParams().height = (int)(75 * metrics.density);
        adapter.notifyDataSetChanged();
    }
    
    public int getContentCount()
    {
        return this.users.size();
    }
    
    public void setDefultChooseItem(int position)
    {
        adapter.notifyDataSetChanged();
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View _selectedView, int position,
        long id)
    {
        // Restores the default backgrounds on the previous item before highlighting the new one;
        // only one reference is kept, so one item is marked at a time.
        if (selectedView != null)
        {
            selectedView.setBackgroundResource(R.drawable.friends_item_background_selector);
            selectedView.findViewById(R.id.nickname).setBackgroundResource(R.drawable.friends_item_selector);
        }
        this.selectedView = _selectedView;
        selectedView.setBackgroundResource(R.drawable.bg_friendhead_presssed);
        selectedView.findViewById(R.id.nickname).setBackgroundResource(R.drawable.smallblue_pressed);
        
        
        // The position indexes users directly, in the same order the adapter renders.
        User user = users.get(position);
        if (itemClickListener != null)
        {
            itemClickListener.onSelected(user.getChatID());
        }
    }
    
    @Override
    public void initAttributes(AttributeSet attributeSet)
    {
        // Recycled after the try/catch so the array is released whether or not adapter setup
        // throws.
        TypedArray ta =
            context
                .obtainStyledAttributes(attributeSet, R.styleable.SlideView);
        try
        {
            // The UserAdapter constructor declares IllegalArgumentException and
            // IllegalAccessException, hence the separate catches; any other exception is logged.
            adapter = new UserAdapter(context);
            gridView.setAdapter(adapter);
            // The transparent selector removes the grid's own highlight, so the backgrounds set in
            // onItemClick are the only selection cue.
            gridView.setSelector(new ColorDrawable(0));// 把默认的聚焦色去掉
            gridView.setOnItemClickListener(this);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Logger.logError(this, e);
        }
        ta.recycle();
    }
    
    
    
    /**
     * True when the ID's first character is 'F'; an empty ID throws
     * StringIndexOutOfBoundsException and a null one throws NullPointerException.
     */
    private boolean isFemale(String id)
    {
        char c = id.charAt(0);
        if(c == 'F')
        {
            return true;
        }
        return false;
    }
    
    /**
     * An inner class, so it reads the outer users list and isFemale directly.
     */
    public class UserAdapter extends BaseAdapter 
    {
        LayoutInflater inflater;
        
        /** 图片加载器 */
        private ImageLoader imageLoader;
        
        /** 图片在加载期间显示的效果 */
        private DisplayImageOptions displayOptions;
        
        /**
         * 基本构造函数.
         */
        public UserAdapter(Context context) throws IllegalArgumentException,
            IllegalAccessException
        {
           inflater = LayoutInflater.from(context);
           imageLoader = ImageLoader.getInstance();
           displayOptions = BitmapUtils.buildDisplayOptions(-1, false);
        }
        
        @Override
        public int getCount()
        {
            return users == null ? 0 : users.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the User.
            return position;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Reuses convertView when one is given and inflates only when it is null.
            if (view == null)
            {
                view = inflater.inflate(R.layout.friends_item_view, null);
            }
            ImageView headImage =
                (ImageView)view.findViewById(R.id.head_image);
            
            User user = users.get(position);
            String showName = user.getNickName();
            
            // These IDs get a fixed drawable and no remote image; any other user first gets a
            // placeholder chosen by isGender, which is replaced by the loaded avatar when a URL
            // exists.
            if (isFemale(user.getChatID()))
            {
                headImage.setImageResource(R.drawable.face_bg_fun);
            }
            else
            {
                headImage.setImageResource(user.isGender() ? R.drawable.boy_rect
                    : R.drawable.girl_rect);
                String url = BitmapUtils.buildAvatarUrl(user);
                if (url != null)
                {
                    imageLoader.displayImage(url, headImage, displayOptions);
                }
            }
            TextView nickname = (TextView)view.findViewById(R.id.nickname);
            nickname.setText(showName);
            return view;
        }
        
    }
    
}
