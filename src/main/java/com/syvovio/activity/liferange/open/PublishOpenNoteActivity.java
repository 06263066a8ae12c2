/*
 * Builds and sends a forum-style post made of a title, a description typed with an emoticon
 * keyboard bar, up to four photos, an optional location, a category and an anonymity flag. Setup
 * runs from onInit through initViews, which wires the listeners and starts a category fetch;
 * location and photo choices come back through onActivityResult and are stored in bbsView and
 * imagePaths. The send button runs publish, which validates the input and calls uploadImages; each
 * successful upload calls submitDiary, which posts the note once every file is uploaded. The
 * activity then returns the saved post as JSON and finishes.
 */
package com.syvovio.activity.liferange.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.bean.BBSCategoryView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.CategoryPopupWindow;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.where.route.FamilyPoiSearchActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.InputTextWatcher;
import com.syvovio.activity.widget.MarqueeTextView;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.input.KeyBoardEditText;
import com.syvovio.activity.widget.input.KeyBoardEmoBar;
import com.syvovio.activity.widget.input.utils.EmoticonLoader;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PublishOpenNoteActivity extends DataLoadingActivity implements View.OnClickListener {

    @ViewInject(R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    @ViewInject(R.id.post_title)
    private EditText mTitleEdit;
    @ViewInject(R.id.location_btn)
    private MarqueeTextView mLocationTxt;
    @ViewInject(R.id.location_layout)
    private RelativeLayout mLocationLayout;
    @ViewInject(R.id.living_circle_publish_keyboard)
    private KeyBoardEmoBar mKeyBoard;
    @ViewInject(R.id.class_btn)
    private TextView mTypeTxt;
    @ViewInject(R.id.class_layout)
    private RelativeLayout mTypeLayout;
    @ViewInject(R.id.post_describe)
    private KeyBoardEditText mDescribeEdt;
    @ViewInject(R.id.post_describe_parent)
    private ScrollView mDescribeParent;
    @ViewInject(R.id.post_image_horizontal_scrollview)
    private HorizontalScrollView mImageParent;
    @ViewInject(R.id.post_image_layout)
    private LinearLayout mImageLayout;
    @ViewInject(R.id.authority)
    private CheckBox mAuthority;
    @ViewInject(R.id.authority_lay)
    private LinearLayout mAuthorityLay;

    /**
     * Both API clients come from the shared factory when the activity is constructed: this one
     * fetches categories and publishes the post, and appManagerApi uploads the photos.
     */
    protected LifeRangeApiClient liferangeApi = (LifeRangeApiClient) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_LIFERANGE_SERVER);
    private AppManagerApi appManagerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

    private PhotoSelectPopupView photoPicker;
    /**
     * A value of -1 means no category is chosen, and publish refuses to send while it stays -1. It
     * is set from the "CID" extra, from the first fetched category, or by CategoryHandler when the
     * user picks one.
     */
    private int categoryId = -1;
    /**
     * The post being built up across the screen: onActivityResult fills address, latitude and
     * longitude; publish fills title, content, anonymity and CID; the upload callbacks fill pics.
     * After a successful publish, the server's ID and pics are copied in before it is returned.
     */
    private BBSView bbsView = new BBSView();
    /**
     * Used to post the caret-scroll runnable after a height change, and handed to
     * CategoryPopupWindow, whose messages handleMessage reads as an index into categories.
     */
    private PublishOpenNoteActivity.CategoryHandler messageHandler;
    // 图片内容
    private ArrayList<String> imagePaths = new ArrayList<String>();

    /**
     * Rebuilt on every publish from the imagePaths entries whose file exists; its size is the
     * upload count that submitDiary waits for.
     */
    private ArrayList<File> imageFiles = new ArrayList<File>();

    /**
     * Applied to the title through an InputFilter.LengthFilter, so typing or pasting past 50
     * characters is cut off.
     */
    private final int titleMaxLength = 50;
    private final int describeMaxLength = 1000;
    private final int extraLimit = 100;

    private Location location = new Location();

    /**
     * Serializes bbsView into the "bbs" result extra; any Date fields are written in the given
     * pattern.
     */
    protected final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private List<BBSCategoryView> categories = new ArrayList<BBSCategoryView>();
    /**
     * Reset to 0 at the start of each upload round and raised once per successful upload response;
     * submitDiary compares it with imageFiles.size().
     */
    private int uploadedCount = 0;

	/*-------------------------------override methods-------------------------------*/

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // The layout is set before initViews so the views it configures exist.
        setContentView(R.layout.lf_publish_activity);
        initViews();

    }

    /*-------------------------------private methods-------------------------------*/

    private void initViews() {
        // The whole setup sits in one try; an exception logs and skips the remaining setup steps,
        // but focusTitle below still runs.
        try {

            // Fetches up to 15 categories (industry 0, order 0, area -1); the response fills
            // categories and picks a default if none was passed in.
            loadCategories(0, 0, 15, -1);

            titleLayout.getmTitleView().setText(R.string.publish_post);
            titleLayout.getmBtnBack().setOnClickListener(this);
            titleLayout.getmBtnRt().setOnClickListener(this);
            titleLayout.getmBtnRt().setText(R.string.send);
            titleLayout.getmBtnRt().setTextColor(getResources().getColorStateList(R.color.button_text));
            titleLayout.getmBtnRt().setWidth(DisplayUtil.dpToPx(this, 60f));
            titleLayout.getmBtnRt().setHeight(DisplayUtil.dpToPx(this, 48f));
            titleLayout.getmBtnRt().setVisibility(View.VISIBLE);

            mLocationLayout.setOnClickListener(this);
            mTypeLayout.setOnClickListener(this);
            mAuthorityLay.setOnClickListener(this);

            messageHandler = new CategoryHandler();
            mTitleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(titleMaxLength)});
            mDescribeEdt.setMaxLength(describeMaxLength);

            mTitleEdit.addTextChangedListener(new InputTextWatcher(mTitleEdit, PublishOpenNoteActivity.this));
            mDescribeEdt.addTextChangedListener(new InputTextWatcher(mDescribeEdt, PublishOpenNoteActivity.this));

            // The first touch on an unfocused title moves focus off the description and raises the
            // keyboard. Returning false lets the EditText still handle the touch, for example to
            // place the cursor.
            mTitleEdit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!mTitleEdit.hasFocus()) {
                        focusTitle();
                        KeyboardUtils.showKeyboard(mTitleEdit);
                    }
                    return false;
                }
            });

            Intent intent = getIntent();
            String cId_str = intent.getStringExtra("CID");
            String cName_str = intent.getStringExtra("CName");

            if (cId_str != null) {
                // "CID" arrives as a string; a non-numeric value throws here, and the outer catch
                // then skips the keyboard setup below.
                categoryId = Integer.valueOf(cId_str);
                mTypeTxt.setText(cName_str + "    ");
                // When the caller passes false, the category is locked: the row stops reacting to
                // clicks and its arrow drawable is removed. The default true leaves it selectable.
                boolean classClickable = intent.getBooleanExtra("class_btn_clickable", true);
                if (!classClickable) {
                    mTypeLayout.setClickable(classClickable);
                    mTypeTxt.setCompoundDrawables(null, null, null, null);
                }
            }

            mKeyBoard.setEditText(mDescribeEdt);
            mKeyBoard.setBuilder(EmoticonLoader.loadEmoticonSets(this));
            // Function item id 0 is the photo button; onFunctionClick handles it under case 0.
            mKeyBoard.getFunctionBar().addFunctionItem(
                    0, R.drawable.icon_postdiary_img);
            mKeyBoard.setFunctionBarViewListener(new KeyBoardEmoBar.FunctionBarListener() {

                @Override
                public void onHeightChanged(int requestCode, int resultCode) {
                    // The keyboard bar reports its size changes here with a request code and a
                    // result code, which adjustDescribeHeight turns into the description height.
                    adjustDescribeHeight(requestCode, resultCode);
                }

                @Override
                public void onFunctionClick(int viewId) {
                    switch (viewId) {
                        case 0:
                            hideKeyboard();
                            // Photos are capped at four. The keyboard is hidden first so the
                            // picker popup is not covered.
                            if (imagePaths.size() < 4) {
                                getPhotoPicker().showPopup();
                            } else {
                                ToastUtil.show(getString(R.string.add_photo_over_msg, 4));
                            }

                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(this, e);
        }

        focusTitle();
    }

    /**
     * 调整输入框的高度
     */
    private void adjustDescribeHeight(int requestCode, int resultCode) {
        int widgetMargin = DisplayUtil.dpToPx(this, 6f);
        int titleHeight = DisplayUtil.dpToPx(this, 46f);
        int sendBarHeightDp = mKeyBoard.getBarHeight();
        int imageHeightDp = DisplayUtil.dpToPx(this, 60f);

        ViewGroup.LayoutParams params = mDescribeParent.getLayoutParams();

        if (requestCode == 103
                || requestCode == 102) {
            if (resultCode == RESULT_OK) {
                int keyboardHeightDp = DisplayUtil.dpToPx(this,
                        KeyboardUtils.getKeyboardHeight(this));
                params.height = mKeyBoard.getHeight() - keyboardHeightDp
                        - mDescribeParent.getTop() - sendBarHeightDp;
            } else {
                params.height = mKeyBoard.getHeight() - resultCode
                        - mDescribeParent.getTop() - sendBarHeightDp;

            }


            // Posted so the scroll runs after the new height is laid out. It first jumps to the
            // bottom, then smooth-scrolls to the top of the caret's line (baseline plus the
            // negative ascent) so the line being typed stays visible.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDescribeParent.fullScroll(ScrollView.FOCUS_DOWN);

                    int curEndSelectionPos = mDescribeEdt.getSelectionStart();
                    Layout tempLaout = mDescribeEdt.getLayout();

                    final int line = tempLaout.getLineForOffset(curEndSelectionPos);
                    final int baseline = tempLaout.getLineBaseline(line);
                    final int ascent = tempLaout.getLineAscent(line);
                    final int y = baseline + ascent;

                    mDescribeParent.smoothScrollTo(0, y);
                }
            });

        }

        if (requestCode == 100) {
            if (mImageParent.getVisibility() == View.GONE) {
                params.height = mKeyBoard.getHeight() - resultCode
                        - mDescribeParent.getTop() - titleHeight * 3
                        - sendBarHeightDp - widgetMargin;
            }

            if (mImageParent.getVisibility() == View.VISIBLE) {
                params.height = mKeyBoard.getHeight() - resultCode
                        - mDescribeParent.getTop() - titleHeight * 3
                        - imageHeightDp - sendBarHeightDp - widgetMargin;

            }
        }
        mDescribeEdt.setHeight(params.height);
    }

    /**
     * The description is made unfocusable so that requestFocus lands on the title instead of the
     * description keeping focus.
     */
    private void focusTitle() {
        mDescribeEdt.setFocusable(false);
        mTitleEdit.setFocusable(true);
        mTitleEdit.setFocusableInTouchMode(true);
        mTitleEdit.requestFocus();
    }


    /**
     * Created once, with a limit of 4 and no checkbox. The current imagePaths is passed in on
     * every call so the picker knows what is already selected.
     */
    private PhotoSelectPopupView getPhotoPicker() {
        if (photoPicker == null) {
            photoPicker = new PhotoSelectPopupView(this);
            photoPicker.setNextPage(0);
            photoPicker.setMaxNum(4);
            photoPicker.setCheckbox(false);
        }
        photoPicker.setHasAddList(imagePaths);
        return photoPicker;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back in the header and the hardware back key both go through the confirm dialog
            // instead of leaving straight away.
            case R.id.header_btnback:
                showExitDialog();
                break;
            case R.id.header_btnrt:
                publish();
                break;
            case R.id.location_layout:
                // Opens the place search for addresses rather than cities; the pick returns under
                // request code 100.
                Intent intent = new Intent(getApplicationContext(), FamilyPoiSearchActivity.class);
                intent.putExtra("isCity", false);
                startActivityForResult(intent, 100);
                break;
            case R.id.class_layout:
                // If the categories have not arrived yet, the tap only starts a new fetch, and the
                // user must tap again once it loads.
                if (!EmptyUtils.isEmptyCollection(categories)) {
                    CategoryPopupWindow cpw = new CategoryPopupWindow(this,
                            messageHandler, categories, categoryId);
                    cpw.showAtBottom();
                } else {
                    loadCategories(0, 0, 15, -1);
                }
                break;
            case R.id.authority_lay:
                mAuthority.setChecked(!mAuthority.isChecked());
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is consumed (true) so the activity is closed only by the dialog's confirm
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void showExitDialog() {
        // Only the positive button finishes the activity; the negative button just sets a label
        // and discards nothing.
        new ConfirmDialog(this, R.style.appdialog).setTitleRes(
                R.string.exit_edit).setMessage(
                R.string.exit_edit_content).setPositiveButton(
                R.string.ok_queren, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setNegativeButton(R.string.cancel_quxiao)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                try {
                    // Only a non-null "location" extra replaces the stored location. A cancel
                    // resets it to an empty Location, which clears the earlier pick; other result
                    // codes keep it.
                    if (resultCode == RESULT_OK && data != null) {
                        Serializable m = data.getSerializableExtra("location");
                        if (m != null) {
                            location = (Location) m;
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        location = new Location();
                    }

                    // The label and bbsView are refreshed every time, so a cleared location also
                    // clears the post's address and coordinates.
                    mLocationTxt.setText(location.getAddr() == null ? "" : location.getAddr() + "    ");
                    bbsView.setAddress(location.getAddr());
                    bbsView.setLat(location.getLat());
                    bbsView.setLng(location.getLng());

                } catch (Exception e) {
                    Logger.logError(this, e);
                }
                break;
            // Both photo request codes share one path: with data, the picker's "select_pic_list"
            // replaces imagePaths entirely; with no data, the result is treated as a camera shot.
            case 19001:
            case 19002:
                if (resultCode != RESULT_CANCELED) {
                    try {
                        if (data != null) {
                            imagePaths = data.getStringArrayListExtra("select_pic_list");
                        } else {
                            // At most 3 existing paths before adding keeps the total at 4; a fifth
                            // shot only shows the limit toast.
                            if (imagePaths.size() <= 3) {
                                imagePaths.add(getPhotoPicker().getCameraUri().getPath());
                            } else {
                                ToastUtil.show(getString(R.string.add_photo_over_msg, 4));
                            }

                        }

                        if (!EmptyUtils.isEmptyCollection(imagePaths)) {

                            mImageParent.setVisibility(View.VISIBLE);

                            // Thumbnails are rebuilt from scratch so the strip matches imagePaths
                            // exactly, then the description is resized for the strip's new
                            // visibility.
                            if (mImageLayout.getChildCount() != 0) {
                                mImageLayout.removeAllViews();
                            }
                            for (String path : imagePaths) {
                                mImageLayout.addView(createImageItem(path));
                            }
                            adjustDescribeHeight(100, 0);
                        } else {
                            mImageLayout.removeAllViews();
                            mImageParent.setVisibility(View.GONE);
                            adjustDescribeHeight(100, 0);
                        }

                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e2) {
                            Logger.logError(this, e2);
                        }
                    }
                }
                break;
            default:
                // Other request codes are ignored here.
                return;

        }

    }

    /**
     * Each thumbnail carries its own delete listener bound to its path. The image is decoded
     * scaled to 50 by 50; a null bitmap or an exception leaves the item without a picture.
     */
    private View createImageItem(String path) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.select_photo_item, null);
        ImageView imgView = (ImageView) view.findViewById(R.id.selected_img);

        ImageButton mBtnDelete = (ImageButton) view.findViewById(R.id.del_btn);
        mBtnDelete.setOnClickListener(new PublishOpenNoteActivity.DeleteImageListener(path));

        try {
            Bitmap b = BitmapUtils.decodeFileScaled(path, 50, 50);
            if (b != null) {
                imgView.setImageBitmap(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Removes one thumbnail and its path. The strip is hidden and the description resized only
     * after the last item goes.
     */
    class DeleteImageListener implements View.OnClickListener {

        String path;

        public DeleteImageListener(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View v) {

            // The delete button's parent is taken as the thumbnail's root view inside
            // mImageLayout.
            mImageLayout.removeView((View) v.getParent());
            // ArrayList.remove(Object) drops only the first equal string, so a path listed twice
            // loses one entry.
            imagePaths.remove(path);
            if (mImageLayout.getChildCount() == 0) {
                mImageParent.setVisibility(View.GONE);
                adjustDescribeHeight(100, 0);
            }
        }

    }

    /**
     * Collects the form into bbsView, validates it and starts uploading; errors are logged and
     * nothing is sent.
     */
    private void publish() {
        try {

            String title_str = mTitleEdit.getText().toString().trim();
            String describe_str = mDescribeEdt.getText().toString().trim();

            bbsView.setTitle(title_str);
            bbsView.setContent(describe_str);

            if (mAuthority.isChecked()) {
                bbsView.setIsAnonymous(true);
            } else {
                bbsView.setIsAnonymous(false);
            }

            imageFiles = new ArrayList<File>();

            // Paths whose file no longer exists are dropped silently, so fewer files than
            // thumbnails may be uploaded.
            if (!imagePaths.isEmpty()) {
                for (String ph : imagePaths) {
                    File tempFile = new File(ph);
                    if (tempFile.exists()) {
                        imageFiles.add(tempFile);
                    }
                }
            }
            // A category is required in every case, and a description is required only when the
            // title is empty. Example: title "", description "", category 5 gives the
            // add_note_content toast; title "Hi", description "", category 5 goes on to upload.
            if (bbsView.getTitle() != null && !bbsView.getTitle().equals("")) {
                if (categoryId == -1) {
                    ToastUtil.show(R.string.add_type);
                    return;
                }
            } else {
                if (categoryId == -1) {
                    ToastUtil.show(R.string.add_type);
                    return;
                } else {
                    if (bbsView.getContent() == null || bbsView.getContent().equals("")) {
                        ToastUtil.show(R.string.add_note_content);
                        return;
                    }
                }
            }
            bbsView.setCID(categoryId);
            uploadImages();
            titleLayout.getmBtnRt().setClickable(true);
        } catch (Exception e) {
            Logger.logError(this, e);
        }

    }

    /**
     * Uploads every file at once and counts the successes. pics is cleared first so a repeated
     * send does not append to the last round's ids.
     */
    private void uploadImages() {
        try {

            showLoadingDialog();
            uploadedCount = 0;
            bbsView.setPics(null);
            if (imageFiles.isEmpty()) {
                // With no files, submitDiary(0) matches size 0 and publishes at once.
                submitDiary(uploadedCount);
            } else {
                for (File file : imageFiles) {
                    appManagerApi.uploadFileAsync(file.getPath(), "**", true, new FamilySaveHandler<String>() {
                        @Override
                        public String parseResponse(ResponseBean<?> testResponseBean, ApiRequest request) {
                            if (testResponseBean.getState() >= 0) {
                                uploadedCount += 1;

                                // Each uploaded file's returned value is appended to pics with "|"
                                // between entries, in the order the responses are handled.
                                bbsView.setPics(bbsView.getPics() == null ? testResponseBean.getData().toString() : bbsView.getPics() + "|" + testResponseBean.getData().toString());
                                submitDiary(uploadedCount);
                            } else {
                                // A rejected upload does not raise the count, so this round never
                                // reaches the file total and the post is not published.
                                dismissLoadingDialog();
                                ToastUtil.show(R.string.publish_diary_failed);
                            }
                            return null;
                        }

                        @Override
                        public void onError(HttpRequestException ex, ApiRequest request) {
                            super.onError(ex, request);
                            dismissLoadingDialog();
                        }
                    });
                }
            }
        } catch (Exception e) {
            dismissLoadingDialog();
            e.printStackTrace();
        }
    }

    /**
     * Called after each upload and does nothing until count equals the number of files; with 3
     * files, only the third success (count 3) publishes.
     */
    private void submitDiary(int count) {
        if (count == imageFiles.size()) {
            liferangeApi.publishBBS(bbsView, new ResponseHandler<String>() {
                @Override
                public String parseResponse(ResponseBean<?> responseBean, ApiRequest request) {
                    try {
                        if (responseBean != null && responseBean.getState() >= 0) {
                            BBSView newBBSView = (BBSView) responseBean
                                    .getData();
                            String str = getString(R.string.publish_diary_success);
                            // A non-zero exp in the response adds the coin text to the success
                            // toast.
                            if (newBBSView.getExp() != 0) {
                                str += getString(R.string.coin_num_add, newBBSView.getExp());
                            }

                            ToastUtil.show(str);
                            // The server's ID and pics are merged into the local bbsView, which
                            // goes back to the caller as JSON under "bbs" with RESULT_OK.
                            bbsView.setID(newBBSView.getID());
                            bbsView.setPics(newBBSView.getPics());
                            Intent retData = new Intent();
                            retData.putExtra("bbs", gson.toJson(bbsView));
                            setResult(RESULT_OK, retData);
                            finish();
                        } else {
                            ToastUtil.show(R.string.publish_diary_failed);
                        }
                    } catch (Exception e) {
                        Logger.logError(this, e);
                    }
                    // Runs after success, failure or an exception: it re-enables send and closes
                    // the loading dialog.
                    PublishOpenNoteActivity.this.titleLayout.getmBtnRt().setEnabled(true);
                    dismissLoadingDialog();
                    return null;
                }
            });
        }

    }

    private void loadCategories(int industry, int orderBy, int itemSize,
                                long areaID) {

        liferangeApi.getBBSCategories(industry, orderBy, itemSize,
                areaID, new ResponseHandler<String>() {
                    @Override
                    public String parseResponse(ResponseBean<?> responseBean, ApiRequest request) {
                        try {
                            // The list is cleared before it is refilled. An empty response makes
                            // cs.get(0) throw when no category is chosen; that is caught and
                            // logged, and categories then stays empty.
                            if (responseBean.getData() != null) {
                                categories.clear();
                                List<BBSCategoryView> cs = (List<BBSCategoryView>) responseBean
                                        .getData();
                                // The first category becomes the default only while no category is
                                // chosen, so an id passed in through "CID" is kept.
                                if (categoryId == -1) {
                                    BBSCategoryView c = cs.get(0);
                                    mTypeTxt.setText(c.getName() + "    ");
                                    categoryId = c.getID();

                                }

                                for (BBSCategoryView c : cs) {
                                    categories.add(c);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logError(this, e);
                        }
                        return null;
                    }
                });
    }

    /**
     * Hides the soft keyboard through the focused view's window token and collapses the emoticon
     * panel if it is showing.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        if (mKeyBoard != null && mKeyBoard.getFootFuncLayout().isShown()) {
            mKeyBoard.hideAutoView("");
        }
    }

    private class CategoryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // arg1 is the picked position in categories; the category id and label are updated
            // from that entry.
            int sp = msg.arg1;

            categoryId = categories.get(sp).getID();
            mTypeTxt.setText(categories.get(sp).getName() + "    ");
            super.handleMessage(msg);
        }

    }

}
