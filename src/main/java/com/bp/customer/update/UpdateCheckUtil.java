/*
 * Asks the server whether a newer app version exists and, when one does, shows an update dialog
 * whose buttons start the download service. checkUpdate fetches the update descriptor and compares
 * its "version" with the installed versionCode. It calls createDialog only when the server's
 * number is higher. Otherwise it shows a toast unless notUpdateAlert is true. Tapping update calls
 * downloadUpdate, after a confirmation when on mobile data. downloadUpdate stores the dialog's
 * progress bar in the static bar field before starting UpdateService, and UpdateManager reads that
 * field to show progress.
 */
package com.bp.customer.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.service.UpdateService;
import com.bp.customer.util.NetWorkUtil;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;

import org.apache.commons.lang.StringUtils;

public class UpdateCheckUtil {
	/**
	 * Set only by downloadUpdate to the bar of the dialog that started the download. UpdateManager
	 * copies it once, when its single instance is built.
	 */
	public static ProgressBar bar = null;

	/**
	 * 
	 * @param instance
	 *            应用程序上下文
	 * @param notUpdateAlert
	 *            无更新发布消息
	 */
	public static void checkUpdate(final Activity instance,
			final boolean notUpdateAlert) {
		FinalHttp http = new EFFinalHttp();
		http.get(SystemConstant.CheckConstant.URL_APK_UPDATE,new EFAjaxCallBack<String>(instance) {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					// The reply must hold a "data" object with name, description, appSize,
					// forceUpdate and version. A missing or mistyped field throws into the catch
					// below, so neither a dialog nor a toast appears.
					JSONObject dataObj = JSONObject.fromObject(t.toString()).getJSONObject("data");
					String name = dataObj.getString("name");
					String description = dataObj.getString("description");
					double appSize = dataObj.getDouble("appSize");
					boolean forceUpdate = dataObj.getBoolean("forceUpdate");
					int serviceCode = dataObj.getInt("version");
					PackageManager pm = instance.getPackageManager();
					// If this package is not installed, NameNotFoundException also lands in the
					// catch and nothing is shown.
					PackageInfo packageInfo = pm.getPackageInfo("com.bp.customer", 0);
					int nativeCode = packageInfo.versionCode;

					// Example: server version 12 against installed 11 opens the dialog. 11 against
					// 11 shows the toast, or nothing when notUpdateAlert is true.
					if (serviceCode > nativeCode) {
						createDialog(instance, name, appSize, serviceCode,forceUpdate, description);
					} else if (!notUpdateAlert) {
						Toast.makeText(instance, "已经是最新版本，无需更新!",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
		
	}

	private static void createDialog(final Activity instance,
			final String name, final double appSize, final int newVersion,
			boolean forceUpdate, String description) {
		View view = instance.getLayoutInflater().inflate(R.layout.update_dialog,
				null);
		TextView contentView = (TextView) view.findViewById(R.id.content);
		final Dialog dialog = new Dialog(instance);
		// The listener consumes back-key events, and touches outside are ignored. So the only way
		// to close the dialog is the no-update button, which is hidden when forceUpdate is true.
		dialog.setOnKeyListener(keylistener);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// A null or empty description hides the text view instead of leaving a blank area.
		if(StringUtils.isNotEmpty(description)){
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(description);
		}else{
			contentView.setVisibility(View.GONE);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Takes 90% of the screen width; a 1080-pixel-wide display gives 972. It is applied before
		// show so the first layout already uses it.
		lp.width = (int) (dm.widthPixels * 0.9); // 设置宽度
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		final Button btn_update = (Button) view.findViewById(R.id.update);
		final Button btn_no_update = (Button) view.findViewById(R.id.no_update);
		if (!forceUpdate) {
			btn_no_update.setVisibility(View.VISIBLE);
		} else {
			btn_no_update.setVisibility(View.GONE);
		}
		final ProgressBar bar = (ProgressBar) view.findViewById(R.id.pbar);
		final TextView versionView = (TextView) view.findViewById(R.id.version);
		final TextView sizeView = (TextView) view.findViewById(R.id.size);
		// appSize is printed as a double, so 12.5 shows as "12.5M" and 12 as "12.0M".
		sizeView.setText("大小： " + appSize + "M");
		versionView.setText("版本： " + name);
		btn_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On mobile data the download waits for a confirmation. Choosing cancel leaves the
				// update button as it was, so it can be tapped again.
				if (NetWorkUtil.isMobile(instance)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							instance, AlertDialog.THEME_HOLO_LIGHT);
					dialog.setTitle("提示")
							.setMessage("您当前使用手机网络，下载将耗费较大流量，是否继续更新？")
							.setNegativeButton("取消", null)
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {
										@SuppressWarnings("deprecation")
										public void onClick(DialogInterface adialog,int which) {
											downloadUpdate(instance, bar);
											btn_update.setText("正在更新");
											bar.setVisibility(View.VISIBLE);
											// Disabling the button stops a second tap from
											// starting the service again. UpdateManager makes it
											// clickable again if the download fails.
											btn_update.setClickable(false);
											adialog.cancel();
										}
									}).show();
				} else {
					downloadUpdate(instance, bar);
					btn_update.setText("正在更新");
					bar.setVisibility(View.VISIBLE);
					btn_update.setClickable(false);
				}
			}
		});
		btn_no_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * The bar must be stored before startService, because the service-side manager takes its
	 * progress bar from this static field.
	 */
	public static void downloadUpdate(final Activity instance,
			ProgressBar progressBar) {
		bar = progressBar;
		Intent intent = new Intent(instance, UpdateService.class);
		instance.startService(intent);
	}

	/**
	 * Returns true for back-key events with a repeat count of 0, which marks them as handled so
	 * the dialog stays open. Every other key is passed on.
	 */
	public static DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				return true;
			} else {
				return false;
			}
		}
	};
}
