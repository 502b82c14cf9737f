/*
 * Maps annotated model classes onto SQLite tables through reflection, and keeps a DataInfo
 * bookkeeping table that stores a version, paging counts and a hash key for each table. Fields
 * carrying FieldInfo become columns. CreateTable builds or rebuilds a table from them, CreateItem
 * and UpdateItem turn their values into bound string parameters, and DataBind copies cursor
 * columns back into fields by name. A table name comes from the explicit argument, else the
 * TableInfo annotation value, else the class's simple name. Methods that open a connection through
 * get() close it themselves before returning, and every DataInfo accessor first calls
 * MakeDataInfoTable, which rebuilds that table on each call.
 */
package com.mellatra.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.model.EDataInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = DBHelper.class.getSimpleName();
	/**
	 * Chunk size in bytes for each read when OpenRawDB copies a raw resource to disk.
	 */
	private final int BUFFER_SIZE = 400000;
	/**
	 * Kept only so OpenRawDB can reach the app resources.
	 */
	private Context mContext;

	/**
	 * Java field type to column type text, used by getType. Booleans are stored as int (written as
	 * 1/0), Date as long epoch milliseconds, and JSONObject as its text. A type missing here gives
	 * getType a null base type.
	 */
	public static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
	static {
		TYPES.put(boolean.class, "int");
		TYPES.put(short.class, "SHORT");
		TYPES.put(int.class, "int");
		TYPES.put(Integer.class, "int");
		TYPES.put(long.class, "bigint");
		TYPES.put(Long.class, "bigint");
		TYPES.put(String.class, "varchar");
		TYPES.put(byte[].class, "blob");
		TYPES.put(float.class, "float");
		TYPES.put(double.class, "float");
		TYPES.put(Date.class, "long");
		TYPES.put(JSONObject.class, "varchar");
	}

	/**
	 * 
	 * @param context
	 * @param name
	 *            数据库名称
	 * @param factory
	 * @param version
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	/**
	 * Tables are created on demand by CreateTable and MakeDataInfoTable, so nothing happens when
	 * the database file is first created.
	 */
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Table schema changes go through CreateTable's copy-and-rename rebuild, and per-table
	 * versions live in DataInfo rather than in the database version.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns the Version of the first DataInfo row for the table, or -1 when there is none;
	 * SetVersion relies on that -1 to choose between insert and update.
	 */
	public int GetVersion(String TableName) {
		int result = -1;
		MakeDataInfoTable();
		SQLiteDatabase db = get();
		String sql = "SELECT * FROM DataInfo WHERE [TableName]=?";
		Cursor c = db.rawQuery(sql, new String[] { TableName });
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex("Version"));
		}
		c.close();
		db.close();
		return result;
	}

	public void SetVersion(String TableName, int Version) {
		MakeDataInfoTable();
		Helper.Debug(TAG, String.format("更新版本 %1$s Version:%2$d", TableName,
				Version));
		// GetVersion opens and closes its own connection, so this method's connection is taken
		// only afterwards.
		int _ver = GetVersion(TableName);
		SQLiteDatabase db = get();
		try {
			// Example: on the first call for "User" with 3, GetVersion gives -1 and a row (User,
			// 3) is inserted; a later call with 4 only changes Version to 4.
			if (_ver < 0) {
				db.execSQL("INSERT INTO [DataInfo](TableName,Version)VALUES(?,?)",
						new String[] { TableName, String.valueOf(Version) });
			} else {
				db.execSQL(
						"UPDATE [DataInfo] SET [Version]=? WHERE TableName=?",
						new String[] { String.valueOf(Version), TableName });
			}
		} catch (Exception e) {
			// A failed statement is logged and swallowed, and the connection is still closed
			// below.
			Helper.Debug(TAG, e.getMessage());
		}
		db.close();
	}

	/**
	 * Makes sure DataInfo exists with the full column set. An existing table is copied into a
	 * fresh table with the current schema, dropped, and the copy renamed back. This keeps the rows
	 * and adds HashCode as null where the old table lacked it.
	 */
	private void MakeDataInfoTable() {
		SQLiteDatabase db = get();
		// Existence is checked before the transaction so the right statements are chosen.
		boolean _exists = TableExists(db, "DataInfo");
		try {
			db.beginTransaction();
			if (_exists) {
				db.execSQL(
						"Create  TABLE [Temp_986058118]([TableName] nvarchar(50),[RecordCount] int,[CurrentPage] int,[PageSize] int,[PageCount] int,[Updated] DATETIME DEFAULT CURRENT_TIMESTAMP,[Version] int,[HashCode] nvarchar(32));");
				// Example: an old table without HashCode gives an empty string, so both column
				// lists name only the seven older columns.
				String _hash = getColumnNames(db, "DataInfo").contains("HashCode") ? ",[HashCode]" : "";
				db.execSQL(
						"Insert Into [Temp_986058118] ([TableName],[RecordCount],[CurrentPage],[PageSize],[PageCount],[Updated],[Version]" + _hash + ") Select [TableName],[RecordCount],[CurrentPage],[PageSize],[PageCount],[Updated],[Version]" + _hash + " From [DataInfo];");
				db.execSQL("Drop Table [DataInfo];");
				db.execSQL("Alter Table [Temp_986058118] Rename To [DataInfo];");
			} else {
				db.execSQL(
						"Create  TABLE [DataInfo]([TableName] nvarchar(50),[RecordCount] int,[CurrentPage] int,[PageSize] int,[PageCount] int,[Updated] DATETIME DEFAULT CURRENT_TIMESTAMP,[Version] int,[HashCode] nvarchar(32));");
			}
			// If any statement throws, this is skipped, endTransaction rolls everything back and
			// the old table remains; the exception is only printed.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 获取表数据信息DataInfo
	 * 
	 * @param TableName
	 *            表名
	 * @return DataInfo实例
	 */
	public EDataInfo getDataInfo(String TableName) {
		// Null when no row matches; otherwise every field is filled from the first matching row,
		// with Updated read as text.
		EDataInfo result = null;
		MakeDataInfoTable();
		SQLiteDatabase db = get();
		String sql = "SELECT * FROM [DataInfo] WHERE [TableName]=?";
		Cursor c = db.rawQuery(sql, new String[] { TableName });
		if (c.moveToNext()) {
			result = new EDataInfo();
			result.RecordCount = c.getInt(c.getColumnIndex("RecordCount"));
			result.Version = c.getInt(c.getColumnIndex("Version"));
			result.CurrentPage = c.getInt(c.getColumnIndex("CurrentPage"));
			result.PageSize = c.getInt(c.getColumnIndex("PageSize"));
			result.PageCount = c.getInt(c.getColumnIndex("PageCount"));
			result.Updated = c.getString(c.getColumnIndex("Updated"));
			result.TableName = c.getString(c.getColumnIndex("TableName"));
			result.HashCode = c.getString(c.getColumnIndex("HashCode"));
		}
		c.close();
		db.close();
		return result;
	}

	/**
	 * Upsert keyed on TableName. An insert writes Version, but an update leaves Version untouched
	 * and changes only the counts and HashCode. Updated keeps the column default set when the row
	 * was inserted.
	 */
	public void setDataInfo(EDataInfo model) {
		Helper.Debug(TAG, String.format("setDataInfo %1$s Version:%2$d",
				model.TableName, model.Version));
		// getDataInfo also runs MakeDataInfoTable, so DataInfo exists before the insert or update
		// below.
		EDataInfo _tmp = getDataInfo(model.TableName);
		SQLiteDatabase db = get();
		try {
			if (_tmp == null) {
				db.execSQL(
						"INSERT INTO [DataInfo](TableName,Version,RecordCount,CurrentPage,PageSize,PageCount,HashCode)VALUES(?,?,?,?,?,?,?)",
						new String[] { model.TableName,
								String.valueOf(model.Version),
								String.valueOf(model.RecordCount),
								String.valueOf(model.CurrentPage),
								String.valueOf(model.PageSize),
								String.valueOf(model.PageCount), model.HashCode });
			} else {
				db.execSQL(
						"UPDATE [DataInfo] SET [RecordCount]=?,[CurrentPage]=?,[PageSize]=?,[PageCount]=?,[HashCode]=? WHERE TableName=?",
						new String[] { String.valueOf(model.RecordCount),
								String.valueOf(model.CurrentPage),
								String.valueOf(model.PageSize),
								String.valueOf(model.PageCount), model.HashCode,
								model.TableName });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public EDataInfo getDataInfoByHashCode(String HashCode) {
		// Same as getDataInfo but keyed on HashCode; the row is read through EDataInfo's cursor
		// constructor.
		EDataInfo result = null;
		MakeDataInfoTable();
		SQLiteDatabase db = get();
		String sql = "SELECT * FROM [DataInfo] WHERE [HashCode]=?";
		Cursor c = db.rawQuery(sql, new String[] { HashCode });
		if (c.moveToNext()) {
			result = new EDataInfo(c);
		}
		c.close();
		db.close();
		return result;
	}

	/**
	 * Upsert keyed on HashCode. An update changes only the four counts, leaving TableName, Version
	 * and HashCode as stored.
	 */
	public void setDataInfoByHashCode(EDataInfo model) {
		EDataInfo _tmp = getDataInfoByHashCode(model.HashCode);
		SQLiteDatabase db = get();
		try {
			if (_tmp == null) {
				db.execSQL(
						"INSERT INTO [DataInfo](TableName,Version,RecordCount,CurrentPage,PageSize,PageCount,HashCode)VALUES(?,?,?,?,?,?,?)",
						new String[] { model.TableName,
								String.valueOf(model.Version),
								String.valueOf(model.RecordCount),
								String.valueOf(model.CurrentPage),
								String.valueOf(model.PageSize),
								String.valueOf(model.PageCount), model.HashCode });
			} else {
				db.execSQL(
						"UPDATE [DataInfo] SET [RecordCount]=?,[CurrentPage]=?,[PageSize]=?,[PageCount]=? WHERE HashCode=?",
						new String[] { String.valueOf(model.RecordCount),
								String.valueOf(model.CurrentPage),
								String.valueOf(model.PageSize),
								String.valueOf(model.PageCount), model.HashCode });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * 获取当前连接
	 * 
	 * @return
	 */
	public SQLiteDatabase get() {
		// The lock on the class serializes opening across all helper instances. Writable is tried
		// first, readable only if that throws or gives null, and null is returned when both fail.
		synchronized (DBHelper.class) {
			SQLiteDatabase db = null;
			try {
				db = super.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (db == null)
				try {
					db = super.getReadableDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			return db;
		}
	}

	/**
	 * 打开Raw目录下的数据库文件，先删除已有文件再从Raw复制
	 * 
	 * @param dbFile
	 *            数据库文件路径
	 * @param RawID
	 * @return
	 */
	public SQLiteDatabase OpenRawDB(String dbFile, int RawID) {
		// The file is deleted first, so the raw copy normally always replaces it. The else branch
		// opens the existing file only when the delete did not remove it.
		File file = new File(dbFile);
		file.delete();
		SQLiteDatabase db = null;
		if (!file.exists()) {
			InputStream stream = mContext.getResources().openRawResource(RawID);
			try {
				FileOutputStream outputStream = new FileOutputStream(dbFile);
				int count;
				byte[] buffer = new byte[BUFFER_SIZE];
				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = stream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, count);
				}
				outputStream.close();
				stream.close();
				// On an IO error this line is never reached and null is returned. The database is
				// opened outside this helper, so the caller must close it.
				db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		}
		return db;
	}

	public static String JoinSqlCondition(String ConditionStr,
			String NewCondition) {
		// Defaults to joining with "and".
		return JoinSqlCondition(ConditionStr, NewCondition, 0);
	}

	public static String JoinSqlCondition(String ConditionStr,
			String NewCondition, int Conditions) {
		// An empty base yields NewCondition as given, and an empty NewCondition leaves the base
		// unchanged. Conditions 0 joins with "and"; any other value joins with "or". No
		// parentheses are added: joining "a=1" and "b=2" with 1, then "c=3" with 0, gives "a=1 or
		// b=2 and c=3", which SQL reads as a=1 or (b=2 and c=3).
		if (TextUtils.isEmpty(ConditionStr)) {
			ConditionStr = NewCondition;
		} else {
			if (!TextUtils.isEmpty(NewCondition)) {
				if (Conditions == 0) {
					ConditionStr = ConditionStr + " and " + NewCondition;
				} else {
					ConditionStr = ConditionStr + " or " + NewCondition;
				}
			}
		}
		return ConditionStr;
	}

	public String getType(Field field) {
		// The field must carry FieldInfo, since di is used without a null check; CreateTable only
		// passes annotated fields.
		FieldInfo di = field.getAnnotation(FieldInfo.class);
		String type = TYPES.get(field.getType());
		Helper.Debug(TAG, field.getType().getName());
		// Example: a String field with Length 20 marked primary key gives "varchar(20) PRIMARY
		// KEY". An identity int primary key gives "integer PRIMARY KEY", which SQLite makes a
		// rowid alias that fills itself when CreateItem leaves it out.
		if (type != null && type.equals("varchar") && di.Length() > 0) {
			type = type + "(" + di.Length() + ")";
		}
		if (di.IsIdentity() == FieldInfo.Boolean.TRUE) {
			type = "integer";
		}
		if (di.IsPrimaryKey() == FieldInfo.Boolean.TRUE) {
			type = type + " PRIMARY KEY";
		}
		return type;
	}

	/**
	 * 创建表
	 * 
	 * @param model
	 * @return
	 */
	public boolean CreateTable(Class<?> model) {
		// An empty name makes the overload take the name from TableInfo or the class.
		return CreateTable(model, "");
	}

	/**
	 * 根据model模型创建数据表
	 * 
	 * @param model
	 * @param TableName
	 * @return
	 */
	public boolean CreateTable(Class<?> model, String TableName) {
		List<String> list = new ArrayList<String>();
		if (TextUtils.isEmpty(TableName)) {
			TableInfo ti = model.getAnnotation(TableInfo.class);
			if (ti == null) {
				TableName = model.getSimpleName();
			} else
				TableName = ti.value();
		}
		SQLiteDatabase db = get();
		// Empty when the table does not exist yet; otherwise it decides which old columns survive
		// a rebuild.
		List<String> columns = getColumnNames(db, TableName);
		List<String> IntoNames = new ArrayList<String>();
		// Only fields declared on this class count, not inherited ones, and only those with
		// FieldInfo become columns.
		for (Field item : model.getDeclaredFields()) {
			if (item.isAnnotationPresent(FieldInfo.class)) {
				String _name = item.getName().intern();
				list.add(_name + " " + getType(item));
				// Only names present in both the model and the old table are copied
				// (case-sensitive). Dropped fields lose their data, and new fields start as null
				// in old rows.
				if (columns.contains(_name)) {
					IntoNames.add(String.format("[%1$s]", _name));
				}
			}
		}
		// Example: existing User(Id, Name) and a model with Id, Name, Age. Temp_<millis> is
		// created with three columns, [Id],[Name] are copied, User is dropped and the temp table
		// renamed to User.
		boolean _exists = TableExists(db, TableName);
		String tmp = TableName;
		if (_exists) {
			tmp = "Temp_" + System.currentTimeMillis();
		}
		List<String> sql = new ArrayList<String>();
		sql.add(String.format("Create TABLE [%1$s] (%2$s)", tmp,
				TextUtils.join(",", list.toArray())));
		if (_exists) {
			// With no shared column the old rows are not carried over at all.
			if (IntoNames.size() > 0) {
				sql.add(String.format(
						"Insert Into [%1$s] (%2$s) Select %2$s From [%3$s]", tmp,
						TextUtils.join(",", IntoNames.toArray()), TableName));
			}
			sql.add(String.format("Drop Table [%1$s]", TableName));
			sql.add(String.format("Alter Table [%2$s] Rename To [%1$s]",
					TableName, tmp));
		}
		boolean result;
		// All statements run in one transaction. Any failure rolls them back, leaves the old table
		// in place and returns false.
		try {
			db.beginTransaction();
			for (String _sql : sql) {
				Helper.Debug(TAG, _sql);
				db.execSQL(_sql);
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
		return result;
	}

	public List<String> getColumnNames(SQLiteDatabase db, String TableName) {
		List<String> result = new ArrayList<String>();
		if (TableExists(db, TableName)) {
			Cursor c = db.rawQuery(
					String.format("PRAGMA table_info('%1$s')", TableName), null);
			while (c.moveToNext()) {
				result.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
		} else {
			Helper.Debug(TAG, TableName + " 不存在");
		}
		return result;
	}

	public boolean TableExists(SQLiteDatabase db, String TableName) {
		// True when sqlite_master has a table with exactly this name; the caller keeps ownership
		// of db.
		String sql = "select * from sqlite_master where type='table' and name=?";
		Cursor c = db.rawQuery(sql, new String[] { TableName });
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}

	public int UpdateItem(Object model, String Condition, String Fields,
			String Reject) {
		// An empty table name is resolved later from TableInfo or the class name.
		return UpdateItem("", model, Condition, Fields, Reject);
	}

	public Field getPrimaryKey(Object model) {
		// Returns the first declared field marked as primary key, or null when there is none.
		Helper.Debug(TAG, "正在查找主键");
		Field PrimaryKey = null;
		Class<?> _class = model.getClass();
		for (Field item : _class.getDeclaredFields()) {
			FieldInfo di = item.getAnnotation(FieldInfo.class);
			if (di != null) {
				if (di.IsPrimaryKey() == FieldInfo.Boolean.TRUE) {
					PrimaryKey = item;
					break;
				}
			}
		}
		return PrimaryKey;
	}

	public int UpdateItem(String TableName, Object model, String Condition,
			String Fields, String Reject) {
		// No extra parameters, so a custom Condition must carry no placeholders.
		return UpdateItem(TableName, model, Condition, null, Fields, Reject);
	}

	/**
	 * 更新
	 * 
	 * @param model
	 * @param Condition
	 * @param Fields
	 * @param Reject
	 * @return
	 */
	public int UpdateItem(String TableName, Object model, String Condition,
			List<String> param, String Fields, String Reject) {
		// Builds "name=?" for each annotated field that matches the Fields pattern and not the
		// Reject pattern; a null pattern applies no filter. Values become strings: Date as
		// milliseconds, boolean as 1/0, JSONObject as text, null as "".
		Class<?> _class = model.getClass();
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		Pattern fields = RegExp.GetFieldRegex(Fields);
		Pattern reject = RegExp.GetFieldRegex(Reject);
		Field PrimaryKey = null;
		// The primary key is noted before filtering, so it is found even when Fields or Reject
		// excludes it from the SET list.
		for (Field item : _class.getDeclaredFields()) {
			FieldInfo di = item.getAnnotation(FieldInfo.class);
			if (di != null) {
				if (di.IsPrimaryKey() == FieldInfo.Boolean.TRUE) {
					PrimaryKey = item;
				}
			}
			String name = item.getName();
			if (!item.isAnnotationPresent(FieldInfo.class)
					|| (fields != null && !fields.matcher(name).find())
					|| (reject != null && reject.matcher(name).find()))
				continue;
			keys.add(name + "=?");
			item.setAccessible(true);
			try {
				Class<?> _type = item.getType();
				if (_type == Date.class) {
					Date dt = (Date) item.get(model);
					values.add(dt == null ? "" : String.valueOf(dt.getTime()));
				} else if (_type == boolean.class) {
					values.add(item.getBoolean(model) ? "1" : "0");
				} else if (_type == JSONObject.class) {
					JSONObject json = (JSONObject) item.get(model);
					values.add(json != null ? json.toString() : "");
				} else
					values.add(item.get(model) == null ? "" : item.get(model)
							.toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(TableName)) {
			TableInfo ti = _class.getAnnotation(TableInfo.class);
			if (ti == null) {
				TableName = _class.getSimpleName();
			} else {
				TableName = ti.value();
			}
		}
		String Sql = String.format("UPDATE [%1$s] SET %2$s ", TableName,
				TextUtils.join(",", keys.toArray()));
		// Without a Condition the primary key value is appended last to fill the final ?. Example:
		// User{Id=5, Name="a"} gives SET Id=?,Name=? WHERE Id=? with values 5, a, 5. With no
		// primary key and no condition, no WHERE is added and every row is updated.
		if (TextUtils.isEmpty(Condition)) {
			if (PrimaryKey == null) {
				PrimaryKey = getPrimaryKey(model);
			}
			if (PrimaryKey != null) {
				Sql += " WHERE " + PrimaryKey.getName() + "=?";
				PrimaryKey.setAccessible(true);
				try {
					Object o = PrimaryKey.get(model);
					values.add(o == null ? "" : o.toString());
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Condition is appended as written, and its placeholders take param values after all
			// SET values, so param must follow the condition's ? order.
			Sql += " WHERE " + Condition;
			if (param != null) {
				values.addAll(param);
			}
		}
		Helper.Debug(TAG, Sql);
		Helper.Debug(TAG, TextUtils.join(",", values.toArray()));
		// When no field passes the filters nothing runs. The result is 1 whenever the method
		// returns, and errors from execSQL propagate to the caller.
		if (keys.size() > 0) {
			SQLiteDatabase db = get();
			db.execSQL(Sql, values.toArray());
			db.close();
		}
		return 1;
	}

	/**
	 * 添加记录
	 * 
	 * @param model
	 *            要添加的实体
	 * @return
	 */
	public int CreateItem(Object model) {
		// An empty name resolves the table from TableInfo or the class name.
		return CreateItem("", model);
	}

	/**
	 * 添加记录
	 * 
	 * @param TableName
	 *            表名
	 * @param model
	 *            要添加的实体
	 * @return
	 */
	public int CreateItem(String TableName, Object model) {
		// Any failure, including the insert itself, is caught below and gives 0; success gives 1.
		try {
			List<String> keys = new ArrayList<String>();
			List<String> vals = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			Helper.Debug(TAG, "开始添加");
			Class<?> _class = model.getClass();
			for (Field item : _class.getDeclaredFields()) {
				FieldInfo di = item.getAnnotation(FieldInfo.class);
				// Identity fields are left out so SQLite assigns them; their order in keys, vals
				// and values stays aligned.
				if (di != null && di.IsIdentity() != FieldInfo.Boolean.TRUE) {
					keys.add(item.getName());
					vals.add("?");
					item.setAccessible(true);
					try {
						Class<?> _type = item.getType();
						if (_type == Date.class) {
							Date dt = (Date) item.get(model);
							values.add(dt == null ? "" : String.valueOf(dt
									.getTime()));
						} else if (_type == boolean.class) {
							values.add(item.getBoolean(model) ? "1" : "0");
						} else if (_type == JSONObject.class) {
							JSONObject json = (JSONObject) item.get(model);
							values.add(json != null ? json.toString() : "");
						} else
							values.add(item.get(model) == null ? "" : item.get(
									model).toString());
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			if (TextUtils.isEmpty(TableName)) {
				TableInfo ti = _class.getAnnotation(TableInfo.class);
				if (ti == null) {
					TableName = _class.getSimpleName();
				} else {
					TableName = ti.value();
				}
			}
			String Sql = String.format(
					"insert into %1$s (%2$s) values (%3$s)", TableName,
					TextUtils.join(",", keys.toArray()),
					TextUtils.join(",", vals.toArray()));
			Helper.Debug(TAG, Sql);
			Helper.Debug(TAG, TextUtils.join(",", values.toArray()));
			SQLiteDatabase db = get();
			try {
				db.execSQL(Sql, values.toArray());
			} finally {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	/**
	 * 数据实体绑定
	 * 
	 * @param model
	 * @param c
	 * @param Fields
	 * @return
	 */
	public static Object DataBind(Object model, Cursor c, String Fields) {
		// Fills annotated fields from the cursor's current row, which the caller must position,
		// matching columns by field name. Fields outside the pattern or without a column keep
		// their values. Errors on one field are logged and the remaining fields are still bound,
		// and the same instance is returned.
		Pattern pattern = RegExp.GetFieldRegex(Fields);
		Class<?> _class = model.getClass();
		for (Field item : _class.getDeclaredFields()) {
			if (item.isAnnotationPresent(FieldInfo.class)) {
				String name = item.getName();
				if (pattern != null && !pattern.matcher(name).find()) {
					continue;
				}
				int columnIndex = c.getColumnIndex(name);
				if (columnIndex < 0) {
					continue;
				}
				// Stays null; only the final else uses it, so a type not listed below, such as
				// Double, is set to null.
				Object value = null;
				Class<?> _type = item.getType();
				item.setAccessible(true);
				try {
					if (_type == Date.class) {
						item.set(model, new Date(c.getLong(columnIndex)));
					} else if (_type == Integer.class) {
						item.set(model, c.getInt(columnIndex));
					} else if (_type == Long.class) {
						item.set(model, c.getLong(columnIndex));
					} else if (_type == String.class) {
						item.set(model, c.getString(columnIndex));
					} else if (_type == Boolean.class) {
						// Booleans are true only when the stored int is exactly 1, matching the
						// 1/0 written by CreateItem and UpdateItem.
						item.set(model, c.getInt(columnIndex) == 1);
					} else if (_type == short.class) {
						item.setShort(model, c.getShort(columnIndex));
					} else if (_type == byte[].class) {
						item.set(model, c.getBlob(columnIndex));
					} else if (_type == double.class) {
						item.setDouble(model, c.getDouble(columnIndex));
					} else if (_type == int.class) {
						item.setInt(model, c.getInt(columnIndex));
					} else if (_type == long.class) {
						item.setLong(model, c.getLong(columnIndex));
					} else if (_type == boolean.class) {
						item.setBoolean(model, c.getInt(columnIndex) == 1);
					} else if (_type == float.class) {
						item.setFloat(model, c.getFloat(columnIndex));
					} else if (_type == JSONObject.class) {
						String json = c.getString(columnIndex);
						// Null or empty text gives null; malformed text throws JSONException,
						// which is logged and leaves the field unchanged.
						item.set(model, TextUtils.isEmpty(json) ? null : new JSONObject(json));
					} else
						item.set(model, value);
				} catch (IllegalAccessException e) {
					Helper.Debug(TAG, name + "=" + e.getMessage());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Helper.Debug(TAG, name + "=" + e.getMessage());
					e.printStackTrace();
				} catch (JSONException e) {
					Helper.Debug(TAG, name + "=" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return model;
	}
}
