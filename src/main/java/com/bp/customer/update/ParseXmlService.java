/*
 * Parses a JSON reply into a flat string map: the trimmed text is parsed, its "data" member is
 * read as a string and parsed again, and each key of that inner object becomes one entry.
 */
package com.bp.customer.update;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ParseXmlService {
	public ParseXmlService() {
	}

	@SuppressWarnings({ "unused", "rawtypes" })
	public HashMap<String, String> parseJSON(String xml) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject(xml.trim()); 
		JSONObject jsonItem = new JSONObject(jsonObject.getString("data"));
		Iterator iterKey = jsonItem.keys();
		while(iterKey.hasNext()) {
			String key = iterKey.next().toString();
			String value = jsonItem.getString(key);
			hashMap.put(key, value);
		}
		return hashMap;
	}
}
