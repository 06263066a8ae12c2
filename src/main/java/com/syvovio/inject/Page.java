/*
 * A class annotation, readable at runtime, that holds a required page id and a page name that
 * defaults to empty.
 */
package com.syvovio.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识类的pageId及可选的页面名称。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Page {
	int pageId();
	String pageName() default "";

}
