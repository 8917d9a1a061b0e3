/*
 * Starts a background upload thread for each start command. When the isHead extra is true, it
 * uploads the single path in "file"; otherwise it uploads the path list in "files", tied to the
 * "relateId" extra. Binding is not supported.
 */
package com.bp.customer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.bp.customer.thred.ImgUpThread;
import com.bp.customer.util.LogUtil;

import java.util.ArrayList;

public class ImgUploadService extends Service {

	private Thread handlerThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		LogUtil.d(getClass(), "ImgUploadService onCreate");
		super.onCreate();
	}
	
	Handler handle = new Handler();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can deliver a null intent when it restarts the service, and then nothing is
		// uploaded.
		if (intent != null) {
			boolean isHead = intent.getBooleanExtra("isHead", false);
			if (!isHead) {
				ArrayList<String> files=intent.getStringArrayListExtra("files");
				handlerThread = new ImgUpThread(this, files, intent.getStringExtra("relateId"));
				handlerThread.start();
			}else {
				String file=intent.getStringExtra("file");
				handlerThread = new ImgUpThread(this, file);
				handlerThread.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
