/*
 * Shows the current family's members and bound function phones as markers on a map, and lets the
 * user select one either by tapping its marker or from the bottom slide list. Members are loaded
 * synchronously and function phones asynchronously into userMap, which is keyed by chat id; a
 * function phone's chat id is "F" followed by its device id. Position results from the location
 * API, the function-phone API and LocationUploader are all posted to one Handler, whose
 * handleMessage fills locationCache, draws markers and clears pendingRequests. The info window
 * adapter reads locationCache when a window is drawn, and if no entry is cached and none is
 * pending for that chat id, it starts a request for it. Cached positions also feed the share,
 * nearby search, footprint and navigation screens.
 */
package com.syvovio.activity.where;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FPhoneApi;
import cn.syvovio.chcare.core.webapi.async.LocationApi;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncCurPosView;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncPhoneView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.where.map.BaseMapActivity;
import com.syvovio.activity.where.route.WherePoiSearchActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ScrollArrowLayout;
import com.syvovio.activity.widget.ShareHelper;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.task.receiver.LocationUploader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Map screen that acts as the listener for header clicks and, through WhereActionListener, for the
 * settings, family number, footprint and navigate actions raised by the info panels.
 */
public class GoWhereActivity extends BaseMapActivity implements View.OnClickListener, WhereActionListener {

    // 标题栏
    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;

    // 功能机添加界面
    @ViewInject(id = R.id.add_function_phone)
    private FunctionPhoneAddView addFuncView;

    // 底部成员界面
    @ViewInject(id = R.id.slideview)
    private GoUserSlideView bottomSlide;

    /**
     * Share helper; the saved-state, new-intent and activity-result callbacks forward to it, and
     * onDestroy releases it.
     */
    private ShareHelper infoPanel;

    // 终端信息界面
    private WhereInfoPanel bigDeviceView;
    /**
     * Info panel for function phones. It is rebuilt in showFuncInfoWindow and read back by
     * onFootprint for the position and address last shown.
     */
    private WhereFuncPanel funcDeviceView;
    // 终端信息
    private Map<String, Object> locationCache;
    /**
     * Chat id to User, holding copies built by addMember and toUser. Member keys are decimal user
     * ids and function phone keys start with "F".
     */
    private Map<String, User> userMap;

    // select list 选中的marker
    private Marker selectedMarker;
    // chatId -> marker
    private Map<String, Marker> markerMap;

    /**
     * Set from the current user in initData; its decimal string is the key for this user's own
     * entries in locationCache and markerMap.
     */
    private int myUserId;

    /**
     * Created once in initMessageHandler at the end of initViews and handed to LocationUploader;
     * every API callback posts its results here.
     */
    private Handler handler;

    // handler msg ids
    private final int msgUpdateInfoWindow = 108002;
    /**
     * Carries a FuncCurPosView from requestFunctionPosition.
     */
    private final int msgFuncPosition = 108003;
    /**
     * Carries a single Location from requestLocation.
     */
    private final int msgLocation = 108004;
    /**
     * Carries the ArrayList<Location> returned by requestFamilyLocations.
     */
    private final int msgRequestDone = 108006;
    /**
     * Carries the chat id whose request has finished, so it can be taken out of pendingRequests.
     */
    private final int msgLocationList = 108005;
    /**
     * Request code for the function phone settings screen. The code one above it (10811) is read
     * in onActivityResult as a returned phone number for addFuncView.
     */
    private final int REQUEST_EDIT_FUNC = 10810;

    /**
     * Pattern used by DateUtils2 to format a location's time as year/month/day and a 24-hour
     * hour:minute.
     */
    private final String timeFormat = "yyyy/MM/dd HH:mm";
    /**
     * Prefix that marks function phone chat ids; device 42 becomes "F42". isFuncId tests for the
     * literal 'F' instead of reading this field.
     */
    private final String funcPrefix = "F";

    /**
     * Both clients come from the shared factory and are chosen by server type.
     */
    private LocationApi locationApi = (LocationApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_LOCATION_SERVER);
    private FPhoneApi funcPhoneApi = (FPhoneApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_FUNCPHONE_SERVER);
    private final String tag = "GoWhere";

    // 当前也可以使用这个list标记当前User的chatId是否在加载位置信息
    private LinkedList<String> pendingRequests = new LinkedList<String>();
    /**
     * Starts at -1. Each own-position message (108001) raises it while it is at most 0, so the
     * first fix takes it to 0 and the second to 1, where it then stays. Only while it is still at
     * most 0 does showMarker recentre the camera, and only at exactly 0 is the own marker shown
     * selected.
     */
    private int firstLoadCount = -1;

    /**
     * initData must run before initViews: it creates the maps that the slide list and listeners
     * read, and it starts the member and function phone loads.
     */
    @Override
    protected void onInit(Bundle savedInstanceState) {
        // The base class is given the first chance to set up the map before this screen uses aMap
        // and markerManager.
        super.onInit(savedInstanceState);
        initData();
        initViews();
    }

    @Override
    protected int getLayoutId() {
        // Supplies the base class with the layout to inflate.
        return R.layout.go_where_activity;
    }

    @Override
    protected int getMapViewId() {
        // Id of the map view inside that layout.
        return R.id.go_where_map_view;
    }

    @Override
    protected AMap.OnMarkerClickListener getMarkerClickListener() {
        return new AMap.OnMarkerClickListener() {

            // 标记点击事件监听, 处理选中逻辑
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The marker title is the chat id given to it in showMarker; it is the key into
                // userMap, locationCache and markerMap.
                String sign = marker.getTitle();
                if (sign != null && !"".equals(sign)) {
                    // 点击事件直接触发的是目标提示, selectMarker控制已选中的目标
                    // 如果selectMarker为空, 不做任何操作
                    if (selectedMarker != null) {
                        // 只改变marker和infowindow
                        // 点击的不是当前 selectMarker, 移除选中图标, 设置当前为选中
                        if (!selectedMarker.getTitle().equals(sign)) {
                            // Selection moves from the old marker to the tapped one. The old
                            // marker goes back to the normal icon, so at most one marker shows the
                            // large icon.
                            selectedMarker.setIcon(markerManager.getNormalIcon());
                            marker.setIcon(markerManager.getLargeIcon());
                            marker.setTitle(sign);
                            selectedMarker = marker;
                        } else {
                            // 还是当前selectMarker, 判断提示框有没有显示
                            // 没有显示, 先更新标记点, 再显示提示
                            // 显示就不做处理
                            if (!selectedMarker.isInfoWindowShown()) {
                                selectedMarker.setIcon(markerManager.getLargeIcon());
                                selectedMarker.showInfoWindow();
                            }
                        }
                    }
                }
                // 返回false,则默认还会有弹出事件
                return false;
            }
        };
    }

    @Override
    protected AMap.InfoWindowAdapter getInfoWindowAdapter() {
        // 标记的提示框加载器
        return new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here makes the map use its default window frame and call
                // getInfoContents for the body.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Stays null when nothing is cached, so no content view is shown on this call; the
                // result of any request it starts only reaches the cache through the Handler.
                View infoView = null;

                try {
                    String chatId = marker.getTitle();
                    // The cached value's type depends on the chat id: Location for members and
                    // FuncCurPosView for function phones.
                    User user = userMap.get(chatId);
                    // 加载提示信息, 优先从locationCache取, 取不到再看有没有请求过.
                    Object location = locationCache.get(chatId);
                    boolean isFuncMarker = isFuncId(chatId);
                    if (location == null) {
                        // An entry in pendingRequests means a request for this chat id is already
                        // in flight, so another is not sent.
                        if (pendingRequests.contains(chatId)) {
                            // do nothing just wait
                        } else if (isFuncMarker) {
                            // request function phone location info
                            requestFunctionPosition(Long.valueOf(user.getSign()));
                        } else {
                            requestLocation(user.getID());
                        }
                    } else {
                        if (isFuncMarker) {
                            FuncCurPosView funPosition = (FuncCurPosView) location;
                            infoView = showFuncInfoWindow(funPosition, chatId);
                        } else {
                            Location loc = (Location) location;
                            infoView = buildInfoWindow(loc);
                        }
                    }
                } catch (Exception e) {
                    // Any exception during lookup or building is logged, and null is returned.
                    Logger.logError(this, e.getMessage());
                }
                return infoView;
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoPanel != null){
            infoPanel.handleWeiboIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (infoPanel != null){
            infoPanel.handleWeiboResponse(intent);
        }
    }

    /**
     * Creates the maps before the loads start, because loadFunctionPhones' callback and the
     * Handler write into them.
     */
    private void initData() {
        // myUserId comes from the current user and is used to find this user in the cache and in
        // the list.
        User user = CurrentFamilyCache.getCurrentUser();
        myUserId = user.getID();
        userMap = new HashMap<String, User>();
        locationCache = new HashMap<String, Object>();
        markerMap = new HashMap<String, Marker>();

        // load all info
        loadFunctionPhones();
        loadFamilyMembers();
        infoPanel = new ShareHelper(this);
    }

    /**
     * Setup runs inside one try block, so an exception is logged and every step after it is
     * skipped, including creation of the Handler.
     */
    private void initViews() {
        try {
            markerManager.setEnabled(false);

            titleLayout.getmBtnBack().setOnClickListener(this);
            titleLayout.getmBtnRt().setOnClickListener(this);
            titleLayout.getmBtnRt().setBackgroundResource(R.drawable.location_search);
            titleLayout.getmBtnRt().setText(R.string.search);
            titleLayout.getmBtnRt().setVisibility(View.VISIBLE);

			titleLayout.getmTitleView().setText(R.string.local);

            addFuncView.setActivity(this);

            // footer slide list item click listener定义
            bottomSlide.setItemClickListner(new ScrollArrowLayout.ItemClickCallback() {
                @Override
                public void onSelected(Object arg0) {
                    // The selected item's string form is used as the chat id key into markerMap
                    // and locationCache.
                    String sign = arg0.toString();
                    // 当前要切换到的目标标记点
                    Marker marker = markerMap.get(sign);
                    // 没有定位的功能机没有marker, 还有可能连label也没有...
                    if (marker != null) {
                        String markerSign = marker.getTitle();
                        if (selectedMarker != null) {
                            // 点击的slide list不是当前 selectMarker, 移除选中图标, 设置当前为选中
                            if (!selectedMarker.getTitle().equals(markerSign)) {
                                selectedMarker.setIcon(markerManager.getNormalIcon());
                                marker.setIcon(markerManager.getLargeIcon());
                                marker.setTitle(markerSign);
                                selectedMarker = marker;
                            } else {
                                // 点击slide list的是当前selectMarker, 看当前selectMarker是否显示提示框
                                // 显示的话就什么也不做
                                // 没显示, 先更新标记点图标, 按下面的逻辑进行提示框显示
                                if (selectedMarker.isInfoWindowShown()) {
                                    // The current selection already shows its window, so nothing
                                    // changes.
                                    return;
                                } else {
                                    selectedMarker.setIcon(markerManager.getLargeIcon());
                                }
                            }
                        }

                        // The cached position is applied to the marker before the camera moves, so
                        // both show the same point.
                        Object locObj = locationCache.get(sign);
                        LatLng latLng;
                        //location 有可能为NULL
                        if (isFuncId(marker.getTitle())) {
                            FuncCurPosView requestModel = (FuncCurPosView) locObj;
                            Location location = toLocation(requestModel);
                            latLng = new LatLng(location.getLat(), location.getLng());
                        } else {
                            Location location = (Location) locObj;
                            latLng = new LatLng(location.getLat(), location.getLng());
                        }
                        marker.setPosition(latLng);
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                        marker.showInfoWindow();

                    } else if (selectedMarker != null) {
                        selectedMarker.setIcon(markerManager.getNormalIcon());
                        selectedMarker.hideInfoWindow();
                    }
                }
            });

            // With false, the list is filled even while it is still empty; later loads pass true.
            refreshSlideList(false);
            //create Handler
            initMessageHandler();
        } catch (Exception e) {
            Logger.logError(tag, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share helper sees every result before the result code is checked.
        super.onActivityResult(requestCode, resultCode, data);
        infoPanel.onTencentResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; a cancel leaves labels and the list unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_EDIT_FUNC) {
                // update function marker label
                long lastOper = data.getLongExtra("devID", 0);
                String nickName = (String) data.getCharSequenceExtra("name");
                String delLabel = (String) data.getCharSequenceExtra("deletFlag");
                String funcId = toFuncChatId(lastOper);
                User funcUser = userMap.get(funcId);
                if (funcUser != null) {
                    if ("delete".equals(delLabel)) {
                        // Removing through values() deletes the map entry whose value is this
                        // User. Its marker and cached position stay in place.
                        userMap.values().remove(funcUser);
                        refreshSlideList(true);
                    } else if (!"".equals(nickName)) {
                        funcUser.setNickName(nickName);
                        userMap.put(funcId, funcUser);
                        refreshSlideList(true);
                    }
                }
            } else if (requestCode == REQUEST_EDIT_FUNC + 1) {
                if (data != null) {
                    String num = data.getStringExtra("number");
                    addFuncView.setPhoneNumber(num);
                }
            }
        }
    }

    /**
     * 网络请求部分
     */
    private void requestFunctionPosition(long funcId) {
        // Marks the chat id as pending before the async call so getInfoContents does not send a
        // second request. LinkedList.add accepts duplicates and remove takes out only the first,
        // so each add is matched by one msgLocationList message.
        final String chatId = toFuncChatId(funcId);
        pendingRequests.add(chatId);
        showLoadingDialog();
        // Only the device id is built from this code; the second argument is passed through
        // unchanged.
        funcPhoneApi.getBindFPhonePositionAsync(funcId,1,new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> data, ApiRequest caller) {
                // A state of 0 or more counts as success; a null payload still ends the request
                // without posting a position.
                if (data.getState() >= 0) {
                    FuncCurPosView requestModel = (FuncCurPosView) data.getData();
                    if(requestModel != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = msgFuncPosition;
                        msg.obj = requestModel;
                        handler.sendMessage(msg);
                    }
                }

                // remove from pending requests
                Message msg = Message.obtain();
                msg.what = msgLocationList;
                msg.obj = chatId;
                handler.sendMessage(msg);
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * Requests one member's position. The pending and result steps follow the same order as
     * requestFunctionPosition, with the member's decimal id as the chat id.
     */
    private void requestLocation(int userId) {
        final String chatId = String.valueOf(userId);
        pendingRequests.add(chatId);
        showLoadingDialog();
        locationApi.getLocation(userId, new ResponseHandler<Void>() {

            @Override
            public Void parseResponse(ResponseBean<?> data, ApiRequest caller) {
                try {
                    // The payload is used either when the state is successful and data is present,
                    // or when the response reports isLocData.
                    if ((data.getState() >= 0 && data.getData() != null) || data.isLocData()) {
                        Location location = (Location) data.getData();
                        Message msg = Message.obtain();
                        msg.what = msgLocation;
                        msg.obj = location;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                //hand to handler
                Message msg = handler.obtainMessage();
                msg.what = msgLocationList;
                msg.obj = chatId;
                handler.sendMessage(msg);
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * Fetches all family positions in a single call made with the owner's id. No chat ids are
     * marked as pending here, so an info window opened before the result arrives can still start
     * its own request.
     */
    private void requestFamilyLocations(int ownerId) {
        showLoadingDialog();
        locationApi.getLocationList(ownerId, new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> data, ApiRequest caller) {
                try {
                    if ((data.getState() >= 0 && data.getData() != null) || data.isLocData()) {
                        // The list is handed to msgRequestDone, where each entry is cached and
                        // only the valid ones are drawn.
                        ArrayList<Location> locationList = (ArrayList<Location>) data.getData();
                        //send to handler msg to update
                        Message msg = Message.obtain();
                        msg.what = msgRequestDone;
                        msg.obj = locationList;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * Turns a function phone position into a Location keyed by its "F" chat id, so it can share
     * code with member positions. The address is left unset and null input gives null output.
     */
    private Location toLocation(FuncCurPosView requestModel) {
        Location funLoc = null;
        if (requestModel != null) {
            funLoc = new Location();
            funLoc.setLat(requestModel.getLat());
            funLoc.setLng(requestModel.getLng());
            funLoc.setUserID(toFuncChatId(requestModel.getDevId()));
        }

        return funLoc;
    }

    /**
     * If the family cache is null or empty, only the current user is added and no list request is
     * made; this user's own position then comes from LocationUploader messages.
     */
    private void loadFamilyMembers() {
        Collection<FamilyMemberInfo> familyList = CurrentFamilyCache.getFamilyMembers().values();
        if (familyList == null || familyList.isEmpty()) {
            User me = CurrentFamilyCache.getCurrentUser();
            // add self
            addMember(me, me.getNickName() == null ? me.getName() : me.getNickName());
        } else {
            int ownerId = CurrentFamilyCache.getOwner().getID();
            for (FamilyMemberInfo familyMember : familyList) {
                addMember(familyMember.getUserInfo(), familyMember.getMemberName());
            }

            // Sent only after every member is in userMap, so buildInfoWindow can find each user by
            // the ids in the reply.
            requestFamilyLocations(ownerId);
        }
    }

    /**
     * Builds a separate User holding only the fields this screen uses. The chat id is the decimal
     * id, for example 15 becomes "15", which matches Location.getUserID keys.
     */
    private void addMember(User u, String nickName) {
        User user = new User();
        user.setID(u.getID());
        user.setChatID(String.valueOf(u.getID()));
        user.setNickName(nickName);
        user.setGender(u.isGender());
        user.setPhotoUrl(u.getPhotoUrl());
        userMap.put(user.getChatID(), user);
    }

    /**
     * Each bound phone is added to userMap and has its own position request. The list is refreshed
     * once after the loop, and refreshSlideList(true) skips the refresh if the list is still
     * empty.
     */
    private void loadFunctionPhones() {
        showLoadingDialog();

        funcPhoneApi.getAllBindFPhonesAsync(new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> data, ApiRequest caller) {
                // A null response or a negative state is only logged, and no phones are added.
                if (data == null || data.getState() < 0) {
                    Logger.logInfo(tag, "net err");
                } else {
                    List<FuncPhoneView> list = (List<FuncPhoneView>) data.getData();
                    if (list.size() != 0) {
                        for (FuncPhoneView func : list) {
                            User funcUser = toUser(func);
                            if (funcUser != null) {
                                userMap.put(funcUser.getChatID(), funcUser);
                                requestFunctionPosition(Long.valueOf(func.getId()));
                            }
                        }
                        refreshSlideList(true);
                        Logger.logInfo(tag, "功能机有: " + list.size() + " 个");
                    } else
                        Logger.logInfo(tag, "无绑定的功能机");
                }
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * Opens the upload frequency screen and passes the current user's account name as "username".
     */
    public void openUploadFrequency() {
        User me = CurrentFamilyCache.getCurrentUser();
        String oldName = me.getName();

        Bundle bundle = new Bundle();
        bundle.putString("username", oldName);
        openActivity(R.string.activity_id_uploadfrequence, bundle);
    }

    // 分享
    public void showSelfAddress() {
        Object obj = locationCache.get(String.valueOf(myUserId));
        if (obj != null) {
            Location location = (Location) obj;
            if(location.getAddr() != null && !"".equals(location.getAddr())) {
                infoPanel.setShareText(getResources().getString(R.string.little_life) + location.getAddr());
                infoPanel.setLocation(location.getLng(), location.getLat(),location.getAddr());
                infoPanel.setHasAddress(true);
                infoPanel.setUseWebpage(true);
                infoPanel.showPopup();
            }
        }
    }

    /**
     * Rebuilds the slide list from userMap. With forceRefresh true, a list that currently has no
     * content is left as it is; with false, it is filled whenever userMap has entries.
     */
    private void refreshSlideList(boolean forceRefresh) {
        if (bottomSlide != null) {
            // 强制刷新时, 列表还没有内容就不刷新
            if (bottomSlide.getContentCount() == 0 && forceRefresh) {
                // do nothing
            } else {
                if (userMap != null && !userMap.isEmpty()) {
                    // 把自己放在第一个
                    List<User> list = new ArrayList<User>();
                    for (User u : userMap.values()) {
                        if (myUserId == u.getID() && myUserId != 0)
                            list.add(0, u);
                        else
                            list.add(u);
                    }

                    bottomSlide.setContent(list);
                }
            }
        }
    }

    /**
     * Handler() with no arguments binds to the looper of the calling thread, so handleMessage runs
     * there and can update the views.
     */
    private void initMessageHandler() {
        // 更新GUI, 使用Handler, 不在一个拥有这个looper的线程里更新不了
        if (handler == null)
            handler = createHandler();
        startTask();
    }

    /**
     * Stops scheduled locating first, then detaches the Handler so no further fixes are posted to
     * it.
     */
    public void stopTask() {
        LocationUploader.getInstance().scheduleLocating(false);
        LocationUploader.getInstance().detachOutputHandler();
    }

    /**
     * Attaches the Handler before locating is scheduled, so the first fix has a place to go.
     */
    public void startTask() {
        LocationUploader.getInstance().setOutputHandler(handler);
        LocationUploader.getInstance().scheduleLocating(true);
    }

    // 功能机的InfoWindow
    private View showFuncInfoWindow(FuncCurPosView postModel, String funcId) {
        View infoView = null;
        try {
            Marker marker = markerMap.get(funcId);
            Location location = toLocation(postModel);
            LatLng latLng = new LatLng(location.getLat(), location.getLng());
            if (marker != null) {
                marker.setPosition(latLng);
            }

            if (infoView == null || funcDeviceView == null) {
                infoView = getLayoutInflater().inflate(R.layout.func_device_view, null);
                funcDeviceView = new WhereFuncPanel(this, this);
                funcDeviceView.initControler(infoView);
            }

            funcDeviceView.updatePosition(postModel);
        } catch (Exception e) {
            infoView = null;
            e.printStackTrace();
        }

        return infoView;
    }

    //显示地图标注点
    private void showMarker(Location location, boolean selected) {
        try {
            if (isLocationValid(location)) {
                Marker selectMarker = markerMap.get(location.getUserID());
                // 打点标注
                double lat = location.getLat();
                double lng = location.getLng();
                LatLng curPos = new LatLng(lat, lng);
                if (selectMarker == null) {
                    selectMarker = markerManager.addMarker(new MarkerOptions()
                            .position(curPos).anchor(0.5f, 1f)
                            .title(location.getUserID())
                            .icon(markerManager.getNormalIcon())
                            .draggable(false));
                } else {
                    selectMarker.setPosition(curPos);
                }

                if (selected) {
                    selectMarker.setIcon(markerManager.getLargeIcon());
                    selectedMarker = selectMarker;
                    // The camera is centred at zoom 16 only before the second own-position fix
                    // (see firstLoadCount).
                    if (firstLoadCount <= 0)
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curPos, 16));
                    selectMarker.showInfoWindow();
                }
                // The entry is stored on every call, including when an existing marker was only
                // moved, so markerMap always holds the latest marker for the id.
                markerMap.put(location.getUserID(), selectMarker);
            }
        } catch (Exception e) {
            Logger.logError(tag, e.getMessage());
        }
    }

    // 显示普通用户的mark的提示信息
    private View buildInfoWindow(Location location) {
        View infoView = null;
        try {
            if (location != null && isLocationValid(location)) {
                User user = userMap.get(location.getUserID());
                // 用户数据缺失, 可能是延迟了
                if (user == null)
                    return null;
                String chatId = location.getUserID();
                // infoView is always null at this point, so the layout and panel are rebuilt each
                // time and bigDeviceView always refers to the latest one.
                if (infoView == null || bigDeviceView == null) {
                    infoView = getLayoutInflater().inflate(R.layout.device_view_big, null);
                    bigDeviceView = new WhereInfoPanel(getApplicationContext());
                    bigDeviceView.bindView(infoView, chatId);
                    bigDeviceView.setActivity(this);
                }
                // The panel's upper menu is shown only in this user's own window.
                bigDeviceView.setUpperMenuVisible(chatId.equals(String.valueOf(myUserId)));
                // updatePosition
                LatLng curPos = new LatLng(location.getLat(), location.getLng());
                Marker marker = markerMap.get(chatId);
                if (marker != null) {
                    marker.setPosition(curPos);
                }

                String nickName = user.getNickName();
                // The location's current time is formatted with timeFormat to give the last-online
                // text.
                String lastOnlineTime = DateUtils2.formatDate(location.getCurTime(), timeFormat);
                bigDeviceView.setNickname(nickName + getApplicationContext().getString(R.string.str_location));
                bigDeviceView.setLocation(location);
                bigDeviceView.setLastOnline(lastOnlineTime);
                bigDeviceView.setDeviceId(chatId);
            } else {
                infoView = null;
            }
        } catch (Exception e) {
            infoView = null;
            Logger.logError(tag, e.getMessage());
        }

        return infoView;
    }

    @Override
    protected void onDestroy() {
        try {
            if (infoPanel != null)
                //释放资源
                infoPanel.releaseResources();
            markerMap.clear();
            stopTracking();
            bigDeviceView = null;
            funcDeviceView = null;
            infoPanel = null;
        }catch (Exception e){
            Logger.logError(tag,e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The back button closes the screen, and the right header button opens nearby search.
        switch (v.getId()) {
            case R.id.header_btnback:
                finish();
                break;
            case R.id.header_btnrt:
                openPoiSearch();
                break;
            default:
                break;
        }
    }

    // 搜附近
    private void openPoiSearch() {
        Object obj = locationCache.get(String.valueOf(myUserId));
        Location myLocation = (Location) obj;
        Intent intent = new Intent(this, WherePoiSearchActivity.class);

        // a copy of family info
        HashMap<String, User> membersInfo = new HashMap<String, User>();
        for (User u : userMap.values()) {
            Object loc = locationCache.get(u.getChatID());
            Location location = null;
            if (isFuncId(u.getChatID())) {
                FuncCurPosView requestModel = (FuncCurPosView) loc;
                location = toLocation(requestModel);
            } else {
                location = (Location) loc;
            }

            if (location != null) {
                u.setMyLocationAddr(location);
                membersInfo.put(u.getChatID(), u);
            }
        }
        intent.putExtra("location", myLocation);
        intent.putExtra("membersInfo", membersInfo);
        startActivity(intent);
    }

    /**
     * 功能停止
     */
    private void stopTracking() {
        stopTask();
    }

    /**
     * 数据转换部分
     */
    private User toUser(FuncPhoneView funcPhoneView) {
        User user = null;
        if (funcPhoneView != null) {
            user = new User();
            user.setNickName(funcPhoneView.getNickName());
            user.setChatID(toFuncChatId(funcPhoneView.getId()));
            user.setSign(String.valueOf(funcPhoneView.getId()));
        }

        return user;
    }

    private String toFuncChatId(long funcId) {
        return funcPrefix + funcId;
    }

    /**
     * Tests only the first character; member chat ids are decimal numbers, so they never start
     * with 'F'.
     */
    private boolean isFuncId(String chatId) {
        return chatId.charAt(0) == 'F';
    }

    /**
     * A location needs a non-null address and a latitude and longitude that are both non-zero; a
     * point with either coordinate exactly 0 is not drawn.
     */
    private boolean isLocationValid(Location location) {
        return location != null && location.getAddr() != null && location.getLat() != 0 && location.getLng() != 0;
    }

    /**
     * 功能机设置回调
     */
    @Override
    public void onSetting(long arg0) {
        Bundle bundle = new Bundle();
        bundle.putLong("devId", arg0);
        User user = userMap.get(toFuncChatId(arg0));
        bundle.putString("nickName", user != null ? user.getNickName() : "");

        Intent intent = new Intent(this, FucmemberSettingActivity.class);
        intent.putExtras(bundle);

        launchForResult(intent, REQUEST_EDIT_FUNC);
    }

    @Override
    public void onFamilyNumber(long arg0) {
        Bundle bundle = new Bundle();
        bundle.putLong("devId", arg0);
        openActivity(R.string.activity_id_fucmemberphone, bundle);
    }

    // 请求指定成员的位置
    public void requestLocationFor(String userChatId) {
        try {
            if (isFuncId(userChatId)) {
                long funcUserSign = Long.valueOf(userMap.get(userChatId).getSign());
                requestFunctionPosition(funcUserSign);
            } else if (Integer.valueOf(userChatId) != CurrentFamilyCache.getCurrentUser().getID()) {
                requestLocation(Integer.valueOf(userChatId));
            }
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    @Override
    public void onFootprint(String chatId) {
        try {
            Location location = null;
            User who = userMap.get(chatId);
            if (who != null) {
                if (isFuncId(chatId)) {
                    location = toLocation(funcDeviceView.getPosition());
                    location.setAddr(funcDeviceView.getAddressText());
                } else {
                    location = bigDeviceView.getLocation();
                }
                who.setMyLocationAddr(location);
                openActivity(R.string.activity_id_footfind, who);
            }
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }

    }

    // 监听事件，更新当前位置
    private Handler createHandler() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case msgLocationList:
                            String chatId = msg.obj.toString();
                            // Removes one occurrence of the chat id, matching the single add made
                            // when the request started.
                            pendingRequests.remove(chatId);
                            break;

                        case msgLocation:
                            Location newLocation = (Location) msg.obj;
                            locationCache.put(newLocation.getUserID(), newLocation);
                            break;

                        case msgFuncPosition:
                            FuncCurPosView requestModel = (FuncCurPosView) msg.obj;
                            Location funPhoneLoc = toLocation(requestModel);
                            // The user's position is set before the address is cleared; both refer
                            // to the same object, so the user's position also ends up with an
                            // empty address.
                            User fUser = userMap.get(funPhoneLoc.getUserID());
                            fUser.setMyLocationAddr(funPhoneLoc);//设置当前用户的location信息, 用来发到距离查找
                            // toLocation leaves the address null, and isLocationValid rejects a
                            // null address, so this empty string lets function phone positions be
                            // drawn.
                            funPhoneLoc.setAddr("");
                            // The raw FuncCurPosView is cached, not the converted Location;
                            // readers use isFuncId to choose the cast.
                            locationCache.put(funPhoneLoc.getUserID(), requestModel);
                            //创建标注
                            if (isLocationValid(funPhoneLoc))
                                showMarker(funPhoneLoc, false);
                            break;

                        case msgUpdateInfoWindow:
                            Log.i(tag, "Messsage_update_infowindow");
                            break;

                        case msgRequestDone:
                            ArrayList<Location> locationList = (ArrayList<Location>) msg.obj;
                            for (int i = 0; i < locationList.size(); i++) {
                                Location loc = locationList.get(i);
                                // Every entry is cached, even ones that fail the check, so
                                // getInfoContents will not request them again. Only valid entries
                                // get markers, and only this user's own marker is selected.
                                locationCache.put(loc.getUserID(), loc);
                                // 可能返回的位置信息是空的
                                if (String.valueOf(myUserId).equals(loc.getUserID())) {
                                    if (isLocationValid(loc))
                                        showMarker(loc, true);
                                } else if (isLocationValid(loc)) {
                                    showMarker(loc, false);
                                }
                            }
                            break;
                        // 自己的定位信息
                        case 108001:
                            if (firstLoadCount <= 0) {
                                firstLoadCount++;
                            }
                            String marksignId = String.valueOf(myUserId);
                            Location location = (Location) msg.obj;
                            location.setUserID(marksignId);
                            locationCache.put(marksignId, location);

                            // Only the first fix selects this user's marker and opens its window;
                            // later fixes just move the marker.
                            if (firstLoadCount == 0)
                                showMarker(location, true);
                            else
                                showMarker(location, false);
                            break;
                    }
                } catch (Exception e) {
                    Logger.logError(tag, e.getMessage());
                }
            }
        };
    }

    /**
     * 导航回调
     */
    @Override
    public void onNavigate(String chatId) {
        navigateTo(chatId);
    }

    /**
     * Navigation needs this user's own cached Location and the target's; a function phone target
     * is converted from its FuncCurPosView. If either position is missing, nothing happens.
     */
    public void navigateTo(String chatId) {
        Object locObj = locationCache.get(String.valueOf(myUserId));
        Location selfLocation = (Location) locObj;

        Object targetObj = locationCache.get(chatId);
        Location targetLocation = null;
        if (isFuncId(chatId)) {
            FuncCurPosView requestModel = (FuncCurPosView) targetObj;
            targetLocation = toLocation(requestModel);
        } else {
            targetLocation = (Location) targetObj;
        }

        if (selfLocation != null && targetLocation != null)
            MapNavigator.openMapNavigation(this, selfLocation, targetLocation);
    }

}
