/*
 * Test case with no test methods; it runs nothing.
 */
package com.obvarel.app.test;

import android.test.AndroidTestCase;

public class JsonTest2 extends AndroidTestCase {
}
