/*
 * An annotation for fields, parameters and methods, readable at runtime, that holds a resource id,
 * which is -1 when none is given.
 */
package com.syvovio.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注资源ID，未指定时为-1。
 */
@Target({ ElementType.FIELD, ElementType.PARAMETER,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Res{
	int resId() default -1;
	 
}
