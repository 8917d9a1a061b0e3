/*
 * Shows a user's extra profile and lets them edit it: avatar, nickname, zfb account, location,
 * age, sex, marital status, profession and hobbies. Then it posts the result to the server.
 * Starting values come from the application's stored attribute object. Each editor updates both a
 * field of this activity and the newAttr JSON, so the screen, the request and the object cached
 * after saving stay in step. Wheel pickers, a name dialog and a hobby grid edit in place, while
 * photo, location and zfb account come back through onActivityResult. The title bar's right button
 * calls save, which posts the fields and, on success, stores newAttr and leaves through doReturn.
 */
package com.bp.customer.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.util.PopWindowUtil;
import com.bp.customer.util.SystemUtil;
import com.bp.customer.widgets.CircleImageView;
import com.bp.customer.widgets.CommonHead;
import com.bp.customer.widgets.WheelView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.picasso.Picasso;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class ExtraInfoActivity extends BaseActivity{
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.img)
	private CircleImageView imgView;
	@ViewInject(R.id.tv_pression)
	private TextView professionView;
	@ViewInject(R.id.tv_district)
	private TextView commonLocView;
	@ViewInject(R.id.tv_marry)
	private TextView marryView;
	@ViewInject(R.id.tv_sex)
	private TextView sexView;
	@ViewInject(R.id.tv_zfb)
	private TextView zfbView;
	@ViewInject(R.id.name)
	private TextView nameView;
	@ViewInject(R.id.tv_age)
	private TextView ageView;
	@ViewInject(R.id.gridView)
	private GridView gridView;
	/**
	 * Image options for the avatar: memory cache only, decoded as RGB_565 to halve the bytes per
	 * pixel compared with ARGB_8888.
	 */
	private DisplayImageOptions options;
	private GridAdapter adapter;
	/**
	 * attr supplies the loaded profile and the account sent by save; newAttr gathers every edit
	 * and is what gets stored in the application after a successful save.
	 */
	private JSONObject attr;
	private JSONObject newAttr;
	private JSONArray professions;
	private JSONArray hobbies;
	private String locName;
	private String city;
	private String loc;
	private String zfbAccount;
	private String zfbName;
	private String name;
	/**
	 * -1 marks a value not yet loaded; showInfo overwrites these four only when attr is not null.
	 */
	private int profession = -1;
	private int sex = -1;
	private int age = -1;
	private int marry = -1;
	/**
	 * Selected hobby values in the order chosen. They are joined with a bar for newAttr and the
	 * request, so [3, 7] becomes "3|7", the same format showInfo splits when loading.
	 */
	private List<Integer> shobby = new ArrayList<Integer>();
	/**
	 * Reused buffer of display names that getList fills for the profession wheel.
	 */
	private List<String> list = new ArrayList<String>();
	private BPApplication instance = BPApplication.getInstance();
	/**
	 * True when opened from the registration flow; it changes where doReturn goes.
	 */
	private boolean isRegister = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extra_info);
		// showInfo must run before initGrid so shobby already holds the saved hobbies when the
		// adapter first draws the selected cells. initData must also run before initGrid, because
		// initGrid reads hobbies.
		showInfo();
		initData();
		initGrid();
		isRegister = getIntent().getBooleanExtra("isRegister", false);
		titleView.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	@OnClick(value={R.id.return_back})
	public void returnBack(View view) {
		doReturn();
	}
	
	/**
	 * During registration this leaves by starting MainActivity instead of finishing, so the user
	 * lands on the main screen rather than the previous step.
	 */
	private void doReturn() {
		if(isRegister) {
			Intent intent = new Intent(context, MainActivity.class);
			startCleanActivity(intent);
		} else {
			finish();
		}
	}
	
	/**
	 * Profession and hobby choices come from the system configuration; each entry is read
	 * elsewhere by its "name" and "value" keys.
	 */
	private void initData() {
		JSONObject sysConf = instance.getSysConf();
		professions = sysConf.getJSONArray("PROFESSION");
		hobbies = sysConf.getJSONArray("HOBBY");
	}

	private void showInfo() {
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		attr = instance.getAttr();
		newAttr = instance.getAttr();
		if(attr != null) {
			String headImg = attr.getString("headImg");
			if(StringUtils.isNotEmpty(headImg))
				ImageLoader.getInstance().displayImage(headImg, imgView, options);
			// The loaded values are kept in fields because the editors and save read the fields,
			// not attr.
			this.name = attr.getString("nickName");
			nameView.setText(name);
			this.zfbAccount = attr.getString("zfbAccount");
			this.zfbName = attr.getString("zfbName");
			zfbView.setText(zfbAccount);
			this.locName = attr.getString("locComName");
			this.loc = attr.getString("locCom");
			this.city = attr.getString("city");
			commonLocView.setText(locName);
			this.age = attr.getInt("age");
			// An age over 50 (the picker stores 51 for that choice) shows as the over-50 label; 0
			// or less leaves the text empty.
			if(age>0) {
				if(age>50) {
					ageView.setText("50岁以上");
				} else 
					ageView.setText(age+"岁");
			}
			this.sex = attr.getInt("sex");
			String sexStr = "";
			if(sex == 0) {
				sexStr = "女";
			} else if(sex ==1) {
				sexStr = "男";
			}
			sexView.setText(sexStr);
			this.marry = attr.getInt("marry");
			String mStr = "";
			if(marry == 1) {
				mStr = "已婚";
			} else if(marry == 0) {
				mStr = "未婚";
			}
			marryView.setText(mStr);
			this.profession = attr.getInt("profession");
			professionView.setText(attr.getString("proStr"));
			String hb = attr.getString("hobby");
			// "2|5" becomes [2, 5]; the bar is escaped because split takes a regex. A non-numeric
			// piece makes Integer.parseInt throw NumberFormatException.
			if(StringUtils.isNotEmpty(hb)) {
				String[] hbs = hb.split("\\|");
				for(String str : hbs) {
					shobby.add(Integer.parseInt(str));
				}
			}
		}
	}
	
	private void initGrid() {
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		// Four cells per row, each row 72dp tall. For example, 10 hobbies give ceil(2.5) = 3 rows,
		// so the grid is 216dp and its cells fit without inner scrolling.
		int numRows = (int)Math.ceil(hobbies.size()/4.0);
		int numRowDpi=SystemUtil.dip2px(context, 72f);
		int gridHeight = numRows*numRowDpi;
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = gridHeight;
		try {
			gridView.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				JSONObject item = hobbies.getJSONObject(position);
				int currentValue = item.getInt("value");
				// The tag was written by getView: 1 for a selected cell, 0 otherwise.
				int flag = (Integer) view.getTag();
				/**已选中*/
				if(flag==1) {
					// Only the first matching value is removed. The break ends the loop right
					// after the removal, so the list's iterator is never advanced after the
					// change.
					for (Integer value : shobby) {
						if (value.intValue() == currentValue) {
							shobby.remove(value);
							break;
						}
					}
				} else {
					shobby.add(currentValue);
				}
				// Redrawing lets getView recolour the cell and rewrite its tag from the new
				// shobby.
				adapter.notifyDataSetChanged();
				newAttr.put("hobby", StringUtils.join(shobby, "|"));
			}
		});
	}

	@OnClick(value={R.id.layout_name})
	public void editName(View view) {
		final EditText inputServer = new EditText(context);
		inputServer.setFocusable(true);
		inputServer.setBackgroundColor(Color.TRANSPARENT);
		inputServer.setText(name);
		// Caps the nickname at 15 characters.
		InputFilter[] filters = {new InputFilter.LengthFilter(15)};
		inputServer.setFilters(filters);
		inputServer.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("昵称").setView(inputServer).setNegativeButton("取消", null);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
		{ 
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String inputName = inputServer.getText().toString();
		    	// An empty name keeps the old one; a valid name goes only to the field, the label
		    	// and newAttr, and reaches the server on save.
		    	if(StringUtils.isEmpty(inputName)) {
		    		Toast.makeText(context, "昵称不能为空!", Toast.LENGTH_LONG).show();
		    	} else {
		    		name = inputName ;
					newAttr.put("nickName", name);
		    		nameView.setText(name);
		    	}
		    } 
		}).show(); 
	}
	
	/**选择职业*/
	@OnClick(value={R.id.layout_pression})
	public void choosePression(View view) {
		getList(professions);
		View outerView = LayoutInflater.from(context).inflate(R.layout.common_wheelview, null);
		WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		// With an offset of 2 the wheel's index runs 2 higher than the item's place in list, which
		// is why onSelected subtracts 2 before indexing professions.
		wv.setOffset(2);
		wv.setItems(list);
		wv.setSeletion(2);
		final PopupWindow win = new PopWindowUtil(context, outerView).show();
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				professionView.setText(item);
				profession = professions.getJSONObject(selectedIndex-2).getInt("value");
				newAttr.put("proStr", item);
				newAttr.put("profession", profession);
				win.dismiss();
			}
		});
	}
	
	private void getList(JSONArray data) {
		list.clear();
		for(int i=0;i<data.size();i++) {
			JSONObject obj = data.getJSONObject(i);
			list.add(obj.getString("name"));
		}
	}
	
	/**选择年龄*/
	@OnClick(value={R.id.layout_age})
	public void chooseAge(View view) {
		List<String> ages = new ArrayList<String>();
		// Items are ages 16 to 50 (35 entries, places 0 to 34), followed by the over-50 entry at
		// place 35.
		for(int i = 16;i<51;i++) {
			ages.add(i+"");
		}
		ages.add("50以上");
		View outerView = LayoutInflater.from(context).inflate(R.layout.common_wheelview, null);
		WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		wv.setOffset(2);
		wv.setItems(ages);
		// An age of 0 opens on place 14, which is age 30; otherwise age 25 opens on place 9.
		wv.setSeletion(age == 0 ? 14 : age-16);
		final PopupWindow win = new PopWindowUtil(context, outerView).show();
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// The over-50 entry sits at place 35, plus the offset of 2, which gives 37. It is
				// stored as 51 so showInfo's age>50 check shows the same label again.
				if(selectedIndex == 37) {
					ageView.setText("50岁以上");
					age = 51;
					newAttr.put("age", 51);
				} else {
					ageView.setText(item+"岁");
					age = Integer.parseInt(item);
					// Here the picked text is stored as is, while the field holds the parsed
					// number.
					newAttr.put("age", item);
				}
				win.dismiss();
			}
		});
	}
	
	/**选择性别*/
	@OnClick(value={R.id.layout_sex})
	public void chooseSex(View view) {
		List<String> sexs = new ArrayList<String>();
		sexs.add("男");
		sexs.add("女");
		View outerView = LayoutInflater.from(context).inflate(R.layout.common_wheelview, null);
		WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		// Offset 1, so index 1 is the first item (男) and index 2 is the second (女).
		wv.setOffset(1);
		wv.setItems(sexs);
		wv.setSeletion(0);
		final PopupWindow win = new PopWindowUtil(context, outerView).show();
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				sexView.setText(item);
				// Index 1 maps to 男 and sex 1; every other index maps to 女 and sex 0, matching the
				// codes showInfo decodes.
				if(selectedIndex == 1) {
					sexView.setText("男");
					sex = 1;
				}else {
					sexView.setText("女");
					sex = 0;
				}
				newAttr.put("sex", sex);
				win.dismiss();
			}
		});
	}
	
	/**选择婚姻状态*/
	@OnClick(value={R.id.layout_marry})
	public void chooseMarry(View view) {
		List<String> marries = new ArrayList<String>();
		marries.add("未婚");
		marries.add("已婚");
		View outerView = LayoutInflater.from(context).inflate(R.layout.common_wheelview, null);
		WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		wv.setOffset(1);
		wv.setItems(marries);
		wv.setSeletion(0);
		final PopupWindow win = new PopWindowUtil(context, outerView).show();
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				marryView.setText(item);
				// Index 1 maps to 未婚 and marry 0; every other index maps to 已婚 and marry 1.
				if(selectedIndex == 1) {
					marryView.setText("未婚");
					marry = 0;
				}else {
					marryView.setText("已婚");
					marry = 1;
				}
				newAttr.put("marry", marry);
				win.dismiss();
			}
		});
	}
	
	@OnClick(value={R.id.layout_img})
	public void chooseImg(View view) {
		Intent intent = new Intent(context, ChooseUserPhotoActivity.class);
		startActivityForResult(intent, SystemConstant.ResultType.CHOOSE_PHOTO);
	}
	
	@OnClick(value={R.id.layout_district})
	public void chooseAddress(View view) {
		Intent intent = new Intent(context, ChooseAddressActivity.class);
		intent.putExtra("loc", loc);
		intent.putExtra("locName", locName);
		intent.putExtra("city", city);
		startActivityForResult(intent, SystemConstant.ResultType.CHOOSE_LOC);
	}
	
	@OnClick(value={R.id.layout_zfb_account})
	public void chooseZfbAccount(View view) {
		Intent intent = new Intent(context, ZFBInfoActivity.class);
		intent.putExtra("zfbAccount", zfbAccount);
		intent.putExtra("zfbName", zfbName);
		startActivityForResult(intent, SystemConstant.ResultType.SET_ZFBACCOUNT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result Intent leaves every value unchanged, whatever the request code.
		if(data != null) {
			if(requestCode == SystemConstant.ResultType.CHOOSE_LOC) {
				// The location editor gets the current loc, locName and city, and returns the
				// address under the "address" key.
				loc = data.getStringExtra("loc");
				locName = data.getStringExtra("address");
				city = data.getStringExtra("city");
				commonLocView.setText(locName);
				newAttr.put("locComName", locName);
				newAttr.put("locCom", loc);
				newAttr.put("city", city);
			} else if(requestCode == SystemConstant.ResultType.SET_ZFBACCOUNT) {
				zfbAccount = data.getStringExtra("account");
				zfbName = data.getStringExtra("name");
				zfbView.setText(zfbAccount);
				newAttr.put("zfbAccount", zfbAccount);
				newAttr.put("zfbName", zfbName);
			} else if(requestCode == SystemConstant.ResultType.CHOOSE_PHOTO) {
				String uri = data.getStringExtra("uri");
				
				Picasso.with(context)
					.load(Uri.parse(uri))
					.resize(200, 200)
					.centerCrop()
					.into(imgView);
				
				// Unlike other edits, the photo is also written into the application's stored
				// attributes at once, so it is kept even if the user leaves without saving.
				newAttr.put("headImg", uri);
				instance.setAttr(instance.getAttr().element("headImg", uri).toString());
			}
		}
	}
	
	/**
	 * Draws one text cell per hobby, coloured by whether its value is in shobby, and marks it with
	 * the tag the click listener reads.
	 */
	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return hobbies.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click listener reads the hobby from hobbies, not
			// from this item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep the colours and tag of their previous position, so both branches
			// below always reset all three.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.hobby_list_item, null);
			}
			TextView tv = (TextView) convertView;
			JSONObject item = hobbies.getJSONObject(position);
			tv.setText(item.getString("name"));
			if(isSelectHobby(item.getInt("value"))) {
				tv.setBackgroundResource(R.drawable.hobby_selected);
				tv.setTextColor(Color.WHITE);
				tv.setTag(1);
			} else {
				tv.setBackgroundResource(R.drawable.hobby_not_selected);
				tv.setTextColor(Color.parseColor("#4a4a4a"));
				tv.setTag(0);
			}
			return convertView;
		}
	}
	
	private boolean isSelectHobby(int value) {
		if(shobby.size()>0) {
			for (Integer hb : shobby) {
				if(value == hb) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void save() {
		AjaxParams params = new AjaxParams();
		// Every value except account comes from the activity's fields, not from newAttr.
		params.put("account", attr.getString("account"));
		params.put("nickName", name);
		// address and locComName both carry locName.
		params.put("address", locName);
		params.put("zfbAccount", zfbAccount);
		params.put("zfbName", zfbName);
		params.put("locCom", loc);
		params.put("city", city);
		params.put("locComName", locName);
		params.put("hobby", StringUtils.join(shobby, "|"));
		// Unset values are sent as "-1".
		params.put("sex", sex+"");
		params.put("age", age+"");
		params.put("marry", marry+"");
		params.put("profession", profession+"");
		
		FinalHttp http = new EFFinalHttp();
		http.post(SystemConstant.UserConstant.USER_EXTRA, params, new EFAjaxCallBack<Object>(context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject result = JSONObject.fromObject(t.toString());
				// Only a confirmed success updates the stored attributes and leaves; otherwise the
				// server's msg is shown and the edits stay on screen.
				if(result.getBoolean("success")) {
					instance.setAttr(newAttr.toString());
					doReturn();
				} else {
					Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
