/*
 * Searches for places and bus lines by keyword in one city. While the user types, suggestion
 * requests fill a suggestion list. Pressing search, or tapping a suggestion, starts a paged query
 * through PoiSearcher, and its results come back in onPoiResult. There they replace the result
 * list and the plain places (type 0) are copied into MapManager's POI list. The shared flag
 * hasResults decides what a list tap and the search button do: they open navigation or a bus
 * line's details while results are shown, and otherwise they search. The city comes from the
 * address of the location passed in, with a default when there is none.
 */
package com.syvovio.activity.where.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.where.route.BaiduRouteNavigationActivity;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.map.baidu.BaseDataAdapter;
import com.syvovio.map.baidu.BaseSuggestionListener;
import com.syvovio.map.baidu.MapManager;
import com.syvovio.map.baidu.PoiItem;
import com.syvovio.mhome.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity giving support for searching POI with given keywords.
 */
public class ShowBusRouteActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PoiSearcher.ResultListener {

    private ImageView searchButton;
    private Button backButton;
    private EditText searchInput;
    private ImageView searchImage;
    private ImageView clearButton;
    private ListView suggestionList;
    private PullToRefreshListView resultList;

    private MapManager mapManager;
    private SuggestionAdapter suggestionAdapter;
    private ResultAdapter resultAdapter;

    private SuggestionCallback suggestionSearch;
    private PoiSearcher poiSearch;

    private Location location;

    /**
     * The city used when no location was passed in or its address is null.
     */
    private String city = "北京";
    /**
     * Compared with the current time in onTextChanged. It is written only in the branch that skips
     * a suggestion request.
     */
    private long lastInputTime = 0L;

    /**
     * Zero-based page of the current query. Both paging methods and onPoiResult step it back when
     * a page cannot be shown.
     */
    private int pageIndex;
    private List<PoiItem> suggestions = new ArrayList<PoiItem>();
    /**
     * The list behind the result rows, used to map a tapped position back to its PoiItem. It is
     * replaced only by a non-empty page.
     */
    private List<PoiItem> results = new ArrayList<PoiItem>();
    /**
     * True while search results are shown. Any edit of the input clears it.
     */
    private boolean hasResults = false;
    /**
     * Passed in by the caller and handed to MapManager in initData.
     */
    private HashMap<String, User> membersInfo = new HashMap<String, User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baidu_search_activity);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        membersInfo.clear();
        membersInfo = null;
        // Releases the suggestion search created in initData. initViews and initData run in
        // onCreate, so this object exists here.
        suggestionSearch.destroy();
        super.onDestroy();
    }

    /**
     * Must run after initViews, because it attaches the suggestion adapter to a list that
     * initViews looks up.
     */
    private void initData() {
        mapManager = MapManager.getInstance();
        suggestionAdapter = new SuggestionAdapter(this, suggestions);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionSearch = new SuggestionCallback();
        
        Intent intent = getIntent();
        Serializable location = intent.getSerializableExtra("location");
        if (location != null) {
            this.location = (Location) location;
            // The city name is derived from the address text; see parseCityName.
            city = parseCityName(this.location.getAddr());
        }
        // If the caller sent no members map, this is null, and null is what MapManager receives.
        membersInfo = (HashMap<String, User>) intent.getSerializableExtra("membersInfo");
        mapManager.setMembersInfo(membersInfo);
    }

    private void initViews() {
        searchButton = (ImageView) findViewById(R.id.baidu_search_activity_action_search);
        searchButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.baidu_search_activity_action_goback);
        backButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.baidu_search_activity_input_search);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        searchImage = (ImageView) findViewById(R.id.baidu_search_activity_img_search);
        searchImage.setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.baidu_search_activity_img_clear);
        clearButton.setOnClickListener(this);
        suggestionList = (ListView) findViewById(R.id.baidu_search_activity_list_poilist);
        suggestionList.setOnItemClickListener(this);
        resultList = (PullToRefreshListView) findViewById(R.id.baidu_search_activity_result_list);
        resultList.setOnItemClickListener(this);
        resultList.setOnRefreshListener(new PoiRefreshListener(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.baidu_search_activity_action_goback:
                finish();
                break;
            case R.id.baidu_search_activity_img_search:
                startSearch();
                break;
            case R.id.baidu_search_activity_img_clear:
                // Clearing the text also fires SearchTextWatcher, which resets the same state.
                searchInput.setText("");
                hasResults = false;
                setMapMode(false);
                break;
            case R.id.baidu_search_activity_action_search:
                // While results are shown the button opens navigation; otherwise it runs a search.
                if (hasResults) {
                    openRouteNavigation();
                } else {
                    startSearch();
                }
                break;
            default:
                break;
        }
    }

    private void openRouteNavigation() {
        Intent intent = new Intent(this, BaiduRouteNavigationActivity.class);
        // poiId 0 refers to the first entry in MapManager's POI list, which holds only the type-0
        // results.
        intent.putExtra("poiId", 0);
        intent.putExtra("nowloc", this.location);
        intent.putExtra("code", 3);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    private void setMapMode(boolean mapMode) {
        if (mapMode) {
            suggestionList.setVisibility(View.GONE);
            searchButton.setImageDrawable(getResources().getDrawable(R.drawable.search_poi_map));
        } else {
            suggestionList.setVisibility(View.VISIBLE);
            searchButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.location_search_90x96));
        }
    }

    private void startSearch() {
        if (searchInput.getText().toString().length() < 1) {
            showToast(R.string.search_bus_notify);
            return;
        } else {
            try {
                showLoadingDialog();
                // Each query starts at page 0 with a new PoiSearcher for the current city and
                // text. Later paging reuses that same searcher.
                pageIndex = 0;
                poiSearch = new PoiSearcher(city, searchInput.getText().toString());
                poiSearch.prepare();
                poiSearch.searchPage(pageIndex);
                poiSearch.setResultListener(this);
                Log.e("hyn", searchInput.getText().toString());
            } catch (Exception e) {
                dismissLoadingDialog();
                ToastUtil.show(e.getMessage());
            }
        }
    }

    @Override
    public void onPoiResult(List<PoiItem> pois) {
        dismissLoadingDialog();
        // An empty first page means nothing matched. An empty later page means paging went past
        // the end.
        if (pois.size() == 0) {
            if (pageIndex == 0) {
                hasResults = false;
                setMapMode(false);
                showToast(R.string.activity_baidu_search_nopoifound);
            } else {
                // Steps back to the last page that had data and returns early, so the rows on
                // screen stay. For example, nextPage on page 2 asks for page 3; if that page is
                // empty, pageIndex goes back to 2.
                pageIndex--;
                showToast(R.string.activity_baidu_search_nomorepoi);
                finishRefresh();
                return;
            }
        } else {
            hasResults = true;
            setMapMode(true);
        }
        // MapManager's list is rebuilt from every page that is shown, so the navigation screen
        // sees the same places as this list.
        saveNearbyPois(pois);
        if (resultAdapter == null) {
            resultAdapter = new ResultAdapter(this, pois);
            resultList.setAdapter(resultAdapter);
        } else {
            resultAdapter.replaceItems(pois);
        }
        // Jumps back to the top, because the rows now belong to a different page.
        resultList.setSelection(0);
        results = pois; // Remember search results.
        finishRefresh();
    }

    /**
     * Only type-0 entries are copied, so bus lines (type 1) are left out. An index in this list
     * can therefore differ from the row position, which is why onItemClick looks each item up.
     */
    private void saveNearbyPois(List<PoiItem> poiList) {
        if (mapManager.getPoiList() != null) {
            mapManager.getPoiList().clear();
        }
        List<PoiItem> nearbyPois = new ArrayList<PoiItem>();
        for (PoiItem poiItem : poiList) {
            if (poiItem.getType() == 0) {
                nearbyPois.add(poiItem);
            }
        }
        mapManager.setPoiList(nearbyPois);
    }

    /**
     * Cuts the address at the first "市" and drops everything up to "省". For example, "广东省广州市天河区"
     * splits to "广东省广州" and then gives "广州". An address without "市" is kept whole. An empty
     * address gives an empty name, not the default.
     */
    private String parseCityName(String address) {
        String city = null;
        if (address != null) {
            String[] parts = address.split("市");
            if (parts.length > 0) {
                int index = parts[0].indexOf("省");
                if (index != -1) {
                    city = parts[0].substring(index + 1);
                } else {
                    city = parts[0];
                }
            }
        }
        return (city == null ? this.city : city);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // In result mode a tap uses the result rows; otherwise the tap picks a suggestion.
        if (hasResults) {
            PoiItem poiItem = results.get(position);
            // 判断搜索到的POI类型
            // 如果是公交站点,则跳转到公交站点详情界面
            int poiId = -1;
            if (poiItem.getType() == 1) {
                // BusLineDetailActivity reads its line from MapManager's selected POI, so that POI
                // is set before the activity starts.
                mapManager.setSelectedPoi(poiItem);

                Intent intent = new Intent(this, BusLineDetailActivity.class);
                intent.putExtra("location", this.location);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, BaiduRouteNavigationActivity.class);
                // Finds the tapped item's index in MapManager's list by reference identity. If it
                // is not there, poiId stays -1.
                for (int i = 0; i < mapManager.getPoiList().size(); i++) {
                    if (mapManager.getPoiList().get(i) == poiItem) {
                        poiId = i;
                    }
                }
                intent.putExtra("poiId", poiId);
                intent.putExtra("nowloc", this.location);
                intent.putExtra("code", 3);
                startActivity(intent);
            }
        } else {
            PoiItem suggestion = suggestions.get(position);
            // Setting the text fires the text watcher, which leaves result mode before the new
            // search starts.
            searchInput.setText(suggestion.getName());
            startSearch();
        }
    }

    /**
     * Loads results of previous page of current query.
     */
    final void previousPage() {
        try {
            // The page moves before the request; a failed request moves it back.
            pageIndex--;
            showLoadingDialog();
            poiSearch.searchPage(pageIndex);
        } catch (Exception e) {
            pageIndex++;
            dismissLoadingDialog();
            ToastUtil.show(e.getMessage());
        }
    }

    /**
     * Loads results of next page of current query.
     */
    final void nextPage() {
        // As in previousPage, the page moves first and moves back if the request throws. An empty
        // page is rolled back later in onPoiResult.
        try {
            pageIndex++;
            showLoadingDialog();
            poiSearch.searchPage(pageIndex);
        } catch (Exception e) {
            pageIndex--;
            dismissLoadingDialog();
            ToastUtil.show(e.getMessage());
            showToast(R.string.activity_baidu_search_cannotsearch);
        }
    }

    /**
     * Ends the pull-to-refresh indicator. onPoiResult calls it on each of its paths.
     */
    protected void finishRefresh() {
        resultList.onRefreshComplete();
    }

    public class ResultAdapter extends BaseDataAdapter<PoiItem> {

        private Context context;

        public ResultAdapter(Context context, List<PoiItem> results) {
            this.context = context;
            addItems(results);
        }

        /**
         * Swaps the whole content and redraws in one step; the old rows are dropped.
         */
        public void replaceItems(List<PoiItem> results) {
            clearItems();
            addItems(results);
            notifyDataSetChanged();
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            ResultViewHolder holder;
            PoiItem item = getItems().get(position);

            // Views without a tag are inflated again instead of reused.
            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_baidu_search,
                        null);
                holder = new ResultViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.adapter_poisearch_input_poiname);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.adapter_poisearch_input_poiaddress);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            // Only place rows get a 1-based number. Bus line rows show their first and last bus
            // times in place of an address.
            int number = position + 1;
            // 如果该pois是公交站点，则采用另一种界面进行显示
            if (item.getType() == 1) {
                String firstTime = item.getStartTime();
                String lastTime = item.getEndTime();
                holder.nameView.setText(item.getName());
                holder.addressView.setText("首班车：" + firstTime + "   末班车：" + lastTime);
            } else {
                holder.nameView.setText(number + ". " + item.getName());
                holder.addressView.setText(item.getAddress());
            }

            return convertView;
        }

        private class ResultViewHolder {
            TextView nameView;
            TextView addressView;
        }

        @Override
        protected void release() {
        }
    }

    public class SuggestionCallback extends BaseSuggestionListener {
        @Override
        protected void onSuggestionResult(SuggestionResult result) {
            // Results with no suggestion list are ignored, so the previous suggestions stay on
            // screen.
            if ((result == null) || (result.getAllSuggestions() == null)) {
                return;
            }
            try {
                suggestions.clear();
                // Builds a PoiItem from each suggestion that has a key, taking the address from
                // city plus district.
                for (SuggestionResult.SuggestionInfo info : result.getAllSuggestions()) {
                    if (info.key != null) {
                        PoiItem item = new PoiItem();
                        item.setCity(info.city);
                        item.setName(info.key);
                        item.setAddress(info.city + info.district);
                        suggestions.add(item);
                    }
                }
                // The current input is passed as the keyword that each row highlights.
                suggestionAdapter.replaceItems(suggestions, searchInput.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class SuggestionAdapter extends BaseDataAdapter<PoiItem> {

        private Context context;
        /**
         * Set only by replaceItems and used to highlight the matching part of each name.
         */
        private String keyword;

        public SuggestionAdapter(Context context, List<PoiItem> suggestions) {
            this.context = context;
            addItems(suggestions);
        }

        public void replaceItems(List<PoiItem> suggestions, String keyword) {
            this.keyword = keyword;
            clearItems();
            addItems(suggestions);
            notifyDataSetChanged();
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            SuggestionViewHolder holder;
            PoiItem item = getItems().get(position);

            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_baidu_search,
                        null);
                holder = new SuggestionViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.adapter_poisearch_input_poiname);
                holder.nameParams = holder.nameView.getLayoutParams();
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.adapter_poisearch_input_poiaddress);
                convertView.setTag(holder);
            } else {
                holder = (SuggestionViewHolder) convertView.getTag();
            }

            String text = item.getName();
            // Only the first occurrence is colored. For example, name "Central Park" with keyword
            // "Park" colors characters 8 to 12.
            int start = text.indexOf(keyword);
            int end = start + keyword.length();
            if (start != -1) {
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                builder.setSpan(new ForegroundColorSpan(Color.rgb(118, 173, 255)), start, end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.nameView.setText(builder);
            } else {
                holder.nameView.setText(text);
            }
            // Without an address, the name gets new parameters that center it vertically. With
            // one, the parameters saved at inflation are restored, so a recycled row gets its
            // original layout back.
            if ((item.getAddress() == null) || item.getAddress().equals("")) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.nameView.setLayoutParams(params);
                holder.addressView.setText("");
            } else {
                holder.nameView.setLayoutParams(holder.nameParams);
                holder.addressView.setText(item.getAddress());
            }

            return convertView;
        }

        private class SuggestionViewHolder {
            TextView nameView;
            /**
             * The name view's layout parameters as inflated, kept so they can be restored later.
             */
            ViewGroup.LayoutParams nameParams;
            TextView addressView;
        }

        @Override
        protected void release() {
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit, including clearing the text, drops result mode at once, before the timing
            // check.
            hasResults = false;
            setMapMode(false);

            long now = new Date().getTime();
            // A change within 500 ms of lastInputTime stores the new time and sends no suggestion
            // request.
            if ((now - lastInputTime) < 500) {
                lastInputTime = now;
                return;
            } else {
                // Empty text sends no request and only keeps the suggestion list visible.
                if (s.length() <= 0) {
                    setMapMode(false);
                } else {
                    // 根据当前关键词，在输入提示中进行配置
                    suggestionSearch.requestSuggestion(city, s.toString());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
