/* Stand-in for the afinal HTTP client's request parameters: string pairs kept in the order put, sent URL-encoded; a null value is not sent. */
package net.tsz.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public AjaxParams() {
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public void remove(String key) {
		params.remove(key);
	}

	/** The pairs as UTF-8 URL-encoded "k=v&k=v", for a query or a form body. */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
