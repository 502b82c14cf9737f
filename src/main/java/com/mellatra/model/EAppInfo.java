/*
 * Holds the app's settings and version data, filled in one of three ways: getDefault gives
 * built-in values, the Cursor constructor reads a stored row by column name, and the JSONObject
 * constructor reads a server response. The three paths cover different fields. WelcomeUrl and
 * AppUrl come only from JSON, while NewApkIsDown, CookieStore and IgnoreUpdateVer come only from
 * the cursor, so an object built one way leaves the others at their Java defaults.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
@TableInfo(value = "AppInfo")
public class EAppInfo {


    /**
     * 应用程序名称
     */
    @FieldInfo(Length = 50)
    public String AppName;

    /**
     * 应用程序版本
     */
    @FieldInfo(Length = 50)
    public String Version;

    /**
     * 版本编号
     */
    @FieldInfo
    public int Ver;

    /**
     * 栏目版本
     */
    @FieldInfo
    public int ColumnVer;

    /**
     * 启动图版本编号
     */
    @FieldInfo
    public int WelcomeVer;

    /**
     * 广告语
     */
    @FieldInfo(Length = 50)
    public String Slogan;

    /**
     * 联系电话
     */
    @FieldInfo(Length = 50)
    public String Telephone;

    /**
     * 是否已下载新版本安装包
     */
    @FieldInfo
    public boolean NewApkIsDown;

    /**
     * 应用程序介绍。关于
     */
    @FieldInfo(Length = 500)
    public String AppDescription;


    /**
     * Filled only by the cursor constructor; neither getDefault nor the JSON constructor sets it.
     */
    @FieldInfo(Length = 1000)//cookie 缓存
    public String CookieStore;

    /**
     * 工单接收超时
     */
    @FieldInfo
    public int AcceptTimeout;

    /**
     * 工单处理申报超时
     */
    @FieldInfo
    public int ProcessTimeout;

    /**
     * 工单回访超时
     */
    @FieldInfo
    public int RepushTimeout;

    /**
     * 工单中心接待超时
     */
    @FieldInfo
    public int ServiceTimeout;

    /**
     * 中心服务时间
     */
    @FieldInfo(Length = 50)
    public String ServiceTime;

    @FieldInfo
    public int DeprecatedVer;

    /**
     * Like AppUrl below, this has no FieldInfo and is not read from the cursor, so it holds a
     * value only after the JSON constructor.
     */
    public String WelcomeUrl;
    /**
     * 忽略此版本更新
     */
    @FieldInfo
    public  int IgnoreUpdateVer;
    public String AppUrl;

    public EAppInfo() {
    }

    /**
     * Returns a new object on each call; AppDescription, CookieStore, WelcomeUrl and AppUrl stay
     * null and IgnoreUpdateVer stays 0.
     */
    public static EAppInfo getDefault() {
        EAppInfo model =new EAppInfo();
        model.AppName = "";
        model.ColumnVer = 19;
        model.Slogan = "传说中的私人律师";
        model.Telephone = "075500000000";
        model.Ver = 1;
        model.Version = "1.0.0.1";
        model.NewApkIsDown = false;
        model.WelcomeVer = 1;
        model.AcceptTimeout = 24;
        model.ProcessTimeout = 60;
        model.RepushTimeout = 5;
        model.ServiceTimeout = 60;
        model.ServiceTime = "周一至周日 9:00-18:00";
        model.DeprecatedVer = 0;
        return model;
    }

    /**
     * Reads each annotated field by column name from the cursor's current row. NewApkIsDown is
     * stored as an integer, and only 1 reads as true. Nothing is caught here, so any exception
     * from the cursor reaches the caller.
     */
    public EAppInfo(Cursor cursor) {
        AppName = cursor.getString(cursor.getColumnIndex("AppName"));
        Version = cursor.getString(cursor.getColumnIndex("Version"));
        Ver = cursor.getInt(cursor.getColumnIndex("Ver"));
        ColumnVer = cursor.getInt(cursor.getColumnIndex("ColumnVer"));
        WelcomeVer = cursor.getInt(cursor.getColumnIndex("WelcomeVer"));
        Slogan = cursor.getString(cursor.getColumnIndex("Slogan"));
        Telephone = cursor.getString(cursor.getColumnIndex("Telephone"));
        NewApkIsDown = cursor.getInt(cursor.getColumnIndex("NewApkIsDown")) == 1;
        AppDescription = cursor.getString(cursor.getColumnIndex("AppDescription"));
        CookieStore = cursor.getString(cursor.getColumnIndex("CookieStore"));
        AcceptTimeout = cursor.getInt(cursor.getColumnIndex("AcceptTimeout"));
        ProcessTimeout = cursor.getInt(cursor.getColumnIndex("ProcessTimeout"));
        RepushTimeout = cursor.getInt(cursor.getColumnIndex("RepushTimeout"));
        ServiceTimeout = cursor.getInt(cursor.getColumnIndex("ServiceTimeout"));
        ServiceTime = cursor.getString(cursor.getColumnIndex("ServiceTime"));
        DeprecatedVer = cursor.getInt(cursor.getColumnIndex("DeprecatedVer"));
        IgnoreUpdateVer = cursor.getInt(cursor.getColumnIndex("IgnoreUpdateVer"));

    }

    /**
     * Each key that is missing or JSON null gets a fallback. For the four timeouts these are 24,
     * 3, 5 and 15, so ProcessTimeout and ServiceTimeout fall back differently from getDefault's 60
     * and 60. A present value of the wrong kind throws JSONException, which is caught, leaving
     * that field and every later one at its Java default.
     */
    public EAppInfo(JSONObject json) {
        try {
            AppName = json.isNull("AppName") ? "" : json.getString("AppName");
            Version = json.isNull("Version") ? "" : json.getString("Version");
            Ver = json.isNull("Ver") ? 0 : json.getInt("Ver");
            ColumnVer = json.isNull("ColumnVer") ? 0 : json.getInt("ColumnVer");
            WelcomeVer = json.isNull("WelcomeVer") ? 0 : json.getInt("WelcomeVer");
            WelcomeUrl = json.isNull("WelcomeUrl") ? "" : json.getString("WelcomeUrl");
            Slogan = json.isNull("Slogan") ? "" : json.getString("Slogan");
            Telephone = json.isNull("Telephone") ? "" : json.getString("Telephone");
            AppUrl = json.isNull("AppUrl") ? "" : json.getString("AppUrl");
            AppDescription = json.isNull("AppDescription") ? "" : json.getString("AppDescription");
            AcceptTimeout = json.isNull("AcceptTimeout") ? 24 : json.getInt("AcceptTimeout");
            ProcessTimeout = json.isNull("ProcessTimeout") ? 3 : json.getInt("ProcessTimeout");
            RepushTimeout = json.isNull("RepushTimeout") ? 5 : json.getInt("RepushTimeout");
            ServiceTimeout = json.isNull("ServiceTimeout") ? 15 : json.getInt("ServiceTimeout");
            ServiceTime = json.isNull("ServiceTime") ? "" : json.getString("ServiceTime");
            DeprecatedVer = json.isNull("DeprecatedVer") ? 0 : json.getInt("DeprecatedVer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
