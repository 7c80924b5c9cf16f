/* Stand-in for the Umeng update SDK: the update check's answer, opaque to the app. */
package com.umeng.update;

public class UpdateResponse {
}
