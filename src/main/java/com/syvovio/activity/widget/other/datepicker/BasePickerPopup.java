/*
 * Provides a full-width popup anchored to the bottom of the screen that hosts one picker view and
 * dims the owning activity while shown. Subclasses supply the layout and the picker id. The
 * constructor inflates the layout, finds and shows the picker, hands both to bindPicker, and then
 * sets size, animation, focus and a white background. showPopup dims the activity window and
 * dismiss undoes it. findIndex maps a chosen string back to a list position, either by plain
 * equals or, when an invoker is set, by calling named getters on each element through the nested
 * reflection helper.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.syvovio.mhome.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 基础的PopupWindow,完美适配日期等
 * 
 * 
 */
public abstract class BasePickerPopup extends PopupWindow implements
		OnClickListener {

	/**
	 * 反射调用辅助类
	 */
	protected MethodInvoker invoker;
	protected Activity activity;
	protected PickerLayout picker;

	/**
	 * getLayoutResId, getPickerId and bindPicker run here, inside the superclass constructor,
	 * before subclass field initializers and constructor bodies. A subclass field set in
	 * bindPicker keeps its value only if it has no initializer, and fields assigned after
	 * super(...) are still null at that point.
	 */
	public BasePickerPopup(Activity activity) {
		super(activity);
		this.activity = activity;
		// The layout root must be a RelativeLayout and the view with getPickerId() must be a
		// PickerLayout, or these casts throw ClassCastException. A missing id gives null, and the
		// following setVisibility call throws.
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
				this.activity).inflate(getLayoutResId(), null);
		picker = (PickerLayout) layout.findViewById(getPickerId());
		picker.setVisibility(View.VISIBLE);
		setContentView(layout);
		bindPicker(layout, picker);
		initWindow();
	}

	private void initWindow() {
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.popup_alt_anim);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		update();
	}

	/**
	 * 显示函数
	 */
	public void showPopup() {
		// Lowering the activity window's alpha to 0.35 and adding FLAG_DIM_BEHIND produces the
		// dimmed backdrop. dismiss sets alpha back to 1 and clears the flag, so each show needs a
		// matching dismiss.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.35f;
		activity.getWindow().setAttributes(lp);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		View view = getContentView();
		// The content view is set in the constructor, so it is normally the anchor, and the decor
		// view is only the fallback. showAtLocation uses the anchor for its window token, while
		// Gravity.BOTTOM with zero offsets does the placing.
		if (view == null) {
			showAtLocation(activity.getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);
		} else {
			showAtLocation(view, Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 1f;
		activity.getWindow().setAttributes(lp);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * 找到这个内容的索引
	 * 
	 * @param item
	 * @param items
	 * @return
	 */
	protected <T> int findIndex(String item, List<T> items) {
		// An index of -1 is not above 0, so with an invoker only the index getter's result is
		// compared.
		return findIndex(item, -1, items);
	}

	/**
	 * 根据指定content 循环找这个值
	 * 
	 * @param item
	 * @param index
	 *            大于0时，还要求对象的另一个方法返回这个值
	 * @param items
	 * @return 列表为空时返回0，未找到时返回-1
	 */
	protected <T> int findIndex(String item, int index, List<T> items) {
		// There are three paths. With no invoker, each element is compared to item with equals.
		// With an invoker, the element's index-getter result must equal item, and when index is
		// above 0 its str-getter result must also equal index, boxed as an Integer. The method
		// returns the first matching position, -1 when nothing matches in a non-empty list, and 0
		// for an empty list, so a 0 result does not prove a match.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			T it = items.get(i);
			if (invoker != null) {
				invoker.setTarget(it);
				Object obj = invoker.invokeMethod(invoker
						.getIndexMethod());
				if (index > 0) {
					if (invoker.invokeMethod(invoker.getStrMethod()).equals(
							index)
							&& obj.equals(item)) {
						return i;
					}
				} else {
					if (obj.equals(item)) {
						return i;
					}
				}
			} else {
				if (it.equals(item)) {
					return i;
				}
			}
		}

		return size > 0 ? -1 : 0;
	}

	/**
	 * 返回滚轮的资源文件
	 * 
	 * @return
	 */
	protected abstract int getLayoutResId();

	/**
	 * 绑定滚轮控件
	 */
	protected abstract void bindPicker(View layout, PickerLayout picker);

	/**
	 * 返回picker的id
	 */
	protected abstract int getPickerId();

	/**
	 * Calls public no-argument methods by name on one target object at a time. getInstance lazily
	 * creates one shared instance, and the setters return that shared instance so configuration
	 * can be chained after getInstance(). The three stored names are the getters that findIndex
	 * and the popups' confirm handlers look up.
	 */
	public static class MethodInvoker {
		private static MethodInvoker helper;
		private Object target;
		private Class<?> tcl;

		private String strMethod;
		private String indexMethod;
		private String valueMethod;

		public static MethodInvoker getInstance() {
			if (helper == null) {
				helper = new MethodInvoker();
			}
			return helper;
		}

		/**
		 * target must not be null, because its runtime class is read here and cached for later
		 * getMethod lookups.
		 */
		public void setTarget(Object target) {
			this.target = target;
			tcl = target.getClass();
		}

		/**
		 * Returns null without calling anything when the name is null or empty or no target is
		 * set. Otherwise it looks up a public no-argument method by name, inherited ones included,
		 * and invokes it on the target. The four caught reflection exceptions are printed and also
		 * leave the result null.
		 */
		public Object invokeMethod(String methodName)
				throws NullPointerException {
			Object result = null;
			if (methodName != null && methodName.length() > 0 && target != null
					&& tcl != null) {
				try {
					Method method = tcl.getMethod(methodName);
					result = method.invoke(target);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		public String getStrMethod() {
			return strMethod;
		}

		public MethodInvoker setStrMethod(String strMethod) {
			this.strMethod = strMethod;
			return helper;
		}

		public String getIndexMethod() {
			return indexMethod;
		}

		public MethodInvoker setIndexMethod(String indexMethod) {
			this.indexMethod = indexMethod;
			return helper;
		}

		public String getValueMethod() {
			return valueMethod;
		}

		public MethodInvoker setValueMethod(String valueMethod) {
			this.valueMethod = valueMethod;
			return helper;
		}
	}

}
