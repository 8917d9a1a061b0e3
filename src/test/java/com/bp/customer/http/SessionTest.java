/*
 * Checks how PasswordActivity's save request reacts to session errors: a login elsewhere, an
 * unknown token, a server failure and no connection. Each case submits the form through save() and
 * then checks the dialog, toast or return to LoginActivity that follows.
 */
package com.bp.customer.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.user.PasswordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The session errors EFAjaxCallBack handles, met through PasswordActivity's request. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	@Rule
	public Host host = new Host();

	private final BPApplication app = BPApplication.getInstance();

	/**
	 * After kick the user stays logged in until the warning's positive button is pressed; a
	 * made-up token instead finishes the screen at once, with no dialog.
	 */
	@Test
	public void loginElsewhereWarnsAndUnknownTokenGoesStraightBackToLogin() {
		Host.login();
		host.backend.kick(Host.PHONE);
		PasswordActivity a = save();
		Host.waitFor(() -> "安全警告".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(app.isLogined());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work queued by the click runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertBackToLogin(a);

		Host.login();
		app.setToken("made-up");
		PasswordActivity b = save();
		Host.waitFor(() -> b.isFinishing());
		assertBackToLogin(b);
	}

	@Test
	public void otherStatusAndNoConnectionToast() {
		Host.login();
		synchronized (host.backend.model()) {
			host.backend.model().users.remove(Host.PHONE); // the server then fails with 500
		}
		save();
		Host.waitFor(() -> "操作超时,请稍候再试!".equals(ShadowToast.getTextOfLatestToast()));
		host.offline(SessionTest::save);
		assertEquals("服务器连接失败，请检查网络连接是否正常", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isLogined());
	}

	/**
	 * Fills the old password with Host.PASSWORD and both new fields with "abc123", then clicks
	 * save.
	 */
	private static PasswordActivity save() {
		PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		for (int id : new int[] { R.id.old_psd, R.id.password, R.id.confirm_password })
			((TextView) a.findViewById(id)).setText(id == R.id.old_psd ? Host.PASSWORD : "abc123");
		a.findViewById(R.id.save).performClick();
		return a;
	}

	private void assertBackToLogin(Activity a) {
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The concatenation equals "false" only when login is cleared and token and phone both
		// read as empty, since a null would add "null".
		assertEquals("false", app.isLogined() + app.getToken() + app.getPhone());
	}
}
