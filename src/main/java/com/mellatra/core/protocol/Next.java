package com.mellatra.core.protocol;

/**
 * 响应中的下一步（ref、href）
 */
public class Next extends com.mellatra.protocol.Next {
}
