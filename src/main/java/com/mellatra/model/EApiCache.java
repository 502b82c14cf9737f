/*
 * Holds one cached API entry (key, uri, parent and request method). It can be built from an Api,
 * read back by column name from a database cursor row, or left empty and filled field by field.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.protocol.Api;

@SuppressWarnings("UnusedDeclaration")
@TableInfo(value = "ApiCache")
public class EApiCache {
    /**
     * When api is null nothing is assigned, so the given parent and key are dropped as well and
     * all four fields stay null.
     */
    public EApiCache(String parent, String key, Api api) {
        if (api != null) {
            this.uri = api.getUri();
            this.method = api.getMethod();
            this.parent = parent;
            this.key = key;
        }
    }

    public EApiCache() {

    }

    /**
     * 关键字
     */

    @FieldInfo(Length = 30)
    public String key;

    /**
     * 资源地址
     */

    @FieldInfo(Length = 255)
    public String uri;

    /**
     * 父目录名称
     */
    @FieldInfo(Length = 30)
    public String parent;

    /**
     * 请求方式
     */

    @FieldInfo(Length = 20)
    public String method;

    public String getKey() {
        return key;
    }

    public String getUri() {
        return uri;
    }

    public String getParent() {
        return parent;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The cursor must sit on a row that has columns named uri, method, parent and key.
     */
    public EApiCache(Cursor cursor) {
        uri = cursor.getString(cursor.getColumnIndex("uri"));
        method = cursor.getString(cursor.getColumnIndex("method"));
        parent = cursor.getString(cursor.getColumnIndex("parent"));
        key = cursor.getString(cursor.getColumnIndex("key"));


    }
}
