/*
 * Keeps a local SQLite cache of user records and wraps the account-related server calls around it.
 * One instance is normally obtained through getInstance, which builds it from the application
 * context. Building it creates the DBHelper and makes sure the UserInfo table matches
 * TABLE_VERSION. Local reads and writes lock on the UserInfo class object, open the database
 * before each query and close it afterwards, so callers never manage the connection. Remote
 * methods build name/value lists or RequestParams, call HttpHelper or HttpUtils_2 and turn the
 * JSON reply into EMessage or EUserInfo; several of them (Insert(JSONObject), getBaseData,
 * getBalance, the login handlers) write what they receive back into the cache. Static methods
 * gather device and display details and post them, and SendInfoToServer polls every five seconds
 * until its API address is known.
 */
package com.mellatra.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.mellatra.MyApplication;
import com.mellatra.SystemInfo;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EPhoneContact;
import com.mellatra.model.EService;
import com.mellatra.model.EUserInfo;
import com.mellatra.core.protocol.Api;
import com.mellatra.protocol.Next;
import com.mellatra.protocol.RequestParams;
import com.mellatra.protocol.Response;
import com.mellatra.protocol.ResponseHandler;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.HttpUtils_2;
import com.mellatra.utils.NetworkHelper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final static String TAG = com.mellatra.bll.UserInfo.class.getSimpleName();
    public static final String DATABASE_NAME = "UserInfo.db";
    /**
     * Passed to DBHelper for the whole database file, separate from the per-table TABLE_VERSION
     * below.
     */
    public static final int DATABASE_VERSION = 12;

    private final String DATABASE_TABLE = "UserInfo";
    /**
     * DBHelper stores a version per table; when the stored value differs from this one,
     * CreateTable calls DBHelper.CreateTable for EUserInfo and then records this number, so
     * changing it triggers that call on the next construction.
     */
    private final int TABLE_VERSION = 9;
    private Context mContext;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly built instance.
     */
    private static volatile UserInfo m_Instance = null;
    /**
     * Avatar cache keyed by user ID and shared by every instance; getUserHead fills it and empties
     * it completely once it holds more than 100 entries.
     */
    @SuppressLint("UseSparseArrays")
    public final static Map<Integer, Drawable> m_Faces = new HashMap<Integer, Drawable>();

    public DBHelper dbHelper;
    /**
     * Opened lazily by OpenDB and closed by CloseDB around each query; because the field is
     * shared, every use happens inside the UserInfo.class lock.
     */
    private SQLiteDatabase db;
    /**
     * Single static timer used only by SendInfoToServer; timerTask stays null whenever no retry is
     * pending.
     */
    private static final Timer timer = new Timer();
    private static TimerTask timerTask;
    private SystemInfo systeminfo;
    private HttpUtils_2 httpUtils;
    private MyApplication app;

    /**
     * DBHelper must exist before CreateTable runs, because CreateTable reads the stored table
     * version through it. The cast to MyApplication is wrapped so that a different Application
     * class leaves app null instead of failing construction; setUserAuth checks for that before
     * using app.
     */
    public UserInfo(Context context) {
        this.mContext = context;
        dbHelper = new DBHelper(this.mContext, DATABASE_NAME, null,
                DATABASE_VERSION);
        CreateTable();
        this.systeminfo = SystemInfo.getInstance(context);
        this.httpUtils = HttpUtils_2.getInstance(context);
        try {
            this.app = (MyApplication) this.mContext.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 单例函数
     *
     * @param context
     * @return
     */
    public static UserInfo getInstance(Context context) {
        // First check avoids taking the lock on every call; the second check inside the lock stops
        // two threads that both saw null from each building an instance.
        if (m_Instance == null) {
            synchronized (UserInfo.class) {
                if (m_Instance == null) {
                    // The application context is stored rather than the caller's, so the
                    // long-lived singleton does not keep an Activity alive.
                    m_Instance = new UserInfo(context.getApplicationContext());
                }
            }
        }
        return m_Instance;
    }

    public void CreateTable() {
        synchronized (UserInfo.class) {
            try {

                // Skips table creation when the versions already match. If DBHelper.CreateTable
                // returns false, the version is not recorded, so the attempt repeats on the next
                // construction.
                if ((dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION)) {
                    if (dbHelper.CreateTable(EUserInfo.class)) {
                        dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void OpenDB() {
        // Reopens when an earlier CloseDB has closed the handle, so OpenDB is called before every
        // query.
        if (db == null || !db.isOpen())
            db = dbHelper.get();
    }

    public void CloseDB() {
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * 新增
     *
     * @param model
     */
    public void Add(EUserInfo model) {
        // Inserts unconditionally with no existence check; Insert is the method that chooses
        // between Add and Update.
        synchronized (UserInfo.class) {
            Helper.Debug(TAG, "添加数据" + model.UserID);
            dbHelper.CreateItem(model);
            Helper.Debug(TAG, "添加成功");
        }
    }

    /**
     * Condition, Fields and Reject go straight to DBHelper.UpdateItem. Insert(EUserInfo) passes
     * three empty strings, Insert(JSONObject) passes a comma list of column names, and getBalance
     * passes "UserMoney". The final debug line re-reads the row through getItem, which takes the
     * same class lock; Java monitors are reentrant, so this does not block.
     */
    public void Update(EUserInfo model, String Condition, String Fields,
                       String Reject) {
        synchronized (UserInfo.class) {
            Helper.Debug(TAG, "更新数据" + model.UserID);
            dbHelper.UpdateItem(model, Condition, Fields, Reject);
            Helper.Debug(TAG, "更新成功");
            Helper.Debug(TAG, new Gson().toJson(model));
            Helper.Debug(TAG, new Gson().toJson(getItem(model.UserID)));
        }
    }

    /**
     * Returns 0 when no row has this phone; if several rows match, the loop keeps overwriting
     * result, so the last row read wins.
     */
    public int getUserIDByCellPhone(String CellPhone) {
        synchronized (UserInfo.class) {
            OpenDB();
            String sql = "SELECT [UserID] FROM " + DATABASE_TABLE;
            sql += " WHERE [CellPhone]=?";
            Cursor c = db.rawQuery(sql, new String[]{CellPhone});

            int result = 0;
            while (c.moveToNext()) {
                result = c.getInt(0);

            }
            c.close();
            CloseDB();
            return result;
        }
    }

    /**
     * 检测是否存在
     *
     * @param UserID
     * @return
     */
    public boolean Exists(int UserID) {
        // Uses the cursor's row count, so any number of matching rows above zero gives true.
        synchronized (UserInfo.class) {
            OpenDB();
            String sql = "SELECT [UserID] FROM " + DATABASE_TABLE;
            sql += " WHERE [UserID]=?";
            Cursor c = db.rawQuery(sql,
                    new String[]{String.valueOf(UserID)});

            boolean result = c.getCount() > 0;
            c.close();
            CloseDB();
            return result;
        }
    }

    /**
     * Records with UserID below 1 are dropped silently. LastUpdated is stamped before the write,
     * so both the Update and the Add path store the current date.
     */
    public void Insert(EUserInfo model) {

        if (model.UserID >= 1) {
            model.LastUpdated = TimeHelper.getDate();
            if (Exists(model.UserID)) {
                Update(model, "", "", "");
            } else {
                Add(model);
            }
        }
    }

    /**
     * An index outside the resource array falls back to entry 0; with a three-entry array, Gender
     * 5 or -1 both return _array[0].
     */
    public String getGender(int Gender) {
        String[] _array = mContext.getResources().getStringArray(
                R.array.user_gender_values);
        if (Gender >= 0 && Gender < _array.length) {
            return _array[Gender];
        } else {
            return _array[0];
        }
    }

    /**
     * Prefers BUserID whenever it is positive. For example, BUserID 0 with UserID 42 gives 42,
     * BUserID 7 with UserID 42 gives 7, and a null model gives 0.
     */
    public int getUserID(final EUserInfo model) {
        return model == null ? 0 : (model.BUserID > 0 ? model.BUserID : model.UserID);
    }

    /**
     * When the user is not cached, the given ID is returned unchanged instead of 0.
     */
    public int getUserID(int UserID) {
        EUserInfo model = getItem(UserID);
        return model != null ? getUserID(model) : UserID;
    }

    /**
     * Null-safe accessor: "-" stands in for a missing user.
     */
    public String getName(final EUserInfo model) {
        return model == null ? "-" : model.RealName;
    }

    /**
     * The lock is re-entered by getItem, so holding it here only makes the lookup and the read one
     * locked step.
     */
    public String getRealName(int UserID) {
        synchronized (UserInfo.class) {
            return getRealName(getItem(UserID));
        }
    }

    public String getRealName(final EUserInfo model) {
        return model == null ? "-" : model.RealName;
    }

    public String getNickName(int UserID) {
        return getNickName(getItem(UserID));
    }

    public String getNickName(EUserInfo item) {
        return item == null ? "-" : item.NickName;
    }

    /**
     * Unlike the name getters, a missing user yields an empty string rather than "-".
     */
    public String getEmail(int UserID) {
        EUserInfo model = getItem(UserID);
        return model == null ? "" : model.Email;
    }

    /**
     * Returns null when no row matches; with duplicate rows, the last one read is returned.
     */
    public EUserInfo getItem(int UserID) {
        synchronized (UserInfo.class) {
            EUserInfo model = null;
            OpenDB();
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [UserID]=?";
            Cursor c = db.rawQuery(Sql,
                    new String[]{String.valueOf(UserID)});
            while (c.moveToNext()) {
                model = new EUserInfo(c);

            }
            c.close();
            CloseDB();
            return model;
        }
    }

    /**
     * Passes a null message, so the server's status fields are simply discarded.
     */
    public EUserInfo getRemoteItem(int UserID) {
        return getRemoteItem(UserID, null);
    }

    /**
     * When msg is given, the server's Code, SubCode, Message, SubMessage, Data and ItemID are
     * copied into it, so a caller can see the status alongside the returned user. If the reply is
     * not JSON, the result is null and msg is left untouched.
     */
    public EUserInfo getRemoteItem(int UserID, EMessage msg) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        EUserInfo info = null;
        try {
            JSONObject json = new JSONObject(HttpHelper.invoke(
                    "Account", "GetInfo", true, data));
            if (json != null && msg != null) {
                EMessage result = new EMessage(json);
                msg.Code = result.Code;
                msg.SubCode = result.SubCode;
                msg.Message = result.Message;
                msg.SubMessage = result.SubMessage;
                msg.Data = result.Data;
                msg.ItemID = result.ItemID;
            }
            info = new EUserInfo(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * toPostData turns the fields named in Fields into form pairs. If that reflection throws, the
     * list stays the empty one created above, and only UserID and _Fields are sent. The result is
     * null when the reply cannot be parsed as JSON.
     */
    public EMessage setRemoteItem(EUserInfo model, String Fields) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        try {
            data = HttpHelper.toPostData(model, Fields);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
        data.add(new BasicNameValuePair("_Fields", Fields));
        EMessage message = null;
        try {
            message = new EMessage(new JSONObject(HttpHelper.invoke(
                    "Account", "SetInfo", true, data)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Sends the three values to Account/setDefTelephone; the result is null when the reply is not
     * JSON.
     */
    public EMessage setDefTelephone(int UserID, String DefTelephone
            , int ContactID) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("DefTelephone", DefTelephone));
        data.add(new BasicNameValuePair("ContactID", String.valueOf(ContactID)));
        EMessage message = null;
        try {
            message = new EMessage(new JSONObject(HttpHelper.invoke(
                    "Account", "setDefTelephone", true, data)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    public EUserInfo Search(String Keyword) {
        String Condition = "";
        TextHelper.ObjectHolder obj = new TextHelper.ObjectHolder();
        if (RegExp.isMobileNO(Keyword)) {
            Condition = DBHelper.JoinSqlCondition(Condition, "CellPhone=?");
        } else if (TextHelper.TryParseInt32(Keyword, obj) && obj.Int32 > 0) {
            Condition = DBHelper.JoinSqlCondition(Condition, "UserID=?");
        } else if (RegExp.isEmail(Keyword)) {
            Condition = DBHelper.JoinSqlCondition(Condition, "Email=?");
        } else {
            Condition = DBHelper.JoinSqlCondition(Condition, "UserName=?");
        }
        // The SQL text is built outside the lock; only the query itself runs while holding
        // UserInfo.class.
        String Sql = "SELECT * FROM [" + DATABASE_TABLE + "]";
        Sql += " WHERE " + Condition;
        Helper.Debug(TAG, Sql);
        EUserInfo model = null;
        synchronized (UserInfo.class) {
            OpenDB();
            Cursor c = db.rawQuery(Sql,
                    new String[]{Keyword});
            while (c.moveToNext()) {
                model = new EUserInfo(c);

            }
            c.close();
            CloseDB();
        }
        return model;
    }

    /**
     * Returns the raw reply object from Friend/Search, or null when the reply is not JSON.
     */
    public JSONObject SearchRemote(final int UserID, final String Keyword) {
        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("Keyword", Keyword));
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        JSONObject json = null;
        try {
            json = new JSONObject(HttpHelper.invoke(
                    "Friend", "Search", true, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * 加载头像
     *
     * @param UserID
     * @return
     */
    public Drawable getUserHead(int UserID) {
        // Looks in m_Faces first, then falls back to users/<UserID>/face.png under the app data
        // path. A decoded image is cached; a failed decode or a missing file returns null and is
        // not cached, so the next call tries the file again.
        synchronized (UserInfo.class) {
            // Evicts everything at once instead of single entries, so after the 101st avatar,
            // every face is reloaded from disk.
            if (m_Faces.size() > 100) m_Faces.clear();
            Helper.Debug(TAG, "加载头像" + UserID);
            Drawable drawable = null;
            if (m_Faces.containsKey(UserID)) {
                drawable = m_Faces.get(UserID);
            }
            if (drawable == null) {
                File _face = new File(Helper.getDataPath(mContext, "users"),
                        UserID + "/face.png");
                Helper.Debug(TAG, "加载头像" + _face.toString());
                if (_face.exists()) {
                    Helper.Debug(TAG, "文件存在");
                    drawable = DrawingHelper.fileToDrawable(
                            mContext.getResources(), _face.toString());
                    if (drawable != null) {
                        Helper.Debug(TAG, "成功");
                        if (m_Faces.containsKey(UserID)) {
                            m_Faces.remove(UserID);
                        }
                        m_Faces.put(UserID, drawable);
                    } else {
                        Helper.Debug(TAG, "失败");
                    }
                } else {
                    Helper.Debug(TAG, "文件不存在");
                }
            }
            return drawable;
        }
    }

    public static void SendInfoToServer(final Context context, final long UserID, final String RegID) {
        // An empty URI means the API directory has not been loaded into ApiCache yet.
        String uri = ApiCache.getInstance(context).getUri("mobileterminal_add");
        if (TextUtils.isEmpty(uri)) {
            // The null check keeps at most one retry task alive. The task runs this same method
            // after 100 ms and then every 5000 ms. It keeps the context, UserID and RegID of the
            // call that created it; later calls made while waiting do not replace them.
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        SendInfoToServer(context, UserID, RegID);
                    }
                };
                timer.schedule(timerTask, 100, 5000);
            }
            Helper.Debug(TAG, "等待接口数据");
        } else {
            // Once the URI is known, the repeating task is cancelled and cleared, so a later
            // failure to find the URI can schedule a fresh task on the same timer.
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            Helper.Debug(TAG, "开始提交客户端信息");
            TelephonyManager mTm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            RequestParams data = new RequestParams();
            data.put("userid", UserID);
            data.put("regId", RegID);
            data.put("imei", mTm.getDeviceId());
            data.put("imsi", mTm.getSubscriberId());
            data.put("model", Build.MODEL);
            data.put("brand", Build.BRAND);
            data.put("mobileNumber", mTm.getLine1Number());
            data.put("isWifi", NetworkHelper.isWifiConnected(context));
            //手机屏幕的大小信息
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            data.put("width", dm.widthPixels);
            data.put("height", dm.heightPixels);
            data.put("densityDpi", dm.densityDpi);
            PackageInfo pi = Helper.getPackageInfo(context, context.getPackageName());
            data.put("packageName", context.getPackageName());
            data.put("appVer", pi.versionCode);
            data.put("appVersion", pi.versionName);

            data.put("osVer", android.os.Build.VERSION.SDK_INT);
            data.put("osVersion", android.os.Build.VERSION.CODENAME);
            // Posted with a null handler, so the server's answer is not examined here.
            HttpUtils_2.getInstance(context).post("",uri,data,true,null);
        }
    }

    /**
     * 提交关于客户端的信息
     *
     * @param UserID
     * @param RegID
     */
    public static void SendInfoThread(final Context context, final int UserID, final String RegID) {
        // Runs SendInfo on a new thread so its blocking HttpHelper.Post does not run on the
        // caller's thread.
        Log.d(TAG, "SendInfoThread");
        (new Thread() {
            @Override
            public void run() {
                UserInfo.SendInfo(context, UserID, RegID);
            }
        }).start();
    }

    /**
     * Collects the same device, display and package details as SendInfoToServer, but under
     * capitalised JSON keys, and posts them to the RegDevice method on Config.getApiUrl(). A
     * JSONException is logged, and nothing is sent.
     */
    public static void SendInfo(Context context, final int UserID, final String RegID) {
        Log.d(TAG, "SendInfo");
        try {
            TelephonyManager mTm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            JSONObject json = new JSONObject();
            json.put("UserID", UserID);
            json.put("RegID", RegID);
            json.put("IMEI", mTm.getDeviceId());
            json.put("IMSI", mTm.getSubscriberId());
            json.put("MODEL", Build.MODEL);
            json.put("BRAND", Build.BRAND);
            json.put("MobileNumber", mTm.getLine1Number());
            json.put("IsWifi", NetworkHelper.isWifiConnected(context));
            //手机屏幕的大小信息
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            json.put("Width", dm.widthPixels);
            json.put("Height", dm.heightPixels);
            json.put("densityDpi", dm.densityDpi);
            PackageInfo pi = Helper.getPackageInfo(context, context.getPackageName());
            json.put("PackageName", context.getPackageName());
            json.put("AppVer", pi.versionCode);
            json.put("AppVersion", pi.versionName);

            json.put("OSVer", android.os.Build.VERSION.SDK_INT);
            json.put("OSVersion", android.os.Build.VERSION.CODENAME);
            HttpHelper.Post(com.mellatra.Config.getApiUrl() + "account?method=RegDevice", json);
        } catch (JSONException e) {
            e.printStackTrace();
            Helper.Debug(TAG, e.getMessage());
        }
    }

    /**
     * Sends the details as form pairs plus an Equipment field carrying a URL-encoded JSON string,
     * to Account/SendDeviceInfo. A reply that is not JSON yields an empty EMessage, so this
     * overload never returns null.
     */
    public static EMessage SendInfo(Context context, final int UserID,
                                    final String Data, final String SystemInfo
    ) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        list.add(new BasicNameValuePair("DeviceTag", "2"));
        list.add(new BasicNameValuePair("Data", Data));
        list.add(new BasicNameValuePair("SystemInfo", SystemInfo));
        PackageInfo pi = Helper.getPackageInfo(context,
                Helper.PackageName);
        list.add(new BasicNameValuePair("DeviceID", Data));
        list.add(new BasicNameValuePair("AppVer", String.valueOf(pi.versionCode)));
        list.add(new BasicNameValuePair("AppVersion", String.valueOf(pi.versionName)));
        list.add(new BasicNameValuePair("OSVer", String.valueOf(Helper.ApiVersion)));
        list.add(new BasicNameValuePair("OSVersion", android.os.Build.VERSION.CODENAME));
        try {
            TelephonyManager mTm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = mTm.getDeviceId(); // 取出IMEI
            String imsi = mTm.getSubscriberId(); // 取出SIM卡的ISMI,如果双卡，按卡1算
            String mtype = android.os.Build.MODEL; // 手机型号
            String mtyb = android.os.Build.BRAND;// 手机品牌

            String numer = mTm.getLine1Number(); // 手机号码，有的可得，有的不可得

            // 检测Wifi状态
            boolean IsWifi = NetworkHelper.isWifiConnected(context);

            // Stays empty when the IMSI is null or matches none of the listed prefixes.
            String MNO = "";
            //移动营运商，判断SIM卡，46000（中国移动），46001（中国联通），46003（中国电信），46002（中国移动）
            if (imsi == null) {
                MNO = "";
            } else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                MNO = "中国移动";
            } else if (imsi.startsWith("46001")) {
                MNO = "中国联通";
            } else if (imsi.startsWith("46003")) {
                MNO = "中国电信";
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            list.add(new BasicNameValuePair("IMEI", imei));
            // The JSON is assembled with String.format, not JSONObject, then encoded as UTF-8.
            // Wifi, Width, Height, densityDpi and ApiVersion are left unquoted, so they appear as
            // JSON booleans and numbers.
            list.add(new BasicNameValuePair("Equipment", URLEncoder.encode(String
                    .format("{\"IMEI\":\"%1$s\",\"IESI\":\"%2$s\",\"MODEL\":\"%3$s\",\"BRAND\":\"%4$s\",\"Number\":\"%5$s\",\"Wifi\":%6$s,\"MNO\":\"%7$s\",\"Width\":%8$s,\"Height\":%9$s,\"densityDpi\":%10$s,\"ApiVersion\":%11$s}"
                            , imei, imsi, mtype, mtyb, numer, IsWifi, MNO, dm.widthPixels, dm.heightPixels, dm.densityDpi, Helper.ApiVersion), "utf-8")));
        } catch (UnsupportedEncodingException e) {

        }
        // Built after the try above, so the request is still sent even when encoding the Equipment
        // field fails.
        EMessage msg;
        try {
            msg = new EMessage(new JSONObject(HttpHelper.invoke(
                    "Account", "SendDeviceInfo", list)));
        } catch (JSONException e) {
            msg = new EMessage();
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Builds the same fields as a semicolon-separated string; Width, Height and densityDpi use '='
     * while the rest use ':'. Example:
     * "...;Wifi:true;MNO:;Width=1080;Height=1920;densityDpi=480;ApiVersion:...".
     */
    public static String getDeviceInfo(Context context) {
        TelephonyManager mTm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mTm.getDeviceId(); // 取出IMEI
        String imsi = mTm.getSubscriberId(); // 取出SIM卡的ISMI,如果双卡，按卡1算
        String mtype = android.os.Build.MODEL; // 手机型号
        String mtyb = android.os.Build.BRAND;// 手机品牌

        String numer = mTm.getLine1Number(); // 手机号码，有的可得，有的不可得

        // 检测Wifi状态
        boolean IsWifi = NetworkHelper.isWifiConnected(context);

        String MNO = "";
        //移动营运商，判断SIM卡，46000（中国移动），46001（中国联通），46003（中国电信），46002（中国移动）
        if (imsi == null) {
            MNO = "";
        } else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
            MNO = "中国移动";
        } else if (imsi.startsWith("46001")) {
            MNO = "中国联通";
        } else if (imsi.startsWith("46003")) {
            MNO = "中国电信";
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return String.format("IMEI:%1$s;IESI:%2$s;MODEL:%3$s;BRAND:%4$s;Number:%5$s;Wifi:%6$s;MNO:%7$s;Width=%8$s;Height=%9$s;densityDpi=%10$s;ApiVersion:%11$s"
                , imei, imsi, mtype, mtyb, numer, IsWifi, MNO, dm.widthPixels, dm.heightPixels, dm.densityDpi, Helper.ApiVersion);
    }


    /**
     * The token sent is the IMEI held by SystemInfo; the result is null when the reply is not
     * JSON.
     */
    public EMessage CheckToken(int UserID) {
        EMessage msg = null;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("Token", systeminfo.getIMEI()));
        try {
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Account", "CheckToken", data)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Calls Account/Login on a background thread. Only a reply with Code 200 and a non-empty Data
     * is acted on: Data is stored as SessionID in the "UserInfo" preferences. Every other outcome
     * is ignored.
     */
    public static void CheckCookie(final Context context, final int UserID) {
        Helper.Debug(TAG, "检查ＣＯＯＫＩＥ");
        (new Thread() {
            @Override
            public void run() {
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
                try {
                    EMessage msg = new EMessage(new JSONObject(HttpHelper.invoke(
                            "Account", "Login", data)));
                    if (msg != null) {
                        if (msg.Code == 200) {
                            if (!TextUtils.isEmpty(msg.Data)) {
                                SharedPreferences user_shp = context.getSharedPreferences(
                                        "UserInfo", Context.MODE_PRIVATE);
                                // commit writes synchronously, which is acceptable here because
                                // this runs off the caller's thread.
                                user_shp.edit().putString("SessionID", msg.Data).commit();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Never returns null. If the reply is not a JSON array, the list is empty; if a later element
     * fails to parse, the contacts read before it are still returned.
     */
    public List<EPhoneContact> CheckCellPhone(int UserID, String CellPhone) {
        List<EPhoneContact> result = new ArrayList<EPhoneContact>();
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        list.add(new BasicNameValuePair("CellPhone", CellPhone));
        try {
            JSONArray array = new JSONArray(HttpHelper.invoke(
                    "Account", "CheckCellPhone", list));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                com.mellatra.model.EPhoneContact model = new com.mellatra.model.EPhoneContact(item);
                result.add(model);
            }

            return result;
        } catch (JSONException e) {
            return result;
        }
    }

    /**
     * 插入数据对象
     *
     * @param json
     */
    public void Insert(JSONObject json) {
        // A null argument is ignored, and so is a parsed record with UserID below 1.
        if (json == null) return;
        EUserInfo model = new EUserInfo(json);

        if (model.UserID >= 1) {
            model.LastUpdated = TimeHelper.getDate();
            if (Exists(model.UserID)) {
                // For an existing row, this column list is passed as Fields to UpdateItem; for a
                // new row, Add stores the whole record.
                Update(model, "",
                        "Status,UserRole,UserType,DefTelephone,CellPhone,UserName,RealName,NickName,advisorid,userRankTitle,vipExpiry",
                        "");
            } else {
                Add(model);
            }
        }
    }

    /**
     * 从服务器获取基础信息
     *
     * @param UserID
     */
    public void getBaseData(int UserID) {
        // Expects a reply holding a "UserInfo" object and a "Telephone" array. The user is
        // inserted before the array is read, so a reply without "Telephone" still updates the user
        // record, then stops at the JSONException.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        try {
            String tmp = HttpHelper.invoke(
                    "Client", "getBaseData", list);
            JSONObject json = new JSONObject(tmp);
            Insert(json.getJSONObject("UserInfo"));
            new UserTelephone(mContext).Insert(json.getJSONArray("Telephone"));
        } catch (JSONException e) {
            return;
        }
        return;
    }

    /**
     * Starts at -1 and keeps it when the reply is not JSON or UserMoney is null, so -1 marks "no
     * balance known".
     */
    public float getUserMoney(int UserID) {
        float result = -1;
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        try {
            String tmp = HttpHelper.invoke(
                    "Account", "getUserMoney", list);
            JSONObject json = new JSONObject(tmp);
            if (!json.isNull("UserMoney")) {
                result = Float.parseFloat(json.getString("UserMoney"));
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * 余额与代金券；失败时 UserMoney 为 -1
     */
    public EUserInfo getUserMoney1(int UserID) {
        // The voucher amounts are read only when UserMoney is present, and each defaults to 0 when
        // its own key is null.
        EUserInfo model = new EUserInfo();
        model.UserID = UserID;
        model.UserMoney = -1;
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        try {
            JSONObject json = new JSONObject(HttpHelper.invoke(
                    "Account", "getUserMoney", list));
            if (!json.isNull("UserMoney")) {
                model.UserMoney = Float.parseFloat(json.getString("UserMoney"));
                model.voucherMoney = json.isNull("voucherMoney") ? 0 : Float.parseFloat(json.getString("voucherMoney"));
                model.voucherExpiryMoney = json.isNull("voucherExpiryMoney") ? 0 : Float.parseFloat(json.getString("voucherExpiryMoney"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Copies UserMoney into the cached row, using 0 when the value is null, and inserts each entry
     * of Services through Service. If parsing fails after the reply itself parsed, the partly
     * processed object is still returned; if the reply is not JSON, null is returned.
     */
    public JSONObject getBalance(int UserID) {
        JSONObject json = null;
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        try {
            String tmp = HttpHelper.invoke(
                    "Client", "getBalance", list);
            json = new JSONObject(tmp);
            if (json != null) {
                EUserInfo model = new EUserInfo();
                model.UserID = UserID;
                model.UserMoney = json.isNull("UserMoney") ? 0 : Float.parseFloat(json.getString("UserMoney"));
                Update(model, "", "UserMoney", "");
                if (!json.isNull("Services")) {
                    JSONArray array = json.getJSONArray("Services");
                    Service _serivce = new Service(mContext);
                    for (int i = 0; i < array.length(); i++) {
                        EService st = new EService(array.getJSONObject(i));
                        _serivce.Insert(st);
                    }
                }
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        }
    }

    /**
     * Sends the recharge SN to Client/doRecharge; the result is null when the reply is not JSON.
     */
    public EMessage doRecharge(int UserID, String SN) {
        EMessage msg = null;
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        list.add(new BasicNameValuePair("SN", SN));
        try {
            String tmp = HttpHelper.invoke(
                    "Client", "doRecharge", true, list);
            msg = new EMessage(new JSONObject(tmp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Sends the remarks to Account/MakeRecharge; the result is null when the reply is not JSON.
     */
    public EMessage MakeRechargeOrder(int UserID, String Remarks) {
        EMessage msg = null;
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        list.add(new BasicNameValuePair("Remarks", Remarks));
        try {
            String tmp = HttpHelper.invoke(
                    "Account", "MakeRecharge", true, list);
            msg = new EMessage(new JSONObject(tmp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }


    /**
     * Reads the saved account, password and accountType (default 3) from the "UserInfo"
     * preferences; if either string is empty, it logs out straight away. Otherwise it calls
     * dologin. A 200 reply with UserID above 0 is cached and saved, and it logs out if Save
     * returns false. A 200 reply with UserID 0 or less changes nothing. Any other code, or a
     * transport failure, logs out.
     */
    public void AutoLogin() {
        final SharedPreferences user_shp = mContext.getSharedPreferences(
                "UserInfo", Context.MODE_PRIVATE);
        String account = user_shp.getString("account", "");
        String password = user_shp.getString("password", "");
        Integer accountType = user_shp.getInt("accountType", 3);
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            goToLogin();
        } else {
            RequestParams data = new RequestParams();
            data.put("account", account);
            data.put("password", password);
            data.put("accountType", accountType);
            data.put("appver", Helper.getPackageInfo(mContext).versionCode);
            this.httpUtils.get("dologin", data, new ResponseHandler() {
                @Override
                public void onSuccess(Response response, String responseBody) {
                    if (response.getCode() == 200) {
                        EUserInfo usermodel = new EUserInfo(response.getResult());
                        if (usermodel.UserID > 0) {
                            UserInfo.this.Insert(usermodel);
                            if (!usermodel.Save(user_shp))
                                goToLogin();
                        }
                    } else {
                        goToLogin();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    goToLogin();
                }
            });
        }
    }

    /**
     * The code 1007 is passed to MyApplication.Logout unchanged.
     */
    private void goToLogin() {
        this.app.Logout(1007);
    }

    /**
     * Records with UserID 0 or less are ignored. Every accepted record is cached first. Guest
     * users then have only their ID stored through Utils.saveGuestUserId; other users are saved in
     * full, and the application's current user ID is set.
     */
    private void setUserAuth(EUserInfo model) {
        if (model.UserID > 0) {
            this.Insert(model);
            SharedPreferences user_shp = mContext.getSharedPreferences("UserInfo",
                    Context.MODE_PRIVATE);
            if (model.isGuest()) {
                Utils.saveGuestUserId(user_shp, model.UserID);
            } else {
                model.Save(user_shp);
                if (this.app != null)
                    this.app.setUserID(model.UserID);
            }
        }
    }

    /**
     * Shared by both Auth overloads. On a 200 reply that has a "userBase" object, the user comes
     * from that object, and the whole reply is also stored as an ELawyer; otherwise the whole
     * reply is the user. In both cases the application then receives message 1008. Non-200 replies
     * are ignored.
     */
    private ResponseHandler authHandler = new ResponseHandler() {
        @Override
        public void onSuccess(Response response, String res) {
            Helper.Debug(TAG, "验证信息返回");
            int code = response.getCode();
            try {
                if (code == 200) {
                    JSONObject json = new JSONObject(response.getResult());
                    if (!json.isNull("userBase")) {
                        Helper.Debug(TAG, "保存律师数据");
                        EUserInfo user = new EUserInfo(json.getJSONObject("userBase").toString());
                        setUserAuth(user);
                        ELawyer law = new ELawyer(response.getResult());
                        Lawyer.getInstance(mContext).Insert(law);
                    } else {
                        Helper.Debug(TAG, "保存用户数据");
                        setUserAuth(new EUserInfo(response.getResult()));
                    }

                    UserInfo.this.app.SendMessage(1L, 1008);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onNext(Next next) {
            UserInfo.this.httpUtils.get("auth", next.getUri(), null, true, new ResponseHandler(){
                @Override
                public void onNext(Next next) {
                    UserInfo.this.httpUtils.doNext(next, null, authHandler);
                }
            });
        }
    };

    /**
     * Chooses POST when the link's method is "post", in any letter case; any other method uses
     * GET.
     */
    public void Auth(Next next, String account, String password, int accountType) {
        Helper.Debug(TAG, "Next验证用户");
        RequestParams rp = RequestParams.getInstance()
                .put("account", account)
                .put("password", password)
                .put("accountType", accountType);
        if (next.getHref().getMethod().equalsIgnoreCase("post")) {
            this.httpUtils.post("auth", next.getUri(), rp, true, this.authHandler);
        } else {
            this.httpUtils.get("auth", next.getUri(), rp, true, this.authHandler);
        }
    }

    public void Auth(String parent, Api api, String account, String password, int accountType) {
        // A null api returns silently, with no request sent and no callback.
        if (api == null) return;
        HttpUtils_2 http = HttpUtils_2.getInstance(mContext);
        Helper.Debug(TAG, "Apis验证用户");
        RequestParams rp = RequestParams.getInstance()
                .put("account", account)
                .put("password", password)
                .put("accountType", accountType);
        if (api.getMethod().equalsIgnoreCase("post")) {
            http.post(parent, api.getUri(), rp, true, this.authHandler);
        } else {
            http.get(parent, api.getUri(), rp, true, this.authHandler);
        }
    }

}
