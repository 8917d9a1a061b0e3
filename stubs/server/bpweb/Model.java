/* Stand-in for the app's backend (bp-web): the state it holds in memory and the rules that change it. */
package bpweb;

import net.sf.json.JSONObject;
import net.sourceforge.pinyin4j.PinyinHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class Model {
	/** Most users the system picks for a task's auto-distribution. */
	static final int AUTO = 3;
	static final long DAY = 24L * 3600 * 1000;

	public static class Rec {
		public String id;
		public long time, seq;
	}

	public static class User {
		public String account, password, nickName = "", headImg = "", zfbAccount = "", zfbName = "",
				locCom = "", locComName = "", city = "", address = "", proStr = "", hobby = "",
				lastLoc = "", deviceId = "";
		public int age, sex = -1, marry = -1, profession = -1, integral;
		public double money;
	}

	public static class Leaf extends Rec {
		public String name, companyName, cover = "", sex, age, marry, pro, hobby, city, locName, range,
				status = "NORMAL";
		public List<String> imgList = new ArrayList<String>();
		/** amount: copies per grab (the task quota); money: task reward in yuan; grabs: grabs left. */
		public int amount, money, grabs;
		public long deadline;
		public double lookMoney;
		public boolean coupon, share;
	}

	public static class Task extends Rec {
		public String leafId, account;
		public int total, amount, sysPai, friend, secondFri, integPai;
		public List<String> voList = new ArrayList<String>();
		public Set<String> given = new LinkedHashSet<String>();
		public boolean complete;
		public long done;
	}

	public static class Look extends Rec {
		public String leafId, account, paiName;
		public boolean read, liked, looked, cardUsed, shared;
	}

	public static class Msg extends Rec {
		public String account, title, content, status = "NORMAL";
		public boolean deleted;
	}

	public static class Relation extends Rec {
		public String from, to, type;
	}

	public static class Log extends Rec {
		public String account, type, amount;
		public double balance;
	}

	public static class Invite extends Rec {
		public String inviter, phone;
		public boolean rewarded;
	}

	public static class Code {
		public String code;
		public long expires;
		public boolean used;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Leaf> leaves = new LinkedHashMap<String, Leaf>();
	public final List<Task> tasks = new ArrayList<Task>();
	public final List<Look> looks = new ArrayList<Look>();
	public final List<Msg> msgs = new ArrayList<Msg>();
	public final List<Relation> relations = new ArrayList<Relation>();
	public final List<Log> moneyLog = new ArrayList<Log>();
	public final List<Log> integralLog = new ArrayList<Log>();
	public final List<Invite> invites = new ArrayList<Invite>();
	/** SMS codes by purpose + ":" + phone, and the last code sent to each phone. */
	public final Map<String, Code> codes = new HashMap<String, Code>();
	public final Map<String, String> lastCode = new HashMap<String, String>();
	/** Every token issued (token to account), and each account's live token. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	public final Map<String, String> live = new HashMap<String, String>();
	/** Uploaded images by key; upload tokens to {key, account whose avatar it is, or null}. */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	public final Map<String, String[]> uploadTokens = new HashMap<String, String[]>();
	public JSONObject sysConf, version;
	public String notice = "", contact = "";
	public List<String> banners = new ArrayList<String>();
	private long seq;
	private final Random random = new Random();

	<T extends Rec> T add(List<T> list, T r, String prefix, long time) {
		r.seq = ++seq;
		if (r.id == null) {
			r.id = prefix + r.seq;
		}
		r.time = time;
		list.add(r);
		return r;
	}

	static <T extends Rec> T find(List<T> list, String id) {
		for (T r : list) {
			if (r.id.equals(id)) {
				return r;
			}
		}
		return null;
	}

	static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(t));
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	// sessions

	String login(User u) {
		String t = live.get(u.account);
		return t != null ? t : kick(u.account);
	}

	String kick(String account) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, account);
		live.put(account, t);
		return t;
	}

	// SMS codes

	void sendCode(String phone, String purpose) {
		Code c = new Code();
		c.code = String.valueOf(100000 + random.nextInt(900000));
		c.expires = System.currentTimeMillis() + 10 * 60 * 1000;
		codes.put(purpose + ":" + phone, c);
		lastCode.put(phone, c.code);
		System.out.println("[bp-web] SMS to " + phone + ": code " + c.code + " (" + purpose + ")");
	}

	boolean useCode(String phone, String purpose, String code) {
		Code c = codes.get(purpose + ":" + phone);
		if (c == null || c.used || c.expires < System.currentTimeMillis() || !c.code.equals(code)) {
			return false;
		}
		c.used = true;
		return true;
	}

	// users

	User register(String phone, String password) {
		User u = new User();
		u.account = phone;
		u.password = password;
		u.nickName = "用户" + phone.substring(phone.length() - 4);
		users.put(phone, u);
		long now = System.currentTimeMillis();
		for (Invite i : invites) {
			User by = users.get(i.inviter);
			if (i.phone.equals(phone) && !i.rewarded && by != null) {
				i.rewarded = true;
				points(by, 5, "INV_REWARD", now);
				points(u, 5, "INV_ED_REWARD", now);
				if (relation(by.account, phone) == null) {
					request(by.account, phone);
				}
			}
		}
		return u;
	}

	String proName(int value) {
		for (Object o : sysConf.getJSONArray("PROFESSION")) {
			JSONObject p = (JSONObject) o;
			if (p.getInt("value") == value) {
				return p.getString("name");
			}
		}
		return "";
	}

	static String py(User u) {
		if (u.nickName.isEmpty()) {
			return "#";
		}
		char c = u.nickName.charAt(0);
		if (c < 128) {
			return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
		}
		String[] p = PinyinHelper.toHanyuPinyinStringArray(c);
		return p == null || p.length == 0 ? "#" : p[0].substring(0, 1).toUpperCase(Locale.ROOT);
	}

	void money(User u, double delta, String type, long time) {
		u.money = round(u.money + delta);
		Log l = new Log();
		l.account = u.account;
		l.type = type;
		l.amount = String.format(Locale.ROOT, "%+.2f", delta);
		l.balance = u.money;
		add(moneyLog, l, "G", time);
	}

	void points(User u, int delta, String type, long time) {
		u.integral += delta;
		Log l = new Log();
		l.account = u.account;
		l.type = type;
		l.amount = (delta > 0 ? "+" : "") + delta;
		l.balance = u.integral;
		add(integralLog, l, "P", time);
	}

	int msgCount(User u) {
		int n = 0;
		for (Msg m : msgs) {
			if (m.account.equals(u.account) && !m.deleted && "NORMAL".equals(m.status)) {
				n++;
			}
		}
		return n;
	}

	// friends

	/** The relation between two accounts, in either direction, of any type. */
	Relation relation(String a, String b) {
		for (Relation r : relations) {
			if (r.from.equals(a) && r.to.equals(b) || r.from.equals(b) && r.to.equals(a)) {
				return r;
			}
		}
		return null;
	}

	boolean isFriend(String a, String b) {
		Relation r = relation(a, b);
		return r != null && "AGREE".equals(r.type);
	}

	Relation addRelation(String from, String to, String type, long time) {
		Relation r = new Relation();
		r.from = from;
		r.to = to;
		r.type = type;
		return add(relations, r, "R", time);
	}

	/** A friend request: NOT_REG, ALREADY_IS, REDED (one is pending already) or REQING (sent now). */
	String request(String from, String to) {
		if (!users.containsKey(to)) {
			return "NOT_REG";
		}
		Relation r = relation(from, to);
		if (r != null) {
			return "AGREE".equals(r.type) ? "ALREADY_IS" : "REDED";
		}
		addRelation(from, to, "APPLY", System.currentTimeMillis());
		return "REQING";
	}

	Set<String> friends(String account) {
		Set<String> s = new TreeSet<String>();
		for (Relation r : relations) {
			if ("AGREE".equals(r.type) && (r.from.equals(account) || r.to.equals(account))) {
				s.add(r.from.equals(account) ? r.to : r.from);
			}
		}
		return s;
	}

	/** Friends of friends, without the account itself and its friends. */
	Set<String> secondDegree(String account) {
		Set<String> direct = friends(account);
		Set<String> s = new TreeSet<String>();
		for (String f : direct) {
			s.addAll(friends(f));
		}
		s.remove(account);
		s.removeAll(direct);
		return s;
	}

	// leaflets and tasks

	boolean valid(Leaf l) {
		return "NORMAL".equals(l.status) && l.deadline > System.currentTimeMillis();
	}

	boolean open(Leaf l) {
		return valid(l) && l.grabs > 0;
	}

	/** Whether the account has had this leaflet delivered already, by anyone. */
	boolean got(String account, String leafId) {
		for (Look k : looks) {
			if (k.account.equals(account) && k.leafId.equals(leafId)) {
				return true;
			}
		}
		return false;
	}

	Task taskOf(String account, String leafId) {
		for (Task t : tasks) {
			if (t.account.equals(account) && t.leafId.equals(leafId)) {
				return t;
			}
		}
		return null;
	}

	String status(Task t) {
		return t.complete ? "COMPLETE" : valid(leaves.get(t.leafId)) ? "GOING" : "INVALID";
	}

	Task grab(User u, Leaf l) {
		Task t = new Task();
		t.leafId = l.id;
		t.account = u.account;
		t.total = l.amount;
		Set<String> near = friends(u.account);
		near.addAll(secondDegree(u.account));
		for (User o : users.values()) {
			if (t.voList.size() < Math.min(AUTO, t.total) && !o.account.equals(u.account)
					&& !near.contains(o.account) && !got(o.account, l.id)) {
				t.voList.add(o.account);
			}
		}
		l.grabs--;
		return add(tasks, t, "T", System.currentTimeMillis());
	}

	/** Delivers the task's leaflet to these accounts through a channel: sys, friend or second. */
	void give(Task t, List<String> accounts, String channel) {
		User u = users.get(t.account);
		long now = System.currentTimeMillis();
		for (String a : accounts) {
			t.given.add(a);
			if (!got(a, t.leafId)) {
				Look k = new Look();
				k.leafId = t.leafId;
				k.account = a;
				k.paiName = u.nickName;
				add(looks, k, "K", now);
			}
			t.amount++;
			if ("sys".equals(channel)) {
				t.sysPai++;
			} else if ("friend".equals(channel)) {
				t.friend++;
			} else {
				t.secondFri++;
			}
		}
		check(t);
	}

	/** Completes the task once its quota is reached: the reward goes into the balance. */
	void check(Task t) {
		if (!t.complete && t.amount >= t.total) {
			t.complete = true;
			t.done = System.currentTimeMillis();
			money(users.get(t.account), leaves.get(t.leafId).money, "PAI_OK", t.done);
		}
	}
}
