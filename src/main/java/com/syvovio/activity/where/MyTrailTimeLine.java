/*
 * A ListView whose footer holds three status texts, for a full list, no data and loading, which
 * setResultSize switches once a load finishes. Each constructor calls initFooter, so the footer
 * and its text views exist before any public method touches them. The list registers itself as its
 * own scroll listener.
 */
package com.syvovio.activity.where;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.mhome.R;

public class MyTrailTimeLine extends ListView implements AbsListView.OnScrollListener {

	private LayoutInflater inflater;

	private View footerView;


	private TextView loadFullView;

	private TextView noDataView;
	private TextView loadingView;

	private int page = 1;

	private boolean hasMore = true;

	private OnLoadListener loadListener;

	private boolean loading;

	private boolean hasResult;

	public MyTrailTimeLine(Context context) {
		super(context);
		initFooter(context);
	}

	public MyTrailTimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	public MyTrailTimeLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFooter(context);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Zero shows the no-data text; a positive size hides all three texts; a negative size changes
	 * neither the footer nor hasResult.
	 */
	public void setResultSize(int resultSize) {
		if (resultSize == 0) {
			hasResult = true;
			loadFullView.setVisibility(GONE);
			loadingView.setVisibility(GONE);
			noDataView.setVisibility(VISIBLE);
		} else if (resultSize > 0) {
			hasResult = true;
			loadFullView.setVisibility(GONE);
			loadingView.setVisibility(GONE);
			noDataView.setVisibility(GONE);
		}
	}

	public void stopLoading() {
		loading = false;
	}

	/**
	 * Setting a listener also resets hasMore to true, so a new listener starts as if more pages
	 * exist.
	 */
	public void setOnLoadListener(OnLoadListener loadListener) {
		this.hasMore = true;
		this.loadListener = loadListener;
	}

	private void initFooter(Context context) {
		inflater = LayoutInflater.from(context);
		// The footer is inflated without a parent; addFooterView below then attaches it after the
		// list items.
		footerView = inflater.inflate(R.layout.listview_footer, null);
		loadFullView = (TextView) footerView.findViewById(R.id.loadFull);
		noDataView = (TextView) footerView.findViewById(R.id.noData);
		loadingView = (TextView) footerView.findViewById(R.id.loading);
		addFooterView(footerView);
		setOnScrollListener(this);
	}

	public interface OnLoadListener {

	}

}
