/*
 * Builds a photo wall: the selected photos become stickers on a background template, and the
 * composed view is saved as an image whose path is returned to the caller. Sticker positions come
 * from a JSON template chosen by photo count and parsed with Gson, and backgrounds can be swapped
 * from a slide view. Saving runs on a worker thread that posts progress codes to a main-thread
 * handler: 0 shows the loading dialog, 1 reports the saved path and 2 hides the dialog.
 */
package com.syvovio.activity.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.syvovio.activity.photo.pictab.PhotoSlideView;
import com.syvovio.activity.photo.pictab.StickerAttr;
import com.syvovio.activity.photo.pictab.StickerTemplates;
import com.syvovio.activity.photo.pictab.StickerView;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ScrollArrowLayout;
import com.syvovio.common.EmptyUtils;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class PhotoEditActivity extends com.syvovio.activity.DataLoadingActivity implements View.OnClickListener {
    private ActivityHeaderLayout headerLayout;
    private Bitmap backgroundBitmap;
    private StickerView stickerView;
    private PhotoSlideView slideView;

    private List<String> selectedPics;
    private List<StickerAttr> stickerAttrs;

    private File outputFile; // 保存照片

    private boolean needResult = false; // 判断是否需要返回值
    private boolean canSave = true; // 防止重复点保存

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Created on the main thread, so messages sent from the save thread are handled on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() { // 保存照片
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showLoadingDialog();
            }

            // Code 1 shows the toast only when the output file exists.
            if (msg.what == 1 && outputFile != null && outputFile.exists()) {
                showToast("保存在" + outputFile.getPath() + "目录下");
            }

            if (msg.what == 2) {
                dismissLoadingDialog();
            }
        }
    };

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
        headerLayout.getmTitleView().setText("制作照片墙");
        headerLayout.getmBtnBack().setOnClickListener(this);

        headerLayout.getmBtnRt().setVisibility(View.VISIBLE);
        headerLayout.getmBtnRt().setText("保存与发布");
        headerLayout.getmBtnRt().setOnClickListener(this);

        try {
            // On OutOfMemoryError, a blank 20×20 RGB_565 bitmap is used so the sticker view always
            // receives a background.
            backgroundBitmap = loadBitmap(StickerTemplates.BACKGROUNDS[0]);
        } catch (OutOfMemoryError e) {
            backgroundBitmap = Bitmap.createBitmap(BitmapUtils.createBlankPixels(20, 20), 20, 20, Bitmap.Config.RGB_565);
            e.printStackTrace();
        }

        stickerView = (StickerView) findViewById(R.id.sticker_view);
        stickerView.setBackGroundBitmap(backgroundBitmap);

        slideView = (PhotoSlideView) findViewById(R.id.sticker_back_select);
        slideView.setPhotoContent(StickerTemplates.BACKGROUNDS);
        slideView.setItemClickListner(new ScrollArrowLayout.ItemClickCallback() {
            @Override
            public void onSelected(Object item) {
                if (Integer.class.isInstance(item)) {
                    int num = (Integer) item;
                    // The slide view reports the background index. An index equal to
                    // BACKGROUNDS.length is the extra trailing entry and only shows a toast.
                    if (num == StickerTemplates.BACKGROUNDS.length) {
                        ToastUtil.show("更多....");
                    } else {
                        try {
                            backgroundBitmap = loadBitmap(StickerTemplates.BACKGROUNDS[num]);
                        } catch (OutOfMemoryError e) {
                            backgroundBitmap = Bitmap.createBitmap(BitmapUtils.createBlankPixels(20, 20), 20, 20, Bitmap.Config.RGB_565);
                            e.printStackTrace();
                        }
                        stickerView.setBackGroundBitmap(backgroundBitmap);
                    }
                }
            }
        });

        readIntent();

        showLoadingDialog();
        // Photos are added after a 500 ms delay on the main looper. Message 2 then hides the
        // loading dialog shown just before.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                addPhotosToSticker();
                handler.sendEmptyMessage(2);
            }
        }, 500);
    }

    public Bitmap loadBitmap(int imageId) {
        return new BitmapUtils(this).decodeStream(getResources().openRawResource(imageId), 1);
    }

    private void readIntent() {
        selectedPics = getIntent().getStringArrayListExtra("select_pic_list");
        needResult = getIntent().getBooleanExtra("need_result", false);
        try {
            // Layouts are indexed by photo count minus two, so 2 photos use LAYOUTS[0] and 3 use
            // LAYOUTS[1]. Errors are printed and leave stickerAttrs unchanged.
            stickerAttrs = parseStickers(StickerTemplates.LAYOUTS[selectedPics.size() - 2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<StickerAttr> parseStickers(String json) throws Exception {
        List<StickerAttr> list = null;
        // Null input returns null; otherwise the JSON array is deserialized into StickerAttr
        // objects.
        if (json != null) {
            Type type = new TypeToken<List<StickerAttr>>() {
            }.getType();
            list = gson.fromJson(json, type);
        }
        return list;
    }

    private void addPhotosToSticker() {
        // Sticker i takes layout entry i, so the layout must have at least as many entries as
        // there are photos.
        for (int index = 0; index < selectedPics.size(); index++) {
            Bitmap bitmap = loadPhoto(selectedPics.get(index));
            if (bitmap != null) {
                stickerView.addSticker(bitmap, stickerAttrs.get(index), index, selectedPics.size());
            }
        }
    }

    private Bitmap loadPhoto(String imageUrl) {
        // Photos are decoded scaled to 480×800. A file that cannot be decoded becomes the
        // empty_photo placeholder, so every photo gets a sticker.
        Bitmap bm = BitmapUtils.decodeFileScaled(imageUrl, 480, 800);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo);
        }
        return bm;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == headerLayout.getmBtnBack().getId()) {
            finish();
        }

        // canSave blocks repeated saves and is set true again only when the screenshot fails. Any
        // focused sticker is unfocused before saving.
        if (viewId == headerLayout.getmBtnRt().getId() && canSave) {
            canSave = false;
            showLoadingDialog();
            if (!EmptyUtils.isEmptyCollection(stickerView.getStickerList())) {
                if (stickerView.getStickerFocusNum() != -1) {
                    stickerView.setFocusSticker(-1);
                    stickerView.postInvalidate();
                }
                saveSticker();
            }
        }
    }

    private void saveSticker() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The screenshot is taken on this worker thread. On success, returnResult finishes
                // the activity and message 1 shows the path; on failure, message 2 hides the
                // dialog and saving is re-enabled.
                Looper.prepare();
                handler.sendEmptyMessage(0);

                outputFile = stickerView.saveScreenshot(PhotoEditActivity.this);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (outputFile != null) {
                    returnResult();
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                    canSave = true;
                }
            }
        }).start();
    }

    private void returnResult() {
        Intent intent = new Intent();
        // The select_pic extra carries the saved file's path.
        intent.putExtra("select_pic", outputFile.getPath());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
