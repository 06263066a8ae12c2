/*
 * Binds diary entries to list rows and handles taps on a row's avatar, body and like button.
 * Callers feed it through setDiaries, removeDiaries, updateSupportUsers and refreshCommentCounts,
 * which edit the in-memory diaryList. getView then rebuilds each row from that list, the current
 * user and the family cache. A like tap plays an animation and sends the like or unlike request
 * only when the animation ends; a successful reply updates the diary's liker ids, saves it locally
 * and redraws the list. personalId, set after construction, switches between family-wide (-1) and
 * personal list behaviour.
 */
package com.syvovio.activity.familydiary;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.AppSupportView;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.BaseActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 日记列表
 * 
 */
public class DiaryListAdapter extends BaseAdapter implements View.OnClickListener {
  /**
   * Used to inflate rows, launch screens and reach the local database manager in
   * refreshCommentCounts.
   */
  private BaseActivity context;
  protected FamilyDiaryAsyncApi diaryService = (FamilyDiaryAsyncApi) ApiClientFactory.getInstance().getServer(
      ServerType.CHCARE_FAMILYDIARY_SERVER);
  protected AppManagerApi appManagerApi = (AppManagerApi) ApiClientFactory.getInstance().getServer(
      ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
  private DisplayImageOptions imageOptions;
  private ImageLoader imageLoader;
  /**
   * Scratch holder for the row currently being bound in getView; each call overwrites it, so it
   * keeps nothing between rows.
   */
  private ViewHolder viewHolder;
  private Animation likeAnimation;
  /**
   * Backing list for all rows, kept in the order the caller supplied.
   */
  private List<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
  private DiaryComment lastComment;
  private Date currentDate = new Date();
  /**
   * ID of the diary that kept its page marker (havePage > 0) in the last setDiaries call, or 0
   * when none was taken; exposed through getPageDiaryId.
   */
  private int pageDiaryId = 0;
  /**
   * -1, the default, turns on avatar taps that open a personal diary screen; a value above 0 makes
   * setDiaries call initUserIds on incoming diaries.
   */
  private int personalId = -1;// 当前是那个用户的记录列表：个人、全家
  /**
   * Captured once at construction. It decides whether the current user has liked a row and which
   * id a like toggle adds or removes.
   */
  private User currentUser;
  // 刷新结果处理：有数据变化时刷新列表，并记录评论的最后检查时间
  private ResponseHandler<String> refreshHandler = new ResponseHandler<String>() {

    @Override
    public String parseResponse(ResponseBean bean, ApiRequest request) {
      if (bean.getState() >= 0) {
        try {
          if (bean.getData() != null || bean.getDelIds() != null) {
            notifyDataSetChanged();
          }
          if (lastComment != null && ResponseBeanWithRange.class.isInstance(bean)) {
            lastComment.setLastCheckTime(((ResponseBeanWithRange) bean).getTimestamp());
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return null;
    }
  };

  public DiaryListAdapter(BaseActivity context) {
    this.context = context;
    currentUser = UserSession.CurrentFamilyCache.getCurrentUser();
    likeAnimation = AnimationUtils.loadAnimation(this.context, R.anim.support_anim);
  }

  @Override
  public void onClick(View v) {
    // Taps on the avatar, the text area and the like button all arrive here, and each view carries
    // its data in tags set by getView.
    switch (v.getId()) {
      case R.id.diary_user_head: {
        // 获取用户id，进行跳转
        Object userId = v.getTag(R.id.diary_user_head);
        // The tag is null in personal mode, where getView also removes this listener.
        if (userId != null) {
          Intent intent = new Intent(context, PersonalDiaryActivity.class);
          intent.putExtra("UID", (Integer) userId);
          context.startActivity(intent);
        }
        break;
      }
      case R.id.diary_text_layout: {
        Object obj = v.getTag(R.id.diary_text_layout);

        if (obj != null) {
          // 跳转到详情页面
          Intent intent = new Intent(context, FamilyDiaryDetailActivity.class);
          // The detail screen gets the launching activity's class name, the list mode and the
          // whole DiaryInfo, and is started for result with request code 221.
          intent.putExtra("activity", context.getClass().getName());
          intent.putExtra("personal_id", personalId);
          intent.putExtra("select_diary", (DiaryInfo) obj);
          context.startActivityForResult(intent, 221);
        }

        break;
      }
      case R.id.diary_like_btn: {
        // The like button carries two tags. The plain tag holds the DiaryInfo, and the
        // diary_like_btn tag is 0 when the current user has not liked the diary and 1 when they
        // have; getView sets both.
        final DiaryInfo diary = (DiaryInfo) v.getTag();
        final int position = (Integer) v.getTag(R.id.diary_like_btn);
        final ImageView view = (ImageView) v;
        // 动画结束后再进行点赞或取消赞
        likeAnimation = AnimationUtils.loadAnimation(this.context, R.anim.support_anim);
        likeAnimation.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            // Disabling the button blocks a second tap until toggleLike's reply, error or
            // exception enables it again.
            view.setEnabled(false);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            toggleLike(view, position, diary);
          }
        });
        v.startAnimation(likeAnimation);
        break;
      }
    }
  }

  /**
   * position is the diary_like_btn tag, not a list index: 0 sends op 1 to like, and 1 sends op 0
   * to unlike. A reply with state 0 adds or removes the current user's id locally, saves the diary
   * by its ID and redraws. The button is re-enabled after every reply, on an error callback and on
   * a thrown exception.
   */
  private void toggleLike(final ImageView view, final int position, final DiaryInfo diary) {
    try {
      // 进行点赞或者取消赞的操作
      if (position == 0) {
        AppSupportView av = buildSupportView(diary.getID(), (byte) 1);
        appManagerApi.doSupportAsync(av, new ResponseHandler() {

          @Override
          public String parseResponse(ResponseBean arg0, ApiRequest request) {
            if (arg0 != null && arg0.getState() == 0) {
              diary.addUserId(currentUser.getID());
              this.getDbManager().saveOrUpdate(diary, "ID=" + diary.getID());
              notifyDataSetChanged();
            }
            view.setEnabled(true);
            return null;
          }

          @Override
          public void onError(HttpRequestException e, ApiRequest request) {
            super.onError(e, request);
            view.setEnabled(true);
          }
        });
      }
      else if (position == 1) {
        AppSupportView av = buildSupportView(diary.getID(), (byte) 0);
        appManagerApi.doSupportAsync(av, new ResponseHandler() {

          @Override
          public String parseResponse(ResponseBean arg0, ApiRequest request) {
            if (arg0 != null && arg0.getState() == 0) {
              diary.deleteUserId(currentUser.getID());
              this.getDbManager().saveOrUpdate(diary, "ID=" + diary.getID());
              notifyDataSetChanged();
            }
            view.setEnabled(true);
            return null;
          }

          @Override
          public void onError(HttpRequestException e, ApiRequest request) {
            super.onError(e, request);
            view.setEnabled(true);
          }
        });
      }
    }
    catch (Exception e) {
      view.setEnabled(true);
      e.printStackTrace();
    }
  }

  /**
   * Builds the like request: type is 1, tid is the diary id and op is 1 to like or 0 to unlike.
   * fid is set only when a current family is cached; otherwise it keeps AppSupportView's default.
   */
  private AppSupportView buildSupportView(int tid, byte op) {
    AppSupportView av = new AppSupportView();
    av.setType(1);
    if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
      av.setFid(UserSession.CurrentFamilyCache.getCurrentFamily().getID());// 通过全局获取家庭id
    }
    av.setTid(tid);
    av.setOp(op);
    return av;
  }

  @Override
  public int getCount() {
    if (diaryList == null || diaryList.isEmpty()) {
      return 0;
    }
    else {
      return diaryList.size();
    }
  }

  @Override
  public Object getItem(int position) {
    return getDiary(position);
  }

  public DiaryInfo getDiary(int position) {
    return diaryList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Returns the diary's own ID rather than the row position.
    return diaryList.get(position).getID();
  }

  /**
   * All binding runs in one try block. Any exception is logged, and the view is returned as far as
   * it was bound, which is null if inflation itself failed.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    try {
      initImageLoader();

      DiaryInfo diary = diaryList.get(position);

      // Author details come from the family cache first. If the author is not a cached member,
      // only the current user's own diaries get a real avatar; the rest fall back to the boy
      // placeholder.
      FamilyMemberInfo fm = UserSession.CurrentFamilyCache.getMemberInfo(
          UserSession.CurrentFamilyCache.getCurrentUser().getFamilyId(), diary.getUID());

      User user = UserSession.CurrentFamilyCache.getCurrentUser();

      // A recycled row carries its ViewHolder as the view tag, set when the row is first inflated
      // below.
      if (convertView != null) {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      else {
        convertView = LayoutInflater.from(context).inflate(R.layout.diary_item_layout, null);
        viewHolder = new ViewHolder();
        bindViewHolder(viewHolder, convertView);
        convertView.setTag(viewHolder);
      }

      // 头像
      Boolean gender = true;
      String headPath = "";
      if (fm != null) {
        gender = fm.getUserInfo().isGender();
        headPath = BitmapUtils.buildAvatarUrl(fm.getUserInfo());
      }
      else {
        if (user.getID() == diary.getUID().intValue()) {
          gender = user.isGender();
          headPath = BitmapUtils.buildAvatarUrl(user);
        }
      }
      // A path of two characters or fewer counts as missing, so the gender placeholder is shown
      // instead of a loaded image.
      if (headPath != null && headPath.length() > 2) {
        imageLoader.displayImage(headPath, viewHolder.headImage, imageOptions);
      }
      else {
        viewHolder.headImage.setImageResource(gender ? R.drawable.boy: R.drawable.girl);
      }
      // Avatar taps are wired only in the family-wide list (personalId -1); in any other mode the
      // tag and listener are cleared.
      if (this.personalId == -1) {
        viewHolder.headImage.setTag(R.id.diary_user_head, diary.getUID());// 设置头像的所属用户
        viewHolder.headImage.setOnClickListener(this);
      }
      else {
        viewHolder.headImage.setTag(R.id.diary_user_head, null);
        viewHolder.headImage.setOnClickListener(null);
      }

      // 时间
      viewHolder.timeText.setText(formatTime(diary.getTime()));

      // 权限
      int ledgerPriv = diary.getPriv();
      if (ledgerPriv == 0) {
        viewHolder.permissionImage.setImageResource(R.drawable.icon_lock_img);
      }
      else if (ledgerPriv == 1) {
        viewHolder.permissionImage.setImageResource(R.drawable.icon_unlock_img);
      }

      // 内容
      String content = diary.getText();
      if (content != null) {
        // 进行表情处理
        Spannable span = SmileUtils.getSmiledText(context, content, true, viewHolder.contentText);
        viewHolder.contentText.setText(span, TextView.BufferType.SPANNABLE);
      }
      else {
        viewHolder.contentText.setText("");
      }

      // 评论个数
      int commentCnt = diary.getCommentCnt();
      // A count of zero shows no text rather than "0".
      if (commentCnt != 0) {
        viewHolder.replyText.setText(Integer.toString(commentCnt));
      }
      else {
        viewHolder.replyText.setText("");
      }

      // 天气
      if (diary.getWeather() != null && diary.getWeather().intValue() > 0) {
        // Weather values count from 1 and map to drawables by offset from weather_item_00, so 1
        // shows weather_item_00 and 3 shows the resource two ids after it. This needs those
        // drawables to have consecutive resource ids. A null, zero or negative value clears the
        // image.
        viewHolder.weatherImage.setImageResource(R.drawable.weather_item_00 + diary.getWeather()
            - 1);
      }
      else {
        viewHolder.weatherImage.setImageBitmap(null);
      }

      // 整体
      viewHolder.textLayout.setTag(R.id.diary_text_layout, diary);
      viewHolder.textLayout.setOnClickListener(this);
      // 点赞的用户id
      String supportUserIdCombine = diary.getUserIds();

      String[] supportUserIds = null;
      if (supportUserIdCombine != null && supportUserIdCombine.length() != 0) {
        // The liker string is user ids joined by "|". For "3|7" with current user 7, the loop
        // finds a match, marks the button liked with tag 1 and shows the count 2.
        supportUserIds = supportUserIdCombine.split("\\|");

        // The separator and liker strip are shown again only if hidden, since a recycled row may
        // have hidden them for an earlier diary with no likers.
        if (viewHolder.likeLayout.getVisibility() == View.GONE) {
          viewHolder.splitView.setVisibility(View.VISIBLE);
          viewHolder.likeLayout.setVisibility(View.VISIBLE);
        }
        // Each id that doesn't match resets the button to unliked, and a match stops the loop, so
        // the button ends liked exactly when some id equals the current user.
        for (String userId : supportUserIds) {
          if (userId.length() > 0 && Integer.parseInt(userId) == currentUser.getID()) {
            viewHolder.likeButton.setImageResource(R.drawable.diary_like_p_icon);
            viewHolder.likeButton.setTag(R.id.diary_like_btn, 1);
            break;
          }
          viewHolder.likeButton.setImageResource(R.drawable.diary_like_d_icon);
          viewHolder.likeButton.setTag(R.id.diary_like_btn, 0);
        }
        viewHolder.likeCountText.setText(supportUserIds.length > 0 ? (supportUserIds.length + "")
            : "");
      }
      else {
        viewHolder.splitView.setVisibility(View.GONE);
        viewHolder.likeLayout.setVisibility(View.GONE);
        viewHolder.likeButton.setImageResource(R.drawable.diary_like_d_icon);
        viewHolder.likeButton.setTag(R.id.diary_like_btn, 0);
        viewHolder.likeCountText.setText("");
      }

      viewHolder.likeButton.setTag(diary);
      viewHolder.likeButton.setOnClickListener(this);
      
      // With no likers this passes null.
      viewHolder.likeLayout.setImagesData(supportUserIds);
    }
    catch (Exception e) {
      Logger.logError(this, e);
    }
    return convertView;

  }

  private void bindViewHolder(ViewHolder holder, View convertView) {
    holder.headImage = (ImageView) convertView.findViewById(R.id.diary_user_head);
    holder.weatherImage = (ImageView) convertView.findViewById(R.id.diary_weather);
    holder.permissionImage = (ImageView) convertView.findViewById(R.id.diary_permission_iv);
    holder.timeText = (TextView) convertView.findViewById(R.id.diary_time);
    holder.contentText = (TextView) convertView.findViewById(R.id.diary_content_tv);
    holder.replyText = (TextView) convertView.findViewById(R.id.diary_reply_tv);
    holder.textLayout = (RelativeLayout) convertView.findViewById(R.id.diary_text_layout);
    holder.likeButton = (ImageView) convertView.findViewById(R.id.diary_like_btn);
    holder.likeCountText = (TextView) convertView.findViewById(R.id.diary_like_tv);
    holder.likeLayout = (DiaryLikeLayout) convertView.findViewById(R.id.diary_like_detail);
    holder.splitView = convertView.findViewById(R.id.split1);

    // The transition may be null, in which case nothing is changed. Removing the appear and
    // disappear animators stops liker avatars animating when a recycled row is rebound.
    if (holder.likeLayout.getLayoutTransition() != null) {
      // 屏蔽不需要动画
      holder.likeLayout.getLayoutTransition().setAnimator(LayoutTransition.APPEARING, null);
      holder.likeLayout.getLayoutTransition().setAnimator(LayoutTransition.DISAPPEARING, null);
    }
  }

  /**
   * Sets up the shared ImageLoader and display options on the first bound row; later calls do
   * nothing once both are set.
   */
  private void initImageLoader() {
    if (imageOptions == null || imageLoader == null) {
      BitmapUtils.initImageLoader();
      imageLoader = ImageLoader.getInstance();
      imageOptions = BitmapUtils.buildDisplayOptions(-1, true);
    }
  }

  /**
   * Compares calendar days as yyyyMMdd integers against currentDate, which is fixed when the
   * adapter is created. A difference of 0 gives "today" and the previous calendar day gives "yesterday"; anything else
   * shows month and day.
   */
  private CharSequence formatTime(Date time) {
    // 返回字符 “今天、昨天、几月几日 时：分”
    String ret = "";
    // ydl comes from a Calendar moved one day back rather than from ndl minus 1, so the day before
    // the first of a month or year still matches. A time after currentDate gives a negative space
    // and falls to the month-day format.
    int odl = Integer.valueOf(DateUtils2.formatDate(time, "yyyyMMdd"));
    int ndl = Integer.valueOf(DateUtils2.formatDate(currentDate, "yyyyMMdd"));
    Calendar cal = Calendar.getInstance();
    cal.setTime(currentDate);
    cal.add(Calendar.DAY_OF_MONTH, -1);
    int ydl = Integer.valueOf(DateUtils2.formatDate(cal.getTime(), "yyyyMMdd"));

    int space = ndl - odl;
    if (space == 0) {
      ret = DateUtils2.formatDate(time, "今天 HH:mm");
    }
    else if (odl == ydl) {
      ret = DateUtils2.formatDate(time, "昨天 HH:mm");
    }
    else {
      ret = DateUtils2.formatDate(time, "MM月dd日 HH:mm");
    }
    return ret;
  }

  private class ViewHolder {
    ImageView headImage;
    ImageView weatherImage;
    ImageView permissionImage;
    ImageView likeButton;
    RelativeLayout textLayout;
    TextView timeText;
    TextView contentText;
    TextView replyText;
    TextView likeCountText;
    DiaryLikeLayout likeLayout;
    View splitView;
  }

  /**
   * isNext true replaces the whole list; false appends. In both cases only one diary keeps its
   * havePage marker: the first found in the walk, whose ID becomes pageDiaryId, while later marked
   * diaries are cleared to 0. If no marker is taken, pageDiaryId goes back to 0. A null or empty
   * input changes nothing and does not redraw. Elements must be DiaryInfo or the casts throw.
   */
  public void setDiaries(List<?> diaries, boolean isNext) {
    if (diaries != null && !diaries.isEmpty()) {
      // 当前页面是个人详情页面，则初始化点赞用户的细节
      if (personalId > 0) {
        for (Object d : diaries) {
          ((DiaryInfo) d).initUserIds();
        }
      }
      int index = 0;
      boolean havePage = false;
      // Walks the page from lowest to highest ID whether it arrived ascending or descending. Index
      // 0 walks forward, -1 walks back from the end, and lastIndex only counts the items left. For
      // IDs [9,7,4] with 7 and 4 marked and pageDiaryId 0, the walk is 4, 7, 9: 4 becomes
      // pageDiaryId, 7 is cleared, and the list keeps the order [9,7,4].
      if (isNext) {
        // 设置分页标识
        int lastIndex = diaries.size() - 1;
        if (lastIndex > 0
            && ((DiaryInfo) diaries.get(0)).getID() < ((DiaryInfo) diaries.get(lastIndex)).getID()) {
          index = 0;
        }
        else {
          index = -1;
        }
        while (lastIndex >= 0) {
          Object d;
          if (index == -1) {
            d = diaries.get(lastIndex);
          }
          else {
            d = diaries.get(index);
            index++;
          }
          DiaryInfo diary = (DiaryInfo) d;

          if (havePage) {
            diary.setHavePage(0);
          }
          // Unlike the append branch, a marker is taken here only while pageDiaryId is 0. A value
          // left from before blocks it, and the end of the method then resets pageDiaryId to 0.
          if (diary.getHavePage() > 0 && pageDiaryId == 0) {
            pageDiaryId = diary.getID();
            havePage = true;
          }
          lastIndex--;
        }
        diaryList.clear();
        diaryList.addAll((List<? extends DiaryInfo>) diaries);
      }
      else {
        // Appended diaries are taken in the given order, and the first marked one in this batch
        // sets pageDiaryId, even over an earlier value.
        for (Object d : diaries) {
          DiaryInfo diary = (DiaryInfo) d;
          if (havePage) {
            diary.setHavePage(0);
          }
          if (diary.getHavePage() > 0) {
            pageDiaryId = diary.getID();
            havePage = true;
          }
          diaryList.add(diary);
        }
      }
      if (!havePage) {
        pageDiaryId = 0;
      }
      notifyDataSetChanged();
    }
  }

  /**
   * Matches are collected first and removed afterwards, because removing from diaryList while
   * iterating it would throw ConcurrentModificationException. Each id removes at most one diary,
   * and ids not in the list are ignored.
   */
  public void removeDiaries(List<Integer> delIds) {
    if (delIds != null && !delIds.isEmpty()) {
      boolean hasChange = false;
      List<DiaryInfo> datas = new ArrayList<DiaryInfo>();
      for (Integer id : delIds) {
        for (DiaryInfo d : diaryList) {
          if (d.getID().intValue() == id) {
            datas.add(d);
            hasChange = true;
            break;
          }
        }
      }
      for (DiaryInfo d : datas) {
        diaryList.remove(d);
      }
      if (hasChange) {
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Keys are diary IDs and values are the new "|"-joined liker ids. setSupportQua gets the number
   * of segments, for example 2 for "3|7", and 0 for an empty string, because splitting "" yields
   * one empty segment. IDs not in the list are skipped.
   */
  public void updateSupportUsers(HashMap<Integer, String> datas) {
    if (datas != null && !datas.isEmpty()) {
      boolean hasChange = false;
      for (Integer id : datas.keySet()) {
        for (DiaryInfo d : diaryList) {
          if (id == d.getID().intValue()) {
            String users = datas.get(id);
            String[] userArr = users.split("\\|");
            d.setUserIds(users);
            d.setSupportQua(userArr != null && userArr[0].length() > 0 ? userArr.length : 0);
            hasChange = true;
            break;
          }
        }
      }
      if (hasChange) {
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Copies each listed diary's comment count from its local database row into the matching
   * in-memory diary, then redraws if any diary matched.
   */
  public void refreshCommentCounts(List<Integer> ids) {
    boolean hasChange = false;
    for (Integer id : ids) {
      List<DiaryInfo> data = this.context.getDbManager().query(DiaryInfo.class, true, "ID=" + id, null, null,
          null, null);
      if (EmptyUtils.isEmptyCollection(data)) {
        return;
      }
      DiaryInfo diary = data.get(0);
      for (DiaryInfo d : diaryList) {
        if (id == d.getID().intValue()) {
          d.setCommentCnt(diary.getCommentCnt());
          hasChange = true;
          break;
        }
      }
    }
    if (hasChange) {
      notifyDataSetChanged();
    }
  }

  public void setPersonalId(int personalId) {
    this.personalId = personalId;
  }

  /**
   * Returns 0 when the last setDiaries call took no page marker, unless setPageDiaryId changed it
   * since.
   */
  public int getPageDiaryId() {
    return pageDiaryId;
  }

  public void setPageDiaryId(int pageDiaryId) {
    this.pageDiaryId = pageDiaryId;
  }

  /**
   * Linear search by ID; returns null when no diary in the list matches.
   */
  public DiaryInfo findDiary(int id) {
    for (DiaryInfo d : diaryList) {
      if (d.getID() == id) {
        return d;
      }
    }
    return null;
  }

}
