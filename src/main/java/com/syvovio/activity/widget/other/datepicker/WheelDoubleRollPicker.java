/*
 * Two-wheel picker whose second wheel lists only the items belonging to the item selected on the
 * first wheel. The expected order is setHelper, setData, setCurrentValues, then init. Item text,
 * id and parent id come from the helper's reflective getters, and one shared helper target is
 * reset before every read. When the first wheel stops scrolling, the second wheel's items are
 * filtered again, and the listener receives both current strings. setupPickersWithValues is a
 * separate unfiltered path that needs no helper and shows each item's toString().
 */
package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WheelDoubleRollPicker<T> extends PickerLayout implements
        ScrollableWheelView.OnScrollEndListener {

    /**
     * Tagged "1" in onInit; onScrollEnd parses the tag to tell which wheel stopped.
     */
    protected WheelView firstWheel;
    protected ListWheelAdapter firstAdapter;
    /**
     * Display text to preselect on the first wheel. An empty or unmatched value selects the first
     * item for filtering.
     */
    protected String firstValue;

    protected WheelView secondWheel;
    protected ListWheelAdapter secondAdapter;
    protected String secondValue;

    protected List<String> firstItems;
    protected List<String> secondItems;

    protected List<T> firstData;
    protected List<T> secondData;

    public WheelDoubleRollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onInit(View root) {
        // Both ids must exist in ot_double_roll_layout, or the tag calls throw.
        firstWheel = (WheelView) root
                .findViewById(R.id.wheel_roll1);
        firstWheel.setTag("1");
        secondWheel = (WheelView) root
                .findViewById(R.id.wheel_roll2);
        secondWheel.setTag("2");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ot_double_roll_layout;
    }

    public void setData(List<T> d1, List<T> d2) {
        this.firstData = d1;
        this.secondData = d2;
    }

    public void init() {
        // Does nothing unless both lists hold items. findSelectedValue reads the first item of the
        // first list, so an empty list would throw.
        if (firstData != null && !firstData.isEmpty() && secondData != null && !secondData.isEmpty()) {
            // Must run before setAdapter, because it creates both adapters.
            prepareDataWithSelection();

            //第一个滚轮
            firstWheel.setAdapter(firstAdapter);
            firstWheel.setCurrentStringValue(firstValue);
            //第二个滚轮
            secondWheel.setAdapter(secondAdapter);
            secondWheel.setCurrentStringValue(secondValue);

            //监听
            firstWheel.setScrollListener(this);
            secondWheel.setScrollListener(this);
        }
    }

    /**
     * 准备数据
     * 1: 第一个滚轮的数据
     * 2: 第二个滚轮的数据, 按第一个滚轮的选中值过滤
     */
    protected void prepareDataWithSelection() {
        //第一个滚轮的数据
        firstItems = formatItems(firstData);

        //第二个滚轮的数据
        Object selectParentId = findSelectedValue(firstData, firstValue);
        // Example: first items ("A", id 1) and ("B", id 2), firstValue "B". The parent id is 2, so
        // only second items whose parent getter returns 2 are shown.
        secondItems = filterItemsByParent(secondData, selectParentId);

        //数据绑定到滚轮
        firstAdapter = new ListWheelAdapter(firstItems);
        secondAdapter = new ListWheelAdapter(secondItems);
    }

    /**
     * Shared and stateful: each invokeMethod reads from the last object passed to setTarget, so
     * every read must follow its own setTarget.
     */
    protected BasePickerPopup.MethodInvoker helper;

    //索引方法(Index), 当前值(Value), 父值方法(Str)
    public void setHelper(BasePickerPopup.MethodInvoker helper) {
        this.helper = helper;
    }

    protected List<String> formatItems(List<T> queryItems) {
        List<String> tmpItems = new ArrayList<>();
        for (int i = 0; i < queryItems.size(); i++) {
            T data = queryItems.get(i);

            helper.setTarget(data);
            // The index getter must return a String here, or the cast throws.
            String showContent = (String) helper.invokeMethod(helper.getIndexMethod());
            tmpItems.add(showContent);
        }

        return tmpItems;
    }

    protected List<String> filterItemsByParent(List<T> queryItems, Object selectParentId) {
        List<String> tmpItems = new ArrayList<String>();

        for (int i = 0; i < queryItems.size(); i++) {
            T data = queryItems.get(i);

            helper.setTarget(data);
            Object parentId = helper.invokeMethod(helper.getStrMethod());

            // Object.equals on boxed ids: Integer 2 and Long 2 are not equal, so the parent getter
            // and value getter must return the same type. A null parent id throws.
            if (parentId.equals(selectParentId)) {
                Object showContent = helper.invokeMethod(helper.getIndexMethod());
                tmpItems.add(showContent.toString());
            }
        }

        return tmpItems;
    }

    /**
     * Returns the id of the first item whose display text equals selectContent. Returns the first
     * item's id when nothing matches or selectContent is null or empty. queryItems must not be
     * empty.
     */
    protected Object findSelectedValue(List<T> queryItems, String selectContent) {
        //-1 表示未找到
        Object selectValue = -1;
        if (selectContent != null && selectContent.length() > 0) {

            for (int i = 0; i < queryItems.size(); i++) {
                T data = queryItems.get(i);
                helper.setTarget(data);

                Object showContent = helper.invokeMethod(helper.getIndexMethod());

                if (showContent.equals(selectContent)) {
                    selectValue = helper.invokeMethod(helper.getValueMethod());
                    break;
                }
            }

            //未找到时取第一项
            if (selectValue.equals(-1)) {
                helper.setTarget(queryItems.get(0));
                selectValue = helper.invokeMethod(helper.getValueMethod());
            }

            return selectValue;
        } else {
            helper.setTarget(queryItems.get(0));
            return helper.invokeMethod(helper.getValueMethod());
        }
    }

    //刷新第二滚轮的值
    protected void refreshSecondWheel() {
        try {
            //选中值比对
            String selectFirstContent = firstWheel.getCurrentItemString();
            Object selectParentId = findSelectedValue(firstData, selectFirstContent);

            //重新生成子数据
            List<String> strings = filterItemsByParent(secondData, selectParentId);

            // Replaces the items in the adapter the wheel already uses, so the wheel keeps its
            // adapter. Any exception is printed and the old items stay.
            this.secondAdapter.setItems(strings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onScrollEnd(View wheel) {
        // The tag must be "1" or "2"; a wheel without a tag would make parseInt throw.
        int wheelIndex = Integer.parseInt((String) wheel.getTag());
        // Only the first wheel drives filtering, and only when a helper is set, since filtering
        // reads through it.
        if (wheelIndex == 1 && helper != null) {
            refreshSecondWheel();
        }
        // Called after the refresh, so the second value reflects the new filtered list.
        if (doublePickerListener != null) {
            doublePickerListener.onValuesChanged(firstWheel.getCurrentItemString(),
                    secondWheel.getCurrentItemString());
        }
    }

    protected void setupPickersWithValues() {
        if (firstData != null && !firstData.isEmpty() && secondData != null && !secondData.isEmpty()) {
            // Fills both wheels with every item's toString(), without parent filtering. This path
            // works without a helper.
            prepareAllStrings();

            firstWheel.setAdapter(firstAdapter);
            // Only a non-empty value is applied; otherwise the wheel keeps its default position.
            if (firstValue != null && firstValue.length() > 0) {
                firstWheel.setCurrentStringValue(firstValue);
            }

            secondWheel.setAdapter(secondAdapter);
            if (secondValue != null && secondValue.length() > 0) {
                secondWheel.setCurrentStringValue(secondValue);
            }

            firstWheel.setScrollListener(this);
            secondWheel.setScrollListener(this);
        }
    }

    protected void prepareAllStrings() {
        firstItems = toStrings(firstData);
        secondItems = toStrings(secondData);

        //数据绑定到滚轮
        firstAdapter = new ListWheelAdapter(firstItems);
        secondAdapter = new ListWheelAdapter(secondItems);
    }

    protected List<String> toStrings(List<T> queryItems) {
        List<String> tmpItems = new ArrayList<>();
        for (int i = 0; i < queryItems.size(); i++) {
            T data = queryItems.get(i);
            tmpItems.add(data.toString());
        }
        return tmpItems;
    }

    public void setContentData(ArrayList<HashMap<String, Object>> contentData) {

    }

    private DoublePickerListener doublePickerListener;

    public void setDoublePickerListener(DoublePickerListener doublePickerListener) {
        this.doublePickerListener = doublePickerListener;
    }

    public void setCurrentValues(String value1, String value2) {
        this.firstValue = value1;
        this.secondValue = value2;
    }

    public interface DoublePickerListener {
        void onValuesChanged(String value1, String value2);
    }
}
