/*
 * Opens the app's ORMLite SQLite database and hands out DAOs for its entity classes. One shared
 * instance is created lazily on the first getInstance call, using NcApplication.APP_CONTEXT, so
 * that context must be set before then. When the database is first created, tables are made for
 * four entity classes; upgrades do nothing.
 */
package com.obvarel.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obvarel.app.NcApplication;
import com.obvarel.app.utils.LogUtil;

import java.sql.SQLException;

/**
 * 数据库操作--使用Ormlite框架
 * 
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "nchannel.db";

	private static final int DATABASE_VERSION = 1;

	private static DataHelper ormDataHelper;

	public static DataHelper getInstance() {
		// Later calls reuse the same helper, so all DAOs come from one connection source.
		if (ormDataHelper == null) {
			ormDataHelper = new DataHelper(NcApplication.APP_CONTEXT);
		}
		return ormDataHelper;
	}

	public DataHelper(Context context) {
		// The name passed is the app folder path plus /database/nchannel.db, not a bare file name.
		super(context, NcApplication.getAppFolder() + "/database/"+ DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		try {
			/** 创建数据表 **/
			TableUtils.createTable(connectionSource, FcdTopicInfo.class);

			TableUtils.createTable(connectionSource, EpisodeInfo.class);
			TableUtils.createTable(connectionSource,VideoInfo.class);
            TableUtils.createTable(connectionSource,VideoSeekInfo.class);

		} catch (SQLException e) {

			LogUtil.info(DataHelper.class, "创建表失败！");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This line also runs after either catch, so the message is logged whether or not table
		// creation threw.
		LogUtil.info(DataHelper.class, "创建表成功！");
	}

	/**
	 * Empty: with DATABASE_VERSION still 1 it is not called, and raising the version would leave
	 * existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int i, int i1) {
	}

	/*
	 * 获取指定实体类的Dao，失败时返回null
	 */
	public <T, ID> Dao<T, ID> getTDao(Class<T> tClass) {
		// Returns null when getDao throws, so callers must check the result before use.
		Dao<T, ID> dao = null;
		try {
			dao = getDao(tClass);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dao;

	}
}
