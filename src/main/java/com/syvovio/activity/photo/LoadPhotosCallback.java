/*
 * Callback for loading the photo wall. It closes the loading dialog and passes the response to
 * handleRefreshResult, except when the state is negative and op is 40005, where loadLocalPhotos
 * runs instead.
 */
package com.syvovio.activity.photo;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

/**
 * 照片墙列表的结果：交给页面同步显示；进入页面时的加载（40005）失败则显示本机保存的照片。
 */
class LoadPhotosCallback extends ResponseHandler<Object> {
    private final PhotoWallActivity activity;
    /**
     * Only 40005 is tested; failures for any other op still go to handleRefreshResult.
     */
    private final int op;

    LoadPhotosCallback(PhotoWallActivity activity, int op) {
        this.activity = activity;
        this.op = op;
    }

    @Override
    public Object parseResponse(ResponseBean<?> response, ApiRequest request) {
        activity.dismissLoadingDialog();
        if (response.getState() < 0 && op == 40005) {
            activity.loadLocalPhotos();
        } else {
            activity.handleRefreshResult(response);
        }
        return null;
    }
}
