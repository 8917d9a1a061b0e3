/*
 * Covers the ongoing-tasks page of MainActivity and the history screen: which tasks each lists,
 * what their rows and detail screens show, the extras each of the four way screens receives, and
 * retrying a page that failed to load. Tests seed tasks in the backend model under its lock, start
 * MainActivity, and reach the tasks page through tasksTab.
 */
package com.bp.customer.core;

import static com.bp.customer.Host.grab;
import static com.bp.customer.Host.open;
import static com.bp.customer.Host.settle;
import static com.bp.customer.Host.started;
import static com.bp.customer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;

import net.sf.json.JSONArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bpweb.Model;

/** The ongoing tasks tab opens a task's detail and its four ways; history opens a finished task's detail. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	@Rule
	public Host host = new Host();

	/**
	 * Grabs four leaves, then completes the L3 task by points (integPai = amount = total) and sets
	 * L4's deadline to zero; the ongoing list then shows L1 in row 1 above L2 in row 2, and the
	 * completed L3 task turns up in history.
	 */
	@Test
	public void ongoingTasksToDetailAndHistoryToDetail() {
		Host.login();
		String gym = grab("L2");
		grab("L1");
		String english = grab("L3");
		grab("L4");
		synchronized (host.backend.model()) {
			for (Model.Task t : host.backend.model().tasks)
				if (t.id.equals(english)) {
					t.integPai = t.amount = t.total;
					t.complete = true;
					t.done = System.currentTimeMillis();
				}
			host.backend.model().leaves.get("L4").deadline = 0;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View page = tasksTab(main);
		ListView list = (ListView) page.findViewById(R.id.listView);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("健身房夏季特惠", text(row, R.id.title));
		assertEquals("6份剩余", text(row, R.id.count));
		assertEquals("川味火锅开业酬宾", text(list.getAdapter().getView(1, null, list), R.id.title));
		list.performItemClick(row, 2, 1);
		Intent toDetail = started(main, SendDetailActivity.class);
		synchronized (host.backend.model()) { // the detail's answer waits
			Activity early = Robolectric.buildActivity(SendDetailActivity.class, toDetail).setup().get();
			early.findViewById(R.id.tr_auto_friend).performClick();
			assertNull(shadowOf(early).getNextStartedActivity());
		}
		Activity detail = Robolectric.buildActivity(SendDetailActivity.class, toDetail).setup().get();
		settle();
		assertEquals("0人", text(detail, R.id.tv_auto_friend));
		// Parallel arrays: each way's row on the detail screen and the screen its click must
		// start.
		int[] ways = { R.id.tr_auto_friend, R.id.tr_friend, R.id.tr_second_friend, R.id.tr_special };
		Class<?>[] screens = { AutoFriendActivity.class, SendFriendActivity.class, SecondFriendActivity.class,
				SpecialActivity.class };
		for (int i = 0; i < 4; i++) {
			detail.findViewById(ways[i]).performClick();
			Intent in = started(detail, screens[i]);
			// The friend and second-friend screens get remainCount 6, the gym task's remaining
			// count; the other two read as 0 through getIntExtra's default.
			assertEquals(gym + " 健身房夏季特惠 " + (i == 1 || i == 2 ? 6 : 0),
					in.getStringExtra("id") + " " + in.getStringExtra("name") + " " + in.getIntExtra("remainCount", 0));
			if (i == 0) {
				// The system way is started as not yet committed, with the leaflet's three images
				// as a JSON array.
				assertFalse(in.getBooleanExtra("isCommited", true));
				assertEquals(3, JSONArray.fromObject(in.getStringExtra("imgs")).size());
			}
		}
		page.findViewById(R.id.right_box).performClick();
		Activity history = open(main, SendHistoryActivity.class);
		list = (ListView) history.findViewById(R.id.listView);
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.time).getVisibility());
		row = list.getAdapter().getView(2, null, list);
		assertEquals("少儿英语免费试听", text(row, R.id.name));
		assertEquals("派单份数：8", text(row, R.id.count));
		list.performItemClick(row, 2, 1);
		Activity done = open(history, HistoryDetailActivity.class);
		// The points spent equal the task's total of 8, shown as "8分".
		assertEquals("任务已完成", text(done, R.id.count));
		assertEquals("8分", text(done, R.id.tv_special));
		assertEquals("16元任务奖励", text(done, R.id.money));
	}

	@Test
	public void failedPageOfOngoingAndHistoryIsAskedAgain() {
		Host.login();
		synchronized (host.backend.model()) {
			// Eleven tasks overflow the first page: it yields 12 rows, and a successful load more,
			// even after a failed one, brings 13.
			for (int i = 0; i < 11; i++) {
				Model.Task t = new Model.Task();
				t.id = "T" + i;
				t.leafId = "L1";
				t.account = Host.PHONE;
				t.total = 10;
				t.time = i;
				host.backend.model().tasks.add(t);
			}
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View page = tasksTab(main);
		ListView list = (ListView) page.findViewById(R.id.listView);
		moreAfterFailure(list);
		synchronized (host.backend.model()) {
			for (Model.Task t : host.backend.model().tasks)
				t.complete = true;
		}
		page.findViewById(R.id.right_box).performClick();
		moreAfterFailure((ListView) open(main, SendHistoryActivity.class).findViewById(R.id.listView));
	}

	/**
	 * Settles pending answers, switches to the tasks menu and returns the view of the pager's
	 * fragment at index 1.
	 */
	private static View tasksTab(MainActivity main) {
		settle();
		main.findViewById(R.id.menu_send).performClick();
		return ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(1)
				.getView();
	}

	/**
	 * Expects the first page of 12 rows, makes one load-more click fail offline, then checks that
	 * the next click still fetches the remaining row.
	 */
	private void moreAfterFailure(ListView list) {
		assertEquals(12, list.getCount());
		View more = list.findViewById(R.id.loadmore_layout);
		host.offline(more::performClick);
		more.performClick();
		Host.waitFor(() -> list.getCount() == 13);
	}
}
