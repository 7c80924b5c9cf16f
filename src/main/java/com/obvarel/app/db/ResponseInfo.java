/*
 * Generic response envelope: status, error code and error description as text, plus a payload of
 * type T. The empty constructor leaves all four null.
 */
package com.obvarel.app.db;

public class ResponseInfo<T> {

	public String Status;
	public String ErrorCode;
	public String ErrorDescription;
	public T Data;

	public ResponseInfo() {

	}

	public ResponseInfo(String status, String ercode, String erdes, T data) {
		this.Status = status;
		this.ErrorCode = ercode;
		this.ErrorDescription = erdes;
		this.Data = data;
	}
}
