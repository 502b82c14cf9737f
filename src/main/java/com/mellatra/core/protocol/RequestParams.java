/*
 * Collects request parameters in two maps, one for plain values and one for files, plus an
 * optional prebuilt HTTP entity and content type. Callers fill it with put, putAll or fromObject,
 * which reads a model's declared fields by reflection into string values. toUrl or toUri then
 * turns the parameters into an address. Both replace {key} placeholders with values and remove
 * those keys from the data map, so they change the instance and a second call sees fewer
 * parameters.
 */
package com.mellatra.core.protocol;

import android.text.TextUtils;

import com.mellatra.core.annotation.JsonProperty;
import com.mellatra.core.helper.UrlHelper;
import com.mellatra.core.util.RegExp;
import com.mellatra.core.util.TimeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * 请求参数
 */
public class RequestParams {
	/**
	 * Plain parameters; fromObject stores every value here as a String, while put accepts any
	 * Object.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();
	/**
	 * File parameters, kept apart from data so putAll, keySet and the URL builders never touch
	 * them.
	 */
	private Map<String, File> files = new HashMap<String, File>();
	private HttpEntity httpEntity;
	private String contentType;

	public static RequestParams getInstance() {
		return new RequestParams();
	}
	
	public Map<String, Object> getData() {
		return data;
	}
	public void remove(Object key) {
		data.remove(key);
	}
	
	public RequestParams put(String key,Object value){
		data.put(key, value);
		return this;
	}

	public RequestParams put(String key,File value){
		files.put(key, value);
		return this;
	}
	
	/**
	 * Copies only rp's plain data; its files, entity and content type are not carried over, and
	 * equal keys take rp's values.
	 */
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
	
	public Set<String> fileKeySet(){
		return files.keySet();
	}
	
	public File getFile(String key) {
		return files.get(key);
	}
	
	/**
	 * Missing keys and null values both yield an empty string, which is what unknown placeholders
	 * in toUrl and toUri are replaced with.
	 */
	public String getString(String key) {
		Object o = get(key);
		return o == null ? "" : o.toString();
	}  

	public  String toUrl(String url) {
		// Matches {name} with at least one character inside, so a bare {} is left as it is; group
		// 1 is the name.
		Pattern p = Pattern.compile("\\{(.[^\\}]*)\\}");
		Matcher m = p.matcher(url);
		while(m.find()){
			String key = m.group(1);
			// The matcher still scans the original string, so reassigning url does not disturb it;
			// String.replace swaps every copy of this placeholder at once.
			url = url.replace(m.group(), getString(key));			
			// Consumed keys are removed from data itself, so they are not also passed on as query
			// parameters and the instance is changed for later calls.
			if(data.containsKey(key))
				data.remove(key);
		}
		// Example: "/user/{id}/info" with data {id=5, page=2} becomes "/user/5/info", and only
		// page is handed to UrlHelper.AddParams.
		UrlHelper uri = new UrlHelper(url);
		for(String key : data.keySet())
			uri.AddParams(key, data.get(key));
		return uri.toString();
	}

	public  String toUri(String todo, String uri) {
		if(uri == null || TextUtils.isEmpty(uri)) return "";			
		data.put("todo", todo);
		Pattern p = Pattern.compile("\\{(.[^\\}]*)\\}");
		Matcher m = p.matcher(uri);
		while(m.find()){
			String key = m.group(1);
			uri = uri.replace(m.group(), getString(key));			
			if(data.containsKey(key))
				data.remove(key);
		}
		return uri;
	}
	
	/**
	 * Reads only the fields declared on model's own class; superclass fields are not included.
	 */
	public static RequestParams fromObject(Object model, String Fields) throws IllegalAccessException, IllegalArgumentException {
    	RequestParams result = new RequestParams();
    	Field[] field = model.getClass().getDeclaredFields();
    	// When the returned pattern is null every field is kept; otherwise a field is skipped
    	// unless the pattern finds a match in its final key name.
    	Pattern pattern = RegExp.GetFieldRegex(Fields);
    	
    	for (int j = 0; j < field.length; j++) {
     	   String name = field[j].getName();  
     	   JsonProperty jp = field[j].getAnnotation(JsonProperty.class);
     	   if(jp != null) {
     		   if(!TextUtils.isEmpty(jp.value()))
  	    		   name = jp.value();
     		   // requestKey is checked last, so it wins over value when both are set.
     		   if(!TextUtils.isEmpty(jp.requestKey()))
     			   name = jp.requestKey();
     	   }
     	   if(pattern != null && !pattern.matcher(name).find()) 
     		   continue;
     	   
           field[j].setAccessible(true);
           Object o = field[j].get(model); 
           // Null field values are still put, as an empty string.
           String _val = "" ;
           Class<?> t = field[j].getType();
           
           if(o != null) {
        	   if(t == Date.class) {
        		    Date dt = (Date) o;
        			_val = TimeUtils.toString(dt);
        	   }else if(t == Double.class || t == double.class) {
        		   // No grouping separator, at most two decimals, US symbols: 3.14159 gives
        		   // "3.14", 2.0 gives "2", 1234.5 gives "1234.5".
        		   DecimalFormat df = new DecimalFormat("##0.##", new DecimalFormatSymbols(Locale.US));
        		   _val = df.format((Double) o);
        	   } else if(t == Float.class || t == float.class) {
        		   DecimalFormat df = new DecimalFormat("##0.##", new DecimalFormatSymbols(Locale.US));
        		   _val = df.format((Float) o);
        	   } else {
        		   _val = o.toString();
        	   }
           }
    	   result.put(name, _val);

        }    	
    	return result;
    }

	
	public HttpEntity getHttpEntity() {
		return httpEntity;
	}

	public void setHttpEntity(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}
	
	public void setHttpEntity(String content) {
		try {
			// If the StringEntity cannot be built the error is only printed and any earlier entity
			// stays in place.
			httpEntity = new StringEntity(content, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	
}
