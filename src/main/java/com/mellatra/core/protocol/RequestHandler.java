package com.mellatra.core.protocol;

/**
 * 请求回调，各方法默认不做事
 */
public abstract class RequestHandler extends com.mellatra.protocol.RequestHandler {
}
