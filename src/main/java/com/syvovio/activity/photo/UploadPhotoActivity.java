/*
 * Previews a chosen photo file and uploads it with a typed description to the photo-wall server
 * for the current family. onInit reads the path from the "photo_file" extra that PhotoWallActivity
 * sets and shows a scaled preview; the OK button then posts the file, and UploadCallback receives
 * the server's reply. The cached photo list is loaded on start but not changed here.
 */
package com.syvovio.activity.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.inject.ViewInject;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.mhome.R;

import java.io.File;
import java.util.List;

public class UploadPhotoActivity extends BaseActivity implements
        View.OnClickListener {

    /** 相片文件 */
    File photoFile;
    /** 描述信息 */
    private String describeText;

    /**
     * 应用配置，获取照片列表
     */
    UserAppConfig userAppConfig;

    /**
     * PictureList
     */
    List<PhotoView> photoViews;

    @ViewInject(id = R.id.btn_back)
    private Button backButton;

    @ViewInject(id = R.id.ok)
    private Button okButton;

    @ViewInject(id = R.id.photo)
    private ImageView photoImage;
    @ViewInject(id = R.id.describe)
    private EditText describeEdit;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The "photo_file" extra must be present; a missing extras bundle or path makes this
        // throw.
        photoFile = new File(bundle.getString("photo_file"));
        initViews();
        loadPhotoPreview();
    }

    private void initViews() {
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Read from the same cache the wall draws from; photoViews stays null when there is no app
        // config.
        userAppConfig = CurrentFamilyCache.getAppConfig();
        if (userAppConfig != null) {
            photoViews = userAppConfig.getPhotoViewList();
        }
    }

    /**
     * 加载要上传的照片
     */
    private void loadPhotoPreview() {
        try {
            if (photoFile.exists()) {

                // Decoded within 200 by 200 bounds for the preview only; the upload sends the
                // original file.
                Bitmap thePic = BitmapUtils.decodeFileScaled(photoFile.getPath(),
                        200, 200);
                // When the file is missing or cannot be decoded, the image view keeps its layout
                // drawable.
                if (thePic != null) {
                    photoImage
                            .setImageBitmap(thePic);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ok:// 完成编辑并上传
                // The description is read when OK is pressed, so all edits up to that moment are
                // sent; an empty field sends an empty string.
                describeText = describeEdit.getText().toString();
                uploadPhoto(photoFile, describeText);
                break;
        }
    }

    private void uploadPhoto(File photoFile, String describeText) {
        // The server client is looked up on each upload rather than kept in a field.
        TaskRunner photoWallService = (TaskRunner) ApiServerProvider.ApiClientFactory
                .getInstance().getServer(ApiServerProvider.ServerType.CHCARE_PHOTOWALL_SERVER);

        // 向服务器发送请求前显示进度条
        showLoadingDialog();
        // Needs a current family, because its ID is read at call time, after the loading dialog is
        // already shown.
        photoWallService.postPhoto(CurrentFamilyCache
                .getCurrentFamily().getID(), describeText, photoFile, new UploadCallback(this));
    }

    private void showToastText(String photoWallMaxError) {
        Toast.makeText(this, photoWallMaxError, Toast.LENGTH_SHORT)
                .show();
    }
}
