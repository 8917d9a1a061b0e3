/*
 * Tests AboutActivity's links, VersionActivity's check against the version the backend offers, and
 * UpdateService's download. The backend offers no newer version until offerVersion is called; once
 * a check finds one, the update dialog's button and a confirm start UpdateService, which the tests
 * then run themselves after resetUpdateManager.
 */
package com.bp.customer.menu;

import static com.bp.customer.Host.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.R;
import com.bp.customer.base.CommonWebViewActivity;
import com.bp.customer.service.UpdateService;
import com.bp.customer.update.UpdateManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The about page and its two pages; the version check, the update dialog and UpdateService's package check. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	@Rule
	public Host host = new Host();

	@Test
	public void aboutShowsVersionAndOpensContactAndIntroduction() throws Exception {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(((TextView) a.findViewById(R.id.version)).getText().toString().endsWith("1.0.2版本"));
		a.findViewById(R.id.about_contact).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonWebViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("联系我们 http://www.company.example/bp-web/web/inv/contact", i.getStringExtra("name") + " " + i.getStringExtra("url"));
		a.findViewById(R.id.about_introduction).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals("简介 file:///android_asset/html/BPIntrodunction.html", i.getStringExtra("name") + " " + i.getStringExtra("url"));
		// Opening the asset proves the introduction page named in the intent is packaged, since a
		// missing file throws.
		a.getAssets().open("html/BPIntrodunction.html").close();
	}

	@Test
	public void checkOffersNewerVersionAndUpdateServiceRefusesUnsignedPackage() throws Exception {
		VersionActivity a = Robolectric.buildActivity(VersionActivity.class).setup().get();
		assertTrue(((TextView) a.findViewById(R.id.version)).getText().toString().endsWith("已更新至1.0.2"));
		a.findViewById(R.id.up).performClick();
		Host.waitFor(() -> "已经是最新版本，无需更新!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialogWith(R.id.update));
		host.backend.offerVersion(2);
		a.findViewById(R.id.up).performClick();
		Host.waitFor(() -> dialogWith(R.id.update) != null);
		assertEquals("版本： 1.0.3", ((TextView) dialogWith(R.id.update).findViewById(R.id.version)).getText().toString());
		dialogWith(R.id.update).findViewById(R.id.update).performClick();
		// The update button raises a confirm dialog whose positive button starts UpdateService.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> shadowOf(a).peekNextStartedService() != null);
		assertEquals(UpdateService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		// Robolectric only records the service start, so the service is built and started by hand
		// after the reset.
		resetUpdateManager();
		UpdateService s = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
		Host.waitFor(() -> shadowOf(s).isStoppedBySelf());
		// The download folder is created, but the package fails the check, so no .apk is left and
		// no activity is started.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download").isDirectory());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download/1.0.3.apk").exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void failedDownloadStopsTheServiceAndLetsTheUserTryAgain() throws Exception {
		host.backend.offerVersion(2);
		synchronized (host.backend.model()) {
			// Points the version's download url at a path that does not exist so the download
			// fails.
			host.backend.model().version.element("url", "https://app.customer-service.example/bp-web/gone");
		}
		VersionActivity a = Robolectric.buildActivity(VersionActivity.class).setup().get();
		a.findViewById(R.id.up).performClick();
		Host.waitFor(() -> dialogWith(R.id.update) != null);
		TextView update = (TextView) dialogWith(R.id.update).findViewById(R.id.update);
		update.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button is disabled while the download is pending; after the failure the service
		// stops itself, shows the failure toast and restores the button's text and clickability.
		Host.waitFor(() -> !update.isClickable());
		resetUpdateManager();
		UpdateService s = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
		Host.waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertEquals("更新包下载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals("立即更新", update.getText().toString());
		assertTrue(update.isClickable());
	}

	@Test
	public void updateServiceDownloadsNothingWithoutNewerVersion() throws Exception {
		resetUpdateManager();
		UpdateService s = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
		// Without a newer version the service only reports that the app is up to date, does not
		// stop itself and creates no download folder.
		Host.waitFor(() -> "程序已经是最新状态！谢谢使用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shadowOf(s).isStoppedBySelf());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download").exists());
	}

	/**
	 * Clears UpdateManager's static instance through reflection so the service gets a fresh
	 * manager, and marks external storage mounted so the download folder can be made.
	 */
	private static void resetUpdateManager() throws Exception {
		Field f = UpdateManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
