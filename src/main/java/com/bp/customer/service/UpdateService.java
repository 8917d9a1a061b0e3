package com.bp.customer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bp.customer.update.UpdateManager;

/**
 * Checks for a new version and downloads it through UpdateManager, which stops the service.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service works only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UpdateManager.getInstance(this).checkUpdate();
		// Returns the platform's default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
