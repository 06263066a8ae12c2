/*
 * Provides the shared search screen: onInit inflates the layout, wires the back button, the text
 * field, the clear and search icons and a result list, and registers the activity itself as text
 * watcher, click, scroll and item-click listener. The typing, scrolling and row-click callbacks
 * are left to subclasses. Subclasses also supply the hint and the search action, and drive the
 * list through getKeyword, getListView and setFooterVisibility.
 */
package com.syvovio.activity.where.route;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.mhome.R;

public abstract class BaseSearchActivity extends DataLoadingActivity implements
        TextWatcher, View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private Button backButton;
    private EditText inputEdit;
    private ImageView clearIcon;
    private ImageView searchIcon;

    private View footerView;
    private ListView listView;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        // The layout is set before initViews runs, because every findViewById lookup there needs
        // the content view in place.
        super.onInit(savedInstanceState);
        setContentView(R.layout.baidu_search_activity);
        initViews();
    }

    private void initViews() {
        searchIcon = (ImageView) findViewById(R.id.baidu_search_activity_action_search);
        backButton = (Button) findViewById(R.id.baidu_search_activity_action_goback);
        inputEdit = (EditText) findViewById(R.id.baidu_search_activity_input_search);
        clearIcon = (ImageView) findViewById(R.id.baidu_search_activity_img_clear);

        searchIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        inputEdit.addTextChangedListener(this);
        inputEdit.setHint(getHint() == null ? "" : getHint());
        clearIcon.setOnClickListener(this);
        footerView = getLayoutInflater().inflate(
                R.layout.footerview_poilistview_activity_poisearch, null);
        listView = (ListView) findViewById(R.id.baidu_search_activity_list_poilist);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The footer is attached here, before any subclass sets an adapter, and starts hidden;
        // subclasses show it while a further page loads.
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.baidu_search_activity_action_goback:
                // Both the back button and the back key report RESULT_OK before closing.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.baidu_search_activity_img_clear:
                inputEdit.setText("");
                break;
            case R.id.baidu_search_activity_action_search:
                onSearch();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected String getKeyword() {
        // Trimmed, so input made only of whitespace comes back as an empty string, which
        // subclasses treat as no keyword.
        return inputEdit.getText().toString().trim();
    }

    protected ListView getListView() {
        return listView;
    }

    protected void setFooterVisibility(int visibility) {
        footerView.setVisibility(visibility);
    }

    /**
     * Returning null gives the input field an empty hint.
     */
    abstract CharSequence getHint();

    abstract void onSearch();

}
