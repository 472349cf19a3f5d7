// Stand-in for the app server (part of the app server stand-in, stubs/server): see the class comment below.
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app server's logic and database: every API action of the app, computed from
 * in-memory data (users, wishes, friendships, photos, tags, collections, sent songs, codes) plus
 * the stored files. Replies are {"status":1|0,"msg":..,"data":..}; user objects
 * always carry every user field as a string.
 */
class Api {

	/** Cities the server knows: name, province, latitude, longitude. */
	static final String[][] CITIES = {
		{ "北京", "北京", "39.90", "116.40" },
		{ "上海", "上海", "31.23", "121.47" },
		{ "广州", "广东", "23.13", "113.26" },
		{ "深圳", "广东", "22.54", "114.06" },
		{ "成都", "四川", "30.66", "104.07" },
		{ "杭州", "浙江", "30.27", "120.16" },
		{ "武汉", "湖北", "30.59", "114.31" },
		{ "西安", "陕西", "34.34", "108.94" },
	};

	/** Made-up songs for the lyric search: title, artist, LRC text. */
	static final String[][] SONGS = {
		{ "晚风的信", "林小舟", "[ti:晚风的信]\n[ar:林小舟]\n[00:00.00]晚风的信\n[00:05.00]晚风吹过旧车站\n[00:10.00]把你的名字写在窗\n[00:15.00]等一封不会到的信\n[00:20.00]我还是唱给你听\n" },
		{ "海边的灯塔", "苏白", "[ti:海边的灯塔]\n[ar:苏白]\n[00:00.00]海边的灯塔\n[00:06.00]潮水退去的时候\n[00:12.00]灯塔还亮着\n[00:18.00]像你没说出口的话\n" },
		{ "雨后的城市", "陈一帆", "[ti:雨后的城市]\n[ar:陈一帆]\n[00:00.00]雨后的城市\n[00:04.00]街灯一盏一盏醒来\n[00:09.00]积水里有整片天空\n[00:14.00]我们走得很慢很慢\n" },
		{ "纸月亮", "灯笼乐队", "[ti:纸月亮]\n[ar:灯笼乐队]\n[00:00.00]纸月亮\n[00:05.00]剪一个月亮贴在墙上\n[00:10.00]今晚就不会太长\n" },
	};

	static final int LATEST_VERSION_CODE = 2;
	static final String[] LATEST_VERSION = { "http://www.official-site.example/download/zuoer-1.1.apk", "1.1", "2013-06-01",
			"1. 新增歌词搜索<br/>2. 修复了若干问题" };
	static final String DEFAULT_PICTURE = "/image/system/default.jpg";
	static final String[] DEFAULT_WANT_PICTURES = { "/image/system/want1.jpg", "/image/system/want2.jpg", "/image/system/want3.jpg" };
	static final String DEFAULT_VOICE = "/sound/system/add_friends.amr";
	static final String WEIXIN_IMG = "/image/system/weixin1.jpg";
	static final int PAGE_NEAR = 20;
	static final int PAGE_SEARCH = 10;

	static class User {
		int id;
		String username, email = "", password = "", name = "", gender = "", birthday = "", avatar = "", province = "", city = "",
				longitude = "", latitude = "", mobile = "", regTime, background = "";
		String[] binds = { "0", "0", "0", "0" }; // qq, sina, renren, douban
	}

	static class Want {
		int id, userId, receiveCount;
		String songTitle, remark, img;
		long createTime;
	}

	static class Item { // photo, tag, collection or sent song
		int id, userId, otherId;
		String text, extra = "";
		long createTime;
	}

	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static final List<User> users = new ArrayList<User>();
	private static final List<Want> wants = new ArrayList<Want>();
	private static final Map<Integer, Set<Integer>> friends = new HashMap<Integer, Set<Integer>>();
	private static final List<Item> photos = new ArrayList<Item>(), tags = new ArrayList<Item>(), collects = new ArrayList<Item>(),
			records = new ArrayList<Item>(), feedbacks = new ArrayList<Item>();
	private static final Map<Integer, String> resetCodes = new HashMap<Integer, String>();
	/** The newest mail to each address (lower case) or SMS to each mobile, read at GET /mailbox?to=address. */
	static final Map<String, String> mails = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> mobileCodes = new HashMap<String, String>();
	private static final Map<String, Integer> openIds = new HashMap<String, Integer>();
	private static final Random random = new Random();
	private static int nextId = 1;
	private static long lastTime;
	private static final long weixinStart = System.currentTimeMillis() / 1000 - 86400;

	static {
		byte[] jpg = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAgACADASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwDRiFXohVSIVeiFTUon1lVluIVfiFU4hV6IVw1KJ51VnMRCr0QqnEKvxCvpKlE7qrLcQq9EKqRCr0QrhqUTzarP/9k=");
		putFile(DEFAULT_PICTURE, jpg);
		putFile(WEIXIN_IMG, jpg);
		for (String p : DEFAULT_WANT_PICTURES) {
			putFile(p, jpg);
		}
		byte[] amr = new byte[6 + 25];
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i++) {
			amr[i] = 0x7C; // NO_DATA frames: half a second of silence
		}
		putFile(DEFAULT_VOICE, amr);
		for (int i = 0; i < SONGS.length; i++) {
			putFile(lrcPath(i), SONGS[i][2].getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- files

	static String normalize(String path) {
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		int bang = path.indexOf('!');
		if (bang >= 0) {
			path = path.substring(0, bang);
		}
		path = path.replaceAll("/+", "/");
		return path.startsWith("/") ? path : "/" + path;
	}

	static void putFile(String path, byte[] bytes) {
		files.put(normalize(path), bytes);
	}

	static byte[] getFile(String path) {
		return files.get(normalize(path));
	}

	static String lrcPath(int song) {
		return "/lrc/" + (song + 1) + ".lrc";
	}

	// ---------------------------------------------------------------- replies

	static JSONObject reply(int status, String msg, Object data) {
		JSONObject r = new JSONObject();
		try {
			r.put("status", status);
			r.put("msg", msg);
			r.put("data", data == null ? JSONObject.NULL : data);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return r;
	}

	static JSONObject ok(String msg, Object data) {
		return reply(1, msg, data);
	}

	static JSONObject fail(String msg) {
		return reply(0, msg, null);
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return o;
	}

	// ---------------------------------------------------------------- the actions

	static synchronized JSONObject handle(int action, JSONObject d) throws JSONException {
		switch (action) {
		case 100: { // login by username or email
			User u = login(d);
			if (u == null) {
				return fail("用户名或密码错误");
			}
			return withConfig(ok("登录成功", self(u)));
		}
		case 102: // register, step one
		case 210: { // register on one page
			String email = d.optString("email").trim();
			String password = d.optString("password");
			if (email.isEmpty() || password.isEmpty()) {
				return fail("请填写邮箱和密码");
			}
			if (byEmail(email) != null) {
				return fail("该邮箱已被注册");
			}
			User u = new User();
			u.id = 10000 + users.size() + 1;
			u.username = "u" + u.id;
			u.email = email;
			u.password = password;
			u.regTime = now() + "";
			if (action == 210) {
				u.name = d.optString("name");
				u.gender = d.optString("gender");
				u.birthday = d.optString("birthday");
				u.avatar = d.optString("path");
				setLocation(u, d);
			}
			Xmpp.createAccount(u.username, u.password);
			users.add(u);
			return action == 210 ? withConfig(ok("注册成功", self(u))) : ok("注册成功", self(u));
		}
		case 207: { // newer version
			if (d.optInt("version_code", 0) >= LATEST_VERSION_CODE) {
				return ok("已是最新版本", null);
			}
			return ok("发现新版本", obj("url", LATEST_VERSION[0], "version", LATEST_VERSION[1], "date", LATEST_VERSION[2],
					"message", LATEST_VERSION[3], "version_code", LATEST_VERSION_CODE + ""));
		}
		case 208: { // hot cities
			JSONArray a = new JSONArray();
			for (String[] c : CITIES) {
				a.put(c[0]);
			}
			return ok("", a);
		}
		case 212: { // verification code for binding a mobile
			String mobile = digits(d.optString("mobile"));
			if (mobile.length() < 5) {
				return fail("请输入正确的手机号码");
			}
			String code = String.format("%04d", random.nextInt(10000));
			mobileCodes.put(mobile, code);
			AppServer.log("SMS to " + mobile + ": 您的验证码是" + code);
			mails.put(mobile, "【左耳】您的验证码是" + code); // the operator's SMS, read at GET /mailbox?to=mobile
			return ok("验证码已发送", obj("code", code));
		}
		case 113: { // reset code, by username or email; mailed to the user
			User u = byName(d.optString("username").trim());
			if (u == null) {
				return fail("该用户不存在");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			resetCodes.put(u.id, code);
			AppServer.log("mail to " + u.email + ": 您的验证码是" + code);
			mails.put(u.email.toLowerCase(), "您的验证码是" + code);
			return ok("验证码已发送到您的邮箱", obj("rcode", code));
		}
		case 114: { // reset the password with the code
			User u = byId(d.optString("user_id"));
			String code = u == null ? null : resetCodes.remove(u.id);
			if (code == null || !code.equals(d.optString("rcode"))) {
				return fail("验证码错误");
			}
			String pw = d.optString("new_password");
			if (pw.isEmpty()) {
				return fail("新密码不能为空");
			}
			Xmpp.changePassword(u.username, u.password, pw);
			u.password = pw;
			return ok("密码已重置", obj("msg", "密码已重置", "password", pw));
		}
		case 112: { // lyric search by song title or artist
			String key = d.optString("song").trim().toLowerCase();
			JSONArray a = new JSONArray();
			for (int i = 0; i < SONGS.length; i++) {
				if (SONGS[i][0].toLowerCase().contains(key) || SONGS[i][1].toLowerCase().contains(key)) {
					a.put(obj("song", SONGS[i][0], "artist", SONGS[i][1], "lrc", lrcPath(i)));
				}
			}
			return ok(a.length() == 0 ? "没有找到歌曲" : "", a);
		}
		case 209: { // lyric text of one song
			String lrc = normalize(d.optString("lrc"));
			for (int i = 0; i < SONGS.length; i++) {
				if (lrcPath(i).equals(lrc) || SONGS[i][0].equals(d.optString("song"))) {
					return ok("", obj("song", SONGS[i][0], "artist", SONGS[i][1], "lrc", SONGS[i][2]));
				}
			}
			return fail("没有找到歌词");
		}
		case 215: { // default wish pictures
			JSONArray a = new JSONArray();
			for (String p : DEFAULT_WANT_PICTURES) {
				a.put(p);
			}
			return ok("", a);
		}
		case 200: { // third-party login callback: known open_id or not
			Integer id = openIds.get(d.optString("type_id") + ":" + d.optString("open_id"));
			if (id == null) {
				JSONObject r = new JSONObject(d.toString());
				r.put("exists", false);
				r.put("isRegister", 0);
				return ok("", r);
			}
			User u = byId(id + "");
			JSONObject r = self(u);
			r.put("exists", true);
			r.put("password", u.password);
			return ok("", r);
		}
		}

		// everything below needs the user's credentials
		User me = login(d);
		if (me == null) {
			return fail("用户名或密码错误");
		}
		switch (action) {
		case 103: { // bind a third-party account
			int type = d.optInt("type_id", 1);
			if (type < 1 || type > 4) {
				return fail("不支持的账号类型");
			}
			me.binds[type - 1] = "1";
			openIds.put(type + ":" + d.optString("open_id"), me.id);
			return ok("绑定成功", self(me));
		}
		case 121: {
			int type = d.optInt("type_id", 1);
			if (type < 1 || type > 4) {
				return fail("不支持的账号类型");
			}
			me.binds[type - 1] = "0";
			openIds.values().removeIf(v -> v == me.id);
			return ok("解除绑定成功", null);
		}
		case 104: { // publish a wish
			String title = d.optString("song_title").trim();
			if (title.isEmpty()) {
				return fail("请填写歌名");
			}
			Want w = new Want();
			w.id = nextId++;
			w.userId = me.id;
			w.songTitle = title;
			w.remark = d.optString("remark");
			w.img = d.optString("file_name");
			w.createTime = now();
			wants.add(w);
			return ok("发布成功", wantJson(w));
		}
		case 117: { // my wishes, newest first
			JSONArray a = new JSONArray();
			for (Want w : wantsOf(me.id)) {
				a.put(wantJson(w));
			}
			return ok("", a);
		}
		case 124: { // delete one of my wishes
			Want w = want(d.optString("want_id"));
			if (w == null || w.userId != me.id) {
				return fail("删除失败");
			}
			wants.remove(w);
			return ok("删除成功", null);
		}
		case 105:
			return near(me, d);
		case 106: { // friends
			JSONArray a = new JSONArray();
			for (int id : friendsOf(me.id)) {
				a.put(user(byId(id + ""), me));
			}
			return ok("", a);
		}
		case 108: { // change password
			String pw = d.optString("new_password");
			if (pw.isEmpty()) {
				return reply(0, "新密码不能为空", null);
			}
			Xmpp.changePassword(me.username, me.password, pw);
			me.password = pw;
			return ok("修改成功", null);
		}
		case 115: { // feedback
			String content = d.optString("content").trim();
			if (content.isEmpty()) {
				return fail("请填写内容");
			}
			feedbacks.add(item(me.id, 0, content));
			return ok("感谢您的反馈", null);
		}
		case 116: // avatar
			me.avatar = d.optString("path");
			return ok("上传成功", obj("avatar", me.avatar));
		case 120: { // add as friend, both ways
			User other = byName(d.optString("friend_username"));
			if (other == null || other == me) {
				return fail("该用户不存在");
			}
			boolean already = friendsOf(me.id).contains(other.id);
			friendsOf(me.id).add(other.id);
			friendsOf(other.id).add(me.id);
			return ok(already ? "已经是好友了" : "添加好友成功", obj("is_friend", "1"));
		}
		case 122: { // update profile, only the fields sent
			if (d.has("name")) {
				me.name = d.optString("name");
			}
			if (d.has("gender")) {
				me.gender = d.optString("gender");
			}
			if (d.has("birthday")) {
				me.birthday = d.optString("birthday");
			}
			if (d.has("mobile")) {
				// only a number that got a verification code (212) can be bound
				if (mobileCodes.remove(digits(d.optString("mobile"))) == null) {
					return fail("请先验证手机号码");
				}
				me.mobile = d.optString("mobile");
			}
			return ok("更新成功", self(me));
		}
		case 202: // background of the personal page
			me.background = d.optString("background");
			return ok("上传成功", obj("background", me.background));
		case 204: { // one user by username
			User u = byName(d.optString("search_username"));
			if (u == null) {
				return fail("该用户不存在");
			}
			return ok("", new JSONArray().put(user(u, me)));
		}
		case 213: { // suggestions: strangers in random order
			List<User> l = new ArrayList<User>();
			for (User u : users) {
				if (u != me && !friendsOf(me.id).contains(u.id)) {
					l.add(u);
				}
			}
			Collections.shuffle(l, random);
			JSONArray a = new JSONArray();
			for (int i = 0; i < l.size() && i < d.optInt("count", 16); i++) {
				a.put(user(l.get(i), me));
			}
			return ok("", a);
		}
		case 214: { // search by nickname, paged
			String nick = d.optString("nick").trim().toLowerCase();
			if (nick.isEmpty()) {
				return fail("请输入昵称");
			}
			List<User> l = new ArrayList<User>();
			for (User u : users) {
				if (u != me && u.name.toLowerCase().contains(nick)) {
					l.add(u);
				}
			}
			int page = Math.max(1, d.optInt("page", 1));
			JSONArray a = new JSONArray();
			for (int i = (page - 1) * PAGE_SEARCH; i < l.size() && i < page * PAGE_SEARCH; i++) {
				a.put(user(l.get(i), me));
			}
			JSONObject r = ok(l.isEmpty() ? "没有找到该用户" : "", a);
			r.put("page", page);
			r.put("page_count", (l.size() + PAGE_SEARCH - 1) / PAGE_SEARCH);
			return r;
		}
		case 216: { // contacts: the registered users among the uploaded numbers
			Set<String> numbers = new HashSet<String>();
			JSONArray c = d.optJSONArray("contacts");
			for (int i = 0; c != null && i < c.length(); i++) {
				Object o = c.get(i);
				numbers.add(digits(o instanceof JSONObject ? ((JSONObject) o).optString("mobile") : o.toString()));
			}
			JSONArray a = new JSONArray();
			for (User u : users) {
				if (u != me && !u.mobile.isEmpty() && numbers.contains(digits(u.mobile))) {
					a.put(user(u, me).put("mobile", u.mobile));
				}
			}
			return ok("", a);
		}
		case 217:
		case 220: { // photos or tags of a page
			User owner = byId(d.optString("to_user_id"));
			JSONArray a = new JSONArray();
			for (Item i : action == 217 ? photos : tags) {
				if (owner != null && i.userId == owner.id) {
					a.put(action == 217 ? photoJson(i) : tagJson(i));
				}
			}
			return ok("", a);
		}
		case 218: { // add a photo to my page
			String url = d.optString("photo_url");
			if (url.isEmpty()) {
				return fail("照片上传失败");
			}
			Item p = item(me.id, me.id, url);
			photos.add(p);
			return ok("上传成功", photoJson(p));
		}
		case 219:
		case 222: { // delete one of my photos or tags
			List<Item> list = action == 219 ? photos : tags;
			Item i = find(list, d.optString(action == 219 ? "photo_id" : "tag_id"));
			if (i == null || i.userId != me.id) {
				return fail("删除失败");
			}
			list.remove(i);
			return ok("删除成功", null);
		}
		case 221: { // an impression tag on a page (own or someone else's)
			User owner = byId(d.optString("to_user_id"));
			String tag = d.optString("tag").trim();
			if (owner == null || tag.isEmpty()) {
				return fail("保存失败");
			}
			int count = 0;
			for (Item i : tags) {
				count += i.userId == owner.id ? 1 : 0;
			}
			if (count >= 20) {
				return fail("标签已满");
			}
			Item t = item(owner.id, me.id, tag);
			tags.add(t);
			return ok("保存成功", tagJson(t));
		}
		case 223: { // everything of a personal page
			User owner = byId(d.optString("to_user_id"));
			if (owner == null) {
				return fail("该用户不存在");
			}
			JSONArray p = new JSONArray(), t = new JSONArray();
			for (Item i : photos) {
				if (i.userId == owner.id) {
					p.put(photoJson(i));
				}
			}
			for (Item i : tags) {
				if (i.userId == owner.id) {
					t.put(tagJson(i));
				}
			}
			int collected = 0;
			for (Item i : collects) {
				collected += i.otherId == owner.id ? 1 : 0;
			}
			return ok("", obj("photos", p, "tags", t, "continue_song_day", songDays(owner.id) + "", "be_collected_song_count",
					collected + "", "background", owner.background));
		}
		case 224: { // a recorded song sent to a user (for a wish or not)
			User to = d.has("to_user_id") ? byId(d.optString("to_user_id")) : byName(d.optString("to_username"));
			String url = d.has("voice_url") ? d.optString("voice_url") : d.optString("url");
			if (to == null || url.isEmpty()) {
				return fail("发送失败");
			}
			Want w = want(d.optString("want_id"));
			if (w != null && w.userId == to.id) {
				w.receiveCount++;
			}
			Item r = item(me.id, to.id, url);
			r.extra = d.optString("runtime");
			records.add(r);
			return ok("发送成功", obj("record_id", r.id + "", "voice_url", url, "runtime", r.extra, "to_user_id", to.id + "",
					"want_id", w == null ? "" : w.id + "", "create_time", r.createTime + ""));
		}
		case 225: { // my collected songs
			JSONArray a = new JSONArray();
			for (Item i : collects) {
				if (i.userId == me.id) {
					a.put(obj("collect_id", i.id + "", "with_user_id", i.otherId + "", "msg", i.text, "create_time", i.createTime + ""));
				}
			}
			return ok(a.length() == 0 ? "您还没有收藏歌曲" : "", a);
		}
		case 226: { // collect a song someone sang to me
			User with = byId(d.optString("with_user_id"));
			if (with == null || d.optString("msg").isEmpty()) {
				return fail("收藏失败");
			}
			String sound = new JSONObject(d.optString("msg")).getJSONObject("sound").optString("url");
			for (Item i : collects) { // the same song collected again keeps its one collection
				if (i.userId == me.id && i.otherId == with.id && new JSONObject(i.text).getJSONObject("sound").optString("url").equals(sound)) {
					return ok("收藏成功", obj("collect_id", i.id + ""));
				}
			}
			Item c = item(me.id, with.id, d.optString("msg"));
			collects.add(c);
			return ok("收藏成功", obj("collect_id", c.id + ""));
		}
		case 227: {
			Item c = find(collects, d.optString("collect_id"));
			if (c == null || c.userId != me.id) {
				return fail("删除失败");
			}
			collects.remove(c);
			return ok("已取消收藏", null);
		}
		}
		return fail("未知的请求");
	}

	/** 105: wishes of the other users, newest first, filtered and keyset-paged by create_time. */
	private static JSONObject near(User me, JSONObject d) throws JSONException {
		String gender = d.optString("gender");
		String location = d.has("location") ? d.optString("location") : "";
		if (location.equals("-1")) {
			location = me.city;
			if (location.isEmpty()) {
				String[] c = nearestCity(d.optString("latitude"), d.optString("longitude"));
				location = c == null ? "" : c[0];
			}
		}
		long newtime = parseLong(d.optString("newtime"), 0);
		long oldtime = parseLong(d.optString("oldtime"), Long.MAX_VALUE);
		List<Want> l = new ArrayList<Want>(wants);
		Collections.sort(l, new Comparator<Want>() {
			public int compare(Want a, Want b) {
				return Long.compare(b.createTime, a.createTime);
			}
		});
		JSONArray a = new JSONArray();
		for (Want w : l) {
			User u = byId(w.userId + "");
			if (u == me || w.createTime <= newtime || w.createTime >= oldtime) {
				continue;
			}
			if ((gender.equals("0") || gender.equals("1")) && !gender.equals(u.gender)) {
				continue;
			}
			if (!location.isEmpty() && !location.equals(u.city) && !location.equals(u.province)) {
				continue;
			}
			JSONObject row = user(u, me);
			JSONObject wj = wantJson(w);
			for (String k : new String[] { "want_id", "song_title", "remark", "img", "create_time", "receive_song_num" }) {
				row.put(k, wj.getString(k));
			}
			a.put(row);
			if (a.length() == PAGE_NEAR) {
				break;
			}
		}
		return ok("", a);
	}

	// ---------------------------------------------------------------- helpers

	private static long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private static long parseLong(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String digits(String s) {
		String n = s.replaceAll("[^0-9]", "");
		return n.length() == 13 && n.startsWith("86") ? n.substring(2) : n;
	}

	private static Item item(int userId, int otherId, String text) {
		Item i = new Item();
		i.id = nextId++;
		i.userId = userId;
		i.otherId = otherId;
		i.text = text;
		i.createTime = now();
		return i;
	}

	private static Item find(List<Item> list, String id) {
		for (Item i : list) {
			if ((i.id + "").equals(id)) {
				return i;
			}
		}
		return null;
	}

	private static Want want(String id) {
		for (Want w : wants) {
			if ((w.id + "").equals(id)) {
				return w;
			}
		}
		return null;
	}

	private static List<Want> wantsOf(int userId) {
		List<Want> l = new ArrayList<Want>();
		for (Want w : wants) {
			if (w.userId == userId) {
				l.add(0, w);
			}
		}
		return l;
	}

	private static Set<Integer> friendsOf(int id) {
		Set<Integer> s = friends.get(id);
		if (s == null) {
			s = new TreeSet<Integer>();
			friends.put(id, s);
		}
		return s;
	}

	/** Days in a row, up to today or yesterday, on which the user sent a song. */
	private static int songDays(int userId) {
		Set<Long> days = new HashSet<Long>();
		for (Item r : records) {
			if (r.userId == userId) {
				days.add(day(r.createTime));
			}
		}
		long d = day(System.currentTimeMillis());
		if (!days.contains(d)) {
			d--;
		}
		int n = 0;
		while (days.contains(d - n)) {
			n++;
		}
		return n;
	}

	private static long day(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return (ms + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L;
	}

	private static User byId(String id) {
		for (User u : users) {
			if ((u.id + "").equals(id)) {
				return u;
			}
		}
		return null;
	}

	private static User byEmail(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** By username, or by email when the client sends the typed address in "username". */
	private static User byName(String name) {
		for (User u : users) {
			if (u.username.equals(name)) {
				return u;
			}
		}
		return name.isEmpty() ? null : byEmail(name);
	}

	/** The requesting user: user_id or username (or email) plus the matching password. */
	private static User login(JSONObject d) {
		User u = d.has("user_id") ? byId(d.optString("user_id")) : byName(d.optString("username").trim());
		return u != null && u.password.equals(d.optString("password")) ? u : null;
	}

	private static void setLocation(User u, JSONObject d) {
		String[] c = nearestCity(d.optString("latitude"), d.optString("longitude"));
		if (c != null) {
			u.latitude = d.optString("latitude");
			u.longitude = d.optString("longitude");
			u.city = c[0];
			u.province = c[1];
		}
	}

	private static String[] nearestCity(String lat, String lon) {
		double la, lo;
		try {
			la = Double.parseDouble(lat);
			lo = Double.parseDouble(lon);
		} catch (RuntimeException e) {
			return null;
		}
		String[] best = null;
		double bestD = Double.MAX_VALUE;
		for (String[] c : CITIES) {
			double dl = la - Double.parseDouble(c[2]), dn = (lo - Double.parseDouble(c[3])) * Math.cos(Math.toRadians(la));
			if (dl * dl + dn * dn < bestD) {
				bestD = dl * dl + dn * dn;
				best = c;
			}
		}
		return best;
	}

	private static String age(String birthday) {
		try {
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
			// one less while this year's birthday is still to come
			return (birthday.substring(5).compareTo(String.format("%02d-%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))) > 0 ? age - 1 : age) + "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Every user field as a string, seen by viewer (is_friend; email and mobile only for oneself). */
	static JSONObject user(User u, User viewer) throws JSONException {
		List<Want> ws = wantsOf(u.id);
		Want w = ws.isEmpty() ? null : ws.get(0);
		boolean mine = u == viewer;
		return obj("user_id", u.id + "", "username", u.username, "email", mine ? u.email : "", "name", u.name, "gender", u.gender,
				"birthday", u.birthday, "age", age(u.birthday), "avatar", u.avatar, "province", u.province, "city", u.city,
				"status", "1", "longitude", u.longitude, "latitude", u.latitude, "reg_time", u.regTime, "mobile", mine ? u.mobile : "",
				"song_title", w == null ? "" : w.songTitle, "remark", w == null ? "" : w.remark, "img", w == null ? "" : w.img,
				"create_time", w == null ? "" : w.createTime + "", "want_id", w == null ? "" : w.id + "",
				"receive_song_num", w == null ? "0" : w.receiveCount + "",
				"is_friend", viewer != null && friendsOf(viewer.id).contains(u.id) ? "1" : "0", "is_red", "0", "sort_key", "",
				"is_new_friend", "0", "is_update_location", "0", "is_update_song", "0");
	}

	/** The logged-in user's own object, with the binding flags. */
	private static JSONObject self(User u) throws JSONException {
		JSONObject o = user(u, u);
		o.put("is_bind_qq", u.binds[0]);
		o.put("is_bind_sina", u.binds[1]);
		o.put("is_bind_renren", u.binds[2]);
		o.put("is_bind_douban", u.binds[3]);
		return o;
	}

	/** Adds the default configuration (SystemDefaultConfigBean) to a login or registration reply. */
	private static JSONObject withConfig(JSONObject r) throws JSONException {
		JSONArray weixin = new JSONArray().put(obj("id", 1, "img", WEIXIN_IMG, "start_time", weixinStart + "", "end_time",
				(weixinStart + 30 * 86400) + ""));
		r.put("config", obj("default_picture", DEFAULT_PICTURE, "share_param",
				obj("title", "有人为你唱了一首歌", "des", "来听听TA为你唱的歌吧", "link", "http://www.official-site.example/"), "event_id", 2,
				"to_weixin", weixin));
		return r;
	}

	private static JSONObject wantJson(Want w) throws JSONException {
		return obj("want_id", w.id + "", "user_id", w.userId + "", "song_title", w.songTitle, "remark", w.remark, "img", w.img,
				"create_time", w.createTime + "", "receive_song_num", w.receiveCount + "");
	}

	private static JSONObject photoJson(Item p) throws JSONException {
		return obj("photo_id", p.id + "", "photo_url", p.text, "create_time", p.createTime + "", "user_id", p.userId + "");
	}

	private static JSONObject tagJson(Item t) throws JSONException {
		return obj("tag_id", t.id + "", "tag", t.text, "create_time", t.createTime + "", "user_id", t.userId + "", "from_user_id",
				t.otherId + "");
	}
}
