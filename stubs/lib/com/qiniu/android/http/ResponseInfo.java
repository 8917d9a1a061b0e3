/* Stand-in for the Qiniu upload SDK's response info: the HTTP status of an upload (-1 when there was no response); isOK() for 200. */
package com.qiniu.android.http;

public class ResponseInfo {
	public final int statusCode;

	public ResponseInfo(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isOK() {
		return statusCode == 200;
	}
}
