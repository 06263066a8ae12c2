package com.syvovio.activity;

/**
 * 承载 Fragment 的页面的基类。
 */
public class BaseFragmentActivity extends DataLoadingActivity {
}
