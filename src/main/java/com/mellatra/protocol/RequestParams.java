/*
 * Collects request parameters in a string-keyed map, filled by chained put calls or by reflection
 * over an object's public fields. toUri fills {key} placeholders in a uri template from the map.
 * getString turns a missing or null value into an empty string.
 */
package com.mellatra.protocol;

import android.text.TextUtils;

import com.mellatra.idal.JsonProperty;
import com.mellatra.utils.Helper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestParams {
    private String TAG = RequestParams.class.getSimpleName();
    private Map<String, Object> data = new HashMap<String, Object>();

    public static RequestParams getInstance(){
        return new RequestParams();
    }

    public Map<String, Object> getData() {
        return data;
    }

    public RequestParams put(String key, Object value){
        data.put(key,value);
        return this;
    }

    public RequestParams putAll(RequestParams rp){
        data.putAll(rp.getData());
        return this;
    }

    public Set<String> keySet(){
        return data.keySet();
    }

    public Object get(String key){
        return data.get(key);
    }

    public String getString(String key){
        Object o = get(key);
        return o==null?"":o.toString();
    }

    // Fills {key} placeholders in the uri with parameter values and drops those keys from the parameters
    public String toUri(String todo, String uri){
        if(uri==null || TextUtils.isEmpty(uri))return "";
        data.put("todo" ,todo);
        // Matches braces with at least one character inside, and group 1 is the key name.
        Pattern p = Pattern.compile("\\{(.[^\\}]*)\\}");
        Matcher m = p.matcher(uri);
        Helper.Debug(TAG,"matchs " + m.groupCount());
        while(m.find()) {
            String key = m.group(1);
            // String.replace swaps every copy of the placeholder, and an unknown key becomes an
            // empty string. For example, with id=7, "/u/{id}" becomes "/u/7" and id leaves the
            // map.
            uri = uri.replace(m.group(),getString(key));
            if(data.containsKey(key)){
                data.remove(key);
            }
        }
        Helper.Debug(TAG,uri);
        return uri;
    }

    /**
     * Reads public fields through getFields, which includes inherited public ones. When the
     * pattern built from Fields is null, every field is kept.
     */
    public static RequestParams fromObject(Object model,String Fields) throws IllegalAccessException, IllegalArgumentException {
        RequestParams result = new RequestParams();
        Field[] field = model.getClass().getFields();
        Pattern pattern = RegExp.GetFieldRegex(Fields);
        for (int j = 0; j < field.length; j++) {
            String name = field[j].getName();
            JsonProperty jp = field[j].getAnnotation(JsonProperty.class);
            if(jp!=null){
                if( !TextUtils.isEmpty(jp.value())) {
                    name = jp.value();
                }
                // Checked after value, so requestKey wins when both are set.
                if( !TextUtils.isEmpty(jp.requestKey())) {
                    name = jp.requestKey();
                }
            }
            // Filtering uses find, so the pattern only has to match part of the resolved name.
            if(pattern==null || pattern.matcher(name).find()){
                String _val;
                Object o = field[j].get(model);
                // Dates go through TimeHelper.toString, null becomes an empty string, and anything
                // else uses toString, so every stored value is a String.
                if(o!=null && field[j].getType()==Date.class) {
                    Date dt = (Date)o;
                    _val = TimeHelper.toString(dt);
                }else if(o==null){
                    _val = "";
                }else{
                    _val = o.toString();
                }
                result.put(name,_val);
            }
        }
        return result;
    }
}
