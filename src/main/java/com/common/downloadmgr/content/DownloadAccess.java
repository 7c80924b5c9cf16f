/*
 * Declares an empty public class with no fields or methods.
 */
package com.common.downloadmgr.content;

public class DownloadAccess {
}
