package com.mellatra.utils;

/**
 * 旧包名下的 Intent 参数工具，实现见 {@link com.mellatra.core.util.IntentUtils}
 */
public class IntentUtils extends com.mellatra.core.util.IntentUtils {
}
