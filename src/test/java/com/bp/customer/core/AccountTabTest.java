/*
 * Logs in, opens the account tab and, once the summary has loaded, compares seven of its fields as
 * one joined string. It then clicks fourteen entries in order and checks each started screen
 * against the parallel screens array. The tx entry must carry money 12.5, and the last three
 * entries must open bundled HTML assets that exist. Finally it clicks the login control and checks
 * that the message entry now leads to the login screen and that the fields show placeholders.
 */
package com.bp.customer.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.CommonWebViewActivity;
import com.bp.customer.menu.AboutActivity;
import com.bp.customer.menu.VersionActivity;
import com.bp.customer.user.ExtraInfoActivity;
import com.bp.customer.user.FriendListActivity;
import com.bp.customer.user.InOutDetailActivity;
import com.bp.customer.user.InvitationActivity;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.user.MessageListActivity;
import com.bp.customer.user.MyQrCodeActivity;
import com.bp.customer.user.PasswordActivity;
import com.bp.customer.user.PointDetailActivity;
import com.bp.customer.user.TXApplyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account tab's summary, profile header, every entry and the three local pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
	@Rule
	public Host host = new Host();

	@Test
	public void accountTabShowsSummaryAndProfileAndOpensEveryEntry() throws Exception {
		Host.login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_user).performClick();
		View tab = tab(main);
		// The money text ends in 元 only after the summary answer arrives, so the fields below are
		// not read at their initial values.
		Host.waitFor(() -> text(tab, R.id.money).endsWith("元"));
		assertEquals("02 20分 12.5元 系统通知：" + host.backend.model().notice + " 张三 天府广场 成都",
				text(tab, R.id.msg_count) + " " + text(tab, R.id.point) + " " + text(tab, R.id.money) + " "
						+ text(tab, R.id.sys_msg) + " " + text(tab, R.id.name) + " " + text(tab, R.id.address)
						+ " " + text(tab, R.id.city));
		int[] entries = { R.id.extra_info, R.id.msg, R.id.edit_psd, R.id.scan_erma, R.id.rj, R.id.jf, R.id.friend,
				R.id.invitation, R.id.tx, R.id.about, R.id.version, R.id.join_btn, R.id.help_btn, R.id.protocol };
		Class<?>[] screens = { ExtraInfoActivity.class, MessageListActivity.class, PasswordActivity.class,
				MyQrCodeActivity.class, InOutDetailActivity.class, PointDetailActivity.class, FriendListActivity.class,
				InvitationActivity.class, TXApplyActivity.class, AboutActivity.class, VersionActivity.class,
				CommonWebViewActivity.class, CommonWebViewActivity.class, CommonWebViewActivity.class };
		String[] pages = { "BeingBus.html?t=1", "PaiGuide.html", "ServiceProvision.html" };
		for (int i = 0; i < entries.length; i++) {
			tab.findViewById(entries[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (entries[i] == R.id.tx)
				assertEquals(12.5, next.getDoubleExtra("money", 0), 0);
			// Indices 11 to 13 are the three web entries, mapped onto pages by i - 11.
			if (i >= 11) {
				assertEquals("file:///android_asset/html/" + pages[i - 11], next.getStringExtra("url"));
				// The asset file name has no query, so ?t=1 is removed; open throws if the file is
				// missing, which fails the test.
				main.getAssets().open("html/" + pages[i - 11].replace("?t=1", "")).close();
			}
		}
		tab.findViewById(R.id.login).performClick();
		tab.findViewById(R.id.msg).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("- — — —", text(tab, R.id.msg_count) + " " + text(tab, R.id.name));
	}

	private static View tab(MainActivity main) {
		ViewGroup pager = main.findViewById(R.id.viewpager);
		// The loop has no bound: if no child holds extra_info, getChildAt runs past the end and
		// returns null, and the call fails.
		for (int i = 0;; i++)
			if (pager.getChildAt(i).findViewById(R.id.extra_info) != null)
				return pager.getChildAt(i);
	}

	private static String text(View tab, int id) {
		TextView v = tab.findViewById(id);
		// A hidden field reads as -, so the expected strings can show which fields are absent.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "-";
	}
}
