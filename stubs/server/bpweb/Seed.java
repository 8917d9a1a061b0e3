/* Stand-in for the app's backend (bp-web): loads its seed data file (/bpweb/seed.json) into a fresh state. */
package bpweb;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class Seed {
	private Seed() {
	}

	static Model load() throws IOException {
		JSONObject s = JSONObject.fromObject(read("/bpweb/seed.json"));
		Model m = new Model();
		long now = System.currentTimeMillis();
		m.notice = s.getString("notice");
		m.contact = s.getString("contact");
		m.banners = strings(s.getJSONArray("banners"));
		m.sysConf = s.getJSONObject("sysConf");
		m.version = s.getJSONObject("version");
		for (Object o : s.getJSONArray("users")) {
			Model.User u = fill(new Model.User(), (JSONObject) o);
			u.proStr = m.proName(u.profession);
			m.users.put(u.account, u);
		}
		for (Object o : s.getJSONArray("relations")) {
			JSONObject j = (JSONObject) o;
			m.addRelation(j.getString("from"), j.getString("to"), j.getString("type"), ago(j, now));
		}
		for (Object o : s.getJSONArray("leaflets")) {
			JSONObject j = (JSONObject) o;
			Model.Leaf l = fill(new Model.Leaf(), j);
			l.deadline = now + (long) (j.getDouble("days") * Model.DAY);
			m.add(new ArrayList<Model.Leaf>(), l, "L", ago(j, now));
			m.leaves.put(l.id, l);
		}
		for (Object o : s.getJSONArray("looks")) {
			JSONObject j = (JSONObject) o;
			Model.Look k = fill(new Model.Look(), j);
			k.paiName = m.users.get(j.getString("from")).nickName;
			m.add(m.looks, k, "K", ago(j, now));
		}
		for (Object o : s.getJSONArray("messages")) {
			JSONObject j = (JSONObject) o;
			m.add(m.msgs, fill(new Model.Msg(), j), "M", ago(j, now));
		}
		for (Object o : s.getJSONArray("moneyLog")) {
			JSONObject j = (JSONObject) o;
			m.money(m.users.get(j.getString("account")), j.getDouble("amount"), j.getString("type"), ago(j, now));
		}
		for (Object o : s.getJSONArray("integralLog")) {
			JSONObject j = (JSONObject) o;
			m.points(m.users.get(j.getString("account")), j.getInt("amount"), j.getString("type"), ago(j, now));
		}
		return m;
	}

	private static long ago(JSONObject j, long now) {
		return now - j.optLong("ago") * 60000;
	}

	/** Copies the keys that name public fields of the object (text, int, double, boolean, text list). */
	private static <T> T fill(T o, JSONObject j) {
		for (Object k : j.keySet()) {
			Field f;
			try {
				f = o.getClass().getField((String) k);
			} catch (NoSuchFieldException e) {
				continue;
			}
			try {
				Class<?> c = f.getType();
				if (c == int.class) {
					f.setInt(o, j.getInt((String) k));
				} else if (c == double.class) {
					f.setDouble(o, j.getDouble((String) k));
				} else if (c == boolean.class) {
					f.setBoolean(o, j.getBoolean((String) k));
				} else if (c == List.class) {
					f.set(o, strings(j.getJSONArray((String) k)));
				} else {
					f.set(o, j.getString((String) k));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return o;
	}

	private static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.size(); i++) {
			l.add(a.getString(i));
		}
		return l;
	}

	private static String read(String name) throws IOException {
		InputStream in = Seed.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing " + name);
		}
		try {
			return new String(Backend.read(in), "UTF-8");
		} finally {
			in.close();
		}
	}
}
