/*
 * Robolectric tests of the income/expense and points log screens and of the withdraw screen. Log
 * entries are seeded into the Host backend model, and the rows are read back as joined text,
 * newest first between a header and a footer. Withdraw is checked through toasts, through the
 * absence of a dialog for refused amounts, and through the user's money and last money log entry
 * in the model.
 */
package com.bp.customer.user;

import static com.bp.customer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bpweb.Model;

/** Income/expense and points logs; withdraw, with its amount checks. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
	@Rule
	public Host host = new Host();

	@Test
	public void logsShowTypesAmountsAndBalances() {
		Host.login();
		synchronized (host.backend.model()) {
			// One new entry per log, listed ahead of the two the backend already holds because the
			// newest comes first.
			log(host.backend.model().moneyLog, "CARRY", "-5.00", 7.5);
			log(host.backend.model().integralLog, "PAI_USE", "-5", 15);
		}
		// Each row reads type name, signed amount and balance; the balance prints as a double, so
		// 10 appears as 10.0.
		assertEquals(Arrays.asList("提现 -5.00 余额：7.5", "看单收入 +2.50 余额：12.5", "派单收入 +10.00 余额：10.0"),
				rows(Robolectric.buildActivity(InOutDetailActivity.class).setup().get()));
		assertEquals(Arrays.asList("派单使用特权积分 -5 积分：15.0", "邀请好友奖励 +10 积分：20.0", "接受邀请奖励 +10 积分：10.0"),
				rows(Robolectric.buildActivity(PointDetailActivity.class).setup().get()));
	}

	@Test
	public void failedRefreshEndsAndFailedPageIsAskedAgain() {
		Host.login();
		synchronized (host.backend.model()) {
			// Nine more entries per log make eleven, so the first page fills ten rows, twelve
			// views with header and footer.
			for (int i = 0; i < 9; i++) {
				log(host.backend.model().moneyLog, "LOOK_OK", "+1.00", i);
				log(host.backend.model().integralLog, "INVITE", "+1", i);
			}
		}
		for (Class<? extends Activity> c : Arrays.asList(InOutDetailActivity.class, PointDetailActivity.class)) {
			ListView l = (ListView) Robolectric.buildActivity(c).setup().get().findViewById(R.id.listView);
			Host.waitFor(() -> l.getAdapter().getCount() == 12);
			// A refresh pulled while offline must still end, returning the header to its idle
			// label.
			host.offline(() -> Host.pull(l));
			assertEquals("下拉刷新", text(l, R.id.pull_to_refresh_text));
			View more = l.findViewById(R.id.loadmore_layout);
			// A failed page load keeps the footer, so the same page is asked for again and adds
			// the eleventh row.
			host.offline(more::performClick);
			more.performClick();
			Host.waitFor(() -> l.getAdapter().getCount() == 13);
		}
	}

	@Test
	public void withdrawRefusesEmptyAndTooMuchThenPostsAndFinishes() {
		Host.login();
		TXApplyActivity a = withdrawScreen();
		// The balance comes from the intent extra; 12.5 is the seeded account's money.
		assertEquals("12.5元", ((TextView) a.findViewById(R.id.remain_money)).getText().toString());
		submit(a, "");
		assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
		// 12.51 exceeds 12.5 by one cent and is refused without opening a dialog.
		submit(a, "12.51");
		assertEquals("提现金额不能大于余额", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		submit(a, "5");
		Host.waitFor(() -> a.isFinishing());
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		synchronized (host.backend.model()) {
			Model m = host.backend.model();
			assertEquals(7.5, m.users.get(Host.PHONE).money, 0);
			Model.Log g = m.moneyLog.get(m.moneyLog.size() - 1);
			// Withdrawing 5 from 12.5 leaves 7.5, logged as CARRY with a minus sign and two
			// decimals.
			assertEquals(Host.PHONE + " CARRY -5.00 7.5", g.account + " " + g.type + " " + g.amount + " " + g.balance);
		}
	}

	@Test
	public void withdrawRefusesZeroButTakesTheWholeBalance() {
		Host.login();
		TXApplyActivity a = withdrawScreen();
		submit(a, "0");
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// The whole balance is accepted, leaving 0.
		submit(a, "12.5");
		Host.waitFor(() -> a.isFinishing());
		synchronized (host.backend.model()) {
			assertEquals(0, host.backend.model().users.get(Host.PHONE).money, 0);
		}
	}

	private TXApplyActivity withdrawScreen() {
		double money;
		synchronized (host.backend.model()) {
			money = host.backend.model().users.get(Host.PHONE).money;
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TXApplyActivity.class).putExtra("money", money);
		// Cleared so that the null-dialog checks see only dialogs this screen opens.
		ShadowDialog.reset();
		return Robolectric.buildActivity(TXApplyActivity.class, i).setup().get();
	}

	private static void submit(Activity a, String amount) {
		((EditText) a.findViewById(R.id.money)).setText(amount);
		// performClick returns true only when a click listener ran.
		assertTrue(a.findViewById(R.id.submit).performClick());
		// The always-true condition just lets Host.waitFor run once before the toast is read.
		Host.waitFor(() -> true);
	}

	private static void log(List<Model.Log> logs, String type, String amount, double balance) {
		Model.Log g = new Model.Log();
		g.id = "T" + type;
		g.account = Host.PHONE;
		g.type = type;
		g.amount = amount;
		g.balance = balance;
		// Stamped now, so this entry is the newest in its log.
		g.time = System.currentTimeMillis();
		logs.add(g);
	}

	private static List<String> rows(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listView);
		Host.waitFor(() -> l.getAdapter().getCount() > 2);
		List<String> r = new ArrayList<String>();
		// Skips the header at 0 and the footer at the end.
		for (int i = 1; i < l.getAdapter().getCount() - 1; i++) {
			View v = l.getAdapter().getView(i, null, l);
			r.add(text(v, R.id.type_name) + " " + text(v, R.id.money) + " " + text(v, R.id.remain_money));
		}
		return r;
	}
}
