/*
 * Robolectric tests that drive the account screens through their views against the backend held by
 * the Host rule. They check the outcome through toasts, the next started intent, the BPApplication
 * login state and the backend model. Each test fills fields with fill, clicks a button, then polls
 * with Host.waitFor, because the result only shows once the work the click starts has run. The app
 * singleton carries login state from one screen to the next within a test, so a screen opened
 * later sees the token an earlier one stored.
 */
package com.bp.customer.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.CommonWebViewActivity;
import com.bp.customer.util.LoginUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Log in and out, register, forgotten password, change password, and the field checks they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Input type a field reports while its eye toggle shows the password; the hidden type checked
	 * later is TYPE_CLASS_TEXT with the password variation.
	 */
	private static final int VISIBLE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
	/**
	 * Toasts expected by more than one test: PSD is the password-rule message and BAD_CODE the
	 * wrong-or-expired code message.
	 */
	private static final String PSD = "密码应为至少6位字母、数字或符号的组合", BAD_CODE = "验证码错误或已过期";

	/**
	 * JUnit builds a new Host for each test; its backend field exposes the server model, the
	 * issued captchas and the tokens.
	 */
	@Rule
	public Host host = new Host();

	/**
	 * Read once per test instance and queried after each screen acts, to see whether the app
	 * counts as logged in.
	 */
	private final BPApplication app = BPApplication.getInstance();

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenLogsOutFromAccountTab() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row is phone, password and expected toast; the third row pairs the registered phone
		// with a wrong password.
		String[][] tries = { { "", "", "用户名不能为空!" }, { Host.PHONE, "", "密码不能为空!" },
				{ Host.PHONE, "654321", "用户名或密码错误" } };
		for (String[] t : tries) {
			fill(login, new int[] { R.id.phone, R.id.password }, t[0], t[1]);
			login.findViewById(R.id.login_btn).performClick();
			// The wait compares the latest toast with this try's own message, so each try passes
			// once its text replaces the previous one.
			Host.waitFor(() -> t[2].equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(app.isLogined());
		// Only the password is replaced; the phone from the last try stays in its field.
		fill(login, new int[] { R.id.password }, Host.PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		Host.waitFor(() -> app.isLogined());
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		// The stored token must equal the one the backend issued for this phone.
		assertEquals(host.backend.token(Host.PHONE), app.getToken());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_user).performClick();
		TextView point = main.findViewById(R.id.point);
		// The points view ends with the points unit only once the account data has loaded, so the
		// tab is settled before logout is tested.
		Host.waitFor(() -> point.getText().toString().endsWith("分"));
		Button out = main.findViewById(R.id.login);
		assertEquals("账户登出", out.getText().toString());
		out.performClick();
		assertEquals("登录/注册", out.getText().toString());
		assertEquals("----", point.getText().toString());
		assertFalse(app.isLogined());
		// Joining the two values checks that token and password are both empty in one assertion.
		assertEquals("", app.getToken() + app.getPassword());
		// A second click, made while logged out, opens the login screen instead of logging out.
		out.performClick();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void registerBySmsCodeLogsInAndOffersTheProfile() {
		// Two rounds with different phones. Round 0 also checks the resend countdown and a wrong
		// code, and leaves by the positive dialog button. Round 1 leaves by the negative one.
		for (int i = 0; i < 2; i++) {
			String phone = "1390000000" + i;
			RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			Button send = a.findViewById(R.id.send_captcha);
			fill(a, new int[] { R.id.phone, R.id.password }, phone, "abc123");
			send.performClick();
			Host.waitFor(() -> host.backend.lastCaptcha(phone) != null);
			String code = host.backend.lastCaptcha(phone);
			if (i == 0) {
				assertEquals("倒计时60秒", send.getText().toString());
				assertFalse(send.isClickable());
				// Idling the main looper for 61 seconds runs out the whole 60-second countdown, so
				// the button resets to its resend label and is clickable again.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
				assertEquals("重新发送", send.getText().toString());
				assertTrue(send.isClickable());
				// Appending a digit gives a code that cannot match the one issued, e.g. 123456
				// becomes 1234560.
				fill(a, new int[] { R.id.captcha }, code + "0");
				a.findViewById(R.id.register).performClick();
				Host.waitFor(() -> BAD_CODE.equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(app.isLogined());
			}
			fill(a, new int[] { R.id.captcha }, code);
			a.findViewById(R.id.register).performClick();
			// shown returns the dialog only while it is showing, so the title is never read from a
			// dialog that has closed.
			Host.waitFor(() -> shown() != null && "注册成功".equals(String.valueOf(shadowOf(shown()).getTitle())));
			assertEquals(host.backend.token(phone), app.getToken());
			// Positive leads to the profile screen flagged isRegister, negative goes straight to
			// the main screen; either way the register screen finishes.
			shown().getButton(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			// Drains the main looper so any work the click queued has run before the started
			// intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent to = next(a);
			assertEquals((i == 0 ? ExtraInfoActivity.class : MainActivity.class).getName(), to.getComponent().getClassName());
			assertEquals(i == 0, to.getBooleanExtra("isRegister", false));
			assertTrue(a.isFinishing());
		}
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The protocol link passes the terms title in extra name; building the web screen from
		// that same intent checks that it loads the bundled asset page.
		a.findViewById(R.id.protocol).performClick();
		Intent terms = next(a);
		assertEquals("服务条款", terms.getStringExtra("name"));
		WebView web = Robolectric.buildActivity(CommonWebViewActivity.class, terms).setup().get().findViewById(R.id.webview);
		assertEquals("file:///android_asset/html/ServiceProvision.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void forgottenPasswordIsResetBySmsCodeAndLogsIn() {
		ForgetPsdActivity a = Robolectric.buildActivity(ForgetPsdActivity.class).setup().get();
		Button send = a.findViewById(R.id.send_captcha);
		// An unregistered number is refused, and the send button keeps its first label and stays
		// clickable, so no countdown has started.
		fill(a, new int[] { R.id.phone }, "13900000009");
		send.performClick();
		Host.waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("获取验证码", send.getText().toString());
		assertTrue(send.isClickable());
		fill(a, new int[] { R.id.phone }, Host.PHONE);
		send.performClick();
		Host.waitFor(() -> host.backend.lastCaptcha(Host.PHONE) != null);
		fill(a, new int[] { R.id.captcha, R.id.password }, host.backend.lastCaptcha(Host.PHONE), "abc123");
		a.findViewById(R.id.complete).performClick();
		Host.waitFor(() -> app.isLogined());
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals(host.backend.token(Host.PHONE), app.getToken());
		// A one-element array lets the lambda store the result that LoginUtil reports through its
		// callback.
		Object[] old = new Object[1];
		new LoginUtil(a, Host.PHONE, Host.PASSWORD, r -> old[0] = r);
		Host.waitFor(() -> old[0] != null);
		// Logging in with the old password now yields false, which shows that the reset replaced
		// it.
		assertEquals(false, old[0]);
	}

	@Test
	public void changePasswordChecksConfirmationAndTogglesVisibility() {
		// Signs in first, because the change is later checked against the account's stored
		// password.
		Host.login();
		PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		int[] fields = { R.id.old_psd, R.id.password, R.id.confirm_password };
		int[] eyes = { R.id.old_view, R.id.new_view, R.id.confirm_view };
		// Each eye keeps its state in its tag: true after one click, with the visible type, then
		// false after a second click, with the hidden password type.
		for (int i = 0; i < 3; i++) {
			View eye = a.findViewById(eyes[i]);
			TextView field = a.findViewById(fields[i]);
			eye.performClick();
			assertEquals(true, eye.getTag());
			assertEquals(VISIBLE, field.getInputType());
			eye.performClick();
			assertEquals(false, eye.getTag());
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
		}
		Activity[] others = { Robolectric.buildActivity(LoginActivity.class).setup().get(),
				Robolectric.buildActivity(RegisterActivity.class).setup().get(),
				Robolectric.buildActivity(ForgetPsdActivity.class).setup().get() };
		// The eye ids on the login, register and forgot screens have different names, but each one
		// toggles the field with id password.
		int[] otherEyes = { R.id.eyeView, R.id.view_password, R.id.view_psd };
		for (int i = 0; i < 3; i++) {
			others[i].findViewById(otherEyes[i]).performClick();
			assertEquals(VISIBLE, ((TextView) others[i].findViewById(R.id.password)).getInputType());
		}
		// Rows are old, new, confirm and expected toast. A mismatched confirmation is refused, and
		// a matching pair with a wrong old password gets the wrong-original message.
		String[][] tries = { { Host.PASSWORD, "abc123", "abc124", "两次密码输入不一致" }, { "abc123", "abc123", "abc123", "原密码错误" } };
		for (String[] t : tries) {
			fill(a, fields, t);
			a.findViewById(R.id.save).performClick();
			Host.waitFor(() -> t[3].equals(ShadowToast.getTextOfLatestToast()));
		}
		fill(a, fields, Host.PASSWORD, "abc123", "abc123");
		a.findViewById(R.id.save).performClick();
		// The screen finishes only on success; after that, both the app's saved password and the
		// backend user record hold the new one.
		Host.waitFor(() -> a.isFinishing());
		assertEquals("abc123", app.getPassword());
		// Reads lock the model object, as every model access in these tests does.
		synchronized (host.backend.model()) {
			assertEquals("abc123", host.backend.model().users.get(Host.PHONE).password);
		}
	}

	@Test
	public void registerAndForgetScreensCheckFieldsAndPasswordRule() {
		// Both screens use the same field ids, so one table of tries serves them; only the submit
		// button and the phone differ.
		Activity[] screens = { Robolectric.buildActivity(RegisterActivity.class).setup().get(),
				Robolectric.buildActivity(ForgetPsdActivity.class).setup().get() };
		int[] buttons = { R.id.register, R.id.complete };
		String[] phones = { "13900000000", Host.PHONE };
		for (int s = 0; s < 2; s++) {
			String p = phones[s];
			// Rows are phone, code, password and toast, ordered by the checks: empty password,
			// empty phone, empty code, then the rule. The rule rejects five characters and a
			// space; a!c~23 passes it and fails only on the bogus code 1.
			String[][] tries = { { p, "1", "", "请填写密码" }, { "", "1", "abc123", "请填写手机号" }, { p, "", "abc123", "请填写验证码" },
					{ p, "1", "abc12", PSD }, { p, "1", "abc 123", PSD }, { p, "1", "a!c~23", BAD_CODE } };
			for (String[] t : tries) {
				fill(screens[s], new int[] { R.id.phone, R.id.captcha, R.id.password }, t);
				// Needed because two PSD rows come one after another: without the reset, the
				// previous identical toast would satisfy the wait at once.
				ShadowToast.reset();
				screens[s].findViewById(buttons[s]).performClick();
				Host.waitFor(() -> t[3].equals(ShadowToast.getTextOfLatestToast()));
			}
		}
	}

	/**
	 * Sets each field to the value at the same index. values must be at least as long as ids;
	 * extra entries such as a toast column are ignored.
	 */
	private static void fill(Activity a, int[] ids, String... values) {
		for (int i = 0; i < ids.length; i++)
			((TextView) a.findViewById(ids[i])).setText(values[i]);
	}

	/**
	 * Takes the next started intent from the shadow, so each call consumes one.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The latest alert dialog if it is showing, otherwise null.
	 */
	private static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}
}
