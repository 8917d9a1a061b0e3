/* Stand-in for the Qiniu upload SDK's upload options: the callers pass none (null), so it holds nothing. */
package com.qiniu.android.storage;

public class UploadOptions {
}
