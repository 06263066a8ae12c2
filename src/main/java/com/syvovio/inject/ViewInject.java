/*
 * Runtime-retained field annotation that names a view to inject, either by numeric id (three
 * equivalent spellings) or by name (two spellings). It also gives an optional parent and the names
 * of handler methods for click, touch, long-click and item events.
 */
package com.syvovio.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注要注入的控件。id、value、viewId 是同一个控件ID的三种写法；idName、name 是控件名的两种写法。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id() default 0;

	int value() default 0;

	int viewId() default 0;

	String idName() default "";

	String name() default "";

	String parent() default "";

	String methodName() default "";

	String click() default "";

	String touch() default "";

	String longClick() default "";

	String itemClick() default "";

	String itemLongClick() default "";
}
