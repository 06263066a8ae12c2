/*
 * Callback for a photo-wall delete request. It always closes the loading dialog. On a state of
 * zero or more it removes the photo through removePhotoById and from photoScrollView, then shows
 * the success toast. A negative state shows only the failure toast.
 */
package com.syvovio.activity.photo;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mhome.R;

/**
 * 删除照片墙照片的结果：成功则从本机保存、缓存和照片墙中去掉它。
 */
class DeletePhotoCallback extends ResponseHandler<Object> {
    private final PhotoWallActivity activity;
    private final int photoId;

    DeletePhotoCallback(PhotoWallActivity activity, int photoId) {
        this.activity = activity;
        this.photoId = photoId;
    }

    @Override
    public Object parseResponse(ResponseBean<?> response, ApiRequest request) {
        activity.dismissLoadingDialog();
        if (response.getState() >= 0) {
            activity.removePhotoById(photoId);
            activity.photoScrollView.removePhoto(photoId);
            ToastUtil.show(R.string.delete_success);
        } else {
            ToastUtil.show(R.string.delete_failed);
        }
        return null;
    }
}
