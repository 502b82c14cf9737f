/*
 * Annotates a field at runtime with two names, both empty by default.
 */
package com.mellatra.idal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Json 键名（可用 "a.b" 表示嵌套）及提交时的参数名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonProperty {
	String value() default "";

	String requestKey() default "";
}
