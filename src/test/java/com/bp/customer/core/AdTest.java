/*
 * Tests the ads tab and DMReadActivity against the Host backend, and reads or edits the backend's
 * model only under its lock. The helpers log in before each screen and find the ad list as the one
 * XListView among the pager's children. They choose filters from the popup that right_box opens.
 * Each data row is rendered as its two texts, plus $ when the money view shows and 券 when the
 * coupon view shows. read opens an ad from a JSON row built from the account's look for that leaf,
 * then clears toasts so later assertions see only new ones.
 */
package com.bp.customer.core;

import static com.bp.customer.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bp.customer.Host;
import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.widgets.plalistview.XListView;

import net.sf.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import bpweb.Model;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** The ads tab and its filter; reading an ad: pages, collect, claim, coupon, share. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
	@Rule
	public Host host = new Host();

	@Test
	public void adsTabFiltersRowsAndOpensOnlyValidAds() {
		MainActivity main = main();
		ListView list = adList(main);
		assertEquals("[春季新品发布@李四$券, 健身房夏季特惠@孙七$, 周年庆典活动@李四]", rows(list));
		filter(list, R.id.collect);
		assertEquals("[春季新品发布@李四$券]", rows(list));
		filter(list, R.id.read);
		assertEquals("[周年庆典活动@李四]", rows(list));
		filter(list, R.id.no_read);
		assertEquals("[春季新品发布@李四$券, 健身房夏季特惠@孙七$]", rows(list));
		filter(list, R.id.all);
		// Position 3 is the third row after the header: clicking it gives a toast and starts
		// nothing. Position 1 opens the reader with the L5 look's id in its data extra.
		list.performItemClick(null, 3, 3);
		assertEquals("该广告已下架", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DMReadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(look("L5").id, JSONObject.fromObject(next.getStringExtra("data")).getString("id"));
	}

	@Test
	public void filterStaysForRefreshAndLoadMore() {
		synchronized (host.backend.model()) {
			// Adds ten more read looks for this account, with sequence numbers 100 to 109.
			for (int i = 0; i < 10; i++) {
				Model.Look k = new Model.Look();
				k.id = "X" + i;
				k.seq = 100 + i;
				k.leafId = "L1";
				k.account = Host.PHONE;
				k.paiName = "李四";
				k.read = true;
				host.backend.model().looks.add(k);
			}
		}
		ListView list = adList(main());
		filter(list, R.id.read);
		// The failed refresh must return the header to its pull prompt while the filter stays set.
		host.offline(() -> Host.pull(list));
		assertEquals("下拉刷新", Host.text(list, R.id.pull_to_refresh_text));
		Host.pull(list);
		settle();
		// Counts include the header and footer, so 12 means ten of the eleven read rows (one
		// seeded plus ten added). Load more brings the eleventh, making 13, and the footer then
		// hides.
		assertEquals(12, list.getCount());
		assertTrue(rows(list).startsWith("[周年庆典活动@李四, 川味火锅开业酬宾@李四$券"));
		View more = list.findViewById(R.id.loadmore_layout);
		host.offline(more::performClick);
		assertEquals("点击加载更多", Host.text(more, R.id.loadmore_text));
		more.performClick();
		settle();
		assertEquals(13, list.getCount());
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void readingAdPagesCollectsClaimsAfterLastPageAndUsesCoupon() {
		DMReadActivity a = read("L5");
		ViewPager pager = a.findViewById(R.id.phote_view);
		assertEquals(3, pager.getAdapter().getCount());
		a.findViewById(R.id.collect).performClick();
		// L5 starts collected, so the first click clears liked and the second sets it again.
		Host.waitFor(() -> !look("L5").liked);
		a.findViewById(R.id.collect).performClick();
		Host.waitFor(() -> look("L5").liked);
		// Jumping to the last of the three pages unlocks the claim.
		pager.setCurrentItem(2, false);
		TextView claim = a.findViewById(R.id.get_money);
		assertEquals("奖金领取(1.5元)", claim.getText().toString());
		claim.performClick();
		Host.waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
		// Checks the account, log type, amount and new balance of the last money log entry.
		assertEquals("13800000001 LOOK_OK +1.50 14.0", lastLog());
		View slider = a.findViewById(R.id.slid_img);
		assertTrue(slider.isShown());
		// A tap: down and up at the same point, 10 ms apart.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 10, 0));
		long until = System.currentTimeMillis() + 1000;
		// Keeps the looper running for a second so that any coupon request would have time to
		// reach the backend.
		Host.waitFor(() -> System.currentTimeMillis() > until);
		assertFalse(look("L5").cardUsed);
		// A drag from x 0 to 300 over 40 ms uses the coupon.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0, 0 }, { MotionEvent.ACTION_MOVE, 20, 150 },
				{ MotionEvent.ACTION_UP, 40, 300 } })
			slider.dispatchTouchEvent(MotionEvent.obtain(0, e[1], e[0], e[2], 10, 0));
		Host.waitFor(() -> "使用优惠劵成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(look("L5").cardUsed);
	}

	@Test
	public void singleImageAdIsClaimedAtOnce() {
		TextView claim = read("L2").findViewById(R.id.get_money);
		assertEquals("奖金领取(0.5元)", claim.getText().toString());
		claim.performClick();
		Host.waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(claim.isShown());
		assertEquals("13800000001 LOOK_OK +0.50 13.0", lastLog());
	}

	@Test
	public void claimGateRefusesBeforeLastPage() {
		DMReadActivity a = read("L5");
		ViewPager pager = a.findViewById(R.id.phote_view);
		TextView claim = a.findViewById(R.id.get_money);
		// Pages 0 and 1 come before the last page; each click there only changes the button text
		// to its prompt.
		for (int page = 0; page < 2; page++) {
			pager.setCurrentItem(page, false);
			claim.performClick();
			assertEquals("请阅读完传单", claim.getText().toString());
		}
		long until = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> System.currentTimeMillis() > until);
		assertNull(ShadowToast.getTextOfLatestToast());
		// No toast and no looked flag after a second show that no claim request was sent.
		assertFalse(look("L5").looked);
	}

	@Test
	public void sharesAdToWechatFriendsAndMoments() throws Exception {
		DMReadActivity a = read("L5");
		assertTrue(a.findViewById(R.id.right_img).isShown());
		for (String name : new String[] { Wechat.NAME, WechatMoments.NAME }) {
			// The recorded platform and the look's shared flag are both reset so that each round
			// proves its own share.
			ShareSDK.lastShareName = null;
			synchronized (host.backend.model()) {
				look("L5").shared = false;
			}
			a.findViewById(R.id.right_box).performClick();
			// friend picks the Wechat friends entry and friend_Q the moments entry.
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(Wechat.NAME.equals(name) ? R.id.friend : R.id.friend_Q).performClick();
			assertEquals(name, ShareSDK.lastShareName);
			// The share URL must end with the leaf id and the URL-encoded name.
			assertTrue(ShareSDK.lastShareParams.getUrl()
					.endsWith("leafId=L5&name=" + URLEncoder.encode("张三", "UTF-8")));
			Host.waitFor(() -> look("L5").shared && "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	private static MainActivity main() {
		Host.login();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ListView adList(MainActivity main) {
		main.findViewById(R.id.menu_ad).performClick();
		ViewGroup pager = main.findViewById(R.id.viewpager);
		for (int i = 0;; i++) {
			View list = pager.getChildAt(i).findViewById(R.id.listView);
			// Other tabs' pages can also hold a listView id, but only the ad tab's is an
			// XListView; the loop has no bound.
			if (list instanceof XListView) {
				settle();
				return (ListView) list;
			}
		}
	}

	private static void filter(ListView list, int item) {
		((View) list.getParent()).findViewById(R.id.right_box).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(item).performClick();
		settle();
	}

	private static String rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Skips the first and last positions, which are the header and footer. Name and nickname
		// are joined with no separator, so any @ comes from the texts themselves.
		for (int p = 1; p < list.getCount() - 1; p++) {
			View v = list.getAdapter().getView(p, null, list);
			rows.add(((TextView) v.findViewById(R.id.name)).getText() + ""
					+ ((TextView) v.findViewById(R.id.nickname)).getText()
					+ (v.findViewById(R.id.money).getVisibility() == View.VISIBLE ? "$" : "")
					+ (v.findViewById(R.id.yhj).getVisibility() == View.VISIBLE ? "券" : ""));
		}
		return rows.toString();
	}

	private DMReadActivity read(String leafId) {
		Host.login();
		// The look must exist for this account; otherwise look returns null and this call fails.
		String row = new JSONObject().element("id", look(leafId).id).element("leafId", leafId)
				.element("leafName", "传单").toString();
		DMReadActivity a = Robolectric.buildActivity(DMReadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DMReadActivity.class).putExtra("data", row))
				.setup().get();
		settle();
		// claimGateRefusesBeforeLastPage relies on this reset when it asserts that no toast
		// follows.
		ShadowToast.reset();
		return a;
	}

	private Model.Look look(String leafId) {
		synchronized (host.backend.model()) {
			for (Model.Look k : host.backend.model().looks)
				if (k.leafId.equals(leafId) && k.account.equals(Host.PHONE))
					return k;
			return null;
		}
	}

	private String lastLog() {
		synchronized (host.backend.model()) {
			List<Model.Log> log = host.backend.model().moneyLog;
			// Reads the last entry; an empty log would throw here.
			Model.Log g = log.get(log.size() - 1);
			return g.account + " " + g.type + " " + g.amount + " " + g.balance;
		}
	}
}
