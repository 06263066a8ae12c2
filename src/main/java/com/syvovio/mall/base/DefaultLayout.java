/*
 * LinearLayout base for mall custom layouts that is also its own click listener. Its onClick does
 * nothing, and subclasses override it. The nested ResourceResolver finds string, drawable and id
 * resources by name in the app's own package using getIdentifier.
 */
package com.syvovio.mall.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 商城自定义布局的基类。proxyMode（插件模式）下资源按名字经 resourceResolver 查找，
 * 名字对应本应用自己的资源；在本应用中 proxyMode 为 false，直接用资源 ID。
 */
public class DefaultLayout extends LinearLayout implements View.OnClickListener {

	protected boolean proxyMode = false;
	protected ResourceResolver resourceResolver;

	public DefaultLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created for every instance, so subclasses can resolve resources by name whatever
		// proxyMode is.
		resourceResolver = new ResourceResolver(context);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 按名字取本应用的资源（字符串、图片、控件 ID）。
	 */
	public static class ResourceResolver {
		private final Context context;

		public ResourceResolver(Context context) {
			this.context = context;
		}

		public CharSequence resolveText(String name) {
			return context.getText(resolve(name, "string"));
		}

		public Drawable resolveDrawable(String name) {
			return context.getResources().getDrawable(resolve(name, "drawable"));
		}

		public int resolveId(String name) {
			return resolve(name, "id");
		}

		/**
		 * getIdentifier returns 0 when no resource has that name and type. resolveText and
		 * resolveDrawable then fail with a not-found error, and resolveId returns 0.
		 */
		private int resolve(String name, String type) {
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		}
	}
}
