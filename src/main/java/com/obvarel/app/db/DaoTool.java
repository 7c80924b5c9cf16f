/*
 * Static helpers that read the local database through DataHelper's DAOs and return the ids of
 * episodes and videos whose hasviewed column equals 1. Each method builds a query with a single
 * equality condition and collects one id per matching row. On a SQLException it logs the error and
 * returns whatever ids were gathered, possibly none.
 */
package com.obvarel.app.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询数据库。方法都是static方法
 * 
 */
public class DaoTool {

	/**
	 * 查询已阅读的栏目内容
	 */
	public static List<String> getViewedEpisodes() {
		// Created before the try, so a failed query returns an empty list rather than null.
		List<String> idlist = new ArrayList<String>();

		try {
			// 获得操作EpisodeInfo对象的Dao
			Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance().getTDao(
					EpisodeInfo.class);

			// 查询条件为 hasviewed = 1
			QueryBuilder<EpisodeInfo, Integer> qb = dao.queryBuilder();
			Where<EpisodeInfo, Integer> where = qb.where();
			where.eq("hasviewed", 1);
			List<EpisodeInfo> results = qb.query();

			for (int i = 0; i < results.size(); i++) {
				EpisodeInfo item = results.get(i);
				// The episode ContentId is already a String, so it is added as is.
				idlist.add(item.ContentId);
			}
		} catch (SQLException e) {
			Log.d("zhao111", "dao:" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return idlist;
	}

	/**
	 * 查询已阅读的视频
	 */
	public static List<Integer> getViewedVideos() {
		List<Integer> idlist = new ArrayList<Integer>();

		try {
			// 获得操作VideoSeekInfo对象的Dao
			Dao<VideoSeekInfo, Integer> dao = DataHelper.getInstance().getTDao(
					VideoSeekInfo.class);

			// 查询条件为 hasviewed = 1
			QueryBuilder<VideoSeekInfo, Integer> qb = dao.queryBuilder();
			Where<VideoSeekInfo, Integer> where = qb.where();
			where.eq("hasviewed", 1);
			List<VideoSeekInfo> results = qb.query();

			for (int i = 0; i < results.size(); i++) {
				VideoSeekInfo item = results.get(i);
				// Video ids are returned as Integer values through Integer.valueOf.
				idlist.add(Integer.valueOf(item.ContentId));
			}
		} catch (SQLException e) {
			Log.d("zhao111", "dao:" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return idlist;
	}
}
