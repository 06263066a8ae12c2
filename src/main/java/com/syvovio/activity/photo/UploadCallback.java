/*
 * Handles the server reply to a photo upload for UploadPhotoActivity. A non-negative state with a
 * PhotoView payload counts as success: the photo is appended to the activity's list when that list
 * exists, the result intent carries its ID and the local file path, and the activity closes.
 * Anything else shows a toast and leaves the activity open.
 */
package com.syvovio.activity.photo;

import android.app.Activity;
import android.content.Intent;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mhome.R;

/**
 * 上传照片的结果：成功则把新照片加入照片列表，带着 photo_id、photo_file 返回。
 */
class UploadCallback extends ResponseHandler<Object> {
    private final UploadPhotoActivity activity;

    UploadCallback(UploadPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object parseResponse(ResponseBean<?> response, ApiRequest request) {
        // Dismissed before the outcome is checked, so the dialog closes on failure too.
        activity.dismissLoadingDialog();
        if (response.getState() >= 0 && response.getData() instanceof PhotoView) {
            PhotoView photo = (PhotoView) response.getData();
            if (activity.photoViews != null) {
                activity.photoViews.add(photo);
            }
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("photo_id", photo.getID())
                    .putExtra("photo_file", activity.photoFile.getPath()));
            activity.finish();
        } else {
            ToastUtil.show(R.string.upload_failed);
        }
        // Always null; all work is done through the activity.
        return null;
    }
}
