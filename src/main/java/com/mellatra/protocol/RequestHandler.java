/*
 * Request lifecycle callbacks with empty default bodies, so subclasses override only the hooks
 * they need.
 */
package com.mellatra.protocol;

import org.apache.http.Header;

public abstract class RequestHandler {
    public void onStart(){};
    public void onNext(Next next){};
    public void onSuccess(Response response,String responseBody){};
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){};
}
