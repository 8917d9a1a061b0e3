/*
 * Robolectric tests of the friend screens against the Host backend. They seed relations, users,
 * contacts or camera frames, drive searches and buttons, then check the list rows built by the
 * adapters and the relation records left in the model. Screens are reached the way a user reaches
 * them. friendList logs in and waits for the list, friendActivity clicks its title bar to open the
 * friend hub, and start builds whichever screen an intent names. relation reads the model under
 * its lock in either direction, and type fires an editor action on the search field.
 */
package com.bp.customer.user;

import static com.bp.customer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;

import com.bp.customer.Host;
import com.bp.customer.R;
import com.bp.customer.qrcode.scan.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

import bpweb.Model;

/** Friends (list, requests, search, add, contacts, QR scan), invitation share, my QR code page. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	/**
	 * Phones of users the backend model holds, used to find their relations and rows.
	 */
	private static final String LI = "13800000002", WANG = "13800000003", ZHAO = "13800000004", SUN = "13800000005";

	@Rule
	public Host host = new Host();

	@Test
	public void listAgreesRefusesRequestsAndSearchesFriends() {
		// Adds a pending request from WANG to the logged-in phone and clears ZHAO's avatar, so the
		// list opens with requests and ZHAO has no image.
		synchronized (host.backend.model()) {
			Model.Relation r = new Model.Relation();
			r.id = "R9";
			r.from = WANG;
			r.to = Host.PHONE;
			r.type = "APPLY";
			host.backend.model().relations.add(r);
			host.backend.model().users.get(ZHAO).headImg = "";
		}
		FriendListActivity a = friendList();
		ListView lv = a.findViewById(R.id.listView);
		// The first row carries the request section header; request rows show agree and refuse
		// buttons.
		assertEquals("好友请求", text(row(lv, 0), R.id.head));
		assertEquals("赵六", text(row(lv, 0), R.id.nickName));
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.disAgree).getVisibility());
		assertEquals("李四", text(row(lv, 2), R.id.nickName));
		// Search matches friends only; the one name matching here belongs to a pending request, so
		// the list empties. An empty search then restores every row.
		type(a, "赵", EditorInfo.IME_ACTION_SEARCH);
		assertEquals(0, lv.getAdapter().getCount());
		type(a, "", EditorInfo.IME_ACTION_SEARCH);
		row(lv, 0).findViewById(R.id.agree).performClick();
		// Agreeing makes ZHAO a friend and leaves three rows, with WANG's request first.
		Host.waitFor(() -> lv.getAdapter().getCount() == 3 && "王五".equals(text(row(lv, 0), R.id.nickName)));
		assertEquals("AGREE", relation(Host.PHONE, ZHAO));
		row(lv, 0).findViewById(R.id.disAgree).performClick();
		// Refusing removes WANG's relation entirely, leaving two friend rows headed by their
		// initials L and Z.
		Host.waitFor(() -> relation(Host.PHONE, WANG) == null && lv.getAdapter().getCount() == 2);
		assertEquals("L", text(row(lv, 0), R.id.head));
		assertEquals("Z", text(row(lv, 1), R.id.head));
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.agree).getVisibility());
		// Rebinds the first row's view at ZHAO's position, to check that a reused view does not
		// keep the earlier occupant's image.
		View reused = row(lv, 0);
		ImageView img = reused.findViewById(R.id.img);
		Drawable li = new ColorDrawable(Color.RED);
		img.setImageDrawable(li); // 李四's avatar, as the image loader shows it
		assertEquals("赵六", text(lv.getAdapter().getView(1, reused, lv), R.id.nickName)); // has none
		assertTrue(img.getDrawable() != li);
		type(a, "赵", EditorInfo.IME_ACTION_SEARCH);
		assertEquals("赵六", text(row(lv, 0), R.id.nickName));
		// Searching by phone number finds the friend as well as searching by name.
		type(a, LI, EditorInfo.IME_ACTION_SEARCH);
		assertEquals("李四", text(row(lv, 0), R.id.nickName));
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void searchFindsFriendsAndUsersAndAddSendsRequest() {
		FriendActivity f = friendActivity();
		// An empty search starts nothing.
		type(f, "", EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(f).getNextStartedActivity());
		// A prefix shared by all the seeded phones opens the search screen, which lists friends
		// and users under separate headings.
		type(f, "1380000000", EditorInfo.IME_ACTION_SEARCH);
		SearchFriendActivity a = start(SearchFriendActivity.class, shadowOf(f).getNextStartedActivity());
		ListView lv = a.findViewById(R.id.listView);
		// The adapter is null until the results arrive, so the wait checks it before counting six
		// rows.
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6);
		assertEquals("找到好友", text(row(lv, 0), R.id.head));
		// Rows of existing friends hide the add button.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.agree).getVisibility());
		assertEquals("找到用户", text(row(lv, 1), R.id.head));
		View sun = row(lv, 3);
		assertEquals("孙七", text(sun, R.id.nickName));
		sun.findViewById(R.id.agree).performClick();
		Host.waitFor(() -> "添加好友请求发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// Sending a request creates an APPLY relation, not a friendship.
		assertEquals("APPLY", relation(Host.PHONE, SUN));
		// IME_ACTION_SEND also runs the search, and no match gives the not-found toast.
		type(a, "没有这个人", EditorInfo.IME_ACTION_SEND);
		Host.waitFor(() -> "没有搜索到对应的用户信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void contactsShowInitialsAndInviteOnesNotYetFriends() {
		String[] c = { "王小明", "13900000009", "李四", LI, "李雷", "13600000006" };
		// Contacts cursor over a flat array. moveToNext steps p by two, and getString returns c[p
		// + column], so column 0 is the name and column 1 the number. close does nothing.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, new BaseCursor() {
			int p = -2;

			@Override
			public boolean moveToNext() {
				return (p += 2) < c.length;
			}

			@Override
			public String getString(int column) {
				return c[p + column];
			}

			@Override
			public void close() {
			}
		});
		FriendActivity f = friendActivity();
		f.findViewById(R.id.phone_friend).performClick();
		AddFriendActivity a = start(AddFriendActivity.class, shadowOf(f).getNextStartedActivity());
		ListView lv = a.findViewById(R.id.listView);
		// Three contacts sorted by initial: the two L names first, then W.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("L", text(row(lv, 0), R.id.head));
		assertEquals("李四：" + LI, text(row(lv, 0), R.id.name));
		// LI is already a friend, so its row shows the added button; an unknown number shows add.
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.added_btn).getVisibility());
		// The second L row hides its header because it shares the initial of the row above.
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.head).getVisibility());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.add_btn).getVisibility());
		assertEquals("W", text(row(lv, 2), R.id.head));
		row(lv, 2).findViewById(R.id.add_btn).performClick();
		// Confirming invites a number with no account, and the invite is recorded in the model
		// with inviter and phone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "发送添加好友请求成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已邀请", text(row(lv, 2), R.id.added_btn));
		synchronized (host.backend.model()) {
			Model.Invite i = host.backend.model().invites.get(0);
			assertEquals(Host.PHONE + " 13900000009", i.inviter + " " + i.phone);
		}
		AddFriendActivity[] early = new AddFriendActivity[1]; // its friend list never comes
		// Without a friend list, a search leaves the list with no adapter instead of failing.
		host.offline(() -> early[0] = start(AddFriendActivity.class, null));
		type(early[0], "李", EditorInfo.IME_ACTION_SEARCH);
		assertNull(((ListView) early[0].findViewById(R.id.listView)).getAdapter());
	}

	@Test
	public void scanningAUsersQrCodeAddsThemAsFriend() throws Exception {
		FriendActivity f = friendActivity();
		f.findViewById(R.id.qrcode_scan).performClick();
		// Scanning is started for a result with request code 1; the result is handed back below
		// with the same intent.
		ShadowActivity.IntentForResult req = shadowOf(f).getNextStartedActivityForResult();
		assertEquals(1, req.requestCode);
		MipcaActivityCapture cap = start(MipcaActivityCapture.class, req.intent);
		// The capture screen's camera sits in a private field named camera, read by reflection to
		// drive the preview callback.
		Camera cam = ReflectionHelpers.getField(cap, "camera");
		Camera.Size size = cam.getParameters().getPreviewSize();
		// Size of a 4:2:0 frame: width*height luminance bytes plus half as many chroma bytes, e.g.
		// 640x480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-zero frame decodes to nothing, so the scanner stays open.
		shadowOf(cam).invokePreviewCallback(frame);
		assertFalse(cap.isFinishing());
		// Draws SUN's phone as a QR code into the luminance plane, dark modules as 0 and light as
		// 255, while the chroma bytes stay zero.
		BitMatrix qr = new QRCodeWriter().encode(SUN, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		shadowOf(cam).invokePreviewCallback(frame);
		assertTrue(cap.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cap).getResultCode());
		assertEquals(SUN, shadowOf(cap).getResultIntent().getStringExtra("result"));
		// Handing the scan result to the hub adds the scanned user straight away as an agreed
		// friend, unlike a search request.
		shadowOf(f).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(cap).getResultIntent());
		Host.waitFor(() -> "添加成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("AGREE", relation(Host.PHONE, SUN));
	}

	@Test
	public void invitationSharesTheAccountLinkToWechatAndMoments() {
		Host.login();
		InvitationActivity a = start(InvitationActivity.class, null);
		// Both share targets must receive this exact link, built from the logged-in account.
		String link = "http://app.dispatch.example/bp-web/web/inv/join?account=13800000001&name=%E5%BC%A0%E4%B8%89";
		a.findViewById(R.id.wx).performClick();
		// The last share's platform name and parameters are read from static fields of ShareSDK.
		assertEquals("Wechat", ShareSDK.lastShareName);
		assertEquals(link, ShareSDK.lastShareParams.getUrl());
		// Waited for, since the toast only appears after the click has been handled.
		Host.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.wx_moment).performClick();
		assertEquals("WechatMoments", ShareSDK.lastShareName);
		assertEquals(link, ShareSDK.lastShareParams.getUrl());
	}

	@Test
	public void myQrCodePageLoadsForTheAccountWithScriptsFromRawResources() {
		Host.login();
		MyQrCodeActivity a = start(MyQrCodeActivity.class, null);
		WebView w = a.findViewById(R.id.webview);
		String url = shadowOf(w).getLastLoadedUrl();
		assertEquals("http://app.service-host.example/bp-web/web/share/qrcode?account=13800000001", url);
		WebViewClient c = shadowOf(w).getWebViewClient();
		// Base is the page URL up to its last slash, so the scripts are requested as siblings of
		// the page.
		String base = url.substring(0, url.lastIndexOf('/') + 1);
		String[] js = { "jquery.min.js", "jquery.qrcode.js", "qrcode.js" };
		int[] raw = { R.raw.jquery_min, R.raw.jquery_qrcode, R.raw.qrcode };
		// Each script request is answered from the matching raw resource, with identical text.
		for (int i = 0; i < js.length; i++)
			assertEquals(read(a.getResources().openRawResource(raw[i])),
					read(c.shouldInterceptRequest(w, base + js[i]).getData()));
		// The page itself is not intercepted, and the client keeps navigation to another link out
		// of the WebView.
		assertNull(c.shouldInterceptRequest(w, url));
		assertTrue(c.shouldOverrideUrlLoading(w, "http://example.com/"));
	}

	private static FriendListActivity friendList() {
		Host.login();
		FriendListActivity a = start(FriendListActivity.class, null);
		ListView lv = a.findViewById(R.id.listView);
		// Returns once the list shows at least one row.
		Host.waitFor(() -> lv.getAdapter().getCount() > 0);
		return a;
	}

	private static FriendActivity friendActivity() {
		FriendListActivity a = friendList();
		a.findViewById(R.id.titlebar).performClick();
		// The title bar click starts the hub; its intent builds that screen.
		return start(FriendActivity.class, shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Builds, creates and resumes the activity; a null intent lets Robolectric supply a default
	 * one.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Type of the first relation between the two phones in either direction, or null if there is
	 * none.
	 */
	private String relation(String a, String b) {
		synchronized (host.backend.model()) {
			for (Model.Relation r : host.backend.model().relations)
				if (r.from.equals(a) && r.to.equals(b) || r.from.equals(b) && r.to.equals(a))
					return r.type;
			return null;
		}
	}

	private static void type(Activity a, String s, int action) {
		EditText e = a.findViewById(R.id.search);
		// Focuses the field, then sets its text and fires the editor action the way the keyboard
		// would.
		shadowOf(a).setCurrentFocus(e);
		e.setText(s);
		e.onEditorAction(action);
	}

	private static View row(ListView lv, int i) {
		// A fresh row view with no reuse, so it reflects the adapter's current data.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String read(InputStream in) {
		// The \A delimiter makes next return the whole stream as one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
