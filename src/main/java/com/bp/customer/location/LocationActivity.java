/*
 * City picker screen with an alphabetical city list under letter headers, a letter index that
 * scrolls the list, hot-city shortcuts and a search box. All city data comes from
 * CityUtil.allCity; if CityUtil's loading task has not finished, the list adapter is created in
 * its load listener. Search text filters by Chinese name or pinyin, and while text is present the
 * index and hot-city box are hidden. Every way of choosing a city puts its name into the launching
 * intent as "cityName" and finishes with result CHOOSE_CITY.
 */
package com.bp.customer.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.thred.GetCityListTask;
import com.bp.customer.util.CityUtil;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class LocationActivity extends BaseActivity {
	@ViewInject(R.id.search)
	private AutoCompleteTextView searchView;
	@ViewInject(R.id.city_list)
	private ListView listView;
	@ViewInject(R.id.now_city)
	private TextView nowCityView;
	private CityAdapter cityAdpter;
	@ViewInject(R.id.city_group_list)
	private ListView groupListView;
	@ViewInject(R.id.hot_city)
	private View boxView;
	private JSONArray seachResults;
	private boolean isSearch = false;
	private String selectedCityName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		// The incoming "cityName" extra is shown as the current city; a missing extra concatenates
		// as "null".
		selectedCityName = getIntent().getStringExtra("cityName");
		nowCityView.setText("当前城市：" + selectedCityName);
		searchView.addTextChangedListener(watcher);
		initListView();
	}

	private void initListView() {
		// Adapter creation is deferred until the shared task loads, and the current search text is
		// then applied, so text typed early still filters.
		if (!CityUtil.task.loaded) {
			CityUtil.task.setOnloadListener(new GetCityListTask.OnLoadListener() {
				@Override
				public void onLoad() {
					cityAdpter = new CityAdapter();
					cityAdpter.cities = CityUtil.allCity;
					listView.setAdapter(cityAdpter);
					watcher.onTextChanged(searchView.getText(), 0, 0, 0);
				}
			});
		} else {
			cityAdpter = new CityAdapter();
			cityAdpter.cities = CityUtil.allCity;
			listView.setAdapter(cityAdpter);
		}
		// The index adapter is set at once because its letters are fixed.
		groupListView.setAdapter(new CityGroupAdapter());
	}

	@SuppressLint("DefaultLocale")
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The keyword is uppercased; the pinyin test below is a case-sensitive indexOf against
			// pyname as stored.
			String keyword = s.toString().toUpperCase();
			// "*" also matches an empty keyword, so empty text takes this branch; every pyname
			// contains "", so all cities come back.
			boolean isEn = keyword.matches("^[a-zA-Z]*");
			// Only pure CJK ideographs count as Chinese; mixed input such as "北a" or "a1" matches
			// neither branch and gives an empty list.
			boolean isCn = keyword.matches("^[\u4e00-\u9fa5]+$");
			seachResults = new JSONArray();
			if (isCn) {
				for (int i = 0; i < CityUtil.allCity.size(); i++) {
					JSONObject item = CityUtil.allCity.getJSONObject(i);
					String cityName = item.getString("name");
					if (cityName.indexOf(keyword) != -1) {
						seachResults.add(item);
					}
				}
			} else if (isEn) {
				for (int i = 0; i < CityUtil.allCity.size(); i++) {
					JSONObject item = CityUtil.allCity.getJSONObject(i);
					String pyname = item.getString("pyname");
					if (pyname.indexOf(keyword) != -1) {
						seachResults.add(item);
					}
				}
			}
			// The index and hot-city box show only when the search box is empty; isSearch also
			// turns off index scrolling.
			if (keyword.length() > 0) {
				groupListView.setVisibility(View.GONE);
				boxView.setVisibility(View.GONE);
				isSearch = true;
			} else {
				groupListView.setVisibility(View.VISIBLE);
				boxView.setVisibility(View.VISIBLE);
				isSearch = false;
			}
			// Text typed before the city list loads is searched again in onLoad.
			if (cityAdpter == null)
				return;
			// The adapter shows the new result array in place of whatever list it held.
			cityAdpter.cities = seachResults;
			cityAdpter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private class CityAdapter extends BaseAdapter {
		public JSONArray cities;

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int index) {
			return cities.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh holder is replaced by the tagged one when a row view is recycled.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.city_listitem, null);
				holder.groupView = (TextView) convertView
						.findViewById(R.id.city_group);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.city_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = cities.getJSONObject(position);
			// The header letter is the first pyname character uppercased; substring(0, 1) needs a
			// non-empty pyname.
			String group = item.getString("pyname").substring(0, 1)
					.toUpperCase();
			String cityName = item.getString("name");
			String preGroup = group;
			if (position > 0) {
				preGroup = cities.getJSONObject(position - 1)
						.getString("pyname").substring(0, 1).toUpperCase();
			}
			// A header shows only where the letter changes: for "anshan", "aba", "baoding" row 0
			// shows A, row 1 hides it, row 2 shows B.
			if (position == 0 || !group.equals(preGroup)) {
				holder.groupView.setVisibility(View.VISIBLE);
			} else {
				holder.groupView.setVisibility(View.GONE);
			}
			holder.groupView.setText(group);
			holder.nameView.setText(cityName);
			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = ((TextView) v).getText().toString();
					// The launching intent is reused, so the caller's other extras go back with
					// the chosen name.
					Intent intent = getIntent();
					intent.putExtra("cityName", name);
					setResult(SystemConstant.ResultType.CHOOSE_CITY, intent);
					finish();
				}
			});
			return convertView;
		}

		public class ViewHolder {
			public TextView nameView;
			public TextView groupView;
		}
	}

	private class CityGroupAdapter extends BaseAdapter {
		/**
		 * When no city starts with the tapped letter, the list stays where it is.
		 */
		private String[] groups = { "A", "B", "C", "D", "E", "F", "G", "H", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "W", "X",
				"Y", "Z" };
		/**
		 * Holds the last highlighted letter so it can be reset when another letter is tapped.
		 */
		private TextView preView;

		@Override
		public int getCount() {
			return groups.length;
		}

		@Override
		public Object getItem(int index) {
			return groups[index];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				TextView view = new TextView(getApplicationContext());
				view.setTextSize(13);
				view.setTextColor(Color.parseColor("#3a4865"));
				view.setGravity(Gravity.CENTER);
				convertView = view;
			}
			final TextView nowView = (TextView) convertView;
			// The listener is bound again on every call so it uses this row's position on recycled
			// views.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nowView.setTextSize(16);
					nowView.getPaint().setFakeBoldText(true);
					nowView.setTextColor(Color.BLUE);
					showSelectGroup(groups[position]);
					// Tapping the same letter again leaves its highlight in place.
					if (preView != null && v != preView) {
						preView.setTextSize(13);
						preView.setTextColor(Color.parseColor("#3a4865"));
						preView.getPaint().setFakeBoldText(false);
					}
					preView = nowView;
				}
			});
			nowView.setText(groups[position]);
			return convertView;
		}

		private void showSelectGroup(String group) {
			if (cityAdpter == null)
				return;
			if (!isSearch) {
				// The list is scanned linearly, and the first city whose pinyin initial equals the
				// letter is scrolled to.
				for (int i = 0; i < cityAdpter.cities.size(); i++) {
					String itemGroup = cityAdpter.cities.getJSONObject(i)
							.getString("pyname").substring(0, 1).toUpperCase();
					if (itemGroup.equals(group)) {
						listView.setSelection(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * The hot-city views.
	 */
	@OnClick(value = { R.id.cd, R.id.cq, R.id.bj, R.id.sz,
			R.id.gz, R.id.hz, R.id.wh, R.id.sh })
	public void selectCity(View view) {
		// The tapped label's text is returned as the city name, the same way as a list row tap.
		String name = ((TextView) view).getText().toString();
		Intent intent = getIntent();
		intent.putExtra("cityName", name);
		setResult(SystemConstant.ResultType.CHOOSE_CITY, intent);
		finish();
	}
}
