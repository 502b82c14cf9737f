package com.mellatra.core.util;

import com.mellatra.utils.TimeHelper;

/**
 * 时间工具，与 TimeHelper 相同
 */
public class TimeUtils extends TimeHelper {
}
