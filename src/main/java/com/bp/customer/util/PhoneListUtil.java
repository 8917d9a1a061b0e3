/*
 * Reads every phone row from the contacts provider, so a contact with two numbers appears twice,
 * tags each with an index letter from getPy, then sorts by that letter.
 */
package com.bp.customer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneListUtil {

	/** The device's contacts, sorted by the initial letter of the name. */
	public static List<PhoneInfo> getPhoneList(Context context) {
		List<PhoneInfo> list = new ArrayList<PhoneInfo>();
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				// A nameless row gets an empty name, which getPy files under "#".
				if (name == null)
					name = "";
				PhoneInfo info = new PhoneInfo();
				info.setName(name);
				info.setNumber(cursor.getString(1));
				info.setPy(getPy(name));
				list.add(info);
			}
			cursor.close();
		}
		Collections.sort(list, new Comparator<PhoneInfo>() {
			@Override
			public int compare(PhoneInfo a, PhoneInfo b) {
				// "#" sorts before "A", and the sort is stable, so rows sharing a letter keep the
				// provider's order.
				return a.getPy().compareTo(b.getPy());
			}
		});
		return list;
	}

	private static String getPy(String name) {
		if (name.length() == 0)
			return "#";
		char c = name.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			return String.valueOf(c).toUpperCase();
		String[] pys = PinyinHelper.toHanyuPinyinStringArray(c);
		// The first of the character's readings gives the letter, so a reading "zhang1" gives "Z";
		// a character with no reading, such as a digit, falls to "#".
		if (pys != null && pys.length > 0)
			return pys[0].substring(0, 1).toUpperCase();
		return "#";
	}
}
