/*
 * Response callbacks with empty default bodies. A second onSuccess overload also receives the
 * request uri, and subclasses override only the hooks they use.
 */
package com.mellatra.protocol;

import org.apache.http.Header;

public abstract class ResponseHandler {
    public void onStart(){};
    public void onNext(Next next){};
    public void onSuccess(Response response,String responseBody){};
    public void onSuccess(Response response,String responseBody,String requestUri){};
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){};
}
