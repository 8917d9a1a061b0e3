/*
 * Drives the leaflet distribution screens under Robolectric against the backend the Host rule
 * provides, checking both what the screens show and what the backend's model records. Each test
 * logs in and grabs a leaf, or starts a screen directly by intent, then clicks through
 * SendDMActivity and the four way screens, calling settle() after clicks that send requests so
 * answers land before assertions. Every read or write of host.backend.model() happens inside a
 * synchronized block on the model; holding that lock also stalls the backend's answers, which one
 * test uses on purpose.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.bp.customer.Host;
import com.bp.customer.R;
import com.bp.customer.base.CommonWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bpweb.Model;

/** A grabbed task is distributed by the system, to friends, to friends of friends and with privilege points. */
@RunWith(RobolectricTestRunner.class)
public class DistributeTest {
	@Rule
	public Host host = new Host();

	/**
	 * Walks one L4 task through all four ways until it completes, checking the split 3 system + 1
	 * friend + 1 second-degree friend + 5 points = 10, and that spending the 5 points takes the
	 * user from 20 down to 15.
	 */
	@Test
	public void fourWaysCompleteTheTask() {
		Host.login();
		String id = grab("L4");
		ActivityController<SendDMActivity> dm = Robolectric.buildActivity(SendDMActivity.class,
				new Intent().putExtra("id", id).putExtra("name", "新店开张全场八折")).setup();
		settle();
		SendDMActivity a = dm.get();
		assertTrue(text(a, R.id.text).endsWith("在平台内为您找到3人进行传单派发"));
		assertEquals(3, ((GridView) a.findViewById(R.id.gridView)).getAdapter().getCount());
		a.findViewById(R.id.select_auto_friend).performClick();
		Activity auto = open(a, AutoFriendActivity.class);
		assertEquals("系统将为你把传单派发给3位用户", text(auto, R.id.text));
		auto.findViewById(R.id.complete).performClick();
		settle();
		assertTrue(auto.isFinishing());
		// The pause/resume cycle followed by settle() lets SendDMActivity pick up the 3 system
		// sends, which the next click on the system way then reports instead of offering them
		// again.
		dm.pause().resume();
		settle();
		a.findViewById(R.id.select_auto_friend).performClick();
		assertEquals("系统已经为你完成了3个派单", text(open(a, AutoFriendActivity.class), R.id.text));
		a.findViewById(R.id.select_friend).performClick();
		// The friend screen gets what is left of the 10: 10 - 3 system sends = 7.
		assertEquals(7, shadowOf(a).peekNextStartedActivity().getIntExtra("remainCount", 0));
		Activity friend = open(a, SendFriendActivity.class);
		assertEquals("系统找到1位符合要求的好友", text(friend, R.id.text));
		// The friend list opens with every friend picked, so this first select_all clears the pick
		// and completing shows the toast asking for a choice; the second select_all picks the
		// single friend again.
		friend.findViewById(R.id.select_all).performClick();
		friend.findViewById(R.id.complete).performClick();
		assertEquals("请选择要派发的好友", ShadowToast.getTextOfLatestToast());
		friend.findViewById(R.id.select_all).performClick();
		friend.findViewById(R.id.complete).performClick();
		settle();
		assertEquals("选择派发1人，已成功派发1人", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		a.findViewById(R.id.select_second_friend).performClick();
		open(a, SecondFriendActivity.class).findViewById(R.id.complete).performClick();
		settle();
		dm.pause().resume();
		settle();
		assertEquals("1人", text(a, R.id.tv_friend));
		assertEquals("1人", text(a, R.id.tv_second_friend));
		a.findViewById(R.id.select_point).performClick();
		Activity special = open(a, SpecialActivity.class);
		// Points needed are what remains of the task: 10 - 3 - 1 - 1 = 5, against 20 held.
		assertEquals("您当前共有20积分，完成本次任务还需要5积分", text(special, R.id.text));
		special.findViewById(R.id.right_box).performClick();
		assertEquals("file:///android_asset/html/PrivilegeRule.html",
				started(special, CommonWebViewActivity.class).getStringExtra("url"));
		special.findViewById(R.id.complete).performClick();
		settle();
		started(special, SendCompleteActivity.class);
		synchronized (host.backend.model()) {
			Model.Task t = task(id);
			assertEquals("3 1 1 5 10 true", t.sysPai + " " + t.friend + " " + t.secondFri + " " + t.integPai + " "
					+ t.amount + " " + t.complete);
			Model.User u = host.backend.model().users.get(Host.PHONE);
			assertEquals(32.5, u.money, 0.001);
			assertEquals(15, u.integral);
		}
	}

	/**
	 * Holding the model's lock while the screen starts keeps the task's answer from arriving, so a
	 * click on the system way must start nothing until the task has loaded.
	 */
	@Test
	public void systemWayWaitsForTheTaskToArrive() {
		Host.login();
		Intent in = new Intent().putExtra("id", grab("L4")).putExtra("name", "传单");
		synchronized (host.backend.model()) { // the task's answer waits
			Activity a = Robolectric.buildActivity(SendDMActivity.class, in).setup().get();
			a.findViewById(R.id.select_auto_friend).performClick();
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	/**
	 * Adds a friend whose account, 3800000002, is contained in 13800000002; unpicking that friend
	 * in grid row 1 must keep 13800000002 in the list sent, so unpicking has to compare whole
	 * accounts.
	 */
	@Test
	public void unpickingAFriendLeavesOneWhoseAccountHoldsTheSameDigits() {
		synchronized (host.backend.model()) {
			Model.User u = new Model.User();
			u.account = "3800000002";
			u.nickName = "钱十";
			host.backend.model().users.put(u.account, u);
			friends(Host.PHONE, u.account);
		}
		Host.login();
		String id = grab("L1");
		Activity a = friendScreen(SendFriendActivity.class, id, 5);
		GridView grid = (GridView) a.findViewById(R.id.gridView);
		assertEquals("钱十", text(grid.getChildAt(1), R.id.nickName));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		a.findViewById(R.id.complete).performClick();
		settle();
		synchronized (host.backend.model()) {
			assertEquals("[13800000002]", task(id).given.toString());
		}
	}

	/**
	 * Both leaves get amount 2, and capped starts each screen with remainCount 2 while three
	 * people are picked, so confirming sends only to the first two in the list's default order.
	 */
	@Test
	public void moreChosenThanRemainAreSentToTheRemainingOnly() {
		synchronized (host.backend.model()) {
			friends(Host.PHONE, "13800000005", Host.PHONE, "13800000006", "13800000002", "13800000004",
					"13800000002", "13800000007");
			host.backend.model().leaves.get("L1").amount = 2;
			host.backend.model().leaves.get("L2").amount = 2;
		}
		Host.login();
		capped(SendFriendActivity.class, grab("L1"), "[13800000002, 13800000005]");
		capped(SecondFriendActivity.class, grab("L2"), "[13800000003, 13800000004]");
	}

	/**
	 * Cancel on the over-choice dialog just closes it; a second complete followed by ok sends to
	 * two people, starts SendCompleteActivity and leaves the task complete with exactly the
	 * expected given list.
	 */
	private void capped(Class<? extends Activity> screen, String id, String given) {
		Activity a = friendScreen(screen, id, 2);
		a.findViewById(R.id.complete).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您选择了3个好友，但您离完成任务只需要2个好友，系统将按默认顺序将传单发送给2名好友，是否继续？", text(d, R.id.content));
		d.findViewById(R.id.cancel).performClick();
		settle();
		assertFalse(d.isShowing());
		a.findViewById(R.id.complete).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.ok).performClick();
		settle();
		started(a, SendCompleteActivity.class);
		synchronized (host.backend.model()) {
			assertEquals(given, task(id).given.toString());
			assertTrue(task(id).complete);
		}
	}

	/**
	 * The point count starts at the smaller of points held and points needed: against the
	 * 30-amount L4 it shows the 20 held, for L1 it shows the 5 needed; add is refused at either
	 * bound with a toast, and sub lowers the count by one.
	 */
	@Test
	public void privilegePointsAreBoundedByPointsHeldAndNeeded() {
		synchronized (host.backend.model()) {
			host.backend.model().leaves.get("L4").amount = 30;
		}
		Host.login();
		Activity a = special(grab("L4"));
		assertEquals("20", text(a, R.id.point));
		a.findViewById(R.id.add).performClick();
		assertEquals("您当前只拥有20积分", ShadowToast.getTextOfLatestToast());
		String id = grab("L1");
		a = special(id);
		assertEquals("5", text(a, R.id.point));
		a.findViewById(R.id.add).performClick();
		assertEquals("积分已经足够", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.sub).performClick();
		assertEquals("4", text(a, R.id.point));
		// Spending 4 records integPai 4 and leaves 20 - 4 = 16 points.
		a.findViewById(R.id.complete).performClick();
		settle();
		assertTrue(a.isFinishing());
		synchronized (host.backend.model()) {
			assertEquals(4, task(id).integPai);
			assertEquals(16, host.backend.model().users.get(Host.PHONE).integral);
			// With no points left, reopening the screen for the same task hides the complete
			// button.
			host.backend.model().users.get(Host.PHONE).integral = 0;
		}
		assertEquals(View.GONE, special(id).findViewById(R.id.complete).getVisibility());
	}

	/**
	 * Picked rows show a tick; clicking row 0 must hide it after settle(), and that friend is left
	 * out of the send, leaving only 13800000004, the target of the relation added from
	 * 13800000002.
	 */
	@Test
	public void secondDegreePickRedrawsTheTick() {
		synchronized (host.backend.model()) {
			friends("13800000002", "13800000004");
		}
		Host.login();
		String id = grab("L1");
		Activity a = friendScreen(SecondFriendActivity.class, id, 5);
		GridView grid = (GridView) a.findViewById(R.id.gridView);
		View tick = grid.getChildAt(0).findViewById(R.id.select_icon);
		assertEquals(View.VISIBLE, tick.getVisibility());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		settle();
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.select_icon).getVisibility());
		a.findViewById(R.id.complete).performClick();
		settle();
		assertEquals("选择派发1人，已成功派发1人", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		synchronized (host.backend.model()) {
			assertEquals("[13800000004]", task(id).given.toString());
		}
	}

	/**
	 * Starts a friend-type screen with the task id, a name and remainCount, then calls settle() so
	 * the list has arrived before the caller reads the grid.
	 */
	private static Activity friendScreen(Class<? extends Activity> screen, String id, int remain) {
		Activity a = Robolectric.buildActivity(screen,
				new Intent().putExtra("id", id).putExtra("name", "传单").putExtra("remainCount", remain)).setup().get();
		settle();
		return a;
	}

		private Activity special(String id) {
		Activity a = Robolectric.buildActivity(SpecialActivity.class,
				new Intent().putExtra("id", id).putExtra("name", "传单")).setup().get();
		settle();
		return a;
	}

	/**
	 * Linear search of the model's tasks by id, returning null when none matches; callers hold the
	 * model's lock.
	 */
	private Model.Task task(String id) {
		for (Model.Task t : host.backend.model().tasks)
			if (t.id.equals(id))
				return t;
		return null;
	}

	/**
	 * Takes accounts as from/to pairs and adds an agreed relation for each, with id "R" plus the
	 * target, so ("13800000002", "13800000004") gives R13800000004; an odd argument count throws
	 * ArrayIndexOutOfBoundsException at the last pair.
	 */
	private void friends(String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			Model.Relation r = new Model.Relation();
			r.id = "R" + pairs[i + 1];
			r.from = pairs[i];
			r.to = pairs[i + 1];
			r.type = "AGREE";
			host.backend.model().relations.add(r);
		}
	}
}
