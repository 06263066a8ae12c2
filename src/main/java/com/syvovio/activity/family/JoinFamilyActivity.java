/*
 * Searches families by keyword, 20 per page, and lets the user ask to join one. A search tap or a
 * pull-up calls searchFamily, which normalizes the keyword and asks checkSearchState whether to
 * send and which page to ask for; the request then goes out with offset pageIndex * 20. The reply
 * is posted to SearchResultHandler, which stores the page in families, rebuilds the list or leaves
 * appending to onLoadMore, and turns pull-up loading on or off depending on page size. keyword,
 * lastKeyword, pageIndex and families are shared across these steps, and lastKeyword advances only
 * on a successful reply. Join buttons open EditReasonActivity, and onActivityResult marks the
 * chosen row as requested.
 */
package com.syvovio.activity.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.Mode;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.OnLoadMoreListener;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.OnRefreshListener;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.util.StringUtils;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 加入家庭页面
 */
public class JoinFamilyActivity extends DataLoadingActivity implements OnClickListener,
    OnRefreshListener<ListView>, OnLoadMoreListener{
  //header
  @ViewInject(id = R.id.title_layt)
  private ActivityHeaderLayout titleLayout;
  
  @ViewInject(id = R.id.edit_search_family)
  private EditText mEditText;
  
  @ViewInject(id = R.id.btn_serch_family)
  private Button mBtnSearch;
  
  @ViewInject(id = R.id.list_search_family)
  private PullToRefreshListView mListView;
  
  /**
   * 空家庭提示
   */
  @ViewInject(id = R.id.list_search_null)
  private TextView mNullText;
  
  private String keyword;//关键字

  /**
   * Keyword of the last search whose reply succeeded; checkSearchState compares against it to
   * decide whether a request starts a new search or continues paging.
   */
  private String lastKeyword;//上次的关键字
  
  //网络服务
  private FamilyApi familyService = (FamilyApi)ApiClientFactory.getInstance().
      getServer(ServerType.CHCARE_FAMILY_SERVER);
  
  private SearchResultHandler handler = new SearchResultHandler();
  
  /**
   * Request code for EditReasonActivity; onActivityResult ignores results carrying any other code.
   */
  private final int requestCode = 10100;

  /**
   * Zero-based page; the request offset is pageIndex * 20, so page 2 asks for items 40 to 59. It
   * is raised before a load-more request and lowered again if that request fails.
   */
  private int pageIndex = 0;// 当前加载页 ，每次20项
  
  /**
   * Last page returned by the server, replaced on every successful reply; onLoadMore appends this
   * list, so it must still hold the newest page when that runs.
   */
  private List<Family> families;
  /**
   * Rows backing the adapter; for a new search the same list is cleared and refilled.
   */
  private ArrayList<FamilyItem> familyItems;
  private FamilyAdapter adapter;
  
  @Override
  protected void onInit(Bundle savedInstanceState) {
    super.onInit(savedInstanceState);
    initViews();
  }
  
  private void initViews(){
    // A familyId extra only pre-fills the search box; no search starts until the button is tapped.
    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null && bundle.containsKey("familyId")) {
      String familyId = bundle.getString("familyId");
      if (familyId != null) {
        mEditText.setText(familyId);
      }
    }
    
    titleLayout.getmTitleView().setText(R.string.search_family);
    // mNullText shows whenever the list has no adapter or no rows, which is what a search with no
    // results relies on.
    mListView.setEmptyView(mNullText);
    
    findViewById(R.id.btn_serch_family).setOnClickListener(this);
    titleLayout.getmBtnBack().setOnClickListener(this);

    // Pull-from-end mode lets a pull-up reach onPullUpToRefresh, which loads the next page.
    enableLoadMore();
    mListView.setOnRefreshListener(this);
    // Clears the loading drawable of the end-side loading layout.
    mListView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.header_btnback:
      finish();
      break;

    case R.id.btn_serch_family:
      // Load-more is switched back on before each new search because a short page from an earlier
      // search may have switched it off.
      enableLoadMore();
      searchFamily(false);//初始搜索
      break;
    }
  }

  private void searchFamily(final boolean loadMore) {
    keyword = StringUtils.normalize(mEditText.getText().toString());
    // A changed keyword on pull-up starts a new search at page 0 instead of loading more.
    if (loadMore && !keyword.equals(lastKeyword)) {
      searchFamily(false);
      return;
    }
    if (checkSearchState(keyword, lastKeyword, loadMore)) {
      if (!loadMore) {//如果不是刷新
        showLoadingDialog();
      }
      // Offset pageIndex * 20 and count 20 must match the 20 that SearchResultHandler uses to
      // detect the last page.
      familyService.searchFamilies(keyword, pageIndex * 20, 20, new ResponseHandler() {
        @Override
        public Object parseResponse(ResponseBean response, ApiRequest request) {
          return this.handleResponse(response, request);
        }
        public String handleResponse(ResponseBean<?> response, ApiRequest request) {
          // The reply goes through the Handler so list and dialog updates run on the thread that
          // created the activity; arg1 is 1 for load-more and -1 for a new search.
          Message msg = handler.obtainMessage(100, response);
          msg.arg1 = loadMore ? 1 : -1;
          handler.sendMessage(msg);
          return null;
        }
      });
    }
  }
  
  /**
   * Decides whether to send a request and sets pageIndex for it. Empty keyword: page reset to 0, a
   * toast, no request. Same keyword as the last success: load-more advances the page and sends,
   * while a plain search sends nothing and only ends the refresh. New keyword with a plain search:
   * restarts at page 0. Returns true only when a request should go out.
   */
  private boolean checkSearchState(String newKeyword, String oldKeyword, boolean isGetMore) {
    boolean allowRequest = false;
    if (newKeyword.equals("")) {
      pageIndex = 0;
      ToastUtil.show(R.string.toast_search_family);
      mListView.onRefreshComplete();
    } else if (newKeyword.equals(oldKeyword)) {
      if (isGetMore) {//关键字未变,但是是获取更多
        pageIndex ++;
        allowRequest = true;
      } else {
        // Pressing search again with an unchanged keyword only stops the pull indicator; the shown
        // list stays as it is.
        mListView.onRefreshComplete();
      }
    } else {
      if (!isGetMore) {
        pageIndex = 0;
        allowRequest = true;
      } else {
        pageIndex ++;
        allowRequest = true;
      }
    }
    return allowRequest;
  }
  
  /**
   * One list row; selected stays false until onActivityResult reports a successful join request
   * for this id, after which the row shows as already requested.
   */
  private class FamilyItem {
    public String name;
    public int id;
    public String photoUrl;
    public boolean selected;
    
    public FamilyItem(String name, int familyId, String photoUrl) {
      this.name = name;
      this.id = familyId;
      this.photoUrl = photoUrl;
      selected = false;
    }
  }
  
  /**
   * With addToList false, this detaches the adapter and clears the rows. It builds a new adapter
   * only if the page has results, so an empty page leaves the empty view with the search_null
   * text. With addToList true, it appends the current page to the existing rows and notifies the
   * adapter, which must already exist from an earlier new search.
   */
  private void refreshFamilyList(boolean addToList) {
    if (familyItems == null) {
      familyItems = new ArrayList<FamilyItem>();
    }
    if (!addToList) {//如果不是在原有的列表上加载
      mListView.setAdapter(null);
      mNullText.setText(R.string.search_null);
      familyItems.clear();//清空原有列表
      if (families != null && !families.isEmpty()) {//生成新的列表
        for (Family family : families) {
          FamilyItem item = new FamilyItem(family.getName(), family.getID(), family.getPhotoUrl());
          familyItems.add(item);
        }
        adapter = new FamilyAdapter(JoinFamilyActivity.this, familyItems, getApp());
        mListView.setAdapter(adapter);
      }
    } else {//在原有的列表上加载
      if (families != null && !families.isEmpty()) {
        for (Family family : families) {
          FamilyItem item = new FamilyItem(family.getName(), family.getID(), family.getPhotoUrl());
          familyItems.add(item);
        }
        adapter.notifyDataSetChanged();
      }
    }
  }

  private class SearchResultHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Only code 100, sent by searchFamily, is handled.
      if (msg.what == 100) {
        ResponseBean response = (ResponseBean)msg.obj;
        boolean loadMore = msg.arg1 > 0;
          // A state of zero or more counts as success; any other reply keeps the old list.
          if (response != null && response.getState() >= 0) {
            families = (List<Family>)response.getData();
            // An empty load-more page means there are no more results: the user is told and
            // pull-up loading stops.
            if (loadMore && families.size() == 0) {
              Toast.makeText(JoinFamilyActivity.this, R.string.pull_refresh_no_more_info, 0).show();
              disableLoadMore();
            } else if (families.size() < 20) {
              disableLoadMore();
              if (loadMore) {
                // For load-more the rows are not appended here; registering the listener leaves
                // the append to onLoadMore, which reads the families just stored.
                mListView.setOnLoadMoreListener(JoinFamilyActivity.this);
              } else {
                refreshFamilyList(false);
              }
            } else {
              if (loadMore) {
                mListView.setOnLoadMoreListener(JoinFamilyActivity.this);
              } else {
                refreshFamilyList(false);
              }
            }
          // Recording the keyword only on success means a failed search is treated as a new search
          // when tried again.
          lastKeyword = keyword;
          } else if (loadMore) {
            // Undoes the increment made by checkSearchState, so the next pull-up asks for the same
            // page again.
            pageIndex--;
          }
          // Both run on every reply, so neither the pull indicator nor the loading dialog stays up
          // after an error.
          mListView.onRefreshComplete();
          dismissLoadingDialog();
      }
    }
  }

  /**
   * Binds FamilyItem rows to item_search_family views, reusing recycled views through their
   * ViewHolder tags.
   */
  private class FamilyAdapter extends BaseAdapter {
    private ArrayList<FamilyItem> items;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    
    public FamilyAdapter(Context context, ArrayList<FamilyItem> items, CHApplication app) {
      this.context = context;
      this.items = items;
      imageLoader = ImageLoader.getInstance();
      displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.default_family_bg, false);
    }
    
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return getFamilyItem(position);
    }
    public FamilyItem getFamilyItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final FamilyItem item = items.get(position);
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(context).inflate(R.layout.item_search_family, null);
        holder.btnJoin = (Button)convertView.findViewById(R.id.btn_request_join);
        holder.imgPhoto = (ImageView)convertView.findViewById(R.id.img_family_photo);
        holder.txtFamilyId = (TextView)convertView.findViewById(R.id.txt_family_id);
        holder.txtFamilyName = (TextView)convertView.findViewById(R.id.txt_family_name);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      
      holder.txtFamilyId.setText(String.valueOf(item.id));
      holder.txtFamilyName.setText(item.name);
      // A requested row gets a grey, non-clickable button. Other rows get a new listener on every
      // bind, because a recycled view may carry another family's listener.
      if (item.selected) {
        holder.btnJoin.setBackgroundResource(R.drawable.small_white_btn_null);
        holder.btnJoin.setText(R.string.has_request);
        holder.btnJoin.setTextColor(getResources().getColor(R.color.txt_item_gray));
        holder.btnJoin.setClickable(false);
      } else {
        holder.btnJoin.setBackgroundResource(R.drawable.small_btn_selector);
        holder.btnJoin.setTextColor(getResources().getColor(R.color.title_back));
        holder.btnJoin.setClickable(true);
        holder.btnJoin.setText(R.string.request_join);
        holder.btnJoin.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(JoinFamilyActivity.this, EditReasonActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("familyId", item.id);
            // applyType 10 and the family id are passed to EditReasonActivity; its result comes
            // back to onActivityResult under requestCode.
            bundle.putInt("applyType", 10);
            intent.putExtras(bundle);
            launchForResult(intent, requestCode);
          }
        });
      }
 
      try {
        // A null URL or one shorter than 10 characters skips loading, and any exception from the
        // image loader is printed instead of breaking the row.
        if (item.photoUrl != null && item.photoUrl.length() >= 10) {
          imageLoader.displayImage(item.photoUrl, holder.imgPhoto, displayOptions);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return convertView;
    }
    
    /**
     * Changes only the first row with a matching id; the caller must call notifyDataSetChanged for
     * the button to redraw.
     */
    public void setRequested(int familyId, boolean selected) {
      for (FamilyItem item : items) {
        if (familyId == item.id) {
          item.selected = selected;
          break;
        }
      }
    }
    
    final class ViewHolder {
      ImageView imgPhoto;
      TextView txtFamilyName;
      TextView txtFamilyId;
      Button btnJoin;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == this.requestCode) {
      // RESULT_CANCELED is 0, so success is result code 100 and failure is 110; any other code,
      // such as a plain back press, does nothing. The success branch reads familyId from data, so
      // it needs that extra.
      if (resultCode == Activity.RESULT_CANCELED + 100) {//加入成功
        int familyId = data.getExtras().getInt("familyId");
        adapter.setRequested(familyId, true);
        adapter.notifyDataSetChanged();
        Toast.makeText(this, R.string.toast_request_success, Toast.LENGTH_SHORT).show();
      } else if (resultCode == Activity.RESULT_CANCELED + 110){//加入失败
        Toast.makeText(this, R.string.toast_request_fail, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    searchFamily(true);//获取更多
  }

  @Override
  public void onLoadMore() {
    refreshFamilyList(true);//刷新列表,并且在原有的基础上添加
  }
  //允许加载更多
  private void enableLoadMore() {
    mListView.setMode(Mode.PULL_FROM_END);
  }
  //禁用加载更多
  private void disableLoadMore() {
    // MANUAL_REFRESH_ONLY stops pull-ups from reaching onPullUpToRefresh until enableLoadMore runs
    // again.
    mListView.setMode(Mode.MANUAL_REFRESH_ONLY);
  }

}
