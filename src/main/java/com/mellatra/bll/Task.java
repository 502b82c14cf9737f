/*
 * Caches service orders (ETaskInfo rows) in a local SQLite database through DBHelper and calls the
 * remote "Task" service through HttpHelper, with one shared instance per process. Remote list
 * fetches build their parameters in InitQuery, parse a JSON page with total, pagecount and rows,
 * and upsert each row through Insert; the paging figures are stored with dbHelper.setDataInfo and
 * read back by getDataInfo. Local reads treat the Status column as a bit set and test a bit with
 * (Status|bit)=Status. Action methods post to the server and wrap the reply in an EMessage, and
 * some then rewrite the cached row. Methods that query the database directly hold the Task.class
 * lock, open the handle with OpenDB and close it with CloseDB in finally.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.MD5Helper;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two tables built from ETaskInfo: the main "Task" cache and a "NewTask" table that
 * getNewTask refills on each call.
 */
public class Task {
    private static String TAG = "Task";

    /**
     * Passed to DBHelper as the file version; the per-table schema version is tracked separately
     * by TABLE_VERSION.
     */
    public static final String DATABASE_NAME = "Task.db";
    /**
     * Given to the DBHelper constructor as the database version.
     */
    public static final int    DATABASE_VERSION = 12;
    /**
     * Set once by getInstance under the class lock; later calls return the same object.
     */
    private static Task m_Instance;

    private final String DATABASE_TABLE ="Task";
    /**
     * Stored per table through dbHelper.SetVersion and compared in CreateTable; changing it makes
     * the next construction rebuild both tables from ETaskInfo.
     */
    private final int TABLE_VERSION = 27;

    private Context mContext;
    public DBHelper dbHelper;
    /**
     * Single handle shared by every method of this instance; it is opened lazily by OpenDB and
     * closed again after each operation, so it must not be kept by callers across calls.
     */
    private SQLiteDatabase db;

    /**
     * Builds the helper and brings the schema up to date before any query runs; getInstance is the
     * path that supplies the application Context.
     */
    public Task(Context context) {
        mContext = context;
        dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        CreateTable();
    }

    /**
     * One instance is shared by the whole process, and the application Context of the first caller
     * is the one kept.
     */
    public static Task getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check stops a second
        // thread that waited on the lock from creating another instance.
        if (m_Instance == null) {
            synchronized (Task.class) {
                if (m_Instance == null) {
                    m_Instance = new Task(context.getApplicationContext());
                }
            }
        }
        return m_Instance;
    }

    /**
     * Only the version stored for "Task" is checked. For example, when it reads 26, both tables
     * are created and both set to 27, and the next launch skips the work. A version is saved only
     * when its table creation reports success, so a failed creation is tried again on the next
     * construction.
     */
    public void CreateTable() {
        synchronized (Task.class) {
            try {
                if(dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION){
                    if(dbHelper.CreateTable(ETaskInfo.class)){
                        dbHelper.SetVersion(DATABASE_TABLE,TABLE_VERSION);
                    }
                    if (dbHelper.CreateTable(ETaskInfo.class,"NewTask")){
                        dbHelper.SetVersion("NewTask",TABLE_VERSION);
                    }
                }
            } catch (Exception ex) {
                // Schema errors are logged and swallowed, so the constructor still completes and
                // later queries fail on their own.
                ex.printStackTrace();
            }
        }
    }
    /* 清空数据  */
    public void Clear(){
        // Deletes every cached row and then resets the stored paging record, so getDataInfo
        // reports an empty cache afterwards.
        synchronized (Task.class) {
            Helper.Debug(TAG, "清空数据");
            OpenDB();
            try {
                db.execSQL("DELETE FROM " + DATABASE_TABLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                CloseDB();
            }

            // Zeroed paging record saved under the "Task" table name, the same key that
            // getRemoteData writes and getDataInfo reads.
            EDataInfo dataInfo = new EDataInfo();
            dataInfo.RecordCount = 0;
            dataInfo.PageSize = 0;
            dataInfo.CurrentPage = 0;
            dataInfo.PageCount = 0;
            dataInfo.TableName = DATABASE_TABLE;
            dbHelper.setDataInfo(dataInfo);
        }
    }

    /**
     * Returns true when at least one row has this TaskID. Any query error returns false, which
     * makes Add and Insert take the create path.
     */
    public boolean Exists(int TaskID) {
        synchronized (Task.class) {
            boolean ret = false;
            try {
                OpenDB();
                String sql = "SELECT [" + "TaskID" + "] FROM " + DATABASE_TABLE + " WHERE [TaskID]=?";
                Cursor c = db.rawQuery(sql, new String[]{String.valueOf(TaskID)});
                if (c.getCount() > 0) {
                    ret = true;
                } else {
                    ret = false;
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The return inside catch still runs the finally block, so the handle is closed on
                // the error path as well.
                return false;
            } finally {
                // 关闭数据库
                CloseDB();
            }
            // 返回执行结果
            return ret;
        }
    }

    /**
     * Upsert for the main table. On an existing row the Reject list keeps MessageTaskID,
     * TaskBeginTime and NewMsg at their cached values, so the unread counter maintained by
     * SetNewMsg survives a refresh from the server.
     */
    public void Add(ETaskInfo model) {
        synchronized (Task.class) {
            if (Exists(model.TaskID)) {
                Update(model, "", "", "MessageTaskID,TaskBeginTime,NewMsg");
            } else {
                /* 添加单条数据 */
                dbHelper.CreateItem(model);
            }
        }
    }

    /**
     * @param model 需要更新的缓存实体
     * @param Condition Where语句(补充条件)
     * @param Fields 需要更新的字段,field1,field2...
     * @param Reject 不需要本方法更新的字段--公共字段需指定
     */
    public void Update(ETaskInfo model, String Condition, String Fields, String Reject) {
        // Per the parameter notes above, an empty Fields list and an empty Condition leave column
        // choice and row matching to DBHelper.UpdateItem; callers such as SetStatus pass an
        // explicit Fields list to touch only those columns.
        synchronized (Task.class) {
            dbHelper.UpdateItem(model, Condition, Fields, Reject);
        }
    }

    /**
     * Stamps LastUpdated with the current time before the upsert, so both the update and the
     * create path store the time the row was refreshed. On a new row Add runs the existence check
     * again under the lock.
     */
    public void Insert(ETaskInfo model) {
        if (model != null) {
            model.LastUpdated = TimeHelper.getDate();
            if (Exists(model.TaskID)) {
                Update(model, "", "", "MessageTaskID,TaskBeginTime,NewMsg");
            } else {
                Add(model);
            }
        }
    }

    /**
     * Always creates a row and does no existence check; Insert(TableName, model) is the upsert
     * form for a named table.
     */
    public void Add(String TableName, ETaskInfo model) {
        synchronized (Task.class) {
            /* 添加单条数据 */

            dbHelper.CreateItem(TableName, model);
        }
    }

    public void Update(String TableName, ETaskInfo model, String Condition, String Fields, String Reject) {
        synchronized (Task.class) {
            dbHelper.UpdateItem(TableName, model, Condition, Fields, Reject);
        }
    }

    /**
     * Same test as Exists(int) against a caller-chosen table; the table name is joined into the
     * SQL text as given.
     */
    public boolean Exists(String TableName, int TaskID) {
        synchronized (Task.class) {
            boolean ret = false;
            OpenDB();
            String sql = "SELECT [" + "TaskID" + "] FROM " + TableName + " WHERE [TaskID]=?";
            try {
                Cursor c = db.rawQuery(sql, new String[]{String.valueOf(TaskID)});
                if (c.getCount() > 0) {
                    ret = true;
                } else {
                    ret = false;
                }
                c.close();
                // 返回执行结果
                return ret;
            } catch (Exception e) {
                // On error ret is still false, so a failed lookup reads as "not present".
                e.printStackTrace();
            } finally {
                // 关闭数据库
                CloseDB();
            }
            // 返回执行结果
            return ret;
        }
    }

    /**
     * Upsert for a named table such as "NewTask". NewMsg is not in the Reject list here, so an
     * update takes NewMsg from the incoming model. Errors from either path are logged and dropped.
     */
    public void Insert(String TableName, ETaskInfo model) {
        if (model != null) {
            model.LastUpdated = TimeHelper.getDate();
            try {
                if (Exists(TableName, model.TaskID)) {
                    Update(TableName, model, "", "", "MessageTaskID,TaskBeginTime");
                } else {
                    Add(TableName, model);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }


    /**
     * Reuses the current handle while it is still open; otherwise asks dbHelper for a new one,
     * which is what lets each method call OpenDB after the previous one closed it.
     */
    public void OpenDB() {
        if (db == null || !db.isOpen()) {
            db = dbHelper.get();
        }
    }

    /**
     * Closes the shared handle, so every later use must go through OpenDB first.
     */
    public void CloseDB() {
        if (db != null) {
            if (db.isOpen()) db.close();
        }
    }

    /**
     * An empty TableName targets "Task" and an empty Condition deletes every row; Condition is raw
     * SQL placed after WHERE. For example, DeleteItem("NewTask", "") runs "DELETE FROM [NewTask]
     * ".
     */
    public  void DeleteItem(String TableName,String Condition){
        String Sql = "DELETE FROM [" +
                (TextUtils.isEmpty(TableName) ? DATABASE_TABLE : TableName) + "] ";
        if (!TextUtils.isEmpty(Condition)) {
            Sql = Sql + " WHERE " + Condition;
        }
        // The SQL is built outside the lock; only the open, execute and close steps are
        // serialized.
        synchronized (Task.class) {
            OpenDB();
            try {
                db.execSQL(Sql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
        }
    }
    /**
     * Replaces the whole "NewTask" table with the page the server returns. The delete happens only
     * after total and pagecount have parsed, so an empty reply, or one that fails before that
     * point, leaves the previous rows in place. On a JSON error the request keeps the values
     * InitQuery set: RecordCount 0 and PageCount 1.
     */
    public ERequest getNewTask(ERequest model) {
        ERequest request = InitQuery(model);
        String tmp;
        try {
            tmp = HttpHelper.invoke("Task", "GetItems", true, request.QueryData);
           if(!TextUtils.isEmpty(tmp)) {
               JSONObject json = new JSONObject(tmp);
               request.JsonData = json;
               request.RecordCount = json.getInt("total");
               request.PageCount = json.getInt("pagecount");
               DeleteItem("NewTask", "");
               JSONArray array = json.getJSONArray("rows");
               JSONObject _item;
               ETaskInfo item;
               for (int i = 0; i < array.length(); i++) {

                   _item = array.getJSONObject(i);
                   item = new ETaskInfo(_item);
                   Insert("NewTask" ,item);
               }
               return request;
           }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Mutates and returns the same request object. CurrentPage below 1 is raised to 1, and
     * RecordCount and PageCount are reset so a failed call reports 0 records over 1 page.
     * IntKeyword2 is sent as OwnerLawyerID, and the sort direction goes out both as "Ascending"
     * and as "order" (asc or desc).
     */
    private ERequest InitQuery(ERequest model) {
        if (model.CurrentPage < 1) model.CurrentPage = 1;
        model.RecordCount = 0;
        model.PageCount = 1;
        Helper.Debug(TAG, String.format("正在获取远程数据 %1$d", model.CurrentPage));
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
        data.add(new BasicNameValuePair("LawyerID",String.valueOf(model.LawyerID)));
        data.add(new BasicNameValuePair("SessionID", model.SessionID));
        data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
        data.add(new BasicNameValuePair("rows", String.valueOf(model.PageSize)));
        data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
        data.add(new BasicNameValuePair("OwnerLawyerID", String.valueOf(model.IntKeyword2)));
        data.add(new BasicNameValuePair("NewOrder", String.valueOf(model.NewOrder)));
        data.add(new BasicNameValuePair("Ascending", String.valueOf(model.Ascending)));
        data.add(new BasicNameValuePair("order", model.Ascending?"asc":"desc"));//排序顺序,desc/asc
        // Optional filters: IsHistory is sent only when non-negative, Status only when non-zero
        // and RecvType only when positive; otherwise the parameter is left out of the request.
        if (model.IsHistory>=0)
            data.add(new BasicNameValuePair("IsHistory", String.valueOf(model.IsHistory)));//是否历史订单
       if(model.Status != 0)
           data.add(new BasicNameValuePair("Status", String.valueOf(model.Status)));

        if(model.RecvType > 0)
            data.add(new BasicNameValuePair("RecvType", String.valueOf(model.RecvType)));
        model.QueryData = data;
        return model;
    }
    /* <summary>
      从远程获取数据
      </summary>
      <returns>返回填充了分页信息的请求</returns> */
    public ERequest getRemoteData(ERequest model) {
        // The caller's page number is saved before InitQuery adjusts it and is written back after
        // a successful response.
        int  page = model.CurrentPage;
        ERequest request = InitQuery(model);
        String tmp;
        try {
            tmp = HttpHelper.invoke("Task", "GetItems", true, request.QueryData);
            if(!TextUtils.isEmpty(tmp)) {
                JSONObject json = new JSONObject(tmp);
                request.JsonData = json;
                request.RecordCount = json.getInt("total");
                request.PageCount = json.getInt("pagecount");
                request.CurrentPage = page;
               // Rows and paging figures reach the local cache only when SaveToDB is set;
               // otherwise the caller gets the counts plus the raw reply in JsonData.
               if(request.SaveToDB) {
                   JSONArray array = json.getJSONArray("rows");
                   JSONObject _item;
                   ETaskInfo item;
                   for (int i = 0; i < array.length(); i++) {

                       _item = array.getJSONObject(i);
                       item = new ETaskInfo(_item);
                       this.Insert(item);
                   }
                   // 保存分页信息, read back by getDataInfo
                   EDataInfo info = new EDataInfo();
                   info.RecordCount = request.RecordCount;
                   info.PageSize = request.PageSize;
                   info.PageCount = request.PageCount;
                   info.CurrentPage = request.CurrentPage;
                   info.TableName = DATABASE_TABLE;
                   dbHelper.setDataInfo(info);
                   return request;
               }
            }
        } catch (JSONException e) {
            Helper.Debug(TAG,String.format("增加数据：%1$s",e.getMessage()));
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Chooses a key from the Status bits and returns its MD5. Bit 4 is checked first, then bit 8,
     * then the exact value -48, and anything else uses "123". For example, Status 12 (4|8) gives
     * "4", because (12|4)==12. getDataInfo(ERequest) uses this hash to look up stored paging info.
     */
    public String getHashCode(ERequest model){
        String result = "123";
        if ((model.Status | 4) == model.Status){
            result = "4";
        } else if ((model.Status | 8) == model.Status){
            result = "8";
        } else if (model.Status == -48){
            result = "-48";
        }
        return MD5Helper.MD5String(result);
    }

    /* <summary>获取记录信息</summary> */
    public EDataInfo getDataInfo() {
        synchronized (Task.class) {
            return  dbHelper.getDataInfo(DATABASE_TABLE);
        }
    }

    public EDataInfo getDataInfo(ERequest model) {
        synchronized (Task.class) {
            return dbHelper.getDataInfoByHashCode(getHashCode(model));
        }
    }

    /* <summary>获取缓存内记录数</summary>
          <param name="condition">全部条件("[LawyerID]=?")</param>*/
    public int getCount(String condition) {
        synchronized (Task.class) {
            int result = 0;
            OpenDB();
            String Sql = "SELECT COUNT(" +
                    "TaskID" + ") FROM [" +
                    DATABASE_TABLE + "] WHERE" +
                    condition;
            try {
                Cursor c = db.rawQuery(Sql, null);
                while (c.moveToNext()) {
                    result = c.getInt(0);
                }
                c.close();
                // 返回执行结果
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 关闭数据库
                CloseDB();
            }
            // 返回执行结果
            return result;
        }
    }

    /* <summary>从数据库获取数据</summary>
          <param name="request">查询条件、排序及分页信息</param>*/
    public List<ETaskInfo> getItems(ERequest request) {
        synchronized (Task.class) {
            List<ETaskInfo> result = new ArrayList<ETaskInfo>();
            try {
                OpenDB();
                String Sql = "SELECT * FROM " +
                        (TextUtils.isEmpty(request.TableName) ? DATABASE_TABLE : request.TableName);
                // 添加查询条件
                String Condition = "";
                if (request.UserID > 0)
                    Condition = DBHelper.JoinSqlCondition(Condition, " [UserID]=" + request.UserID);
                if (request.LawyerID > 0)
                    Condition = DBHelper.JoinSqlCondition(Condition, " [OwnerLawyerID]=" + request.LawyerID);
                // A positive Status is split by Power.GetRightString into items, and each item
                // becomes a bit test "(Status|bit)=Status". A negative Status is negated first and
                // its parts are joined with the three-argument JoinSqlCondition form.
                if (request.Status > 0) {
                    String _tmp = "";
                    for (String item : Power.GetRightString(request.Status).split(",")) {
                        _tmp = DBHelper.JoinSqlCondition(_tmp, String.format("(Status|%1$d)=Status", Power.MakeRightValue(item)));
                    }
                    Condition = DBHelper.JoinSqlCondition(Condition, "(" + _tmp + ")");
                } else if (request.Status < 0) {
                    String _tmp = "";
                    for (String item : Power.GetRightString(request.Status * -1).split(",")) {
                        _tmp = DBHelper.JoinSqlCondition(_tmp, String.format("(Status|%1$d)=Status", Power.MakeRightValue(item)),1);
                    }
                    Condition = DBHelper.JoinSqlCondition(Condition, "(" + _tmp + ")");
                }
                // IsHistory 0 keeps rows with any of bits 2, 4, 8, 16 or 128; IsHistory 1 keeps
                // rows with bit 32 or 64; any other value adds no filter on this field.
                if (request.IsHistory == 0) {
                    Condition = DBHelper.JoinSqlCondition(Condition,
                            "((Status|2)=Status OR (Status|4)=Status OR (Status|8)=Status OR (Status|16)=Status OR (Status|128)=Status)");
                } else if (request.IsHistory == 1) {
                    Condition = DBHelper.JoinSqlCondition(Condition,
                            "((Status|32)=Status OR (Status|64)=Status)");
                }
                /* 除去删除数据 */
                Condition = DBHelper.JoinSqlCondition(Condition, "Status<>1");
                if (!TextUtils.isEmpty(request.CustomCondition)) {
                    Condition = DBHelper.JoinSqlCondition(Condition, request.CustomCondition);
                }
                if (!TextUtils.isEmpty(Condition)) {
                    Sql += " WHERE " + Condition;
                }
                Helper.Debug(TAG, Condition);
                Helper.Debug(TAG, "RecordCount:" + request.RecordCount + ";");
                Helper.Debug(TAG, "PageCount:" + request.PageCount + ";");
                // OrderExpression is appended after a single space, so it must carry its own
                // "ORDER BY"; without it rows come newest-Updated first.
                if (TextUtils.isEmpty(request.OrderExpression)) {
                    Sql += " ORDER BY [Updated] desc";
                } else {
                    Sql += " " + request.OrderExpression;
                }
                if (request.CurrentPage > 0) {
                    Sql += " Limit " + String.valueOf(request.PageSize) + " Offset " + String.valueOf((request.CurrentPage - 1) * request.PageSize);
                }
                Helper.Debug(TAG, "Status=" + request.Status);
                Helper.Debug(TAG, "Status=" + request.Status * -1);
                Helper.Debug(TAG, Sql);
                Helper.Debug(TAG, String.format("UserID:%1$d", request.UserID));
                Helper.Debug(TAG, String.format("LawyerID:%1$d", request.LawyerID));
                if (db.isOpen()) {
                    try {
                        Cursor c = db.rawQuery(Sql, null);
                        while (c.moveToNext()) {
                            ETaskInfo model = new ETaskInfo(c);
                            result.add(model);
                        }
                        c.close();
                        Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
                        // 返回执行结果
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // 关闭数据库
                        CloseDB();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    /**
     * Posts every field of the model, built by HttpHelper.toPostData. On Code 200 with a positive
     * ItemID it takes the server's id, the status from SubCode and the order number from Data,
     * then caches the row. An empty reply gives a message with the network-failure string. A
     * reflection or JSON error returns null.
     */
    public EMessage doMake(ETaskInfo model, String SessionID) {
        EMessage msg = null;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        try {
            data = HttpHelper.toPostData(model, "");
            String tmp = HttpHelper.invoke("Task", "doMake", true, data);
            if(tmp != null && !TextUtils.isEmpty(tmp)) {
                msg = new EMessage(new JSONObject(tmp));
                if (msg.Code == 200 && msg.ItemID > 0) {
                    model.TaskID = msg.ItemID;
                    model.Status = msg.SubCode;
                    model.OrderNum = msg.Data;
                    Insert(model);
                }
            } else {
                msg = new EMessage();
                msg.Message = mContext.getString(R.string.network_connection_failure);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Sends an explicit field list, with TaskType sent as TypeID. On success it caches the row
     * with the server-assigned id and status. A JSON parse error is thrown to the caller rather
     * than wrapped in the message.
     */
    public EMessage doAdd(ETaskInfo model, String SessionID) throws JSONException {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("ColumnID", String.valueOf(model.ColumnID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
        data.add(new BasicNameValuePair("SessionID", SessionID));
        data.add(new BasicNameValuePair("TypeID", String.valueOf(model.TaskType)));
        data.add(new BasicNameValuePair("ParentID", String.valueOf(model.ParentID)));
        data.add(new BasicNameValuePair("ProductID", String.valueOf(model.ProductID)));
        data.add(new BasicNameValuePair("Telephone", model.Telephone));
        data.add(new BasicNameValuePair("Email", model.Email));
        data.add(new BasicNameValuePair("Descriptions", model.Descriptions));
        String tmp = HttpHelper.invoke("Task", "doAdd", true, data);
        EMessage msg;
        if(tmp != null && !TextUtils.isEmpty(tmp)) {
            msg = new EMessage(new JSONObject(tmp));
            if (msg.Code == 200 && msg.ItemID > 0) {
                model.TaskID = msg.ItemID;
                model.Status = msg.SubCode;
                Insert(model);
            }
        } else {
            msg = new EMessage();
            msg.Message = mContext.getString(R.string.network_connection_failure);
        }
        return msg;
    }
    /* <summary>接任务</summary>
          <param name="TaskID">服务订单ID</param>
          <param name="UserID">客户用户ID</param>
          <param name="Telephone">律师联系电话</param>
          <param name="ContactID">指定联系人ID</param>
          <returns>服务端返回的消息</returns> */
    public EMessage doReceiving(int TaskID , int UserID, String Telephone, int ContactID) {
        // Accepting an order; a parse failure becomes Code 500 with the exception text.
        EMessage msg;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("Telephone", Telephone));
        data.add(new BasicNameValuePair("ContactID", String.valueOf(ContactID)));
        try {
            String _tmp = HttpHelper.invoke("Task", "doReceiving", true, data);
            if(_tmp != null && !TextUtils.isEmpty(_tmp)) {
                msg = new EMessage(new JSONObject(_tmp));
            } else {
                msg = new EMessage();
                msg.Message = "连接网络失败";
            }
        } catch (JSONException e) {
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
            e.printStackTrace();
        }
        // Runs whatever the reply was, re-reading the task from the server on a background thread
        // so the cached row picks up the server's state.
        getItemThread(TaskID);
        return msg;
    }
    // <summary>评价</summary>
    // <param name="TaskID">服务订单ID</param>
    //<param name="UserID">客户用户ID</param>
    public EMessage doRating(int TaskID, int UserID, float Rating) {
        Helper.Debug(TAG, "评价");
        EMessage msg;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("Rating", String.valueOf(Rating)));
        try {
            // The reply goes straight into JSONObject, so an empty reply ends in the catch and
            // comes back as Code 500.
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doRating", true, data)));
        } catch (JSONException e) {
            e.printStackTrace();
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
        }
        return msg;
    }

    // <summary>确认完成</summary>
    // <param name="TaskID">服务订单ID</param>
    //<param name="UserID">客户用户ID</param>
    public EMessage doConfirmComplete(int TaskID, int UserID, float Rating, String Remark) {
        Helper.Debug(TAG, "确认完成");
        EMessage msg;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("Rating", String.valueOf(Rating)));
        data.add(new BasicNameValuePair("RatingRemark",Remark));
        try {
            // Posts to the "doConfirm" action with the rating and its remark; the local cache is
            // not changed here.
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doConfirm", true, data)));
        } catch (JSONException e) {
            e.printStackTrace();
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
        }
        return msg;
    }
    //<summary>把数据设置为已读状态</summary>
    //<param name="taskid">服务订单ID</param>
    //<param name="userid">标示ID</param>
    //<param name="isUser">是否为用户</param>
    public void setReadThread(final int taskid,final long userid , final boolean isUser) {
        // Runs setRead off the calling thread, and any exception is only logged, so a network
        // failure there does not reach the caller.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    setRead(taskid,userid,isUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Uses the HttpUtils/RequestParams client against Config.getApiUrl() plus "Message" instead of
     * HttpHelper, and blocks until the reply arrives. userRole is sent as 11 when isUser is true
     * and 21 otherwise.
     */
    public void setRead(int taskid,long userid , boolean isUser) {
        RequestParams data = new RequestParams();
        data.put("method", "setStatus") ; //操作类型
        data.put("taskid", taskid);//服务订单ID
        data.put("userid", userid);  //标示ID
        data.put("userRole", isUser ? 11 : 21);
        String tmp;
        tmp = HttpUtils.getInstance(mContext).post(com.mellatra.Config.getApiUrl() + "Message" , data);
        Log.d(TAG, tmp);
    }

    /**
     * Fire-and-forget refresh: the fetched task is discarded, and the only lasting effect is the
     * cache insert done by getRemoteItem.
     */
    public void getItemThread(final int TaskID) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Task.this.getItem(TaskID);
            }
        };
        thread.start();

    }

    /**
     * Reads one task from the named table, or from "Task" when the name is empty. If several rows
     * match, the last one read is returned; no match or an error returns null.
     */
    public ETaskInfo getItemLocal(int TaskID , String TableName) {
        synchronized (Task.class) {
            ETaskInfo model = null;
            OpenDB();
            // 打开或创建一个数据库
            String Sql = "SELECT * FROM " + (TextUtils.isEmpty(TableName) ? DATABASE_TABLE : TableName) + " WHERE TaskID=?";
            Helper.Debug(TAG, Sql);
            String[] SelectionArgs = new String[] {String.valueOf(TaskID)};
            try {
                Cursor c = db.rawQuery(Sql, SelectionArgs);
                while (c.moveToNext()) {
                    model = new ETaskInfo(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The finally block still closes the handle before this return.
                return model;
            } finally {
                CloseDB();
            }
            return model;
        }
    }
    public ETaskInfo getItemLocal(int TaskID) {
        return getItemLocal(TaskID , "");
    }

    /**
     * Builds a partial model holding only the id, status and rating, and updates Status only,
     * adding Rating when Rating is 0 or more. For example, SetStatus(5, 16, -1) changes Status
     * alone, so -1 means leave the rating as it is.
     */
    public void SetStatus(int TaskID , int Status , float Rating){
        ETaskInfo model = new ETaskInfo();
        model.TaskID = TaskID;
        model.Status = Status;
        model.Rating = Rating;
        String _Fields = "Status";
        if (Rating >= 0) {
            _Fields += ",Rating";
        }
        Update(model,"","" + _Fields,"");
    }

    /**
     * val 1 adds one to the task's unread counter; any other value resets it to 0. Add and Insert
     * keep this column when refreshing from the server.
     */
    public void SetNewMsg(int TaskID ,int val) {
        synchronized (Task.class) {
            String Sql = "Update [" + DATABASE_TABLE + "] SET ";
            if (val == 1) {
                Sql += "NewMsg=NewMsg+1";
            } else {
                Sql += "NewMsg=0";
            }
            Sql += " WHERE TaskID=?";
            // 打开或创建一个数据库
            OpenDB();
            String[] SelectionArgs = new String[] {String.valueOf(TaskID)};
            try {
                db.execSQL(Sql, SelectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }

        }
    }

    /**
     * Writes status 16 to the cache before the call. On a Code 200 reply the cached status is
     * replaced by SubCode; on any other outcome it stays at 16.
     */
    public EMessage SetProcessing(int TaskID, int UserID , int LawyerID) {
        SetStatus(TaskID, 16, -1);
        EMessage msg;
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("LawyerID", String.valueOf(LawyerID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        try {
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "SetProcessing", true, data)));
        } catch (JSONException e) {
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
            e.printStackTrace();
        }
        if (msg.Code == 200) {
            SetStatus(TaskID, msg.SubCode, -1);
        }
        return msg;
    }
    /**
     * Also writes status 16 to the cache first; the reply is returned as is and is not applied to
     * the cache.
     */
    public EMessage SetComplete(int TaskID ,int LawyerID,int UserID,boolean isTimeout)
    {
        SetStatus(TaskID, 16, -1);
        EMessage msg;
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("LawyerID", String.valueOf(LawyerID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("isTimeout", String.valueOf(isTimeout)));
        try {
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "SetComplete", true, data)));
        } catch (JSONException e) {
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
            e.printStackTrace();
        }

        return msg;
    }
    /**
     * When the reply is Code 200 with a positive SubCode, the cached row loses its owner
     * (OwnerLawyerID 0) and takes SubCode as its status; otherwise the cache is unchanged.
     */
    public EMessage SetTimeout(int  TaskID, int UserID , int action) {
        EMessage msg;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("action", String.valueOf(action)));
        try {
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doSetTimeout", true, data)));
        } catch (JSONException e) {
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
            e.printStackTrace();
        }
        if (msg.Code == 200 && msg.SubCode > 0) {
            ETaskInfo model = new ETaskInfo();
            model.TaskID = TaskID;
            model.OwnerLawyerID = 0;
            model.Status = msg.SubCode;
            Update(model, "", "OwnerLawyerID,Status", "");


        }

        return msg;
    }

    /**
     * Clears OwnerLawyerID to 0 in the cache after the call, whatever the reply says; Status is
     * left alone.
     */
    public EMessage SetTimeout(int TaskID, int LawyerID) {
        EMessage msg;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("LawyerID", String.valueOf(LawyerID)));

        try {

            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doSetTimeout", true, data)));
        } catch (JSONException e) {
            msg = new EMessage();
            msg.Code = 500;
            msg.Message = e.getMessage();
            e.printStackTrace();
        }
        ETaskInfo model = new ETaskInfo();
        model.TaskID = TaskID;
        model.OwnerLawyerID = 0;
        Update(model, "", "OwnerLawyerID", "");



        return msg;
    }
    /* <summary>获取数据</summary>
       <param name="TaskID">来源数据ID</param>
       <returns>数据实体</returns> */
    public ETaskInfo getItem(int TaskID) {
        return getRemoteItem(TaskID);
    }

    /**
     * Blocking fetch. When JsonUtils.fromJson yields an object it is upserted through Insert,
     * which stamps LastUpdated and keeps the local NewMsg counter; otherwise null is returned and
     * nothing is cached.
     */
    public ETaskInfo getRemoteItem(int TaskID) {
        String tmp;
        ETaskInfo model;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
        tmp = HttpHelper.invoke("Task", "GetItem", true, data);
        model = JsonUtils.fromJson(tmp, ETaskInfo.class);
        if (model != null) Insert(model);

        return model;
    }

    /**
     * Sums NewMsg over one user's tasks, or over one lawyer's owned tasks when userid is not
     * positive; userid wins when both are set. When both ids are below 1 it returns 0 without
     * opening the database.
     */
    public int getNewMsgCount(long userid,long lawyerid){
        int result = 0;
        if(userid >= 1 || lawyerid >= 1) {
            synchronized (Task.class) {
                OpenDB();
                String Sql = "SELECT Sum(NewMsg) FROM [" + DATABASE_TABLE + "] WHERE ";
                Cursor c = null;
                try {
                    if (userid > 0) {
                        Sql += " [UserID]=? ";
                        c = db.rawQuery(Sql, new String[]{String.valueOf(userid)});
                    } else if (lawyerid > 0) {
                        Sql += " [OwnerLawyerID]=? ";
                        c = db.rawQuery(Sql, new String[]{String.valueOf(lawyerid)});
                    }
                    if (c != null) {
                        Helper.Debug(TAG,Sql);
                        while (c.moveToNext()) {
                            result = c.getInt(0);
                        }
                        c.close();
                    }
                    // 返回执行结果
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                } finally {
                    // 关闭数据库
                    CloseDB();
                }
            }
        }
        return result;
    }

    /**
     * Same sum restricted to rows whose freeTag equals the given value, with the same precedence
     * of userid over lawyerid.
     */
    public int getNewMsgCount(long userid,long lawyerid, int freetag){
        int result = 0;
        if(userid >= 1 || lawyerid >= 1){
            synchronized (Task.class) {
                OpenDB();
                String Sql = "SELECT Sum(NewMsg) FROM [" + DATABASE_TABLE + "] WHERE ";
                Cursor c = null;
                try {
                    if (userid > 0) {
                        Sql += " [UserID]=? and [freeTag]=?";
                        c = db.rawQuery(Sql, new String[]{String.valueOf(userid),String.valueOf(freetag)});
                    } else if (lawyerid > 0) {
                        Sql += " [OwnerLawyerID]=? and [freeTag]=?";
                        c = db.rawQuery(Sql, new String[]{String.valueOf(lawyerid),String.valueOf(freetag)});
                    }
                    if (c != null) {
                        Helper.Debug(TAG,Sql);
                        while (c.moveToNext()) {
                            result = c.getInt(0);
                        }
                        c.close();
                    }
                    // 返回执行结果
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                } finally {
                    // 关闭数据库
                    CloseDB();
                }
            }
        }

        return result;
    }

    /**
     * Counts the lawyer's tasks that have every bit of Status set. For example, Status 8 matches a
     * row with status 12 (4|8) but not one with status 4.
     */
    public int getCount(long LawyerID , int Status)  {
        synchronized (Task.class) {
            int result = 0;
            OpenDB();
            String Sql = "SELECT COUNT(" +
                    "TaskID" + ") FROM [" +
                    DATABASE_TABLE + "] WHERE [OwnerLawyerID]=? AND ([Status]|?)=[Status]";
            try {
                String[] SelectionArgs = new String[] {String.valueOf(LawyerID),String.valueOf(Status)};
                Cursor c = db.rawQuery(Sql, SelectionArgs);
                while (c.moveToNext()) {
                    result = c.getInt(0);
                }
                c.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 关闭数据库
                CloseDB();
            }
            // 返回执行结果
            return result;
        }
    }

    /**
     * Runs five counts for the lawyer's tasks, for bits 4, 8, 16, 32 and 128, into TaskCount1 to
     * TaskCount5, all under one hold of the lock. On an error the counts already read are kept and
     * the rest stay at their initial values.
     */
    public ELawyer getStatistics(int LawyerID) {
        String Sql = "SELECT COUNT(" +
                "TaskID" + ") FROM [" +
                DATABASE_TABLE + "] WHERE [OwnerLawyerID]=? AND";
        ELawyer model = new ELawyer();
        synchronized (Task.class) {
            OpenDB();
            try {
                Cursor c = db.rawQuery(Sql + "([Status]|4)=[Status]", new String[] {String.valueOf(LawyerID)});
                while (c.moveToNext()) {
                    model.TaskCount1 = c.getInt(0);
                }
                c.close();

                c = db.rawQuery(Sql + "([Status]|8)=[Status]", new String[] {String.valueOf(LawyerID)});
                while (c.moveToNext()) {
                    model.TaskCount2 = c.getInt(0);
                }
                c.close();
                c = db.rawQuery(Sql + "([Status]|16)=[Status]", new String[] {String.valueOf(LawyerID)});
                while (c.moveToNext()) {
                    model.TaskCount3 = c.getInt(0);
                }
                c.close();
                c = db.rawQuery(Sql + "([Status]|32)=[Status]", new String[] {String.valueOf(LawyerID)});
                while (c.moveToNext()) {
                    model.TaskCount4 = c.getInt(0);
                }
                c.close();

                c = db.rawQuery(Sql + "([Status]|128)=[Status]", new String[] {String.valueOf(LawyerID)});
                while (c.moveToNext()) {
                    model.TaskCount5 = c.getInt(0);
                }
                c.close();

                // 返回执行结果
                return model;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 关闭数据库
                CloseDB();
            }
        }
        // 返回执行结果
        return model;
    }
    /**
     * Server-side statistics returned as raw JSON; null when the reply does not parse.
     */
    public JSONObject getStat(int LawyerID){
        String tmp;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("LawyerID", String.valueOf(LawyerID)));
        JSONObject json = null;
        try {
            tmp = HttpHelper.invoke("Task", "getStat", true, data);
            json = new JSONObject(tmp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
   //自营订单服务发起
    public EMessage OriginatingTask(int UserID,int TaskID,int ServiceType) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("UserID",String.valueOf(UserID)));
        data.add(new BasicNameValuePair("TaskID",String.valueOf(TaskID)));
        data.add(new BasicNameValuePair("ServiceType",String.valueOf(ServiceType)));
        EMessage msg = null;
        try {
            msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doOriginatingTask", true, data)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Estimates the lawyer's earnings in two percentage steps; a null model or a Price below 1
     * gives 0. For example, with Price 500 and the platform share 40, the firm gets 200; if the
     * firm's Setting holds Proportion[3]=50 and TaskType is 3, the result is 100.
     */
    public float getEstEarnings(ETaskInfo model, int LawFirmID) {
        float result = 0;
        if(model == null || model.Price < 1 ){
            return result;
        }
        int Proportion = 40;//平台支付给律所比例
        // The platform share comes from the "Proportion" entry of the "task_config" object and
        // stays 40 when that entry is absent or unreadable.
        JSONObject json = Config.getInstance(mContext).getJSONObject("task_config");
        try {
            if(!json.isNull("Proportion") ) {
                Proportion = json.getInt("Proportion");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Helper.Debug(TAG,"单价"+model.Price);
        Helper.Debug(TAG,"平台给律所比例"+Proportion);

        float LFEarnings = model.Price/100*Proportion;//律所收益
        Helper.Debug(TAG,"律所收益"+LFEarnings);
        //获取律所默认比例
        Proportion = 100;
        ELawfirm lf =  Lawfirm.getInstance(mContext).getItem(LawFirmID);
        if (lf != null) {
            Map<String, String> data = HttpHelper.toNameValues(lf.Setting);
            if(data.containsKey("Proportion["+model.TaskType+"]")){
                String tmp = data.get("Proportion["+model.TaskType+"]");
                try{
                    Proportion = Integer.parseInt(tmp);
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        Helper.Debug(TAG,"律所给律师比例"+Proportion);
        result = LFEarnings/100*Proportion;
        return result;
    }

    /**
     * Background request: posts the given pairs to the "GetItems" action and keeps the parsed
     * reply in json.
     */
    public class getRemoteDataAsyncTask extends AsyncTask<BasicNameValuePair, Void, Boolean> {
        JSONObject json = null;
        public getRemoteDataAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(BasicNameValuePair... params) {
            try {
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                for (int i = 0; i < params.length; i++) {
                    data.add(params[i]);
                }
                // Returns true only when the reply parses; any exception returns false and json
                // stays null.
                json =new JSONObject(HttpHelper.invoke("Task", "GetItems", true, data));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            Helper.Debug(TAG, "onPostExecute");
            Boolean.TRUE.equals(result);
        }
    }
}
