/*
 * Parses a sample server reply: a JSON array holding one envelope whose Data is a list of class
 * records. It then prints the first record's Properties. Nothing is asserted, so only a parse
 * exception fails the test.
 */
package com.obvarel.app.test;

import android.test.AndroidTestCase;

import com.google.gson.reflect.TypeToken;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.utils.json.GsonHelper;

import java.lang.reflect.Type;
import java.util.List;

public class JsonTest extends AndroidTestCase {
    public void test1() {
        String json = "[{\"Data\":[{\"ClassId\":89,\"ClassCode\":\"BJYS130303\",\"Address\":\"中关村\",\"Price\":6800.0," +
                "\"EndTime\":\"四月 5, 2013\",\"StartTime\":\"三月 4, 2013\",\"ClassName\":\"雅思6.5分精讲班（保6.5争7）\"," +
                "\"Properties\":[{\"Remarks\":\"“优才计划”授课内容、师资配备均针对于英语成绩优秀学生，是示例学校转为培养精英而推出的课程\",\"CourseContent\":\"讲授初中英语词汇、语法；阅读、完型、写作的基本\",\"People\":\"希望在中考、考考取得高分的学院\"}]}],\"Status\":\"0\",\"ErrorDescription\":\"\",\"ErrorCode\":\"\"}]";
        // The anonymous TypeToken subclass keeps the nested generic type at runtime, so Gson
        // builds ClassInfo objects rather than plain maps.
        Type type = new TypeToken<List<ResponseInfo<List<ClassInfo>>>>(){}.getType();
        List<ResponseInfo<List<ClassInfo>>> responses = GsonHelper.getGson().fromJson(json,type);
        System.out.println(responses.get(0).Data.get(0).Properties);
    }
}
