/*
 * Maps model classes onto SQLite tables by reflection, on top of SQLiteOpenHelper, using the
 * fields marked with DbColumn. CreateTable builds column definitions through getType and TYPES.
 * add and update turn field values into strings with getFieldValue and bind them as SQL arguments.
 * DataBind reads a cursor row back into a new instance through each field's setter. Table names
 * come from an explicit argument, else the DbTable annotation, else the class's simple name, and
 * callers obtain a database with get(Class) and pass it to every other method.
 */
package com.mellatra.core.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;
import com.mellatra.core.util.RegExp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class DbHelper extends SQLiteOpenHelper {

	/**
	 * SQL column type per Java field type, read by getType. Only the listed classes have entries,
	 * so wrappers such as Boolean, Short or Double get no type from this map.
	 */
	public static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
	private String TAG = DbHelper.class.getSimpleName();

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

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler h) {
		// The helper keeps the context it is given, so the application context is passed to avoid
		// holding a shorter-lived one such as an Activity.
		super(context.getApplicationContext(), name, factory, version, h);
	}

	/**
	 * Builds a getter name, for example a boolean field "active" gives "isActive" and a field
	 * "name" gives "getName". The name must be non-empty or substring throws.
	 */
	private String getGetName(Class<?> t, String name) {
		StringBuilder sb = new StringBuilder();
		if (t == Boolean.class || t == boolean.class)
			sb.append("is");
		else
			sb.append("get");
		// Locale.ENGLISH keeps the upper-casing independent of the device locale.
		sb.append(name.substring(0, 1).toUpperCase(Locale.ENGLISH));
		sb.append(name.substring(1));
		return sb.toString();
	}

	/**
	 * For example "name" gives "setName", used by DataBind to find setters.
	 */
	private String getSetName(String name) {
		return "set" + name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
	}

	/**
	 * Walks from the runtime class up to, but not including, Object, so setters declared in
	 * superclasses are found. Parameter types must match exactly: a setter taking Integer is not
	 * found for int. Returns null when no class declares it.
	 */
	public Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				return method;
			} catch (Exception e) {
				// Each class lacking the method throws here and the search moves to its
				// superclass.
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The field must carry DbColumn, otherwise column is null. An empty annotation value falls
	 * back to the field name.
	 */
	private String getColumnName(Field field) {
		DbColumn column = field.getAnnotation(DbColumn.class);
		return TextUtils.isEmpty(column.value()) ? field.getName().intern() : column.value();
	}

	/**
	 * Binds param to the ? placeholders in condition. Any failure returns 0, the same as an empty
	 * table.
	 */
	public int getCount(SQLiteDatabase db, String tableName, String condition, String... param) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(*) FROM ").append(tableName);
			if (!TextUtils.isEmpty(condition)) {
				sb.append(" WHERE ").append(condition);
			}
			Cursor c = db.rawQuery(sb.toString(), param);
			int count = 0;
			while (c.moveToNext()) {
				count = c.getInt(0);
			}
			c.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 绑定查询结果
	 */
	public <T> T DataBind(Class<T> clazz, Cursor c) {
		Object o = null;
		try {
			// Needs an accessible no-argument constructor, otherwise the whole bind yields null.
			o = clazz.newInstance();
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		T result = (T) o;
		// Only fields declared on clazz itself are bound, while setter lookup also searches
		// superclasses.
		for (Field field : clazz.getDeclaredFields()) {
			if (!field.isAnnotationPresent(DbColumn.class)) {
				continue;
			}
			String _name = getColumnName(field);
			int columnIndex = c.getColumnIndex(_name);
			// Fields whose column is not in the cursor keep the value set by the constructor.
			if (columnIndex < 0) continue;

			Class<?> t = field.getType();

			Method method = getDeclaredMethod(result, getSetName(field.getName()), t);
			if (method == null) {
				continue;
			}
			try {
				if (t == Date.class) {
					long v = (long) c.getLong(columnIndex);
					// Zero or negative timestamps leave the field unset.
					if (v > 0) {
						method.invoke(result, new Date(v));
					}
				}
				else if (t == Float.class || t == float.class) {
					method.invoke(result, c.getFloat(columnIndex));
				}
				else if (t == Long.class || t == long.class) {
					method.invoke(result, c.getLong(columnIndex));
				}
				else if (t == Integer.class || t == int.class) {
					method.invoke(result, c.getInt(columnIndex));
				}
				else if (t == JSONObject.class) {
					String tmp = c.getString(columnIndex);
					if (!TextUtils.isEmpty(tmp)) {
						method.invoke(result, new JSONObject(tmp));
					}
				}
				else if (t == Boolean.class || t == boolean.class) {
					// Only a stored 1 reads as true, matching the "1"/"0" written by
					// getFieldValue.
					method.invoke(result, c.getInt(columnIndex) == 1);
				}
				else if (t == Double.class || t == double.class) {
					method.invoke(result, c.getDouble(columnIndex));
				}
				else if (t == Short.class || t == short.class) {
					method.invoke(result, c.getShort(columnIndex));
				}
				else if (t == byte[].class) {
					method.invoke(result, c.getBlob(columnIndex));
				}
				else {
					// All other types receive the column text, for example String fields.
					method.invoke(result, c.getString(columnIndex));
				}
			} catch (Exception e) {
				Log.e(TAG, _name + "=" + e.getMessage());
				e.printStackTrace();
			}
		}
		return result;
	}

	public void add(SQLiteDatabase db, Object model) {
		// The empty name makes the table come from DbTable or the class name.
		add(db, model, "");
	}

	public void add(SQLiteDatabase db, Object model, String tableName) {
		Class<?> clazz = model.getClass();
		List<String> keys = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// Every annotated field is inserted, except an identity column whose value is unset.
		for (Field field : clazz.getDeclaredFields()) {
			if (!field.isAnnotationPresent(DbColumn.class)) {
				continue;
			}
			String _name = getColumnName(field);
			String _value = getFieldValue(field, model);
			if (field.getAnnotation(DbColumn.class).IsIdentity() && (_value.equals("") || _value.equals("0"))) {
				continue;
			}
			keys.add(_name);
			vals.add("?");
			values.add(_value);
			// Resolved once, on the first inserted column, and then left as is.
			if (TextUtils.isEmpty(tableName)) {
				DbTable ti = clazz.getAnnotation(DbTable.class);
				if (ti == null) {
					tableName = clazz.getSimpleName();
				}
				else {
					tableName = ti.value();
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(tableName).append("(").append(TextUtils.join(",", keys.toArray())).append(") values (")
				.append(TextUtils.join(",", vals.toArray())).append(")");
		Log.d(TAG, sb.toString());
		Log.d(TAG, TextUtils.join(",", values.toArray()));
		try {
			// All values are bound as strings. A failure is rethrown, unlike update, which returns
			// false.
			db.execSQL(sb.toString(), values.toArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts a field to its stored text. A Date becomes epoch milliseconds, for example 1000
	 * gives "1000". A boolean becomes "1" or "0", with a null Boolean giving "0". A JSONObject
	 * becomes its JSON text, and null becomes "".
	 */
	private String getFieldValue(Field field, Object model) {
		String result = "";
		// Lets private fields be read.
		field.setAccessible(true);
		Class<?> t = field.getType();
		try {
			if (t == Date.class) {
				Date dt = (Date) field.get(model);
				if (dt == null) {
					result = "";
				}
				else {
					result = String.valueOf(dt.getTime());
				}
			}
			else if (t == boolean.class || t == Boolean.class) {
				if (Boolean.TRUE.equals(field.get(model))) {
					result = "1";
				}
				else {
					result = "0";
				}
			}
			else if (t == JSONObject.class) {
				JSONObject json = (JSONObject) field.get(model);
				if (json != null) {
					result = json.toString();
				}
				else {
					result = "";
				}
			}
			else if (null == field.get(model)) {
				result = "";
			}
			else {
				result = field.get(model).toString();
			}
		} catch (Exception e) {
			// A failed read leaves the empty string.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns false when the update fails, for example when the filters leave no column to set.
	 */
	public boolean update(SQLiteDatabase db, Object model, String fields, String reject, String condition, String... param) {
		return update(db, "", model, fields, reject, condition, param);
	}

	public boolean update(SQLiteDatabase db, String tableName, Object model, String fields, String reject, String condition, String... param) {
		Class<?> clazz = model.getClass();
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// A null pattern turns that filter off. Both filters match Java field names, not column
		// names, and find() accepts a match anywhere in the name.
		Pattern _fields = RegExp.GetFieldRegex(fields);
		Pattern _reject = RegExp.GetFieldRegex(reject);
		Field PrimaryKey = null;
		for (Field field : clazz.getDeclaredFields()) {
			if (!field.isAnnotationPresent(DbColumn.class)) {
				continue;
			}
			if ((_fields != null) && (!_fields.matcher(field.getName()).find()))
				continue;
			if ((_reject != null) && (_reject.matcher(field.getName()).find()))
				continue;
			DbColumn di = field.getAnnotation(DbColumn.class);
			// The primary key is never placed in SET and is kept for the default WHERE clause.
			if (di.IsPrimaryKey()) {
				PrimaryKey = field;
				continue;
			}
			String _name = getColumnName(field);
			keys.add(_name + "=?");
			values.add(getFieldValue(field, model));
			if (TextUtils.isEmpty(tableName)) {
				DbTable ti = clazz.getAnnotation(DbTable.class);
				if (ti == null) {
					tableName = clazz.getSimpleName();
				}
				else {
					tableName = ti.value();
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tableName).append(" SET ").append(TextUtils.join(",", keys.toArray()));
		// With no condition, the key value is appended after the SET values so the placeholders
		// line up. With no primary key, no WHERE clause is added.
		if (TextUtils.isEmpty(condition)) {
			if (PrimaryKey == null) {
				// Covers a key field that the fields or reject filter skipped, since getPrimaryKey
				// ignores both filters.
				PrimaryKey = getPrimaryKey(model);
			}
			if (PrimaryKey != null) {
				sb.append(" WHERE ").append(getColumnName(PrimaryKey)).append("=?");
				values.add(getFieldValue(PrimaryKey, model));
			}
		}
		else {
			sb.append(" WHERE ").append(condition);
			// Caller parameters follow the SET values, matching their ? order in the statement.
			for (String s : param) {
				values.add(s);
			}
		}
		Log.d(TAG, sb.toString());
		Log.d(TAG, TextUtils.join(",", values.toArray()));
		try {
			db.execSQL(sb.toString(), values.toArray());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the first declared field flagged IsPrimaryKey, or null.
	 */
	public Field getPrimaryKey(Object model) {
		Field PrimaryKey = null;
		Class<?> _class = model.getClass();
		for (Field item : _class.getDeclaredFields()) {
			DbColumn di = item.getAnnotation(DbColumn.class);
			if (di != null && di.IsPrimaryKey()) {
				PrimaryKey = item;
				break;
			}
		}
		return PrimaryKey;
	}

	public String getType(Field field) {
		DbColumn di = field.getAnnotation(DbColumn.class);
		String type = TYPES.get(field.getType());
		// For example a String field with length 50 gives "varchar(50)".
		if (type != null && type.equals("varchar") && di.length() > 0) {
			type += "(" + di.length() + ")";
		}
		// An identity key becomes "integer PRIMARY KEY", which SQLite treats as the rowid alias.
		// This lets add omit an unset identity so the value is assigned.
		if (di.IsIdentity()) {
			type = "integer";
		}
		if (di.IsPrimaryKey()) {
			type += " PRIMARY KEY";
		}
		return type;
	}

	public boolean CreateTable(SQLiteDatabase db, Class<?> model, String TableName) {
		List<String> list = new ArrayList<String>();
		if (TextUtils.isEmpty(TableName)) {
			DbTable ti = model.getAnnotation(DbTable.class);
			if (ti == null) {
				TableName = model.getSimpleName();
			}
			else {
				TableName = ti.value();
			}
		}
		// Empty when the table does not exist yet.
		List<String> columns = getColumnNames(db, TableName);
		List<String> IntoNames = new ArrayList<String>();
		for (Field item : model.getDeclaredFields()) {
			if (!item.isAnnotationPresent(DbColumn.class))
				continue;
			String _name = getColumnName(item);
			list.add(_name + " " + getType(item));
			// Only columns present both in the old table and in the model are copied.
			if (columns.contains(_name)) {
				IntoNames.add(String.format("[%1$s]", _name));
			}
		}
		boolean _exists = TableExists(db, TableName);
		String tmp = TableName;
		if (_exists) {
			// An existing table is rebuilt: a temporary table is created, shared columns are
			// copied, the old table is dropped and the temporary one is renamed. For example, old
			// columns a,b and model fields b,c give a table b,c with b copied.
			tmp = "Temp_" + System.currentTimeMillis();
		}
		List<String> sql = new ArrayList<String>();
		sql.add(String.format("Create TABLE [%1$s] (%2$s)", tmp, TextUtils.join(",", list.toArray())));
		if (_exists && IntoNames.size() > 0) {
			sql.add(String.format("Insert Into [%1$s] (%2$s) Select %2$s From [%3$s]", tmp, TextUtils.join(",", IntoNames.toArray()), TableName));
		}
		if (_exists) {
			sql.add(String.format("Drop Table [%1$s]", TableName));
			sql.add(String.format("Alter Table [%2$s] Rename To [%1$s]", TableName, tmp));
		}
		// One transaction, so a failed step rolls back the whole rebuild and the method returns
		// false.
		try {
			db.beginTransaction();
			for (String _sql : sql) {
				Log.d(TAG, _sql);
				db.execSQL(_sql);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return false;
	}

	public List<String> getColumnNames(SQLiteDatabase db, String TableName) {
		List<String> result = new ArrayList<String>();
		if (TableExists(db, TableName)) {
			Cursor c = db.rawQuery(String.format("PRAGMA table_info('%1$s')", TableName), null);
			while (c.moveToNext()) {
				result.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
			return result;
		}
		return result;
	}

	public boolean TableExists(SQLiteDatabase db, String TableName) {
		// A table exists when sqlite_master lists it by that exact name.
		String sql = "select * from sqlite_master where type='table' and name=?";
		Cursor c = db.rawQuery(sql, new String[] { TableName });
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	/**
	 * 获取(可读可写)数据库
	 */
	public SQLiteDatabase get(Class<?> clazz) {
		// Locks on the class passed in, so callers using the same class open the database one at a
		// time. Falls back to a readable database when opening for writing fails, and returns null
		// if both fail.
		synchronized (clazz) {
			SQLiteDatabase db = null;
			try {
				db = super.getWritableDatabase();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (db == null) {
				try {
					db = super.getReadableDatabase();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return db;
		}
	}

	/**
	 * 获取单条记录
	 */
	public <T> T get(SQLiteDatabase db, Class<T> clazz, String tableName, String condition, String... param) {
		// condition is always appended after WHERE, so it must be non-empty.
		String sql = "SELECT * FROM [" + tableName + "] WHERE " + condition;
		Cursor c = db.rawQuery(sql.toString(), param);
		Object o = null;
		// Every row is bound, but only the last one is returned, or null when there are none.
		while (c.moveToNext()) {
			o = DataBind(clazz, c);
		}
		c.close();
		return (T) o;
	}
}
