/*
 * Checked exception carrying a string error code and description, read back through getCode and
 * getDesString; no message reaches Exception, so getMessage returns null.
 */
package com.obvarel.app.net;

public class CommonErrorException extends Exception {

	private String errorCode;
	private String errorDiscription;

	public CommonErrorException(String errorCode, String errorDiscription) {
		this.errorCode = errorCode;
		this.errorDiscription = errorDiscription;
	}
	
	public String getCode() {
		return errorCode;
	}
	
	public String getDesString() {
		return errorDiscription;
	}
}
