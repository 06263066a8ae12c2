/*
 * Shows the current family's photo wall and keeps three copies of the photo list in step: the
 * server's, the database rows filtered by family ID, and the list in the cached app config that
 * the scroll view draws from. On start it registers for offline photo-wall messages, then loads
 * from the server when a network is available or from the database otherwise. Server results
 * passed to handleRefreshResult reconcile the database in syncPhotos, replace the cached list and
 * redraw. Taps, selection, saving and deleting go through PhotoWallHandler. Adding a photo runs
 * the picker, then UploadPhotoActivity, then a redraw from the cached list.
 */
package com.syvovio.activity.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;
import cn.syvovio.chcare.message.MessageType;

import com.syvovio.inject.ViewInject;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.network.NetworkUtil;
import com.syvovio.mhome.R;
import com.syvovio.service.message.OfflineMessageHandler;
import com.syvovio.service.task.receiver.MessageReceiver;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PhotoWallActivity extends BaseActivity implements View.OnClickListener,OfflineMessageHandler {
    private final String logTag = "PhotoWallActivity";

    @ViewInject(id = R.id.btn_back)
    private ImageButton backButton;
    @ViewInject(id = R.id.my_scroll_view)
    PhotoScrollView photoScrollView;
    @ViewInject(id = R.id.photo_wall_title)
    public TextView titleText;
    @ViewInject(id = R.id.add_photo)
    private ImageView addPhotoImage;
    @ViewInject(id = R.id.cancel_all)
    public Button cancelAllButton;
    @ViewInject(id = R.id.select_all)
    public Button selectAllButton;

    @ViewInject(id = R.id.linearlayout_delete)
    public RelativeLayout deleteLayout;

    public static boolean selectionMode = false;

    static boolean firstLoad = true;

    @ViewInject(id = R.id.save_to_phone)
    public ImageButton saveButton;

    @ViewInject(id = R.id.delete_all_photo)
    public ImageButton deleteAllButton;

    private UserAppConfig userAppConfig;

    /**
     * Photo-wall server client, fetched once in the constructor and used for loading, deleting and
     * the direct fetch in handleMessages.
     */
    private TaskRunner photoWallService;

    private File photoFile;

    private PhotoSelectPopupView photoPicker;

    /**
     * Captured when the activity is constructed; syncPhotos re-reads it from the cache, while
     * loadLocalPhotos reads its own local copy instead.
     */
    private Family family;
    /**
     * Created with the activity, so the scroll view, the buttons and handleMessages all use the
     * same handler instance.
     */
    @SuppressLint("HandlerLeak")
	private PhotoWallHandler handler = new PhotoWallHandler(this);

    /**
     * Created on first use and kept, so onActivityResult reads the camera URI from the same
     * instance that showed the popup.
     */
    private PhotoSelectPopupView getPhotoPicker() {
        if (photoPicker == null) {
            photoPicker = new PhotoSelectPopupView(this);
        }
        return photoPicker;
    }

    /**
     * Runs before onCreate, so family reflects the cache at construction time.
     */
    public PhotoWallActivity() {
        this.family = CurrentFamilyCache.getCurrentFamily();
        this.photoWallService = (TaskRunner) ApiServerProvider.ApiClientFactory.getInstance().getServer(
                ApiServerProvider.ServerType.CHCARE_PHOTOWALL_SERVER);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        // 注册接收离线消息监听器
        MessageReceiver.getInstance().register(this);

        /** 初始化事件 **/
        initListeners();

        // Online, the server list is requested with op 40005 for LoadPhotosCallback; offline, the
        // database copy is shown and pull-to-refresh is limited to manual refresh.
        if (NetworkUtil.isAvailable(this)) {
            loadPhotos(40005);
        } else {
            loadLocalPhotos();
            photoScrollView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
        }

    }

    private void initListeners() {

        saveButton.setOnClickListener(this);
        deleteAllButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        addPhotoImage.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        cancelAllButton.setOnClickListener(this);
        titleText.setOnClickListener(this);

        selectAllButton.setTextColor(getResources().getColorStateList(
                R.color.button_text));
        cancelAllButton.setTextColor(getResources().getColorStateList(
                R.color.button_text));

        // Browsing state: only the add button shows, while cancel and select-all stay hidden.
        setButtonVisibility(View.VISIBLE, View.GONE, View.GONE);

        // 初始化用户相册数据
        photoScrollView.setMessageTargets(PhotoWallHandler.CLICK, PhotoWallHandler.LONG_CLICK, handler);
        // Cached for onAddPhoto and cacheAppConfigPhotos, which re-fetch it if it is still null.
        userAppConfig = CurrentFamilyCache.getAppConfig();

        try {
            photoScrollView.setOnRefreshListener(new RefreshListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTitle(int id) {
        // A zero ID restores the photo-wall title; any other ID blanks the title text.
        if (id == 0) {
            titleText.setText(R.string.photo_wall);
        } else {
            titleText.setText("");
        }
    }

    /**
     * Arguments are View visibility constants applied in order to the add image, the cancel button
     * and the select-all button.
     */
    public void setButtonVisibility(int add, int cancel, int select) {
        addPhotoImage.setVisibility(add);
        cancelAllButton.setVisibility(cancel);
        selectAllButton.setVisibility(select);
    }

    final void loadPhotos(int op) {
        try {
            // With no current family nothing is requested and no loading dialog appears.
            if (family != null) {
                // 获取相册列表的时候显示进度条
                showLoadingDialog();

                int fid = family.getID();
                photoWallService.getFamilyPhotos(fid, new LoadPhotosCallback(this,
                        op));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deletePhoto(int photoId) {
        // 向服务器发送删除请求前显示进度条
        showLoadingDialog();
        // The loading dialog is shown first, and the callback is given the activity together with
        // the photo ID.
        photoWallService.deletePhoto(photoId, new DeletePhotoCallback(
                this, photoId));
    }

    /**
     * Removes the first cached entry with this ID from both the database and the cached list, then
     * stores the list back; for example, IDs [7, 9, 12] with 9 give [7, 12]. Any exception,
     * including one from a null list, is printed and not rethrown.
     */
    final void removePhotoById(int photoId) {

        try {
            UserAppConfig config = CurrentFamilyCache.getAppConfig();
            List<PhotoView> picutureList = config.getPhotoViewList();
            for (int i = 0; i < picutureList.size(); i++) {
                if (photoId == picutureList.get(i).getID()) {
                    getDbManager().delete(picutureList.get(i));
                    picutureList.remove(picutureList.get(i));
                    CurrentFamilyCache.getAppConfig().setPhotoViewList(
                            picutureList);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void handleRefreshResult(ResponseBean<?> response) {
        try {
            // Unchecked: the response data is assumed to be a list of PhotoView.
            List<PhotoView> list = (List<PhotoView>) response.getData();
            List<PhotoView> photoViewList = CurrentFamilyCache.getAppConfig().getPhotoViewList();
            /**
             * 2、重新加载相册
             * */
            int photoListSize = list.size();
            int photoViewlistSize = photoViewList.size();
            // Equal nonzero lengths with matching last IDs count as unchanged and skip the sync;
            // for example, server [3, 5, 8] against cached [3, 5, 8] returns early, while [3, 5,
            // 9], or two empty lists, go on to a full sync.
            if ((photoListSize == photoViewlistSize) && photoListSize != 0
                    && photoViewlistSize != 0
                    && (list.get(photoListSize - 1).getID() == photoViewList
                    .get(photoViewlistSize - 1).getID())) {

                photoScrollView.onRefreshComplete();
                return;
            }

            // The database is reconciled first, then the server list replaces the cached one, and
            // the view is redrawn from the cache so it matches what the other photo screens read.
            syncPhotos(list);
            cacheAppConfigPhotos(list);
            photoScrollView.updateData(CurrentFamilyCache.getAppConfig().getPhotoViewList(), null, false, true);
            photoScrollView.onRefreshComplete();

        } catch (Exception e) {
            // Any failure, such as a null cached list, still ends the refresh indicator before the
            // update-failed toast.
            e.printStackTrace();
            photoScrollView.onRefreshComplete();
            showToast(R.string.update_failed);
        }
    }

    /**
     * Reconciles the current family's database rows with the server list by ID: server photos
     * missing locally are saved, then local rows absent from the server are deleted. With no
     * current family it returns without touching the database.
     */
    private void syncPhotos(List<PhotoView> serverPhotoViewList) {
        boolean flag = false;
        List<PhotoView> localPhotoViewList = null;
        family = CurrentFamilyCache.getCurrentFamily();
        if (family != null) {

            int UserFid = family.getID();
            // The selection string matches rows by the family ID column; for example, family 12
            // gives "FID=12".
            String name = "FID=" + UserFid;
            localPhotoViewList = getDbManager().query(PhotoView.class, true,
                    name, null, null, null, null);
        } else {
            return;
        }

        // loop check serverPhotoViewList
        // 加入数据库
        Logger.logDebug(logTag, "before--localList.size()=["
                + localPhotoViewList.size() + "]" + "list.size()=["
                + serverPhotoViewList.size() + "]");
        for (PhotoView serverPhotoView : serverPhotoViewList) {

            // Tagging each server photo with the family ID lets saved rows match the FID query
            // above and the one in loadLocalPhotos.
            serverPhotoView.setFID(family.getID());

            // 比较
            if (localPhotoViewList != null) {
                // The search runs against the snapshot taken before the loop, so rows saved during
                // this loop are not compared.
                for (PhotoView localPhotoView : localPhotoViewList) {

                    if (localPhotoView.getID() == serverPhotoView.getID()) {
                        flag = true;
                        break;
                    }
                }
            }

            // 不存在，则加入数据库
            if (!flag) {
                // A failed save is logged and the loop moves on to the next photo.
                try {
                    // 加入数据库
                    getDbManager().save(serverPhotoView);
                    Logger.logDebug(logTag, "save to database success!!");
                } catch (Exception e) {
                    Logger.logError(logTag,
                            "save to database Exception!!");
                    e.printStackTrace();
                }
            }
            // flag重新设置为false;
            flag = false;
        }

        // 获取现在的数据库的数据量
        if (family != null) {

            int UserFid = family.getID();
            String name = "FID=" + UserFid;
            // Re-queried so the delete pass sees the rows just saved.
            localPhotoViewList = getDbManager().query(PhotoView.class, true,
                    name, null, null, null, null);
        }
        Logger.logDebug(logTag, "after--localList.size()=["
                + localPhotoViewList.size() + "]" + "list.size()=["
                + serverPhotoViewList.size() + "]");

        // 数据库的数量 > 服务器端的图片
        if ((localPhotoViewList != null)
                && (localPhotoViewList.size() > serverPhotoViewList.size())) {
            for (PhotoView localPhotoView : localPhotoViewList) {
                boolean isExitFlag = false;
                for (PhotoView serverPhotoView : serverPhotoViewList) {
                    if (localPhotoView.getID() == serverPhotoView.getID()) {
                        isExitFlag = true;
                    }
                }
                // 存在,则什么也不做
                // 不存在， 则本地删除
                if (!isExitFlag) {
                    // A failed delete is logged and the remaining rows are still checked.
                    try {
                        // 从数据库中删除该项
                        getDbManager().delete(localPhotoView);
                        Logger.logDebug(logTag,
                                "delete to database success!!");
                    } catch (Exception e) {
                        Logger.logDebug(logTag,
                                "delete to database Exception!!");
                        e.printStackTrace();
                    }

                }

            }
        }
    }

    /**
     * Shows the database copy for the current family and caches it in the app config. It returns
     * false when there is no current family or the query gives null, and true otherwise.
     */
    boolean loadLocalPhotos() {
        boolean flag = true;
        List<PhotoView> localPhotoViewList = null;
        Family family = CurrentFamilyCache.getCurrentFamily();

        if (family != null) {
            int UserFid = family.getID();
            String name = "FID=" + UserFid;

            localPhotoViewList = getDbManager().query(PhotoView.class, true,
                    name, null, null, null, null);
            if (localPhotoViewList != null) {
                // add to userAppConfig
                cacheAppConfigPhotos(localPhotoViewList);

                Logger.logDebug(logTag, "local photoViewList size="
                        + localPhotoViewList.size());
                photoScrollView.updateData(localPhotoViewList, null, false, true);
                photoScrollView.onRefreshComplete();
            } else {
                Logger.logDebug(logTag, "local photoViewList is null!!!!");
                photoScrollView.onRefreshComplete();
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Stores the given list as the cached photo list; when no app config can be found, the call
     * does nothing.
     */
    private void cacheAppConfigPhotos(List<PhotoView> serverPhotoViewList) {
        if (userAppConfig == null) {
            userAppConfig = CurrentFamilyCache.getAppConfig();
        }
        if (userAppConfig != null) {
            userAppConfig.setPhotoViewList(serverPhotoViewList);
        }

    }

    /**
     * 19001 carries a path in "select_pic_list"; 19002 is the camera's file. Either one opens
     * UploadPhotoActivity for 40001, and 40001 adds the uploaded photo to the wall.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Cancelled or failed results are ignored entirely.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 19001:
                    case 19002:
                        // 选择完本地图片，进行上传
                        if (requestCode == 19001) {
                            // A missing "select_pic_list" makes this throw. The catch
                            // below absorbs it, and no toast is shown.
                            String filepath = data.getStringArrayListExtra("select_pic_list").get(0);
                            photoFile = new File(filepath);
                        }
                        else {
                            // The camera path comes from the URI the picker created for the
                            // capture.
                            photoFile = new File(getPhotoPicker().getCameraUri().getPath());
                        }

                        // A path that does not point to an existing file shows the upload-failed
                        // toast instead of opening the upload screen.
                        if (photoFile != null && photoFile.exists()) {

                            Intent intent = new Intent(PhotoWallActivity.this,
                                    UploadPhotoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("photo_file", photoFile.getPath());
                            intent.putExtras(bundle);
                            launchForResult(intent, 40001);

                        } else {
                            showToast(R.string.upload_failed);
                        }
                        break;
                    case 40001: // 上传完毕后显示图片

                        int photoId = data.getIntExtra("photo_id", 0);
                        String photoFileLocal = data.getStringExtra("photo_file");
                        // The wall is redrawn from the cached app-config list rather than from the
                        // returned extras.
                        photoScrollView.updateData(CurrentFamilyCache.getAppConfig().getPhotoViewList(), null, false, true);
                        break;

                    case 40004:
                        if (data != null) {
                            boolean deleteFlag = data.getBooleanExtra(
                                    "haveDelete", false);
                            // The wall is redrawn only when the returned intent reports a
                            // deletion; otherwise the 40004 result leaves the view as it is.
                            if (deleteFlag) {
                                photoScrollView.updateData(CurrentFamilyCache.getAppConfig().getPhotoViewList(), null, false, true);
                            }
                        }
                    default:
                        break;
                }
                // Runs for every successful result, including request codes that no case handles.
                photoScrollView.onRefreshComplete();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The handler writes its own state into the same bundle that onRestoreInstanceState later
        // passes back to it.
        handler.saveState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handler.restoreState(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        // 注销离线消息监听器
        MessageReceiver.getInstance().unregister(this);
        // Pairs with the registration in onInit and runs before the base class teardown.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                handleBack();
                break;
            case R.id.add_photo:
                onAddPhoto();
                break;
            case R.id.select_all:
                selectAll();
                break;
            case R.id.cancel_all:
                cancelSelection();
                break;
            case R.id.save_to_phone:
                handler.saveToPhone();
                break;
            case R.id.delete_all_photo:
                handler.deleteSelected();
                break;

        }
    }

    private void onAddPhoto() {
        if (userAppConfig == null) {
            userAppConfig = CurrentFamilyCache.getAppConfig();
        }

        List<PhotoView> userPictureList = userAppConfig
                .getPhotoViewList();
        if (userPictureList != null) {
            // The wall holds at most 18 photos: with 17 the picker opens, and with 18 or more the
            // limit toast shows. A null list opens nothing.
            if (userPictureList.size() >= 18) {
                showToast(R.string.upload_photo_max_error);
                return;
            }
            getPhotoPicker().showPopup();
        }
    }

    private void handleBack() {
        // A visible delete bar means selection mode, so back leaves that mode instead of closing
        // the screen.
        if (deleteLayout.isShown()) {
            handler.exitSelectionMode();
        } else {
            finish();
        }
    }

    private void cancelSelection() {
        handler.deselectAll();
    }

    private void selectAll() {
        handler.selectAll();

    }

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same path as the on-screen back button.
        handleBack();
    }

    @Override
    public void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> messagesMap) {
        try {
            // Only the photo-wall route is read; other entries in the map are ignored.
            List<OfflineMessageBean<?>> messages = messagesMap.get(MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER);

            if (EmptyUtils.isEmptyCollection(messages)) {
                return;
            }
            // 轮询列表
            for (OfflineMessageBean<?> messageBean : messages) {
                switch (messageBean.getType()) {
                    // Type 201 triggers a direct fetch of the family's photos, and each such
                    // message in the batch fetches again.
                    case 201:
                        // Handle message type 201
                        if (family != null) {
                            ResponseBean<?> responseBean = photoWallService.getPhotos(family.getID());

                            // The response is handed to handler with what 40007 instead of being
                            // applied here.
                            Message msg = Message.obtain();
                            msg.obj = responseBean;
                            msg.what = 40007;
                            handler.sendMessage(msg);
                            break;
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This must name the same route that handleMessages reads; other routes are never delivered
     * here.
     */
    @Override
    public MessageType[] getMsgType() {
        MessageType[] routers = new MessageType[]{MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER};
        return routers;
    }

}
