/*
 * Contract for plugins that NetClient asks before and after requests.
 */
package com.common.network;

public interface NetworkContentProvider {
	String preprocess(String url);
	String postprocess(String... strings);
}
