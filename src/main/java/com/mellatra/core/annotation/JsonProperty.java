package com.mellatra.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON 名称（value）、提交参数名（requestKey）及旧版名称（deprecated）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonProperty {
	String value() default "";

	String requestKey() default "";

	String deprecated() default "";
}
