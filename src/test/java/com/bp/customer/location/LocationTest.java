/*
 * Tests LocationActivity's city picker over the list CityUtil loads: grouped rows with letter
 * headers, jumping by letter, filtering by characters or pinyin, and returning a choice with
 * result code 1003 and the extra cityName. open() loads the list and waits for the adapter; one
 * test holds the load back instead, to check input given before the list arrives.
 */
package com.bp.customer.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.R;
import com.bp.customer.thred.GetCityListTask;
import com.bp.customer.util.CityUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choose a city: grouped list, letter index, search by Chinese and pinyin, hot cities. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@Rule
	public Host host = new Host();

	@Test
	public void groupedListLetterIndexSearchAndPick() {
		LocationActivity a = open();
		ListView list = (ListView) a.findViewById(R.id.city_list);
		ListView groups = (ListView) a.findViewById(R.id.city_group_list);
		assertEquals("当前城市：成都", text(a.findViewById(R.id.now_city)));
		// The full list has 192 rows; a header shows only on a group's first row, so row 1 hides
		// it and row 4, first under B, shows it.
		assertEquals(192, list.getCount());
		View first = row(list, 0), second = row(list, 1), fifth = row(list, 4);
		assertEquals("安庆", text(first.findViewById(R.id.city_name)));
		assertEquals("A", text(first.findViewById(R.id.city_group)));
		assertEquals(View.GONE, second.findViewById(R.id.city_group).getVisibility());
		assertEquals("B", text(fifth.findViewById(R.id.city_group)));
		assertEquals(View.VISIBLE, fifth.findViewById(R.id.city_group).getVisibility());

		// Group index 17 must scroll the list so 三明 is the first visible child; the main looper is
		// idled so the scroll runs before the check.
		row(groups, 17).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("三明", text(list.getChildAt(0).findViewById(R.id.city_name)));

		TextView search = (TextView) a.findViewById(R.id.search);
		search.setText("城");
		// A search hides the group index and hot cities; pinyin "cheng" also matches 承德 and 成都,
		// mixing pinyin with characters matches nothing, and clearing restores all 192 rows and
		// the index.
		assertEquals("聊城 盐城 运城", names(list));
		assertEquals(View.GONE, groups.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.hot_city).getVisibility());
		search.setText("cheng");
		assertEquals("承德 成都 聊城 盐城 运城", names(list));
		search.setText("cheng都");
		assertEquals(0, list.getCount());
		search.setText("");
		assertEquals(192, list.getCount());
		assertEquals(View.VISIBLE, groups.getVisibility());

		search.setText("盐");
		row(list, 0).findViewById(R.id.city_name).performClick();
		assertTrue(a.isFinishing());
		assertEquals(1003, shadowOf(a).getResultCode());
		assertEquals("盐城", shadowOf(a).getResultIntent().getStringExtra("cityName"));
	}

	@Test
	public void letterAndSearchBeforeTheListLoadsWaitForIt() {
		// Installs an unexecuted GetCityListTask before the screen starts, so the letter click and
		// the search happen while no list exists; executing it afterwards must still apply the
		// pending search.
		CityUtil.task = new GetCityListTask(RuntimeEnvironment.getApplication(), false);
		LocationActivity a = Robolectric.buildActivity(LocationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("cityName", "成都"))
				.setup().get();
		ListView list = (ListView) a.findViewById(R.id.city_list);
		row((ListView) a.findViewById(R.id.city_group_list), 17).performClick();
		((TextView) a.findViewById(R.id.search)).setText("城");
		CityUtil.task.execute();
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals("聊城 盐城 运城", names(list));
	}

	@Test
	public void hotCitiesReturnTheirName() {
		// Parallel arrays: each hot-city view and the name it must return.
		String[] names = { "成都", "重庆", "北京", "深圳", "广州", "杭州", "武汉", "上海" };
		int[] ids = { R.id.cd, R.id.cq, R.id.bj, R.id.sz, R.id.gz, R.id.hz, R.id.wh, R.id.sh };
		for (int i = 0; i < ids.length; i++) {
			LocationActivity a = open();
			a.findViewById(ids[i]).performClick();
			assertTrue(a.isFinishing());
			assertEquals(1003, shadowOf(a).getResultCode());
			assertEquals(names[i], shadowOf(a).getResultIntent().getStringExtra("cityName"));
		}
	}

	/**
	 * Loads the city list and starts the picker with 成都 as the current city, waiting until the
	 * list has an adapter.
	 */
	private static LocationActivity open() {
		CityUtil.loadCityList(RuntimeEnvironment.getApplication(), false);
		LocationActivity a = Robolectric.buildActivity(LocationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("cityName", "成都"))
				.setup().get();
		ListView list = (ListView) a.findViewById(R.id.city_list);
		Host.waitFor(() -> list.getAdapter() != null);
		return a;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Joins the names of all adapter rows with single spaces, built through getView so rows off
	 * screen count too.
	 */
	private static String names(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			s.append(i > 0 ? " " : "").append(text(row(list, i).findViewById(R.id.city_name)));
		return s.toString();
	}
}
