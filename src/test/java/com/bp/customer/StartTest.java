/*
 * Drives MainActivity in Robolectric against the Host backend. The first test seeds stored
 * credentials and waits for three background results together: login, city loading and the update
 * dialog, whose order is not fixed. The second checks that only the home tab opens without login.
 * It also checks that a destroyed activity leaves the application's private activityList. The
 * third revokes the session on the backend and holds the backend's model lock while MainActivity
 * starts, so the tabs can be checked before any answer arrives.
 */
package com.bp.customer;

import static com.bp.customer.Host.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.bp.customer.base.BPApplication;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.util.CityUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** The launcher opens the four tabs, logs the stored account in again, checks for an update, loads the cities. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public Host host = new Host();

	@Test
	public void startLogsInAgainChecksUpdateAndLoadsCities() {
		BPApplication app = BPApplication.getInstance();
		app.setPhone(Host.PHONE);
		app.setPassword(Host.PASSWORD);
		host.backend.offerVersion(2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor(() -> app.isLogined() && CityUtil.task.loaded && dialogWith(R.id.no_update) != null);
		assertEquals(host.backend.token(Host.PHONE), app.getToken());
		// The backup flag bit must be clear; the mask gives 0 only in that case.
		assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP); // the stored password stays
		assertTrue(CityUtil.allCity.size() > 100);
		assertTrue(((TextView) dialogWith(R.id.no_update).findViewById(R.id.version)).getText().toString().startsWith("版本："));
		for (int id : new int[] { R.id.menu_home, R.id.menu_send, R.id.menu_ad, R.id.menu_user })
			assertTrue(main.findViewById(id).isShown());
		assertTrue(main.findViewById(R.id.menu_home).isSelected());
	}

	@Test
	public void homeTabNeedsNoLoginTheOthersDoAndClosedScreensAreLetGo() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.menu_home).performClick();
		// getNextStartedActivity takes the next start off the queue, so null here means the home
		// click started nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.menu_ad).performClick();
		Host.started(main, LoginActivity.class);
		// activityList is private, so the test reads it by reflection; renaming the field breaks
		// this lookup.
		Field list = BPApplication.class.getDeclaredField("activityList");
		list.setAccessible(true);
		assertTrue(((List<?>) list.get(BPApplication.getInstance())).contains(main));
		c.pause().stop().destroy();
		assertFalse(((List<?>) list.get(BPApplication.getInstance())).contains(main));
	}

	@Test
	public void expiredStoredSessionLogsInAgainBeforeTheTabsAsk() {
		BPApplication app = BPApplication.getInstance();
		Host.login();
		// Makes a request with the fresh token before that token is revoked below.
		Host.grab("L2");
		String old = app.getToken();
		// the session timed out on the stand-in; the app still holds its phone and password
		synchronized (host.backend.model()) {
			host.backend.model().tokens.remove(old);
			host.backend.model().live.remove(Host.PHONE);
		}
		// Only the stored phone and password remain, so MainActivity has to log in by itself.
		app.setLogined(false);
		MainActivity main;
		ViewPager pager;
		// the stand-in answers nothing while its model is held, so the login answer waits
		synchronized (host.backend.model()) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			pager = (ViewPager) main.findViewById(R.id.viewpager);
			// A null adapter shows that the tabs wait for the login answer instead of asking with
			// the revoked token.
			assertNull(pager.getAdapter());
		}
		Host.waitFor(() -> app.isLogined() && pager.getAdapter() != null);
		Host.settle();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(host.backend.token(Host.PHONE), app.getToken());
		assertFalse(old.equals(app.getToken()));
		ListView list = (ListView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getView()
				.findViewById(R.id.listView);
		// List position 1 is the first row after the header.
		assertEquals("健身房夏季特惠", Host.text(list.getAdapter().getView(1, null, list), R.id.title));
	}
}
