package com.bp.customer.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.service.ImgUploadService;
import com.bp.customer.widgets.WheelView;

import net.sf.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

import bpweb.Model;

/** Edit profile, change avatar, and the profile wheels' index mapping. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Rule
	public Host host = new Host();

	@Test
	public void editsProfileFromAccountTabAndSaves() {
		System.setProperty("http.proxyPort", Host.closedPort()); // the calls go over https alone
		Host.login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_user).performClick();
		main.findViewById(R.id.extra_info).performClick();
		Activity a = next(main, ExtraInfoActivity.class, null);
		rename(a, "");
		assertEquals("昵称不能为空!", ShadowToast.getTextOfLatestToast());
		rename(a, "小张");
		tap(a, R.id.layout_pression, 5);
		tap(a, R.id.layout_age, 16);
		tap(a, R.id.layout_sex, 2);
		tap(a, R.id.layout_marry, 2);
		assertEquals("小张 服务业 30岁 女 已婚", text(a, R.id.name, R.id.tv_pression, R.id.tv_age, R.id.tv_sex, R.id.tv_marry));
		GridView g = a.findViewById(R.id.gridView);
		g.performItemClick(g.getChildAt(0), 0, 0);
		g.performItemClick(g.getChildAt(1), 1, 1);
		a.findViewById(R.id.layout_zfb_account).performClick();
		next(a, ZFBInfoActivity.class, z -> {
			assertEquals("zhangsan@example.com", text(z, R.id.account));
			((EditText) z.findViewById(R.id.account)).setText("xz@example.com");
			((EditText) z.findViewById(R.id.name)).setText("小张");
			z.findViewById(R.id.right_box).performClick();
		});
		a.findViewById(R.id.layout_district).performClick();
		next(a, ChooseAddressActivity.class, c -> {
			((EditText) c.findViewById(R.id.address_name)).setText("春熙路");
			c.findViewById(R.id.confirm).performClick();
		});
		assertEquals("xz@example.com 春熙路", text(a, R.id.tv_zfb, R.id.tv_district));
		a.findViewById(R.id.right_box).performClick();
		Host.waitFor(a::isFinishing);
		BPApplication app = BPApplication.getInstance();
		app.setAttr("");
		app.setLogined(false);
		Host.login();
		JSONObject at = app.getAttr();
		for (String kv : "nickName=小张 profession=4 proStr=服务业 age=30 sex=0 marry=1 hobby=3|2 zfbAccount=xz@example.com zfbName=小张 locComName=春熙路".split(" "))
			assertEquals(kv, kv.split("=")[0] + "=" + at.getString(kv.split("=")[0]));
	}

	@Test
	public void changesAvatarFromDeviceImages() throws Exception {
		Host.login();
		File[] f = { png("a.png"), png("b.png") };
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
				c.addRow(new Object[] { 2, f[1].getPath() });
				c.addRow(new Object[] { 1, f[0].getPath() });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		Activity a = Robolectric.buildActivity(ExtraInfoActivity.class).setup().get();
		a.findViewById(R.id.layout_img).performClick();
		Activity p = next(a, ChooseUserPhotoActivity.class, c -> {
			GridView g = c.findViewById(R.id.gridView);
			assertEquals(2, g.getChildCount());
			g.getChildAt(1).findViewById(R.id.imageView).performClick();
			assertEquals(1002, shadowOf(c).getResultCode());
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", shadowOf(c).getResultIntent().getStringExtra("uri"));
		});
		Intent svc = shadowOf(p).getNextStartedService();
		assertEquals(f[0].getPath(), svc.getStringExtra("file"));
		Robolectric.buildService(ImgUploadService.class, svc).create().startCommand(0, 1);
		BPApplication app = BPApplication.getInstance();
		Host.waitFor(() -> app.getAttr().getString("headImg").startsWith("http"));
		String url = app.getAttr().getString("headImg");
		Model m = host.backend.model();
		synchronized (m) {
			assertEquals(url, m.users.get(Host.PHONE).headImg);
			assertArrayEquals(Files.readAllBytes(f[0].toPath()), m.images.get(url.substring(url.lastIndexOf('/') + 1)));
		}
	}

	@Test
	public void wheelsMapTheirExtremes() {
		Host.login();
		Activity a = Robolectric.buildActivity(ExtraInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExtraInfoActivity.class).putExtra("isRegister", true)).setup().get();
		for (int row : new int[] { R.id.layout_pression, R.id.layout_age, R.id.layout_sex, R.id.layout_marry })
			drag(a, row, 99999);
		assertEquals("其他 50岁以上 女 已婚", text(a, R.id.tv_pression, R.id.tv_age, R.id.tv_sex, R.id.tv_marry));
		assertEquals("7 51 0 1", saved(a));
		drag(a, R.id.layout_pression, -99999);
		drag(a, R.id.layout_age, -99999);
		tap(a, R.id.layout_sex, 1);
		tap(a, R.id.layout_marry, 1);
		assertEquals("IT/互联网 16岁 男 未婚", text(a, R.id.tv_pression, R.id.tv_age, R.id.tv_sex, R.id.tv_marry));
		assertEquals("1 16 1 0", saved(a));
	}

	private String saved(Activity a) {
		a.findViewById(R.id.right_box).performClick();
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		synchronized (host.backend.model()) {
			Model.User u = host.backend.model().users.get(Host.PHONE);
			return u.profession + " " + u.age + " " + u.sex + " " + u.marry;
		}
	}

	private static Activity next(Activity from, Class<? extends Activity> c, Consumer<Activity> user) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		Activity b = Robolectric.buildActivity(c, i).setup().get();
		if (user != null) {
			user.accept(b);
			shadowOf(from).receiveResult(i, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		}
		return b;
	}

	private static void rename(Activity a, String s) {
		a.findViewById(R.id.layout_name).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(s);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WheelView wheel(Activity a, int row) {
		a.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return popup().getContentView().findViewById(R.id.wheel_view_wv);
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void tap(Activity a, int row, int i) {
		((ViewGroup) wheel(a, row).getChildAt(0)).getChildAt(i).performClick();
		assertFalse(popup().isShowing());
	}

	private static void drag(Activity a, int row, int dy) {
		WheelView w = wheel(a, row);
		int[] act = { 0, 2, 2, 2, 1 }, y = { 100, 100 - Integer.signum(dy) * 30, 100 - dy, 100 - dy, 100 - dy };
		for (int i = 0; i < 5; i++)
			w.dispatchTouchEvent(MotionEvent.obtain(0, i < 3 ? i * 10 : 1000, act[i], 10, y[i], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(popup().isShowing());
	}

	private static String text(Activity a, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
		return b.toString();
	}

	private static File png(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}
}
