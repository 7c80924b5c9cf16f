/*
 * Queries FcdTopicInfo rows whose isFinished column is true through the ORMLite DAO and prints the
 * count. A SQLException is printed rather than failing the test.
 */
package com.obvarel.app.test;

import android.test.AndroidTestCase;

import com.j256.ormlite.dao.Dao;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.FcdTopicInfo;

import java.sql.SQLException;
import java.util.List;

public class OrmTest extends AndroidTestCase {
    public void test01(){
        Dao<FcdTopicInfo,Integer>dao = DataHelper.getInstance().getTDao(FcdTopicInfo.class);
        try {
            List<FcdTopicInfo> list = dao.queryForEq("isFinished",true);
            System.out.println(list.size());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
