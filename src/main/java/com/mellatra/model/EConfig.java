/*
 * Holds one configuration record whose ConfData text is itself JSON, built from a server
 * JSONObject or a cursor row. The typed getters parse ConfData once into a cached JSONObject on
 * first use. They then pass that object to JsonUtils with a key, or with a node and key, to pull
 * out a single value.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据字典
 */
@SuppressWarnings("UnusedDeclaration")
@TableInfo(value = "Configs")
public class EConfig {
    /**
     * Raw JSON text that getJSONObject parses lazily, so changing it after the first successful
     * parse has no effect on later getter results.
     */
    @FieldInfo
    public String ConfData;

    /**
     * 数据ID
     */
    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public int ConfID;

    @FieldInfo(Length = 50)
    public String ConfKey;
    @FieldInfo
    public Date Created;
    @FieldInfo(Length = 50)
    public String MD5Sum;
    @FieldInfo
    public Date Updated;
    @FieldInfo(Length = 50)
    public String Version;

    public EConfig() {
    }

    /**
     * A null argument leaves every field at its Java default. The parameter shadows the cached
     * json field, so this constructor does not fill the parse cache. A JSONException is caught and
     * leaves the failing field and every later field unset.
     */
    public EConfig(JSONObject json) {
        if (json == null)return;
        try {
            ConfData = json.isNull("ConfData") ? "" : json.getString("ConfData");
            ConfID = json.isNull("ConfID") ? 0 : json.getInt("ConfID");
            ConfKey = json.isNull("ConfKey") ? "" : json.getString("ConfKey");
            Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));
            MD5Sum = json.isNull("MD5Sum") ? "" : json.getString("MD5Sum");
            Updated = json.isNull("Updated") ? null : TimeHelper.strToDate(json.getString("Updated"));
            Version = json.isNull("Version") ? "" : json.getString("Version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dates are read as millisecond longs and always wrapped in a Date, so they are never null on
     * this path; exceptions are caught and printed.
     */
    public EConfig(Cursor cursor) {
        try {
            ConfData = cursor.getString(cursor.getColumnIndex("ConfData"));
            ConfID = cursor.getInt(cursor.getColumnIndex("ConfID"));
            ConfKey = cursor.getString(cursor.getColumnIndex("ConfKey"));
            Created = new Date(cursor.getLong(cursor.getColumnIndex("Created")));
            MD5Sum = cursor.getString(cursor.getColumnIndex("MD5Sum"));
            Updated = new Date(cursor.getLong(cursor.getColumnIndex("Updated")));
            Version = cursor.getString(cursor.getColumnIndex("Version"));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Parse cache for ConfData; it stays null until getJSONObject parses successfully.
     */
    private JSONObject json=null;
    /**
     * 转换 json 对象
     */
    public JSONObject getJSONObject() {
        // Parsing runs only while the cache is null. A null ConfData yields an empty object, and
        // invalid text leaves the cache null, so the next call tries to parse again.
        if (json==null) {
            try {
                json = ConfData == null ? new JSONObject() : new JSONObject(ConfData);
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
        return json;
    }

    public String getString(String key) throws JSONException {
        // Called for its side effect of filling the cache. The field itself is then passed on, and
        // it can still be null if ConfData did not parse.
        getJSONObject();
        return JsonUtils.getString(json, key);
    }
    public String getString(String node, String key) throws JSONException{
        getJSONObject();
        return JsonUtils.getString(json, node, key);
    }

    public Integer getInt(String key) throws JSONException{
        getJSONObject();
        return JsonUtils.getInt(json, key);
    }

    public Integer getInt(String node,String key) throws JSONException{
        getJSONObject();
        return JsonUtils.getInt(json, node,key);
    }



    public boolean getBoolean(String node,String key) throws JSONException {
        getJSONObject();
        return JsonUtils.getBoolean(json, node, key);
    }
    public boolean getBoolean(String key) throws JSONException {
        getJSONObject();
        return JsonUtils.getBoolean(json, key);
    }

    public long getLong(String key) throws JSONException {
        getJSONObject();
        return JsonUtils.getLong(json, key);
    }

    public long getLong(String node,String key) throws JSONException {
        getJSONObject();
        return JsonUtils.getLong(json, node, key);
    }

    public float getFloat(String key) throws JSONException{
        getJSONObject();
        return JsonUtils.getFloat(json, key);
    }
    public float getFloat(String node, String key) throws JSONException{
        getJSONObject();
        return JsonUtils.getFloat(json, node, key);
    }

}
