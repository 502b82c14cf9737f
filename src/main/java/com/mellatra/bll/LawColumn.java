/*
 * Reads law columns through the shared Column singleton instead of a database of its own. It
 * passes a condition, bound arguments and a limit suffix to Column.query, and getInstance builds
 * one instance on the application context.
 */
package com.mellatra.bll;

import android.content.Context;
import android.text.TextUtils;

import com.mellatra.model.EColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * 律师执业的法律栏目（与 Column 共用栏目数据）
 */
public class LawColumn {
	private static volatile LawColumn m_Instance;
	private Column column;

	public LawColumn(Context context) {
		column = Column.getInstance(context);
	}

	public static LawColumn getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (LawColumn.class) {
				if (m_Instance == null)
					m_Instance = new LawColumn(context.getApplicationContext());
			}
		}
		return m_Instance;
	}

	public List<EColumn> getItems() {
		return column.query("", null, "");
	}

	/**
	 * ColumnIds 为逗号分隔的栏目ID；为空时返回空列表
	 */
	public List<EColumn> getItems(String ColumnIds) {
		if (TextUtils.isEmpty(ColumnIds))
			return new ArrayList<EColumn>();
		List<String> marks = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		// Example: "3, 7" becomes " WHERE [ColumnID] IN (?,?)" with arguments ["3","7"]; the
		// condition carries its own WHERE keyword.
		for (String id : ColumnIds.split(",")) {
			marks.add("?");
			args.add(id.trim());
		}
		return column.query(" WHERE [ColumnID] IN (" + TextUtils.join(",", marks) + ")",
				args.toArray(new String[args.size()]), "");
	}

	/**
	 * 未找到时返回 ""
	 */
	public String getTitleByColumnID(int ColumnID) {
		return column.getTitle(ColumnID);
	}
}
