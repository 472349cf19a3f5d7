package com.garnoria.android.thread;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.garnoria.android.bean.LrcBean;
import com.garnoria.android.bean.PhotoBean;
import com.garnoria.android.bean.ShareParam;
import com.garnoria.android.bean.ShowInfoBean;
import com.garnoria.android.bean.SystemDefaultConfigBean;
import com.garnoria.android.bean.TagBean;
import com.garnoria.android.bean.ToWeixinBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.model.IwantHearBean;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.util.ModelFactory;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: ZuoErThread
 *@Package: com.garnoria.android.thread
 *
 * Sends one request (action code + data) to the app server and hands the answer to the caller's
 * handler as a Message. Only Messages are sent, never Runnables, because several handlers override
 * dispatchMessage.
 */
public class ZuoErThread extends Thread {

	/** 接口地址: POST, 表单字段 action 和 data(json) */
	public static final String API_URL = "http://www.app.example/api";
	/** 语音文件服务器 */
	public static final String FILE_URL = "http://file.example";

	private Handler handler;

	public int action;

	public JSONObject data;

	public ZuoErThread(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		if (action == OPT.GET_VOICE) {
			getVoice();
		} else {
			request();
		}
	}

	/**
	 * 获取附近的人(105), 在调用者的线程里同步执行
	 */
	public void getNear() {
		action = OPT.GET_NEAR;
		request();
	}

	/**
	 * 发送请求, 返回服务器的json应答 {"status","msg","data",...}
	 */
	public static JSONObject post(int action, JSONObject data) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(API_URL).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String body = "action=" + action + "&data="
					+ URLEncoder.encode(data == null ? "{}" : data.toString(), "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new JSONObject(new String(read(conn.getInputStream()), "UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private void request() {
		Message msg = handler.obtainMessage();
		JSONObject result = null;
		try {
			result = post(action, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (result != null && result.optInt("status") == 1) {
				msg.what = -action;
				msg.arg1 = 1;
				msg.arg2 = 1;
				success(msg, result);
			} else if (!failure(msg, result == null ? "网络连接失败" : result.optString("msg"))) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!failure(msg, "数据解析失败")) {
				return;
			}
		}
		handler.sendMessage(msg);
	}

	/**
	 * Success: what = -action, arg1 = 1, arg2 = 1, obj as below.
	 * <pre>
	 * 100, 210        obj UserBean; Bundle "SystemDefaultConfigBean"
	 * 102, 103        obj UserBean
	 * 105             obj List&lt;ZuoerUser&gt;; arg1 0 replace / 1 newer (newtime) / 2 older (oldtime);
	 *                 arg2 1 = nothing newer
	 * 106, 204, 213, 216  obj ArrayList&lt;ZuoerUser&gt;
	 * 214             obj ArrayList&lt;ZuoerUser&gt;; arg1 page, arg2 page count
	 * 104             obj JSONObject want {want_id, user_id, song_title, remark, img, create_time, receive_song_num}
	 * 116             obj JSONObject {avatar};  200: obj JSONObject (callback)
	 * 224             obj JSONObject {record_id, voice_url, runtime, to_user_id, want_id, create_time}
	 * 113             obj String rcode;  212: obj String code;  202: obj String background;  226: obj String collect_id
	 * 114             obj JSONObject {msg, password}
	 * 120             obj String msg; arg2 1 = now friends, 0 = not
	 * 207             obj JSONObject {url, version, date, message}; arg1 0 = no newer version
	 * 208             obj String[] cities
	 * 217 / 220       obj ArrayList&lt;PhotoBean&gt; / ArrayList&lt;TagBean&gt;; arg1 0 = empty
	 * 218 / 221       obj PhotoBean / TagBean
	 * 223             obj ShowInfoBean
	 * 225             obj List&lt;MessageModel&gt;; arg1 0 = empty
	 * 112             obj ArrayList&lt;LrcBean&gt; (lrcUrl = lyric path for 209)
	 * 209             obj LrcBean (lrcUrl = the LRC text)
	 * 117             obj ArrayList&lt;IwantHearBean&gt;, newest first
	 * 215             obj ArrayList&lt;String&gt; picture paths
	 * 108, 115, 121, 122, 124, 219, 222, 227  obj String msg
	 * 205             (download, not the API) obj String local file path
	 * </pre>
	 * Failure: see {@link #failure}.
	 */
	private void success(Message msg, JSONObject result) throws JSONException {
		Object d = result.isNull("data") ? null : result.get("data");
		String text = result.optString("msg");
		switch (action) {
		case OPT.LOGIN:
		case OPT.REGISTER_ONCE:
			msg.obj = ModelFactory.jSON2User((JSONObject) d);
			Bundle bundle = new Bundle();
			bundle.putSerializable("SystemDefaultConfigBean", toConfig(result.optJSONObject("config")));
			msg.setData(bundle);
			break;
		case OPT.REGISTER:
		case OPT.BINDER:
			msg.obj = ModelFactory.jSON2User((JSONObject) d);
			break;
		case OPT.GET_NEAR:
			ArrayList<ZuoerUser> near = toUsers((JSONArray) d);
			msg.obj = near;
			msg.arg1 = data.has("newtime") ? 1 : (data.has("oldtime") ? 2 : 0);
			msg.arg2 = data.has("newtime") && near.size() == 0 ? 1 : 0;
			break;
		case OPT.GET_FRIENDS:
		case OPT.GET_USERINFO:
		case OPT.SUGGEST_FRIENDS:
		case OPT.UPLOAD_CONTACT:
			msg.obj = toUsers((JSONArray) d);
			break;
		case OPT.SEARCH_USER:
			msg.obj = toUsers((JSONArray) d);
			msg.arg1 = result.optInt("page");
			msg.arg2 = result.optInt("page_count");
			break;
		case OPT.PUBLISH:
		case OPT.UPLOAD_USER_LOGO:
		case OPT.CALLBACK:
		case OPT.RECORD_SING:
			msg.obj = d;
			break;
		case OPT.GET_RCODE:
			msg.obj = ((JSONObject) d).getString("rcode");
			break;
		case OPT.BIND_MOBILE:
			msg.obj = ((JSONObject) d).getString("code");
			break;
		case OPT.UPLOAD_BACKGROUND_IMG:
			msg.obj = ((JSONObject) d).getString("background");
			break;
		case OPT.UPLOAD_COLLECT_SONG:
			msg.obj = ((JSONObject) d).getString("collect_id");
			break;
		case OPT.FORGET_PASSWORD:
			JSONObject reset = (JSONObject) d;
			if (!reset.has("msg")) {
				reset.put("msg", text);
			}
			msg.obj = reset;
			break;
		case OPT.receive_add_friend:
			msg.obj = text;
			msg.arg2 = d != null && "1".equals(((JSONObject) d).optString("is_friend")) ? 1 : 0;
			break;
		case OPT.GET_VERSION:
			msg.obj = d;
			msg.arg1 = d == null ? 0 : 1;
			break;
		case OPT.GET_CITY:
			JSONArray cities = (JSONArray) d;
			String[] cityArray = new String[cities.length()];
			for (int i = 0; i < cities.length(); i++) {
				cityArray[i] = cities.getString(i);
			}
			msg.obj = cityArray;
			break;
		case OPT.GET_SHOW_PHOTOS:
		case OPT.GET_SHOW_TAGS:
			JSONArray items = (JSONArray) d;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < items.length(); i++) {
				list.add(action == OPT.GET_SHOW_PHOTOS ? ModelFactory.JSON2PhotoBean(items.getJSONObject(i))
						: ModelFactory.JSON2TagBean(items.getJSONObject(i)));
			}
			msg.obj = list;
			msg.arg1 = list.size() > 0 ? 1 : 0;
			break;
		case OPT.UPLOAD_SHOW_PHOTOS:
			msg.obj = ModelFactory.JSON2PhotoBean((JSONObject) d);
			break;
		case OPT.UPLOAD_SHOW_TAGS:
			msg.obj = ModelFactory.JSON2TagBean((JSONObject) d);
			break;
		case OPT.GET_SHOW_INFO:
			msg.obj = toShowInfo((JSONObject) d);
			break;
		case OPT.GET_COLLECT_SONG:
			JSONArray songs = (JSONArray) d;
			ArrayList<MessageModel> collects = new ArrayList<MessageModel>();
			for (int i = 0; i < songs.length(); i++) {
				collects.add(ModelFactory.jSON2MessageModel(songs.getJSONObject(i)));
			}
			msg.obj = collects;
			msg.arg1 = collects.size() > 0 ? 1 : 0;
			break;
		case OPT.GET_LRC_NAME:
			JSONArray lrcs = (JSONArray) d;
			ArrayList<LrcBean> lrcList = new ArrayList<LrcBean>();
			for (int i = 0; i < lrcs.length(); i++) {
				lrcList.add(ModelFactory.jSON2LrcBean(lrcs.getJSONObject(i)));
			}
			msg.obj = lrcList;
			break;
		case OPT.GET_LRC_CONTENT:
			msg.obj = ModelFactory.jSON2LrcBean((JSONObject) d);
			break;
		case OPT.GET_IWANTHEAR_LIST:
			JSONArray wants = (JSONArray) d;
			ArrayList<IwantHearBean> wantList = new ArrayList<IwantHearBean>();
			for (int i = 0; i < wants.length(); i++) {
				wantList.add(ModelFactory.jSON2IwantHearBean(wants.getJSONObject(i)));
			}
			msg.obj = wantList;
			break;
		case OPT.GET_DEFAULT_PIC:
			JSONArray pics = (JSONArray) d;
			ArrayList<String> picList = new ArrayList<String>();
			for (int i = 0; i < pics.length(); i++) {
				picList.add(pics.getString(i));
			}
			msg.obj = picList;
			break;
		default:
			msg.obj = text;
			break;
		}
	}

	/**
	 * Failure (status 0, or no answer: "网络连接失败"). Returns false when nothing is to be sent.
	 * <pre>
	 * 204                       nothing is sent (the list screens would ask again at once)
	 * 202, 207, 212, 217-223, 225-227   what = -action, arg1 = 0, obj = msg
	 * 108, 114, 115, 116, 120   what = -action, arg2 = 0, obj = msg
	 * all others                what = 0, obj = msg
	 * </pre>
	 */
	private boolean failure(Message msg, String text) {
		msg.obj = text;
		msg.arg1 = 0;
		msg.arg2 = 0;
		switch (action) {
		case OPT.GET_USERINFO:
			return false;
		case OPT.UPLOAD_BACKGROUND_IMG:
		case OPT.GET_VERSION:
		case OPT.BIND_MOBILE:
		case OPT.GET_SHOW_PHOTOS:
		case OPT.UPLOAD_SHOW_PHOTOS:
		case OPT.DEL_SHOW_PHOTOS:
		case OPT.GET_SHOW_TAGS:
		case OPT.UPLOAD_SHOW_TAGS:
		case OPT.DEL_SHOW_TAGS:
		case OPT.GET_SHOW_INFO:
		case OPT.GET_COLLECT_SONG:
		case OPT.UPLOAD_COLLECT_SONG:
		case OPT.DEL_COLLECT_SONG:
		case OPT.ALTER_PASSWORD:
		case OPT.FORGET_PASSWORD:
		case OPT.FEEDBACK:
		case OPT.UPLOAD_USER_LOGO:
		case OPT.receive_add_friend:
			msg.what = -action;
			break;
		default:
			msg.what = 0;
			break;
		}
		return true;
	}

	/**
	 * 205: 下载语音到 voice/<user_id>/MD5(voice_url), 已下载过的直接返回本地路径
	 */
	private void getVoice() {
		Message msg = handler.obtainMessage();
		try {
			String voiceUrl = data.getString("voice_url");
			File dir = new File(Environment.getExternalStorageDirectory() + "/zuoer/voice/"
					+ data.getString("user_id"));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, TOOLS.getMD5Str(voiceUrl));
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(
						voiceUrl.startsWith("http") ? voiceUrl : FILE_URL + voiceUrl).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					File temp = new File(dir, file.getName() + ".tmp");
					FileOutputStream out = new FileOutputStream(temp);
					try {
						out.write(read(conn.getInputStream()));
					} finally {
						out.close();
					}
					temp.renameTo(file);
				} finally {
					conn.disconnect();
				}
			}
			msg.what = -205;
			msg.arg1 = 1;
			msg.arg2 = 1;
			msg.obj = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = 0;
			msg.obj = "下载失败";
		}
		handler.sendMessage(msg);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static ArrayList<ZuoerUser> toUsers(JSONArray array) throws JSONException {
		ArrayList<ZuoerUser> list = new ArrayList<ZuoerUser>();
		for (int i = 0; i < array.length(); i++) {
			list.add(ModelFactory.jSON2ZuoerUser(array.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * config: {"default_picture", "share_param":{"title","des","link"}, "event_id",
	 * "to_weixin":[{"id","img","start_time","end_time"}]}
	 */
	private static SystemDefaultConfigBean toConfig(JSONObject config) throws JSONException {
		SystemDefaultConfigBean bean = new SystemDefaultConfigBean();
		bean.shareParam = new ShareParam();
		bean.toWeixinList = new ArrayList<ToWeixinBean>();
		if (config == null) {
			return bean;
		}
		bean.defaultPicture = config.optString("default_picture");
		bean.eventId = config.optInt("event_id");
		JSONObject share = config.optJSONObject("share_param");
		if (share != null) {
			bean.shareParam.title = share.optString("title");
			bean.shareParam.des = share.optString("des");
			bean.shareParam.link = share.optString("link");
		}
		JSONArray weixin = config.optJSONArray("to_weixin");
		for (int i = 0; weixin != null && i < weixin.length(); i++) {
			JSONObject item = weixin.getJSONObject(i);
			ToWeixinBean w = new ToWeixinBean();
			w.toWeixinId = item.optInt("id");
			w.toWeixinImg = item.optString("img");
			w.startTime = item.optString("start_time");
			w.endTime = item.optString("end_time");
			bean.toWeixinList.add(w);
		}
		return bean;
	}

	/**
	 * 223: {"photos":[..],"tags":[..],"continue_song_day","be_collected_song_count","background"}
	 */
	private static ShowInfoBean toShowInfo(JSONObject json) throws JSONException {
		ShowInfoBean bean = new ShowInfoBean();
		bean.photoBeanList = new ArrayList<PhotoBean>();
		bean.tagBeanList = new ArrayList<TagBean>();
		JSONArray photos = json.getJSONArray("photos");
		for (int i = 0; i < photos.length(); i++) {
			bean.photoBeanList.add(ModelFactory.JSON2PhotoBean(photos.getJSONObject(i)));
		}
		JSONArray tags = json.getJSONArray("tags");
		for (int i = 0; i < tags.length(); i++) {
			bean.tagBeanList.add(ModelFactory.JSON2TagBean(tags.getJSONObject(i)));
		}
		bean.continueSongDay = json.optString("continue_song_day");
		bean.beCollectedSongCount = json.optString("be_collected_song_count");
		bean.personalBackground = json.optString("background");
		return bean;
	}
}
