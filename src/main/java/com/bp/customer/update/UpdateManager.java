/*
 * Runs the service side of the update flow as one shared instance tied to the first Service given
 * to getInstance. checkUpdate fetches the descriptor on a background thread, and isUpdate parses
 * it into mHashMap and posts CREATE_NOTIFICATION or NONEUPDATE to mHandler. The handler starts
 * DownloadAPKThread, which streams the package into external storage and posts DOWNLOAD progress,
 * then INSTALL_APK or DOWNLOAD_FAILED. The installer is launched only when the file's package name
 * and signature set match the installed app. Both the install and failure paths stop the service.
 * mHashMap, mSavePath and progress are shared between the worker threads and the handler.
 */
package com.bp.customer.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFFinalHttp;

import net.tsz.afinal.FinalHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class UpdateManager {

	private static UpdateManager instance;

	/**
	 * Lock object guarding the creation of the single instance.
	 */
	private static final Object instanceSync = new Object();

	/**
	 * Message codes understood by mHandler's switch.
	 */
	private static final int DOWNLOAD = 1;

	private static final int INSTALL_APK = 2;

	private static final int CREATE_NOTIFICATION = 3;
	
	private static final int LATEST_STATUS = 9;

	private static final int NONEUPDATE = 4;

	private static final int DOWNLOAD_FAILED = 5;

	/**
	 * Last percentage pushed to the bar, from 0 to 100. It is reset to 0 after an install attempt
	 * or a failure so the next download starts fresh.
	 */
	private int progress;

	private String mSavePath;

	private String xmlStr;

	HashMap<String, String> mHashMap = null;

	private Service mService;

	private Activity activity;

	/**
	 * Captured once, when the single instance is constructed; later assignments to
	 * UpdateCheckUtil.bar are not seen here.
	 */
	private ProgressBar bar = UpdateCheckUtil.bar;

	private final int notificationId = 1234;

	private UpdateManager() {
	}

	private UpdateManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 获取单例
	 */
	public static UpdateManager getInstance(Service service) {
		// The first Service passed in is kept for good; later calls return the same instance and
		// ignore their argument.
		synchronized (instanceSync) {
			if (instance != null) {
				return instance;
			} else {
				instance = new UpdateManager(service);
			}
		}
		return instance;
	}

	private UpdateManager(Service service) {
		mService = service;
	}

	public void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				try {
					FinalHttp finalHttp = new EFFinalHttp();
					// getSync blocks until the reply arrives, which is why this runs on its own
					// thread.
					xmlStr = finalHttp.getSync(SystemConstant.CheckConstant.URL_APK_UPDATE).toString();
					isUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void isUpdate() {
		ParseXmlService service = new ParseXmlService();
		try {
			// If parsing throws, mHashMap keeps its previous value, or null on the first run, and
			// no message is posted.
			mHashMap = service.parseJSON(xmlStr);
			System.out.println("mhashmap===="+mHashMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != mHashMap) {
			// the package is saved under this name: a bare file name, kept inside the download folder
			mHashMap.put("name", new File(mHashMap.get("name")).getName());
			// A non-numeric "version" throws NumberFormatException, which propagates to the
			// caller.
			int serviceCode = Integer.valueOf(mHashMap.get("version"));

			// getVersionCode returns 0 when the package lookup fails, so any positive server
			// version then counts as newer.
			int versionCode = getVersionCode(mService);
			String name = mHashMap.get("name");
			if (serviceCode > versionCode) {
				mHandler.sendEmptyMessage(CREATE_NOTIFICATION);
			}else{
				mHandler.sendEmptyMessage(NONEUPDATE);
			}
		}
	}

	public int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo("com.bp.customer", 0);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void createDownloadNotification() {
		downloadAPK();
	}

	// 下载apk
	private void downloadAPK() {
		new DownloadAPKThread().start();
	}

	// 下载apk
	private class DownloadAPKThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					// Without mounted external storage the thread ends without posting any
					// message.
					mSavePath = sdpath + "download";
					URL url = new URL(mHashMap.get("url"));
					System.out.println("url==="+url);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						// mkdir creates only the last folder level.
						file.mkdir();
					}
					System.out.println("name=="+mHashMap.get("name"));
					File apkFile = new File(mSavePath, mHashMap.get("name")
							+ ".apk");
					// An existing file with the same name is overwritten.
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					int increament = 0;
					int numread = 0;
					do {
						numread = is.read(buf);
						count += numread;
						// The 100L keeps the product in long, so files over about 21 million bytes
						// do not overflow. Example: with length 1,000,000 and count 51,200 the
						// result is 5. That is 5 more than progress 0, so DOWNLOAD is posted and
						// progress becomes 5.
						int curProgress = (int) (count * 100L / length);
						increament = curProgress - progress;
						if (increament >= 5) {
							progress = curProgress;
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
						// read returns -1 at end of stream. This check sits before write, so the
						// -1 is never written.
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(INSTALL_APK);
							break;
						}
						fos.write(buf, 0, numread);
					} while (true);

					fos.close();
					is.close();
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including network or file errors, is reported as DOWNLOAD_FAILED
				// so the dialog can recover.
				mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			}
		};
	};

	// 安装apk
	private void installAPK() {
		// Rebuilds the same path the download thread wrote, from mSavePath and the bare name plus
		// ".apk".
		File apkfile = new File(mSavePath, mHashMap.get("name") + ".apk");
		if (!apkfile.exists()) {
			return;
		}
		// A package with a different name or signer is deleted rather than offered for
		// installation.
		if (!isSignedAsInstalledApp(apkfile)) {
			apkfile.delete();
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A Service context can only start an activity in a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mService.startActivity(i);
	}

	// 校验安装包的包名与签名是否与当前应用一致
	private boolean isSignedAsInstalledApp(File apkFile) {
		try {
			PackageManager pm = mService.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(
					apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0
					|| !"com.bp.customer".equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo("com.bp.customer",
					PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null
					|| installedInfo.signatures.length == 0) {
				return false;
			}
			// Comparing the signatures as sets ignores their order but requires every signer to
			// match on both sides.
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_NOTIFICATION:
				createDownloadNotification();
				break;
			// 更新进度
			case DOWNLOAD:
				if (null != bar) {
					bar.setProgress(progress);
				}
				break;
			// 安装APK
			case INSTALL_APK:
				// 清空进度
				progress = 0;
				installAPK();
				mService.stopSelf();
				break;
			case NONEUPDATE:
				Toast.makeText(mService.getApplicationContext(), "程序已经是最新状态！谢谢使用", Toast.LENGTH_SHORT).show();
				break;
			// 下载失败：提示，更新按钮恢复可点，服务停止
			case DOWNLOAD_FAILED:
				progress = 0;
				Toast.makeText(mService.getApplicationContext(), "更新包下载失败，请稍后再试", Toast.LENGTH_LONG).show();
				if (null != bar) {
					bar.setVisibility(View.GONE);
					// The bar's root view is the dialog's layout, so the update button is found
					// through it and reset for another try.
					Button update = (Button) bar.getRootView().findViewById(R.id.update);
					update.setText("立即更新");
					update.setClickable(true);
				}
				mService.stopSelf();
				break;
			case LATEST_STATUS:
				Toast.makeText(mService.getApplicationContext(), "当前版本已更新至最新", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
