/*
 * Shows a family's diary entries in two pager tabs, a list and a photo wall, both filled from the
 * same query responses. onInit calls loadData, which takes the current family's ID, starts a range
 * sync with the server and requests the first page. Each request goes through requestDiaries,
 * whose async callback marks page boundaries in the local table, on the first-page path rereads
 * that table, and hands the result to handleDiaryResponse to fill both fragments and end the
 * refresh indicators. Results from the publish and detail screens, and offline push messages, come
 * back through loadNextPage, deleteDiaries and syncDiaryRange, and view work from other threads is
 * posted to UiMessageHandler. A static set of request keys, shared by every instance, drops a
 * request identical to one still in flight.
 */
package com.syvovio.activity.familydiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;
import cn.syvovio.chcare.core.webapi.util.TaskExecutor;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.PagerSlidingTabStrip;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.service.message.OfflineMessageHandler;
import com.syvovio.service.task.receiver.MessageReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * 家庭日志界面
 * 自定义了DataLoadingActivity实现在查询日志时先查询本地
 * 然后从服务器获取最新的日志
 */
public class FamilyDiaryActivity extends DataLoadingActivity implements View.OnClickListener, View.OnTouchListener,
        OfflineMessageHandler {

    private ViewPager viewPager;
    protected ActivityHeaderLayout headerLayout;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Both fragments are either restored by the fragment manager or created in onInit, and
     * DiaryPagerAdapter returns them for positions 0 and 1.
     */
    private DiaryListFragment diaryListFragment;
    private DiaryImageFragment photoFragment;

    private GestureDetector gestureDetector;

    /**
     * Client for the asynchronous and blocking diary fetches; the synchronous reads in
     * fetchEdgeDiary, loadMore and the updateRange path go through diaryQueryApi instead.
     */
    protected FamilyDiaryAsyncApi diaryApi = (FamilyDiaryAsyncApi) ApiServerProvider.ApiClientFactory.getInstance()
            .getServer(ApiServerProvider.ServerType.CHCARE_FAMILYDIARY_SERVER);
    protected DiaryApi<String> diaryQueryApi = new DiaryApi<String>();

    /**
     * -1 selects the all-family paths in loadNextPage and loadMore, and any value above 0 makes
     * loadFirstPage skip the edge lookup; it also reaches both fragments as "personal_id". Nothing
     * in this class assigns it.
     */
    protected int viewMode = -1;
    /**
     * Created with the no-argument Handler constructor on the thread building the activity, the
     * main thread, so messages posted from worker tasks run there.
     */
    private Handler uiHandler = new UiMessageHandler();
    /**
     * Stays -1 when no current family is cached.
     */
    private int userId = -1;
    /**
     * Keys are "start-end-count", so requests that differ only in check time or direction count as
     * the same; for example requestDiaries(-1, -1, 15, ...) uses "-1--1-15".
     */
    private static volatile Set<String> pendingRequests = new HashSet<String>();

    /**
     * Its length fixes the pager at two pages.
     */
    private final String[] tabTitles = new String[] { "列表", "图片" };

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.coin_activity);
        super.onInit(savedInstanceState);

        // The detector is fed only by touches on the title view, so double-tapping the title
        // scrolls the current tab to the top.
        gestureDetector = new GestureDetector(this, new DoubleTapListener());
        this.viewPager = (ViewPager) this.findViewById(R.id.tab_pager);
        this.headerLayout = (ActivityHeaderLayout) this.findViewById(R.id.title_layt);
        this.tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tab_title);
        this.headerLayout.getmTitleView().setText(R.string.family_diary);
        this.headerLayout.getmTitleView().setOnTouchListener(this);
        this.headerLayout.getmBtnBack().setOnClickListener(this);
        // 发布按钮
        this.headerLayout.getmBtnRt().setBackgroundResource(R.drawable.btn_add_selector);
        this.headerLayout.getmBtnRt().setVisibility(View.VISIBLE);
        this.headerLayout.getmBtnRt().setOnClickListener(this);

        // One Bundle carrying viewMode as "personal_id" is shared by both new fragments; restored
        // fragments keep the arguments they were saved with.
        Bundle args = new Bundle();
        args.putInt("personal_id", this.viewMode);
        // After a recreation the fragment manager has already restored the pages, tagged by pager id
        // and position; the pager's adapter shows those, so they are used in place of new ones.
        diaryListFragment = (DiaryListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":0");
        if (diaryListFragment == null) {
            diaryListFragment = new DiaryListFragment();
            diaryListFragment.setArguments(args);
        }
        photoFragment = (DiaryImageFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":1");
        if (photoFragment == null) {
            photoFragment = new DiaryImageFragment();
            photoFragment.setArguments(args);
        }

        this.viewPager.setAdapter(new DiaryPagerAdapter());
        this.tabStrip.setViewPager(viewPager);
        // A limit of 2 with two pages keeps both fragments alive, so handleDiaryResponse can
        // update the photo page while the list tab is showing.
        viewPager.setOffscreenPageLimit(2);

        // 注册离线消息监听
        MessageReceiver.getInstance().register(this);

        // Runs last, after both fragments and the pager exist, because the response handler writes
        // into both.
        loadData();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.header_btnback:
                    this.finish();
                    break;
                case R.id.header_btnrt: // 发布按钮
                    Intent intent = new Intent(FamilyDiaryActivity.this, PublishDiaryActivity.class);
                    // Request code 220 is matched in onActivityResult to load the newly published
                    // entries.
                    startActivityForResult(intent, 220);
                    break;
            }
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the title passes through the detector, and DoubleTapListener acts only on
        // double taps.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case 220: {
                        // 加载新的数据集合
                        loadNextPage();
                        break;
                    }
                    // 日志详细
                    case 221: {
                        // The detail screen may return deleted IDs, a map keyed by diary ID for
                        // support users, and IDs whose replies changed; each missing or empty
                        // extra is skipped.
                        if (data != null) {
                            deleteDiaries(data.getIntegerArrayListExtra("del_diary_id"));
                            HashMap<Integer, String> SupportID = (HashMap<Integer, String>) data
                                    .getSerializableExtra("support_diary_id");
                            if (!EmptyUtils.isEmptyMap(SupportID)) {
                                diaryListFragment.getAdapter().updateSupportUsers(SupportID);
                            }
                            // 跟新回复数目
                            ArrayList<Integer> replyId = data.getIntegerArrayListExtra("reply_diary_id");
                            if (!EmptyUtils.isEmptyCollection(replyId)) {
                                // removeDuplicates empties and refills replyId itself, so
                                // newreplyId is the same list in HashSet order; for example [5, 3,
                                // 5] becomes two entries, 3 and 5, in set order.
                                ArrayList<Integer> newreplyId = (ArrayList<Integer>) removeDuplicates(replyId);
                                diaryListFragment.getAdapter().refreshCommentCounts(newreplyId);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * java去重方法之 HashSet去重实现
     */
    private <T> Object removeDuplicates(List<T> list) {
        // Changes the caller's list in place and returns it; the Object return type forces the
        // cast at the call site.
        HashSet<T> set = new HashSet<T>(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    @Override
    protected void onDestroy() {
        // 注销广播监听器
        MessageReceiver.getInstance().unregister(this);
        // Undoes the register call made in onInit.
        super.onDestroy();
    }

    /**
     * 加载日志数据
     */
    private void loadData() {
        // The dialog shown here is dismissed by refreshAll once handleDiaryResponse runs.
        showLoadingDialog();
        try {
            if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
                this.userId = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
            }
            // true makes the range sync asynchronous, so it runs alongside the first-page request.
            syncDiaryRange(true);
            loadFirstPage();
        } catch (Exception e) {
            // Any exception posts message 102, which makes UiMessageHandler finish the activity
            // one second later.
            uiHandler.sendEmptyMessageDelayed(102, 1000);
        }
    }

    /**
     * 删除的日志Id
     * 
     * @param ids 待删除的日志Id集合
     */
    private void deleteDiaries(List<Integer> ids) {
        // The DiaryInfo objects are looked up before removeDiaries runs, because the photo view
        // removes pictures by DiaryInfo while the list removes by ID; IDs not found in the list
        // are skipped for the photo view but still passed to removeDiaries.
        try {
            if (!EmptyUtils.isEmptyCollection(ids)) {

                List<DiaryInfo> dlist = new ArrayList<DiaryInfo>();
                for (Integer id : ids) {
                    DiaryInfo diary = diaryListFragment.getAdapter().findDiary(id.intValue());
                    if (diary != null) {
                        dlist.add(diary);
                    }
                }
                this.photoFragment.getScrollView().removeDiaryPics(dlist);
                diaryListFragment.getAdapter().removeDiaries(ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理获取的查询响应数据
     * 
     * @param responseBean 响应结果
     * @param isLoadNext 数据加载的方向
     */
    @SuppressWarnings("unchecked")
    protected void handleDiaryResponse(ResponseBean<?> responseBean, boolean isLoadNext) {
        List<DiaryInfo> diarys = null;
        // A negative state leaves both views unchanged, but the empty view and the end of refresh
        // below still happen.
        if (responseBean.getState() >= 0) {
            try {
                diarys = (List<DiaryInfo>) responseBean.getData();
                photoFragment.getScrollView().updateData(null, diarys, false, isLoadNext);
                if (isLoadNext == false) {
                    // Only a first-page load records the page marker: state 1 stores 1 and any
                    // other non-negative state stores 0; loadMore reads it back with
                    // getPageDiaryId to choose its path.
                    diaryListFragment.getAdapter().setPageDiaryId(responseBean.getState() == 1 ? 1 : 0);
                }
                diaryListFragment.getAdapter().setDiaries(diarys, isLoadNext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The empty view appears only when this response brought nothing and the list already held
        // nothing, so an empty load-more keeps the existing entries.
        if (EmptyUtils.isEmptyCollection(diarys) && this.diaryListFragment.getAdapter().getCount() == 0) {
            this.diaryListFragment.showEmptyView();
        }
        // Runs for failed and successful responses alike, so the refresh indicators and the
        // loading dialog end in both cases.
        refreshAll();
    }

    /**
     * Ends both pull-to-refresh indicators and dismisses the dialog from loadData.
     */
    private void refreshAll() {
        diaryListFragment.finishRefresh();
        photoFragment.getScrollView().onRefreshComplete();
        dismissLoadingDialog();
    }

    /**
     * 加载第一页数据。
     */
    protected void loadFirstPage() {
        // Outside personal mode the start ID comes from fetchEdgeDiary(true); in personal mode, or
        // when no entry is found, -1 is sent.
        DiaryInfo diary = null;
        if (this.viewMode > 0) {
            // 只看个人的，不用先请求最新的日志来决定跳转点
        } else {
            diary = this.fetchEdgeDiary(true);
        }

        // updateRange is true only here, so the callback rereads the table and resets page flags;
        // for example, edge ID 120 sends requestDiaries(120, -1, 15, -1, false, true).
        requestDiaries(diary == null ? -1 : diary.getID().intValue(), -1, 15, -1, false, true);
    }

    /**
     * 加载下一页数据。
     */
    protected void loadNextPage() {
        // getDiaryAt(false) returns the list's first entry, so null means the list is empty.
        DiaryInfo diary = this.getDiaryAt(false);
        if (diary != null) {
            int startId = 0;
            int pendSize = 15;
            if (this.viewMode == -1) {
                // 所有家庭的日志，每页有限制的日志读取起始位置与结束位置
                int count = diaryListFragment.getAdapter().getCount();
                // For example, 10 entries with the last ID 40 give startId 39 and pendSize 25; a
                // single entry gives startId 0 and pendSize 16.
                startId = (count - 1) == 0 ? 0 : diaryListFragment.getAdapter().getDiary(count - 1).getID().intValue()
                        - 1;
                pendSize = count + 15;
            }
            loadDiaries(startId, 0, pendSize, -1, true);
        }
        // 查询出来的第一页日志id为null，那就返回从起始页加载第一页日志
        else {
            // An empty list restarts from 0 with a page of 15.
            loadDiaries(0, 0, 15, -1, true);
        }
    }

    /**
     * 加载更多
     */
    protected void loadMore() {
        // The last list entry bounds the older page that is requested.
        final DiaryInfo diary = getDiaryAt(true);
        if (diary != null) {
            final int diaryId = diary.getID().intValue();
            // When the recorded marker is 0 or below and all families are shown, a worker thread
            // fetches 15 entries ending at the last ID and posts the response for
            // handleDiaryResponse with loadNext false.
            if ((diaryListFragment.getAdapter().getPageDiaryId() <= 0) && (viewMode == -1)) {
                TaskExecutor.InstanceHolder.getInstance().submit(new Callable<Void>() {
                    public Void fetchDiary() {
                        ResponseBean<?> response = diaryQueryApi.getFamilyDiary(userId, 0, diaryId, 15, -1);
                        Message msg = new Message();
                        // The string resource ID doubles as the message code, so it must stay
                        // distinct from 101, 102 and 103 in UiMessageHandler.
                        msg.what = R.string.family_diary;
                        msg.obj = response;
                        uiHandler.sendMessage(msg);
                        return null;
                    }

                    @Override
                    public Void call() throws Exception {
                        return fetchDiary();
                    }
                });

            }
            else {
                // Otherwise, in all-family mode, one entry is read synchronously on the calling
                // thread and its ID becomes the start; for example, last ID 200 and a read entry
                // 180 give loadDiaries(180, 200, 15, -1, false). In other modes, or if nothing is
                // read, the start stays 0.
                int startId = 0;
                // 需要取得一条真实数据
                if ((this.viewMode == -1)) {
                    List<DiaryInfo> temps = (List<DiaryInfo>) this.diaryQueryApi.getFamilyDiary(this.userId, -1,
                            diaryId, 1, -1).getData();
                    if ((temps != null) && (temps.isEmpty() == false)) {
                        startId = ((DiaryInfo) temps.get(0)).getID().intValue();
                    }
                }
                loadDiaries(startId, diaryId, 15, -1, false);
            }
        }
        // 查询出来的第一页日志id为null，那就返回从起始页加载第一页日志
        else {
            // With an empty list the request restarts from 0 with a page of 15.
            loadDiaries(0, 0, 15, -1, true);
        }
    }

    /**
     * Returns the first entry (last false) or the last entry of the list adapter, or null when the
     * list is empty or the lookup throws.
     */
    private DiaryInfo getDiaryAt(boolean last) {
        try {
            int index = diaryListFragment.getAdapter().getCount() - 1;
            if (index >= 0) {
                return diaryListFragment.getAdapter().getDiary(last == false ? 0 : index);
            }
        } catch (Exception e) {
            Logger.logError(this, e);
        }
        return null;
    }

    /**
     * 查询本地边界上的一条日志项。
     */
    protected DiaryInfo fetchEdgeDiary(boolean first) {
        // first selects count 1, otherwise -1, with both IDs -1; an entry is returned only for
        // state 0 with a non-empty list, and in both cases it is the first element.
        ResponseBean<?> response = diaryQueryApi.getFamilyDiary(userId, -1, -1, first ? 1 : -1, -1);
        if (response.getState() == 0) {
            @SuppressWarnings("unchecked")
            List<DiaryInfo> diaries = (List<DiaryInfo>) response.getData();
            if ((diaries != null) && (diaries.isEmpty() == false)) {
                return diaries.get(0);
            }
        }
        return null;
    }

    /**
     * 将数据表中指定范围数据的起始页和结束页数据矫正。
     */
    private void markPages(ResponseBeanWithRange<?> response) {
        // 只对在线请求数据做处理。
        boolean datetmp = response.isLocData();
        // Local data, failed states and null data are skipped, so only fresh server results change
        // the stored page flags.
        if ((datetmp == true) || (response.getState() < 0) || (response.getData() == null)) {
            return;
        }

        try {
            List<DiaryInfo> diaries = (List<DiaryInfo>) response.getData();
            // 更新起始页信息
            if (response.getState() >= 0) {
                // Every stored row with an ID above the response's first entry and HavePage above
                // 0 is reset to 0; for example, a first ID of 50 clears the flags from row 51 up.
                DiaryInfo diaryInfo = (DiaryInfo) diaries.get(0);
                List<DiaryInfo> syncData = getDbManager().query(DiaryInfo.class, true,
                        "ID > " + diaryInfo.getID() + " and HavePage > 0", null, null, null, null);
                if (syncData != null) {
                    for (DiaryInfo syncDiary : syncData) {
                        syncDiary.setHavePage(0);
                        this.getDbManager().saveOrUpdate(syncDiary, "ID=" + syncDiary.getID());
                    }
                }
            }
            // 更新结束页
            if ((response.getState() == 1) && (diaries.isEmpty() == false)) {
                // For state 1 the response's last entry is flagged HavePage 1 and saved under its
                // ID.
                DiaryInfo diaryInfo = (DiaryInfo) diaries.get(diaries.size() - 1);
                diaryInfo.setHavePage(1);
                getDbManager().saveOrUpdate(diaryInfo, "ID=" + diaryInfo.getID());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求日志列表，不更新日志表的起始页和结束页状态
     * 
     * @param startId 起始日志ID
     * @param endId 结束日志ID
     * @param size 请求数据大小
     * @param lastUpdateTime 上一次请求时间戳
     * @param loadNext 加载数据的方向，true为下一页，false则为上一页
     */
    private void loadDiaries(int startId, int endId, int size, long lastUpdateTime, boolean loadNext) {
        // Paging calls pass updateRange false, so only loadFirstPage triggers the reread and the
        // flag reset.
        requestDiaries(startId, endId, size, lastUpdateTime, loadNext, false);
    }

    /**
     * 请求日志列表并更新界面
     * 
     * @param startId_ 起始日志ID
     * @param endId_ 结束日志ID
     * @param count_ 分页大小，每页的显示项的大小
     * @param lastCheckTime_ 上次记录本地的时间戳
     * @param loadNext_ 自定义参数，决定加载下一页还是上一页
     * @param updateRange 是否需要更新日志表起始页和结束页的状态，true更新，false不更新
     */
    public void requestDiaries(final int startId_, final int endId_, final int count_, final long lastCheckTime_,
            final boolean loadNext_, final boolean updateRange) {
        // Nothing is sent while no family is selected.
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            final String key = startId_ + "-" + endId_ + "-" + count_;
            // A duplicate of a pending request returns at once and gets no callback of its own.
            if (pendingRequests.contains(key)) {
                return;
            }

            pendingRequests.add(key);
            // 开始异步请求家庭日志
            this.diaryApi.getFamilyDiaryAsync(this.userId, startId_, endId_, count_, lastCheckTime_, false,
                    new DiaryApi<Object>(true) {
                        @Override
                        public Object parseResponse(ResponseBean response, ApiRequest request) {
                            return saveResult(response, request);
                        }

                        public String saveResult(ResponseBean<?> response, ApiRequest request) {
                            try {
                                // The key is freed before any processing, so a later identical
                                // request can go out even if the steps below throw.
                                pendingRequests.remove(key);
                                if ((response.isLocData() == false) && (response.getState() >= 0)) {
                                    markPages((ResponseBeanWithRange<?>) response);
                                }

                                // On the first-page path the server result is replaced by a
                                // 15-entry read through diaryQueryApi, taken after markPages, and
                                // updatePageFlags then trims and reflags the table.
                                if (updateRange) {
                                    response = diaryQueryApi.getFamilyDiary(userId, -1, -1, 15, -1);
                                    updatePageFlags(response, startId_);
                                }
                                // loadNext_ carries the direction into handleDiaryResponse, which
                                // records the page marker only when it is false.
                                handleDiaryResponse(response, loadNext_);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }
                    });
        }
    }

    /**
     * 更新页标志
     * 
     * @param response 家庭日志响应结果
     * @param beginId:家庭日志项的初的id
     */
    private void updatePageFlags(ResponseBean<?> response, int beginId) {
        try {
            // Nothing changes when the read returned no entries.
            List<DiaryInfo> diarys = (List<DiaryInfo>) response.getData();
            if ((diarys == null) || (diarys.isEmpty() == true)) {
                return;
            }
            DiaryInfo endDiary = diarys.get(diarys.size() - 1);
            if (endDiary.getID().intValue() < beginId) {
                endDiary.getID().intValue();
            }

            // 删除冗余的数据
            diaryQueryApi.deleteDiariesBefore(this.userId, endDiary.getID().intValue() - 500);
            // 查询行结束行数据，以便更新标志。
            DiaryInfo endDiaryInfo = fetchEdgeDiary(false);
            // The row from fetchEdgeDiary(false) is flagged HavePage 1 and saved under its ID.
            endDiaryInfo.setHavePage(1);
            // 跟新数据
            getDbManager().saveOrUpdate(endDiaryInfo, "ID=" + endDiaryInfo.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 与服务端同步日志
     * 
     * @param asyncFlag 同步标记，true为异步，false为同步
     */
    private void syncDiaryRange(boolean asyncFlag) {
        try {
            // beginDiary comes from fetchEdgeDiary(false) and endDiary from fetchEdgeDiary(true);
            // nothing is requested when no begin entry exists or its ID is above the end's.
            final DiaryInfo beginDiary = fetchEdgeDiary(false);
            if (beginDiary != null) {
                final DiaryInfo endDiary = fetchEdgeDiary(true);

                if (beginDiary.getID().intValue() <= endDiary.getID().intValue()) {
                    final int beginId = (beginDiary.getID().intValue() - 1);
                    final int endId = endDiary.getID().intValue() + 1;
                    final long checkTime = 1000;
                    // For example, begin 100 and end 130 give beginId 99, endId 131 and count 32,
                    // one ID beyond each edge.
                    final int count = endDiary.getID().intValue() - beginDiary.getID().intValue() + 2;
                    // Async mode, used at load and for message 103, only updates endDiary's check
                    // time in the callback; sync mode, used for offline type 221, runs the request
                    // on the calling thread and also posts deleted IDs to the UI thread as message
                    // 101.
                    if (asyncFlag) {// 异步处理
                        this.diaryApi.getFamilyDiaryAsync(this.userId, beginId, endId, count, checkTime, false,
                                new DiaryApi<Object>(false) {
                                    @Override
                                    public Object parseResponse(ResponseBean response, ApiRequest request) {
                                        return saveResult(response, request);
                                    }

                                    public String saveResult(ResponseBean<?> response, ApiRequest request) {
                                        updateCheckTime(response, endDiary);
                                        return null;
                                    }
                                });
                    } else {// 同步请求，请求完成后立即处理。
                        try {
                            ResponseBean<?> bean = this.diaryApi.getFamilyDiary(this.userId, beginId, endId, count,
                                    checkTime, false);
                            updateCheckTime(bean, endDiary);
                            if (!EmptyUtils.isEmptyCollection(bean.getDelIds())) {
                                Message msg = Message.obtain();
                                msg.what = 101;
                                msg.obj = bean.getDelIds();
                                uiHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            Logger.logError(this, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCheckTime(ResponseBean<?> response, DiaryInfo endDiary) {
        // Only for a positive state with null or empty data is the response timestamp stored on
        // endDiary and saved under its ID; the cast requires the response to be a
        // ResponseBeanWithRange.
        if ((response.getState() > 0) && ((response.getData() == null) || (((List<?>) response.getData()).isEmpty()))) {
            endDiary.setLastCheckTime(((ResponseBeanWithRange<?>) response).getTimestamp());
            getDbManager().saveOrUpdate(endDiary, "ID=" + endDiary.getID());
        }
    }

    /**
     * UI线程消息处理器
     */
    private class UiMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 101 comes from syncDiaryRange with deleted IDs, 102 from a failed loadData, 103 from
            // handleMessages, and the string resource code from loadMore's worker.
            switch (msg.what) {
                case 101:// 删除日志
                    deleteDiaries((List<Integer>) msg.obj);
                    break;
                case 103:// 同步日志
                    syncDiaryRange(true);
                    break;
                case R.string.family_diary:
                    handleDiaryResponse((ResponseBean<?>) msg.obj, false);
                    break;
                case 102:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> msgMap) {
        try {
            System.out.println("onNewMsg  in..");
            // Only the diary router's list is read, although getMsgType also subscribes to
            // FAMILY_MEMBER_SERVICE_ROUTER.
            List<OfflineMessageBean<?>> messageList = msgMap.get(MessageType.FAMILY_DIARY_SERVICE_ROUTER);
            if (EmptyUtils.isEmptyCollection(messageList) == false) {
                // The first message of type 221 or 223 decides and ends the loop: 221 syncs here
                // synchronously, 223 posts 103 so the async sync starts on the UI thread, and
                // later messages are ignored.
                for (OfflineMessageBean<?> message : messageList) {
                    if (message.getType() == 221) {
                        syncDiaryRange(false);
                        return;
                    }
                    if (message.getType() == 223) {
                        uiHandler.sendEmptyMessage(103);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public MessageType[] getMsgType() {
        return new MessageType[] { MessageType.FAMILY_DIARY_SERVICE_ROUTER,
                MessageType.FAMILY_MEMBER_SERVICE_ROUTER };
    }

    private class DiaryPagerAdapter extends FragmentPagerAdapter {
        public DiaryPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int pos) {
            // Position 0 is the list and every other position is the photo page; returning the
            // fields lets the restored fragments found in onInit be reused.
            return pos == 0 ? diaryListFragment : photoFragment;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // The modulo keeps the title index inside the array.
            return tabTitles[pos % tabTitles.length];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // The fragment is chosen by the tab strip's selected position, and returning true
            // consumes the double tap.
            if (tabStrip.getSelectedPosition() == 0) {
                diaryListFragment.scrollToTop();
            } else {
                photoFragment.scrollToTop();
            }

            return true;
        }
    }
}
