/*
 * Builds a PopupWindow pinned to the bottom of the screen for typing a message. It holds a paged
 * emoji grid, an optional row of selected-image thumbnails and a send button that passes the text
 * to a SendListener. The window switches between a collapsed height (input bar with the soft
 * keyboard) and an expanded height (emoji panel instead of the keyboard). showPopup and
 * showEmojiPanel switch between these modes, and both dismiss the window through refreshInput and
 * show it again. Emoji insertion and deletion go to getTargetEditText, which is the popup's own
 * field unless externalEditText is set. Emoji pages are built only after the pager reports that it
 * has been measured.
 */
package com.syvovio.activity.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.widget.input.ExpandGridView;
import com.syvovio.activity.widget.input.ExpressionPagerAdapter;
import com.syvovio.activity.widget.input.ExpressionViewPager;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.common.EmptyUtils;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

public class ExpressionInputPopup implements View.OnClickListener {
    /**
     * When non-null, emoji input goes to this field, the popup's own EditText is hidden, and the
     * popup is placed above the keyboard. Both constructors pass null to init.
     */
    private EditText externalEditText;

    private PopupWindow popupWindow;
    private InputMethodManager inputMethodManager;

    private Activity activity;

    private ExpressionViewPager expressionPager;
    private View moreView;
    private LinearLayout faceContainer;
    private List<String> expressions;
    private ArrayList<ImageView> pageIndicators;
    private ViewGroup pointGroup;
    private Handler handler;
    private EditText messageEdit;
    private PopupInputButtonLayout emojiButtonLayout;
    private PopupInputButtonLayout expandButtonLayout;
    private LinearLayout selectedImageLayout;
    private HorizontalScrollView scrollView;
    private ImageView switchIcon;
    private View sendButton;

    private int screenWidth;
    /**
     * Pixel heights of the two modes: 50dp and 243dp without images, 110dp and 303dp with images.
     * showPopup and showEmojiPanel find the current mode by comparing popupWindow.getHeight() to
     * these exact values, so a change to either must be followed by setHeight.
     */
    private int collapsedHeight;
    private int expandedHeight;
    /**
     * keyboardHeight is written by the global layout listener in initSizes. baseHeight is the
     * first covered height that listener measures, which serves as the keyboard-closed baseline.
     */
    private int keyboardHeight = 0;
    private int baseHeight = 0;
    /**
     * Enforced twice: by the LengthFilter reapplied on each show, and by the free-space check
     * before an emoji is inserted.
     */
    private int maxLength = 100;
    private SendListener sendListener;
    private boolean showExpandButton = false;
    /**
     * setSelectedImages replaces this with the caller's own list. Later removals and clear()
     * therefore change that list too.
     */
    private List<String> selectedImages = new ArrayList<String>();
    private PhotoSelectPopupView imagePicker;

    /**
     * If activity, handler or sendListener is null, this returns before init and popupWindow stays
     * null. resetHint and showHint then do nothing.
     */
    public ExpressionInputPopup(Activity activity, Handler handler, boolean showExpandButton, SendListener sendListener) {
        if (activity == null || handler == null || sendListener == null)
            return;

        this.showExpandButton = showExpandButton;
        init(activity, handler, null, sendListener);
    }

    public ExpressionInputPopup(Activity activity, Handler handler, SendListener sendtListener) {
        this(activity, handler, false, sendtListener);
    }

    /**
     * The calls must run in this order. initViews needs screenWidth and collapsedHeight from
     * initSizes. initListeners uses messageEdit and selectedImageLayout from initViews. initPager
     * uses expressionPager.
     */
    private void init(Activity activity, Handler handler, EditText targetEditText, SendListener sendListener) {
        this.activity = activity;
        this.handler = handler;
        this.externalEditText = targetEditText;
        this.sendListener = sendListener;

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.initSizes();
        this.initViews();
        this.initListeners();
        this.initPager();
    }

    /**
     * Shows the bar again with the default hint and the length limit.
     */
    public void resetHint() {
        if (popupWindow != null) {
            // refreshInput dismisses the window first. showPopup then finds it not showing, so it
            // toggles the keyboard instead of posting showSoftInput, and it shows the window
            // again.
            refreshInput();
            messageEdit.setHint(R.string.input_comment_hint);
            messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            showPopup();
        }
    }

    public void showHint(String editTextHint) {
        if (popupWindow != null) {
            refreshInput();
            messageEdit.setHint(editTextHint);
            messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            showPopup();
        }
    }

    @Override
    public void onClick(View v) {
        // The three checks are not else-if branches. The tags set in initPopupImg tell the two
        // function buttons apart in addition to their ids.
        int id = v.getId();
        int buttonIv = emojiButtonLayout.getmFucButton().getId();
        int expandIv = expandButtonLayout.getmFucButton().getId();
        // The listener gets the live Editable, which is cleared straight after onSend returns. Any
        // text needed later must be read during the call.
        if (id == R.id.btn_send) {
            if (sendListener != null)
                sendListener.onSend(messageEdit.getText());
            messageEdit.setText(null);
            popupWindow.dismiss();
        }
        // Acts as a toggle: if the emoji panel is open it returns to keyboard mode, otherwise it
        // opens the panel.
        if (id == buttonIv && v.getTag().equals("biaoqing")) {
            if (moreView.getVisibility() == View.VISIBLE) {
                this.showPopup();
            } else {
                this.showEmojiPanel();
            }
        }
        // Hides the keyboard and creates the picker on first use. It hands the picker the current
        // selection only when that is non-empty, and caps the pick at 4 images.
        if (id == expandIv && v.getTag().equals("expand")) {
            inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
            if (imagePicker == null)
                imagePicker = new PhotoSelectPopupView(activity);
            if (!EmptyUtils.isEmptyCollection(selectedImages))
                imagePicker.setHasAddList((ArrayList<String>) selectedImages);
            imagePicker.setCheckbox(false);
            imagePicker.setMaxNum(4);
            imagePicker.setNextPage(0);
            imagePicker.showPopup();
        }
    }

    private void initSizes() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        // These are the image-free heights. setSelectedImages and clearSelectedImages overwrite
        // them later.
        this.collapsedHeight = DisplayUtil.dpToPx(activity, 50.0F);
        this.expandedHeight = DisplayUtil.dpToPx(activity, 243.0F);

        // Keyboard height is measured only when an external field is used, because only that mode
        // places the popup above the keyboard.
        if (externalEditText != null) {
            ViewTreeObserver treeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                    // Despite its name, this variable is the root view height. Root height minus
                    // the visible frame height is the height hidden by the keyboard and system
                    // bars; for example, 1920 minus 1080 gives 840.
                    int statusBarHeight = activity.getWindow().getDecorView().getRootView().getHeight();
                    int displayHeight = rect.bottom - rect.top;

                    int height = statusBarHeight - displayHeight;
                    // The first measurement is taken as the keyboard-closed baseline.
                    if (baseHeight == 0) {
                        baseHeight = height;
                    }
                    // A rise of more than 150px over the baseline counts as an open keyboard.
                    // Otherwise the keyboard is closed and the bar is dismissed, unless the emoji
                    // panel is open in its place.
                    if (height - baseHeight > 150) {
                        keyboardHeight = height - baseHeight;
                    } else {
                        if (moreView.getVisibility() != View.VISIBLE) {
                            popupWindow.dismiss();
                        }
                    }
                }
            });
        }
    }

    private void initViews() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_input, null);

        this.messageEdit = (EditText) contentView.findViewById(R.id.et_sendmessage);
        this.sendButton = contentView.findViewById(R.id.btn_send);
        this.expressionPager = (ExpressionViewPager) contentView.findViewById(R.id.vPager);
        this.pointGroup = (ViewGroup) contentView.findViewById(R.id.pointGroup);
        this.faceContainer = (LinearLayout) contentView.findViewById(R.id.ll_face_container);

        // This must run before switchIcon is read, because it assigns emojiButtonLayout.
        initPopupImg(contentView);
        this.switchIcon = emojiButtonLayout.getmFucImageView();
        switchIcon.setVisibility(View.VISIBLE);
        moreView = contentView.findViewById(R.id.more);

        sendButton.setOnClickListener(this);

        // The window is created collapsed and as wide as the screen.
        popupWindow = new PopupWindow(contentView, screenWidth, collapsedHeight);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Only in own-field mode is the window focusable, so its EditText can take keyboard input.
        // It is also given a background drawable here.
        if (externalEditText == null) {
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
    }

    private void initListeners() {
        if (externalEditText == null) {
            // A tap while expanded returns to keyboard mode and consumes the touch. Otherwise the
            // touch returns false, so the EditText handles it as usual.
            messageEdit.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && popupWindow.getHeight() == expandedHeight) {
                        showPopup();
                        return true;
                    }
                    return false;
                }
            });

            messageEdit.addTextChangedListener(new InputTextWatcher(messageEdit, activity, selectedImageLayout, sendButton));
        } else {
            messageEdit.setVisibility(View.GONE);

            externalEditText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // The first tap while the bar is hidden focuses the external field and shows
                    // the bar. Returning true consumes every touch, so the field's own touch
                    // handling never runs.
                    if (!popupWindow.isShowing() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        getTargetEditText().requestFocus();
                        resetHint();
                    }
                    return true;
                }
            });
        }
    }

    private void initPopupImg(View rootView) {
        this.scrollView = (HorizontalScrollView) rootView.findViewById(R.id.pop_horizontal_scrollview);
        this.selectedImageLayout = (LinearLayout) rootView.findViewById(R.id.pop_selected_image_layout);
        this.expandButtonLayout = (PopupInputButtonLayout) rootView.findViewById(R.id.ly_expend);
        this.emojiButtonLayout = (PopupInputButtonLayout) rootView.findViewById(R.id.ly_biaoqing);
        expandButtonLayout.getmFucImageView().setImageResource(R.drawable.liferange_reply_add_icon);
        // onClick checks these tags together with the view ids.
        emojiButtonLayout.getmFucButton().setTag("biaoqing");
        expandButtonLayout.getmFucButton().setTag("expand");
        if (showExpandButton)
            expandButtonLayout.setVisibility(View.VISIBLE);
        else
            expandButtonLayout.setVisibility(View.GONE);
        expandButtonLayout.getmFucButton().setOnClickListener(this);
        emojiButtonLayout.getmFucButton().setOnClickListener(this);
    }

    /**
     * Inflates one thumbnail item whose delete button removes this path. The image is requested at
     * 50 by 50. If decoding returns null or throws, the item is still returned, only without a
     * picture.
     */
    private View createSelectedImageView(final String filePath) {
        View selectedImageView = LayoutInflater.from(activity).inflate(R.layout.select_photo_item, null);
        ImageView image = (ImageView) selectedImageView.findViewById(R.id.selected_img);
        ImageButton deleteBtn = (ImageButton) selectedImageView.findViewById(R.id.del_btn);
        deleteBtn.setOnClickListener(new SelectedImageRemover(filePath));
        try {
            Bitmap bitmap;
            bitmap = BitmapUtils.decodeFileScaled(filePath, 50, 50);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedImageView;
    }

    /**
     * A null popup or an empty list falls back to resetHint. Otherwise the heights switch to their
     * image values, the list is adopted, the thumbnails are rebuilt and the bar is shown again in
     * its current mode.
     */
    public void setSelectedImages(List<String> fileList) {
        if (popupWindow == null || EmptyUtils.isEmptyCollection(fileList)) {
            resetHint();
            return;
        }

        collapsedHeight = DisplayUtil.dpToPx(activity, 110.0F);
        expandedHeight = DisplayUtil.dpToPx(activity, 303.0F);
        // The window is set collapsed first on purpose. showEmojiPanel only expands when the
        // height equals collapsedHeight, so panel mode grows again to the new 303dp.
        popupWindow.setHeight(collapsedHeight);
        scrollView.setVisibility(View.VISIBLE);
        this.selectedImages = fileList;
        if (selectedImageLayout.getChildCount() != 0)
            selectedImageLayout.removeAllViews();
        for (String file : selectedImages) {
            View imageView = createSelectedImageView(file);
            selectedImageLayout.addView(imageView);
        }
        // The current mode is kept: if the panel was open it reopens at the new height.
        if (moreView.getVisibility() == View.VISIBLE)
            this.showEmojiPanel();
        else
            this.showPopup();

        messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public List<String> getSelectedImages() {
        return selectedImages;
    }

    public PhotoSelectPopupView getImagePicker() {
        return imagePicker;
    }

    public void clearSelectedImages() {
        // Both heights return to their image-free values. The list is emptied in place, which also
        // empties the list a caller passed in.
        collapsedHeight = DisplayUtil.dpToPx(activity, 50.0F);
        expandedHeight = DisplayUtil.dpToPx(activity, 243.0F);
        // clear() acts on whichever list was last adopted, possibly the caller's.
        popupWindow.setHeight(collapsedHeight);
        selectedImages.clear();
        selectedImageLayout.removeAllViews();
        scrollView.setVisibility(View.GONE);
        // A visible bar is shown again in its current mode at the smaller height. A hidden one has
        // its panel views hidden, so the next show starts collapsed.
        if (popupWindow.isShowing()) {
            if (moreView.getVisibility() == View.VISIBLE)
                showEmojiPanel();
            else
                showPopup();
        } else {
            moreView.setVisibility(View.INVISIBLE);
            faceContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One remover per thumbnail, keeping the path it was created for.
     */
    class SelectedImageRemover implements View.OnClickListener {
        String fileName;

        public SelectedImageRemover(String filePath) {
            fileName = filePath;
        }

        @Override
        public void onClick(View v) {
            // The thumbnail root is taken to be the delete button's direct parent. remove(Object)
            // removes only the first equal path, so each of two identical paths is removed by its
            // own button.
            selectedImageLayout.removeView((View) v.getParent());
            selectedImages.remove(fileName);
            // Once the last thumbnail is gone, the bar returns to the image-free heights, as in
            // clearSelectedImages.
            if (selectedImageLayout.getChildCount() == 0) {
                collapsedHeight = DisplayUtil.dpToPx(activity, 50.0F);
                expandedHeight = DisplayUtil.dpToPx(activity, 243.0F);
                popupWindow.setHeight(collapsedHeight);
                scrollView.setVisibility(View.GONE);
                if (moreView.getVisibility() == View.VISIBLE)
                    showEmojiPanel();
                else
                    showPopup();
            }
        }
    }

    /**
     * The adapter starts empty. Pages are added only in onInit, because the number of cells per
     * page depends on the pager's measured size.
     */
    private void initPager() {
        ExpressionPagerAdapter adapter = new ExpressionPagerAdapter(new ArrayList<View>(0));
        expressionPager.setAdapter(adapter);
        expressionPager.setOnInitListener(new ExpressionViewPager.OnInitListener() {
            @Override
            public void onInit() {
                fillExpressionPages();
            }
        });
        expressionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Keeps the selected index so the previous page's indicator can be disabled.
            private int currentPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                if (i != currentPage) {
                    pageIndicators.get(currentPage).setEnabled(false);
                    pageIndicators.get(i).setEnabled(true);
                    currentPage = i;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void fillExpressionPages() {
        try {
            ExpressionPagerAdapter adapter = (ExpressionPagerAdapter) expressionPager.getAdapter();
            // A null adapter is skipped. A non-empty adapter means the pages already exist, so the
            // pages are built at most once.
            if (adapter == null || adapter.getCount() > 0)
                return;

            expressions = buildExpressionList(143);

            int itemRes = R.dimen.size_ee;
            int span = activity.getResources().getDimensionPixelSize(itemRes);
            // Cells per page are columns times rows, each found by integer division. A 300 by 150
            // px pager with a 30px span gives 10 times 5, which is 50 cells.
            int itemNum = expressionPager.getMeasuredWidth() / span * (expressionPager.getMeasuredHeight() / span);
            int expressionCount = 143;
            // Each page holds itemNum-1 emoji plus the delete key, so this is the ceiling of
            // 143/(itemNum-1). With 50 cells it is (143+48)/49, which is 3 pages. If itemNum is 1
            // the division throws, the catch below handles it, and the pager stays empty.
            int size = ((expressionCount + (itemNum - 2)) / (itemNum - 1));
            List<View> list = new ArrayList<View>(size >= 0 ? size : 0);
            pageIndicators = new ArrayList<ImageView>(size >= 0 ? size : 0);

            for (int i = 0; i < size; i++) {
                View pageView = createExpressionPage(i, itemNum, null);
                list.add(pageView);
                ImageView imageView = new ImageView(activity);
                imageView.setImageResource(R.drawable.page_indicator);
                // Only the first indicator starts enabled, matching page 0.
                imageView.setEnabled(i == 0);
                pageIndicators.add(imageView);
                pointGroup.addView(imageView);
            }

            adapter.setData(list);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Produces the names ee_1 through ee_n in order.
     */
    private List<String> buildExpressionList(int numExpressions) {
        List<String> list = new ArrayList<String>();
        for (int x = 1; x <= numExpressions; x++) {
            list.add("ee_" + x);
        }
        return list;
    }

    private View createExpressionPage(int page, int itemCount, ViewGroup parent) {
        View view = View.inflate(activity, R.layout.expression_gridview, parent);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        String[] array = new String[itemCount];
        // the last cell of every page is the delete key
        int delete = itemCount - 1;
        // Page p takes expressions from index p*(itemCount-1) up to, but not including, the
        // smaller of (p+1)*(itemCount-1) and the list size. With 50 cells, page 2 gets indices 98
        // to 142. That fills slots 0 to 44, leaves slots 45 to 48 null, and puts the delete key in
        // slot 49.
        int push = Math.min((page + 1) * delete, expressions.size());
        int popup = 0;
        for (int i = delete * page; i < push; i++) {
            array[popup++] = expressions.get(i);
        }
        // The click handler recognises this marker by comparing strings.
        array[delete] = "delete_expression";
        gv.setAdapter(new ExpressionGridAdapter(activity, 1, array));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = (String) parent.getItemAtPosition(position);
                try {
                    EditText mEditTextContent = getTargetEditText();
                    if (!("delete_expression".equals(filename))) {
                        // A negative selection start means there is no cursor, so nothing is
                        // inserted. Otherwise the smiley span replaces the selection, but only if
                        // the remaining capacity is at least the span length; if not, the tap is
                        // ignored.
                        int start = mEditTextContent.getSelectionStart();
                        if (start >= 0) {
                            int end = mEditTextContent.getSelectionEnd();
                            String content = SmileUtils.fromEE(filename);
                            Spannable span = SmileUtils.getSmiledText(activity, content, true, mEditTextContent);
                            int lengthDiff = maxLength - mEditTextContent.getText().length();
                            if (lengthDiff >= span.length())
                                mEditTextContent.getText().replace(start, end, span, 0, span.length());
                        }
                    } else {
                        // Deletion works on the text before the cursor. If the part from the last
                        // '[' up to the cursor is a SmileUtils key, the whole key is removed;
                        // otherwise only one character is removed. A cursor at 0 removes nothing.
                        if (TextUtils.isEmpty(mEditTextContent.getText())) {
                            return;
                        }
                        int selectionStart = mEditTextContent.getSelectionStart();
                        if (selectionStart > 0) {
                            String str = mEditTextContent.getText().toString().substring(0, selectionStart);
                            int startIndex = str.lastIndexOf("[");
                            if (startIndex != -1) {
                                CharSequence cs = str.substring(startIndex, selectionStart).toString();
                                if (SmileUtils.containsKey(cs.toString())) {
                                    mEditTextContent.getEditableText().delete(startIndex, selectionStart);
                                } else {
                                    mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            } else {
                                mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Switches to keyboard mode. It collapses the window if it is expanded, brings up the
     * keyboard, and shows the window in the way that suits the input mode.
     */
    private void showPopup() {
        if (externalEditText != null)
            popupWindow.setFocusable(false);
        switchIcon.setImageResource(R.drawable.keyboard_emo_btn_normal);

        if (popupWindow.getHeight() == expandedHeight) {
            popupWindow.setHeight(collapsedHeight);
            moreView.setVisibility(View.INVISIBLE);
            faceContainer.setVisibility(View.INVISIBLE);
        }
        // A showing window is dismissed by refreshInput, and the keyboard is requested 200ms
        // later. A hidden window toggles the keyboard instead.
        if (popupWindow.isShowing()) {
            refreshInput();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(getTargetEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200L);
        } else {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // In own-field mode the bar sits at the bottom with no offset. In external mode it waits
        // 200ms for keyboardHeight and is raised by that much, with one retry after a further
        // 200ms; if the height is still 150px or less, the bar is not shown.
        if (externalEditText == null) {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (keyboardHeight > 150) {
                        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, keyboardHeight);
                    } else {
                        // keyboard height not measured yet, try once more later
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (keyboardHeight > 150)
                                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, keyboardHeight);
                            }
                        }, 200L);
                    }
                }
            }, 200L);
        }
    }

    /**
     * Acts only when the window is collapsed; calling it while already expanded does nothing. It
     * expands the window, shows the panel, hides the keyboard, and shows the window again 200ms
     * after the hide request.
     */
    private void showEmojiPanel() {
        if (externalEditText != null) {
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
        }
        switchIcon.setImageResource(R.drawable.keyboard_btn_normal);

        if (popupWindow.getHeight() == collapsedHeight) {
            refreshInput();
            popupWindow.setHeight(expandedHeight);
            moreView.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.VISIBLE);
            inputMethodManager.hideSoftInputFromWindow(getTargetEditText().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }, 200L);
        }
    }

    /**
     * Saves the cursor offset, dismisses the window, sets the same text again, and puts the cursor
     * back at the saved offset.
     */
    private void refreshInput() {
        int textLength = messageEdit.getSelectionStart();
        Editable ed = messageEdit.getText();
        popupWindow.dismiss();
        messageEdit.setText(ed);
        messageEdit.setSelection(textLength);
    }

    private EditText getTargetEditText() {
        return externalEditText == null ? messageEdit : externalEditText;
    }

    private static class ExpressionGridAdapter extends ArrayAdapter<String> {

        public ExpressionGridAdapter(Activity context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; new rows are inflated only when none is supplied.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.expression_row, null);
            }
            ImageView iv = ((ImageView) convertView.findViewById(R.id.iv_expression));
            String item = this.getItem(position);

            // A cell whose item gives no drawable stays in place but is invisible, so grid
            // positions keep matching the array, including the empty slots.
            Drawable icon = SmileUtils.getSmiledDrawable(getContext(), item);
            if (icon != null) {
                iv.setImageDrawable(icon);
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setImageDrawable(null);
                iv.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }

    public interface SendListener {
        public void onSend(Editable editable);
    }
}
