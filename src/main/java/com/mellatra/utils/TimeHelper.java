/*
 * Converts between Date objects, epoch milliseconds and text, and turns a moment into a countdown
 * or a relative age. Parsing helpers catch ParseException and return null, while formatting
 * helpers return "-" for a null date. The single-argument strToDate tries a numeric timestamp
 * first, then the shared default pattern, then the 'T' separated pattern. The static formatter
 * DateFormat is shared by toString(Date), getNow and strToDate(String), so changing its pattern
 * changes all three.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper {
	public final static String TAG = TimeHelper.class.getSimpleName();
	
	
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat DateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * 获取当前时间到指定时间的倒计时(天、时、分、秒)
	 */
	public static long[] getCountdown(java.util.Date endDate){
		java.util.Date date=getDate();
		// diff is negative once endDate has passed, and integer division truncates toward zero, so
		// -90,000 ms gives 0 days, 0 hours, -1 minute and -30 seconds.
		long diff=endDate.getTime()-date.getTime();
		long oneSec=1*1000,oneMin=oneSec*60,oneHour=oneMin*60,oneDay=oneHour*24;
		// Each unit takes what the larger units left over: 93,784,000 ms is 1 day, then 7,384,000
		// ms gives 2 hours, then 184,000 ms gives 3 minutes and 4 seconds; leftover milliseconds
		// are dropped.
		long day=diff/(oneDay);  
		long hour=(diff-(day*oneDay))/(oneHour); 
		long minute=(diff-(day*oneDay)-(hour*oneHour))/(oneMin);
		long second=(diff-(day*oneDay)-(hour*oneHour)-(minute*oneMin))/oneSec;
        // Result order is days, hours, minutes, seconds.
        long[] time=new long[4];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        time[0]=day;
        time[1]=hour;
        time[2]=minute;
        time[3]=second;
		return time;
	}
	
	public static String toString(java.util.Date date){
		return date==null?"-":(String) DateFormat.format(date);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String toString(java.util.Date date,String formatstr){
		// A new formatter per call keeps the custom pattern away from the shared DateFormat.
		return date==null?"-":(String) new SimpleDateFormat(formatstr).format(date);
	}
	/**
	 * 获取当前时间
	 */
	public static String getNow(){
		return (String) DateFormat.format(new java.util.Date(System.currentTimeMillis()));
	}
	/**
	 * 获取当前时间
	 */
	public static java.util.Date getDate(){
		return  new java.util.Date(System.currentTimeMillis());
	}
	/**
	 * 获取时间对象
	 */
	public static java.util.Date getDate(long time){
		// Zero or negative timestamps give null, so the epoch itself cannot be returned here.
		return  time>0?new java.util.Date(time):null;
	}
	/**
	 * json 格式日期转换为日期对象
	 */
	@SuppressLint("SimpleDateFormat")
	public static java.util.Date JsonToDate(String date){
		// parse reads from the start of the text and may ignore trailing characters, so anything
		// after the seconds is not checked.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		java.util.Date dt=null;
		try {
			dt = dateFormat.parse(date);
		} catch (ParseException e) {}
		return dt;
	}
	/**
	 * 根据格式将字符串转换为日期对象
	 */
	@SuppressLint("SimpleDateFormat")
	public static java.util.Date strToDate(String FormatStr,String datestr){
		SimpleDateFormat DateFormat=new SimpleDateFormat(FormatStr);
		java.util.Date dt=null;
		try {
			dt = DateFormat.parse(datestr);
		} catch (ParseException e) {}
		return dt;
	}
	
	/**
	 * 将字符串转换为日期对象(时间戳、默认格式或Json格式)
	 */
	public static java.util.Date strToDate(String datestr){
		java.util.Date dt =null;
		Helper.Debug(TAG, datestr);
		// A string that RegExp.isNumeric accepts is read as epoch milliseconds.
		if(RegExp.isNumeric(datestr)){
			dt= new java.util.Date(Long.parseLong(datestr));
		}else{
			try {
				// Text that fails the default pattern is retried with JsonToDate, which returns
				// null if that also fails.
				dt = DateFormat.parse(datestr);
			} catch (ParseException e) {
				dt = TimeHelper.JsonToDate(datestr);
			}
		}
		return dt;
	}
	/**
	 * 计算传入时间距当前时间的距离描述
	 */
	public static String twoDateDistance( java.util.Date startDate ) {
		if (startDate == null )
			return null ;
		// Elapsed milliseconds; a future date gives a negative value, which lands in the first
		// branch and the under-ten-seconds label.
		long timeLong = new java.util.Date(System.currentTimeMillis()).getTime() - startDate.getTime();
		 // Buckets: 45,000 ms gives "45秒前"; 5,400,000 ms (90 minutes) falls in the hour bucket and
		 // gives "1小时前".
		 if(timeLong < 60 * 1000) {
	    	return timeLong < 10 * 1000 ? "刚刚" : timeLong / 1000 + "秒前" ;
	    } else  if (timeLong < 60 * 60 * 1000) {
	        timeLong = timeLong / 1000 / 60 ;
	        return timeLong + "分钟前" ;
	    } else  if (timeLong < 24 * 60 * 60 * 1000) {
	        timeLong = timeLong / 1000 / 60 / 60;
	        return timeLong + "小时前" ;
	    } else  if (timeLong < 7 * 24 * 60 * 60 * 1000) {
	        timeLong = timeLong / 1000 / 60 / 60 / 24;
	        return timeLong + "天前" ;
	    } else {
	    	return toString(startDate,"yyyy-MM-dd");
	    }
	}
	
}
