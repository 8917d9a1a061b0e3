/*
 * Robolectric tests of the message list and detail screens against the Host backend. They seed
 * older messages, drive paging, selection and deletion, and check both the rows and the message
 * records in the model. The list's adapter puts a header at position 0 and a footer at the end, so
 * row shifts by one and count subtracts two. open seeds messages, logs in and waits for the first
 * page.
 */
package com.bp.customer.user;

import static com.bp.customer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.rlist.RListView;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import bpweb.Model;

/** Message list, paging, multi-select delete; detail read, delete and the return from a push. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	@Rule
	public Host host = new Host();

	@Test
	public void listPagesAndDeletesSelectedRows() {
		MessageListActivity a = open(10);
		RListView lv = a.findViewById(R.id.listView);
		assertEquals("奖金到账通知", text(row(lv, 0), R.id.title));
		// Loading more fetches the last two messages, ending with the oldest seeded one at row 11.
		more(lv);
		assertEquals("旧消息10", text(row(lv, 11), R.id.title));
		// The right title button enters edit mode and shows each row's radio.
		a.findViewById(R.id.right_box).performClick();
		assertEquals(View.VISIBLE, radio(lv, 0).getVisibility());
		a.findViewById(R.id.delete).performClick();
		assertEquals("请选择要删除的消息", ShadowToast.getTextOfLatestToast());
		// Item positions count the header, so 1 and 12 select rows 0 and 11.
		lv.performItemClick(null, 1, 1);
		lv.performItemClick(null, 12, 12);
		assertTrue(radio(lv, 0).isSelected() && radio(lv, 11).isSelected() && !radio(lv, 1).isSelected());
		a.findViewById(R.id.delete).performClick();
		// Deleting leaves edit mode, hiding the delete bar, and removes both rows from the list
		// and from the backend.
		Host.waitFor(() -> a.findViewById(R.id.delete).getVisibility() == View.GONE && count(lv) == 10);
		assertEquals("欢迎加入", text(row(lv, 0), R.id.title));
		List<String> left = titles(false);
		assertTrue(left.size() == 10 && !left.contains("奖金到账通知") && !left.contains("旧消息10"));
	}

	@Test
	public void detailMarksReadDeletesAndReturnsHomeFromPush() {
		MessageListActivity a = open(0);
		RListView lv = a.findViewById(R.id.listView);
		lv.performItemClick(null, 1, 1);
		MessageDetailActivity d = Robolectric.buildActivity(MessageDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("奖金到账通知", text(d.getWindow().getDecorView(), R.id.head_title));
		assertTrue(text(d.getWindow().getDecorView(), R.id.content).startsWith("您的派单任务已完成"));
		// Opening the detail marks the message read, leaving one unread.
		Host.waitFor(() -> titles(true).size() == 1);
		d.findViewById(R.id.right_box).performClick();
		// Deleting from the detail screen finishes it.
		Host.waitFor(d::isFinishing);
		assertEquals("[欢迎加入]", titles(false).toString());
		lv.performItemClick(null, 2, 2);
		// The list passes the message in a data extra; here that extra is replayed as a push's
		// custom content to exercise the push path.
		Intent push = new Intent(a, MessageDetailActivity.class).putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT,
				shadowOf(a).getNextStartedActivity().getStringExtra("data"));
		MessageDetailActivity p = Robolectric.buildActivity(MessageDetailActivity.class, push).setup().get();
		assertEquals("欢迎加入", text(p.getWindow().getDecorView(), R.id.head_title));
		Host.waitFor(() -> titles(true).isEmpty());
		// Returning from a detail opened by a push starts the main screen with
		// FLAG_ACTIVITY_CLEAR_TASK.
		p.findViewById(R.id.return_btn).performClick();
		Intent home = shadowOf(p).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void pagingStopsAtRecordsAndSelectAllTakesEveryLoadedRow() {
		MessageListActivity a = open(10);
		RListView lv = a.findViewById(R.id.listView);
		// A load-more click made offline fails, but the footer stays visible and the next load
		// succeeds.
		host.offline(lv.findViewById(R.id.loadmore_layout)::performClick);
		View foot = more(lv);
		// Once all twelve records have loaded, the footer hides because nothing remains.
		assertEquals(View.GONE, foot.getVisibility());
		a.findViewById(R.id.right_box).performClick();
		// In edit mode the left title offers select all; clicking back selects every loaded row.
		assertEquals("全选", text(a.getWindow().getDecorView(), R.id.left_title));
		a.findViewById(R.id.back).performClick();
		for (int i = 0; i < 12; i++)
			assertTrue(radio(lv, i).isSelected());
		a.findViewById(R.id.delete).performClick();
		Host.waitFor(() -> titles(false).isEmpty() && count(lv) == 0);
	}

	private MessageListActivity open(int old) {
		synchronized (host.backend.model()) {
			// Old message i is dated i+1 days back, so old1 is the newest of them and old10 is 11
			// days old.
			for (int i = 1; i <= old; i++) {
				Model.Msg m = new Model.Msg();
				m.id = "old" + i;
				m.account = Host.PHONE;
				m.title = "旧消息" + i;
				m.content = "内容" + i;
				m.time = System.currentTimeMillis() - (i + 1) * 86400000L;
				host.backend.model().msgs.add(m);
			}
		}
		Host.login();
		MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		RListView lv = a.findViewById(R.id.listView);
		// Two messages exist before seeding and a page holds ten, so the first load shows min(10,
		// old+2) rows.
		Host.waitFor(() -> count(lv) == Math.min(10, old + 2));
		return a;
	}

	private static View more(RListView lv) {
		// The footer is inside the adapter's last view and must be visible before it is clicked.
		View foot = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.loadmore_layout);
		assertEquals(View.VISIBLE, foot.getVisibility());
		foot.performClick();
		Host.waitFor(() -> count(lv) == 12);
		return foot;
	}

	/**
	 * Titles of undeleted messages, limited to those with status NORMAL when unread is true.
	 */
	private List<String> titles(boolean unread) {
		synchronized (host.backend.model()) {
			return host.backend.model().msgs.stream().filter(m -> !m.deleted && (!unread || "NORMAL".equals(m.status)))
					.map(m -> m.title).collect(Collectors.toList());
		}
	}

	/**
	 * Leaves out the header and footer views.
	 */
	private static int count(RListView lv) {
		return lv.getAdapter().getCount() - 2;
	}

	private static View row(RListView lv, int i) {
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	private static View radio(RListView lv, int i) {
		return row(lv, i).findViewById(R.id.radioBtn);
	}
}
