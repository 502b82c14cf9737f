/*
 * Caches lawyer products in Product.db; AnalyzingJSON fills it from server JSON, and products are
 * read by id or by owning user. Insert chooses between update and create by looking up the
 * ProductID first. Both the lookup and the write run under the Product.class lock, so two inserts
 * of one product through this class cannot both create it. getPriceValue picks a per-service-type
 * price from the cached product.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EProduct;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 律师产品的本地缓存（Product.db）
 */
public class Product {
	private static final String TAG = "Product";
	public static final String DATABASE_NAME = "Product.db";
	public static final int DATABASE_VERSION = 1;
	private final String DATABASE_TABLE = "Product";
	private final int TABLE_VERSION = 1;
	private static volatile Product m_Instance;
	private DBHelper dbHelper;

	public Product(Context context) {
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		synchronized (Product.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(EProduct.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	public static Product getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (Product.class) {
				if (m_Instance == null)
					m_Instance = new Product(context.getApplicationContext());
			}
		}
		return m_Instance;
	}

	public EProduct getItem(int ProductID) {
		List<EProduct> list = query("[ProductID]=?", String.valueOf(ProductID));
		return list.size() > 0 ? list.get(0) : null;
	}

	public List<EProduct> getItems(int UserID) {
		return query("[UserID]=?", String.valueOf(UserID));
	}

	/**
	 * Condition must contain exactly one ? mark, because a single argument is always bound; rows
	 * come back ordered by ProductID.
	 */
	private List<EProduct> query(String Condition, String arg) {
		synchronized (Product.class) {
			List<EProduct> result = new ArrayList<EProduct>();
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "] WHERE " + Condition + " ORDER BY [ProductID]",
					new String[] { arg });
			while (c.moveToNext()) {
				result.add(new EProduct(c));
			}
			c.close();
			db.close();
			return result;
		}
	}

	public void Insert(EProduct model) {
		Insert(model, "");
	}

	/**
	 * 按 ProductID 新增或更新；Fields 为空时更新全部字段，否则只更新列出的字段
	 */
	public void Insert(EProduct model, String Fields) {
		// Ids below 1 are ignored, so a product without an id is never stored.
		if (model.ProductID < 1)
			return;
		synchronized (Product.class) {
			// LastUpdated is stamped on every insert or update and records when the cache last
			// received the product.
			model.LastUpdated = TimeHelper.getDate();
			if (getItem(model.ProductID) != null) {
				dbHelper.UpdateItem(model, "", Fields, "");
			} else {
				dbHelper.CreateItem(model);
			}
		}
	}

	/**
	 * 产品价格：选了服务方式且产品分方式定价时取该方式的价格，否则取产品价格；产品不存在时为 0
	 */
	public float getPriceValue(int ProductID, int serviceType) {
		EProduct pro = getItem(ProductID);
		if (pro == null)
			return 0;
		// Example: serviceType 2 with a product whose serviceType is 1 returns getPrice("2");
		// serviceType 0, or a product whose serviceType is 0, returns Price.
		return serviceType > 0 && pro.serviceType > 0 ? pro.getPrice(String.valueOf(serviceType)) : pro.Price;
	}

	/**
	 * 保存服务器下发的产品列表
	 */
	public void AnalyzingJSON(JSONArray array) {
		// A malformed element is skipped and the loop goes on with the rest of the array.
		for (int i = 0; i < array.length(); i++) {
			try {
				Insert(new EProduct(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Helper.Debug(TAG, String.format("保存产品 %1$d 条", array.length()));
	}
}
