/*
 * Annotates fields at runtime with a column length and primary-key and identity flags, which
 * default to 0 and FALSE.
 */
package com.mellatra.idal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据表字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldInfo {
	int Length() default 0;

	Boolean IsPrimaryKey() default Boolean.FALSE;

	Boolean IsIdentity() default Boolean.FALSE;

	/**
	 * The flags use this nested TRUE/FALSE enum rather than java.lang.Boolean.
	 */
	enum Boolean {
		TRUE, FALSE
	}
}
