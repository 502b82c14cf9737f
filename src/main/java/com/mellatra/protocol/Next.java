/*
 * Describes a follow-up request as a nested Href holding uri, delay and method, and Next passes
 * uri and method reads through to it. An empty ref or method falls back to "href" or "GET".
 */
package com.mellatra.protocol;

import android.text.TextUtils;

public class Next {
    public Href getHref() {
        return href;
    }

    public void setHref(Href href) {
        this.href = href;
    }

    /**
     * Created up front so getUri and getMethod have an Href to read before any setHref call.
     */
    private Href href = new Href();

    public String getRef() {
        return TextUtils.isEmpty(ref)?"href":ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    private String ref;

    public String getUri(){
        return href.getUri();
    }
    public String getMethod(){
        return href.getMethod();
    }

    /**
     * An inner, non-static class, so each Href instance is tied to an enclosing Next.
     */
    public class Href {

        private String uri;
        private int delay;
        private String method;

        public String getMethod() {
            return TextUtils.isEmpty(method)?"GET":method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }
}
