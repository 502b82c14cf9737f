package com.mellatra.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段；value 为空时用字段名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
	String value() default "";

	boolean IsPrimaryKey() default false;

	boolean IsIdentity() default false;

	/** varchar 长度，0 为不限 */
	int length() default 0;
}
