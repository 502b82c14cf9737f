package com.mellatra.core.service.impl;

import android.content.Context;

import com.mellatra.core.service.CacheService;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.MD5Utils;

import java.io.File;

/**
 * 缓存存为缓存目录 data/ 下的文件，文件名为 key 的 MD5
 */
public class CacheServiceImpl implements CacheService {
	private static CacheServiceImpl m_instance;
	private Context context;
	private File dir;

	public static CacheService getInstance(Context context) {
		Context app = context.getApplicationContext();
		synchronized (CacheServiceImpl.class) {
			if (m_instance == null)
				m_instance = new CacheServiceImpl(app);
		}
		return m_instance;
	}

	private CacheServiceImpl(Context context) {
		this.context = context;
		dir = new File(context.getCacheDir(), "data");
		dir.mkdirs();
	}

	@Override
	public String getData(String key) {
		File f = new File(dir, MD5Utils.MD5String(key));
		try {
			return f.exists() ? FileUtils.readTxtFile(f) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void insert(String key, String value) {
		try {
			FileUtils.writeTxtFile(value, new File(dir, MD5Utils.MD5String(key)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
