package com.syvovio.mall.base;

/**
 * 列表行 holder 的基类：控件由 ViewInjector 按 @Page 布局和 @ViewInject 注入到子类字段。
 */
public class ViewFinder {
}
