/*
 * Exercises MainActivity's home tab and DMDetailActivity against the Host backend: the leaflet
 * list, banner, notice and badge, location upload and city choice, paging with load more and pull
 * to refresh, and grabbing with and without login. Screens are driven by clicks, and Host.waitFor
 * polls until asynchronous answers have changed the views. Row positions start at 1 for the first
 * leaflet, as row 1 is L1's.
 */
package com.bp.customer.core;

import static com.bp.customer.Host.dialogWith;
import static com.bp.customer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.location.LocationActivity;
import com.bp.customer.user.LoginActivity;

import net.sf.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import bpweb.Model;

/** Home tab, leaflet detail and grab; paging of the leaflet list and the header offset of row clicks. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public Host host = new Host();

	/**
	 * Fakes a GPS fix at 106.5,29.5 and a geocoder result naming 重庆; the model's lastLoc must then
	 * read "106.5,29.5", longitude first, and the city view must show the geocoded name.
	 */
	@Test
	public void homeShowsBannerNoticeBadgeLocationGrabsAndChoosesCity() {
		Host.login();
		Application app = RuntimeEnvironment.getApplication();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(106.5);
		loc.setLatitude(29.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		Address city = new Address(Locale.CHINA);
		city.setLocality("重庆");
		shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(city));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// Waits until the list, the banner pager and the badge have all been filled by their
		// answers.
		Host.waitFor(() -> list.getCount() == 6 && pager.getAdapter().getCount() == 2
				&& main.findViewById(R.id.msg_count).getVisibility() == View.VISIBLE);
		Model m = host.backend.model();
		Host.waitFor(() -> { // the location goes up with no answer that shows
			synchronized (m) {
				return !m.users.get(Host.PHONE).lastLoc.isEmpty();
			}
		});
		synchronized (m) {
			assertEquals("106.5,29.5", m.users.get(Host.PHONE).lastLoc);
			assertEquals("系统通知：" + m.notice, text(main, R.id.sys_msg));
		}
		assertEquals("02", text(main, R.id.msg_count));
		assertEquals("重庆", text(main, R.id.city));
		assertEquals("健身房夏季特惠", text(row(list, 2), R.id.title));

		// Grabbing from a row asks for confirmation first; ok starts SendDMActivity for a new task
		// on L1, after which the grabbed leaflet leaves the list (6 rows to 5) and the next one
		// moves up to row 1.
		row(list, 1).findViewById(R.id.textBox).performClick();
		Host.waitFor(() -> dialogWith(R.id.ok) != null);
		assertEquals("川味火锅开业酬宾,是否立马去派单？", text(dialogWith(R.id.ok), R.id.content));
		dialogWith(R.id.ok).findViewById(R.id.ok).performClick();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(SendDMActivity.class.getName(), send.getComponent().getClassName());
		synchronized (m) {
			assertEquals("L1", leafOf(m, send.getStringExtra("id")));
		}
		Host.waitFor(() -> list.getCount() == 5);
		assertEquals("健身房夏季特惠", text(row(list, 1), R.id.title));

		main.findViewById(R.id.city).performClick();
		Intent choose = shadowOf(main).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals("重庆", choose.getStringExtra("cityName"));
		LocationActivity pick = Robolectric.buildActivity(LocationActivity.class, choose).setup().get();
		pick.findViewById(R.id.sh).performClick();
		// Robolectric does not carry a result between separately built activities, so the picker's
		// result code and intent are handed to main by hand.
		shadowOf(main).receiveResult(choose, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("上海", text(main, R.id.city));
	}

	/**
	 * Seeds eight extra open leaflets, X0 newest to X7 oldest by time, with deadlines a day ahead
	 * (86400000 ms); the first page then makes 12 rows, and load more brings 14 with X7 last and
	 * the footer hidden as no records remain.
	 */
	@Test
	public void loadMoreEndsAtRecordsRefreshReloadsAndGrabNeedsLogin() {
		Model m = host.backend.model();
		synchronized (m) {
			for (int i = 0; i < 8; i++) {
				Model.Leaf l = new Model.Leaf();
				l.id = l.name = l.companyName = "X" + i;
				l.grabs = 5;
				l.time = 8 - i;
				l.deadline = System.currentTimeMillis() + 86400000L;
				m.leaves.put(l.id, l);
			}
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		View more = main.findViewById(R.id.loadmore_layout);
		Host.waitFor(() -> list.getCount() == 12);
		assertEquals(View.VISIBLE, more.getVisibility());
		// A load-more click while offline must leave the footer at its prompt text, so the
		// following click can try again.
		host.offline(more::performClick);
		assertEquals("点击加载更多", Host.text(more, R.id.loadmore_text));
		more.performClick();
		Host.waitFor(() -> list.getCount() == 14);
		assertEquals("X7", text(row(list, 12), R.id.title));
		assertEquals(View.GONE, more.getVisibility());

		// Pulling to refresh drops back to the first page of 12 rows and shows the footer again.
		Host.pull(list);
		Host.waitFor(() -> list.getCount() == 12);
		assertEquals(View.VISIBLE, more.getVisibility());

		// With no Host.login() in this test, a grab click sends the user to LoginActivity.
		row(list, 1).findViewById(R.id.textBox).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRowOpensItsDetailWhichGrabsOnce() {
		Host.login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		Host.waitFor(() -> list.getCount() == 6);
		// Position 1 because row 0 is not a leaflet; the intent carries the leaflet as JSON under
		// "data".
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("L1", JSONObject.fromObject(open.getStringExtra("data")).getString("id"));
		DMDetailActivity d = Robolectric.buildActivity(DMDetailActivity.class, open).setup().get();
		Host.waitFor(() -> text(d, R.id.count).equals("5份"));
		assertEquals("川味火锅开业酬宾", text(d, R.id.name));
		assertEquals("老码头火锅", text(d, R.id.company));
		assertEquals("10元", text(d, R.id.money));
		assertEquals("3公里", text(d, R.id.rang));
		assertEquals("美食 旅游", text(d, R.id.hobby));
		assertEquals("不限 18-45岁 不限 不限", text(d, R.id.attr));
		d.findViewById(R.id.get_dm).performClick();
		Host.waitFor(d::isFinishing);
		Intent send = shadowOf(d).getNextStartedActivity();
		assertEquals(SendDMActivity.class.getName(), send.getComponent().getClassName());
		assertEquals("川味火锅开业酬宾", send.getStringExtra("name"));
		Model m = host.backend.model();
		synchronized (m) {
			assertEquals("L1", leafOf(m, send.getStringExtra("id")));
		}

		// A second detail screen built from the same intent refuses the grab with a toast and
		// stays open, since this user already holds a task for L1.
		DMDetailActivity again = Robolectric.buildActivity(DMDetailActivity.class, open).setup().get();
		again.findViewById(R.id.get_dm).performClick();
		Host.waitFor(() -> "您已抢过该单".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	/**
	 * Maps a task id to its leaf id, or null if none matches; callers hold the model's lock.
	 */
	private static String leafOf(Model m, String task) {
		for (Model.Task t : m.tasks)
			if (t.id.equals(task))
				return t.leafId;
		return null;
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading an on-screen child, so rows off
	 * screen can be checked too.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
