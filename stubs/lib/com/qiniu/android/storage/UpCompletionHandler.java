/* Stand-in for the Qiniu upload SDK's completion callback: called on the main thread with the key, the response info and the JSON the upload host answered (null if none). */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
	void complete(String key, ResponseInfo info, JSONObject response);
}
