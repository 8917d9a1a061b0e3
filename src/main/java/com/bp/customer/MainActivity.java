/*
 * Runs the four-page main screen. On creation it checks for updates, tries to log in again with
 * the stored phone and password, and loads the city list. The pages (home, send list, ad list,
 * menu) sit in a ViewPager fed by an inner adapter over fragmentList. They are built at once when
 * no login is started, and otherwise from the LoginUtil callback. A menu tap switches the page
 * without animation and marks only the tapped item selected. Every tab except home first needs the
 * logged-in flag, and without it the tap opens the login screen instead.
 */
package com.bp.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseMainActivity;
import com.bp.customer.core.fragment.ADListFragment;
import com.bp.customer.core.fragment.MainFragment;
import com.bp.customer.core.fragment.MenuFragment;
import com.bp.customer.core.fragment.SendListFragment;
import com.bp.customer.listener.CallbackListener;
import com.bp.customer.update.UpdateCheckUtil;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.util.CityUtil;
import com.bp.customer.util.LoginUtil;
import com.bp.customer.util.TestInHelper;
import com.bp.customer.widgets.MenuItem;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends BaseMainActivity {

	/**
	 * These fields are filled by ViewUtils.inject, which BaseFrameActivity.setContentView calls,
	 * so they are null until setContentView has run.
	 */
	@ViewInject(R.id.viewpager)
	private ViewPager viewPager;

	@ViewInject(R.id.menu_home)
	private MenuItem menuHome;

	@ViewInject(R.id.menu_send)
	private MenuItem menuSend;

	@ViewInject(R.id.menu_ad)
	private MenuItem menuAd;

	@ViewInject(R.id.menu_user)
	private MenuItem menuUser;

	/**
	 * Stays null until initFragment runs, so the adapter must not be created before it; indices 0
	 * to 3 must match the setCurrentItem values in onClickMenu.
	 */
	private List<Fragment> fragmentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any use of viewPager or the menu items, because it triggers view
		// injection.
		setContentView(R.layout.activity_main);
		TestInHelper.init(this);

		UpdateCheckUtil.checkUpdate(MainActivity.this, true);

		// When autoLogin has started a login, building the pages is left to its callback;
		// otherwise they are built here.
		if (autoLogin() == false) {
			initFragment();
		}

		CityUtil.loadCityList(context, true);
	}

	/**
	 * Returns true only when the app is not marked logged in and both the stored phone and
	 * password are non-empty, and then starts a LoginUtil whose callback builds the pages. It
	 * returns false when already logged in or when a credential is missing.
	 */
	private boolean autoLogin() {
		if (BPApplication.getInstance().isLogined() == false) {
			BPApplication.getInstance().setLogined(false);
			String phone = BPApplication.getInstance().getPhone();
			String pass = BPApplication.getInstance().getPassword();
			if (StringUtils.isNotEmpty(phone)
					&& StringUtils.isNotEmpty(pass)) {
				new LoginUtil(MainActivity.this, phone, pass, new CallbackListener() {

					@Override
					public void callback(Object obj) {
						initFragment();
					}
				});
				return true;
			}
		}
		return false;
	}

	private void initFragment() {
		fragmentList = new ArrayList<Fragment>();
		Fragment mainFragment = new MainFragment();
		Fragment sendListFragment = new SendListFragment();
		Fragment adListFragment = new ADListFragment();
		Fragment menuFragment = new MenuFragment();
		fragmentList.add(mainFragment);
		fragmentList.add(sendListFragment);
		fragmentList.add(adListFragment);
		fragmentList.add(menuFragment);

		MyFramentPagerAdapter adapter = new MyFramentPagerAdapter(
				getSupportFragmentManager());
		// The adapter reads fragmentList directly, so the list must be complete before it is
		// attached.
		viewPager.setAdapter(adapter);

		// Page 0 is shown first, so the home item is marked to match it.
		menuHome.setSelected(true);
	}

	/**
	 * Returns the instances kept in fragmentList instead of creating new fragments per position.
	 */
	public class MyFramentPagerAdapter extends FragmentStatePagerAdapter {

		public MyFramentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			return fragmentList.get(index);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}

	/**
	 * Opens the login screen and returns false when not logged in, and the caller then drops the
	 * tab switch.
	 */
	private boolean checkIsLogined() {
		if (BPApplication.getInstance().isLogined() == false) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	@OnClick({ R.id.menu_home, R.id.menu_send, R.id.menu_ad, R.id.menu_user })
	public void onClickMenu(View v) {
		int id = v.getId();

		// The check runs before any selection is cleared, so a rejected tap leaves the current tab
		// highlighted.
		if (id != R.id.menu_home && checkIsLogined() == false)
			return;

		menuHome.setSelected(false);
		menuSend.setSelected(false);
		menuAd.setSelected(false);
		menuUser.setSelected(false);

		switch (id) {
		case R.id.menu_home:
			menuHome.setSelected(true);
			// Passing false jumps straight to the page without the smooth-scroll animation.
			viewPager.setCurrentItem(0, false);
			break;
		case R.id.menu_send:
			menuSend.setSelected(true);
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.menu_ad:
			menuAd.setSelected(true);
			viewPager.setCurrentItem(2, false);
			break;
		case R.id.menu_user:
			menuUser.setSelected(true);
			viewPager.setCurrentItem(3, false);
			break;
		default:
			break;
		}
	}
}
