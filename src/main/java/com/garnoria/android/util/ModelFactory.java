/*
 * Turns org.json objects into app beans through static methods that share no state. jSON2ZuoerUser
 * and jSON2User copy by reflection: each JSON key that names a public field of the bean receives
 * that key's string value, and other keys are skipped. The other converters read fixed keys. When
 * a required key is missing, they print the JSONException and return the bean filled only up to
 * that point. jSON2MessageModel also parses a second JSON document stored as text inside the outer
 * object.
 */
package com.garnoria.android.util;

import com.garnoria.android.bean.LrcBean;
import com.garnoria.android.bean.PhotoBean;
import com.garnoria.android.bean.TagBean;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.model.IwantHearBean;
import com.garnoria.android.model.MessageModel;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelFactory {
	
	public static ZuoerUser jSON2ZuoerUser(JSONObject json) throws JSONException {
		Iterator<String> iterator = json.keys();
		
		Class cls = ZuoerUser.class;
		ZuoerUser bean = new ZuoerUser();
		
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			//key与User的属性相同
			try {
				// getField sees only public fields, including inherited ones; a key with no such
				// field throws NoSuchFieldException, which the empty catch swallows, so the key is
				// ignored.
				Field field = cls.getField(key);
				
				try {
					String value = json.getString(key);
					if(value==null) {
						value = "";
					}
					// If a matching field's type can't hold a String, set throws
					// IllegalArgumentException; it is printed and the loop moves on to the next
					// key.
					field.set(bean, value);
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (NoSuchFieldException e) {
			}
		}
		return bean;
	}
	
	/**
	 * 生成User对象
	 * 
	 * @param json
	 * @return User对象
	 */
	public static UserBean jSON2User(JSONObject json) throws JSONException {
		Iterator<String> iterator = json.keys();
		
		Class cls = UserBean.class;
		UserBean bean = new UserBean();
		
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			//key与User的属性相同
			try {
				// Same reflective copy as jSON2ZuoerUser, but into UserBean's public fields.
				Field field = cls.getField(key);
				
				try {
					String value = json.getString(key);
					if(value==null) {
						value = "";
					}
					field.set(bean, value);
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (NoSuchFieldException e) {
			}
		}
		return bean;
	}
	
	/**
	 * 由json生成听听bean对象
	 * @param json
	 * @return
	 */
	public static IwantHearBean jSON2IwantHearBean(JSONObject json) {
		
		IwantHearBean bean = new IwantHearBean();
		
		try {
			// All five keys are required; the first missing one stops the copy, later fields keep
			// their defaults, and the bean is still returned.
			bean.want_id = json.getString("want_id");
			bean.create_time = json.getString("create_time");
			// Keeps the first 10 characters (the date); a shorter value is kept whole.
			if (bean.create_time.length() > 10) {
				bean.create_time = bean.create_time.substring(0, 10);
			}
			bean.img = json.getString("img");
			bean.remark = json.getString("remark");
			bean.song_title = json.getString("song_title");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return bean;
		
	}
	/**
	 * 由json生成聊天音频信息bean
	 * @param jsonBean
	 * @return
	 */
	public static LrcBean jSON2LrcBean(JSONObject jsonBean) {
		LrcBean bean = new LrcBean();
		try {
			bean.artist = jsonBean.getString("artist");
			// The JSON key lrc is stored in lrcUrl.
			bean.lrcUrl = jsonBean.getString("lrc");
			bean.song = jsonBean.getString("song");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bean;
		
	}
	/**
	 * json 转化为照片bean
	 * @param jsonBean
	 * @return
	 */
	public static PhotoBean JSON2PhotoBean(JSONObject jsonBean) {
		PhotoBean bean = new PhotoBean();
		try {
			bean.photo_id = jsonBean.getString("photo_id");
			bean.photo_url = jsonBean.getString("photo_url");
			// photo_id and photo_url are required, but create_time and user_id are optional: an
			// absent one leaves its field unset without stopping the copy.
			if (jsonBean.has("create_time")) {
				bean.create_time = jsonBean.getString("create_time");
			}
			if (jsonBean.has("user_id")){
				bean.user_id =jsonBean.getString("user_id");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
		
	}
	
	public static TagBean JSON2TagBean(JSONObject jsonBean) {
		TagBean bean = new TagBean();
		try {
			bean.tag_id = jsonBean.getString("tag_id");
			// The JSON key tag is stored in tag_text.
			bean.tag_text = jsonBean.getString("tag");
			if (jsonBean.has("create_time")) {
				bean.create_time = jsonBean.getString("create_time");
			}
			if (jsonBean.has("user_id")){
				bean.user_id =jsonBean.getString("user_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
		
	}
	
	public static MessageModel jSON2MessageModel(JSONObject jsonBean) {
		MessageModel mModel = new MessageModel();
		try {
			// msg字段本身是一段json字符串
			String msg = jsonBean.getString("msg");
			
			// sender, relation, sound and want are read from this inner object, while with_user_id
			// and collect_id come from the outer one.
			JSONObject js = new JSONObject(msg);
			mModel.SetFromUsername(js.getJSONObject("sender").getString("username"));
			mModel._with_user_id = jsonBean.getString("with_user_id");
			mModel._collect_id = jsonBean.getString("collect_id");
			// The creation time is the device clock in milliseconds at parse time, stored as text,
			// not a value from the JSON.
			mModel.SetCreateTime(System.currentTimeMillis()+"");
			
			// Only the exact value stranger marks the sender as not a friend; any other relation,
			// for example friend or an empty string, counts as a friend.
			if (js.getString("relation").equals("stranger")) {
				mModel.SetIsFriend(false);
			} else {
				mModel.SetIsFriend(true);
			}
			
			// Both nested objects are fetched before any of their fields are copied, so a missing
			// sound or want leaves the title, want id, image, voice URL and duration all unset.
			JSONObject sound = js.getJSONObject("sound");
			JSONObject want = js.getJSONObject("want");
			
			mModel.SetTitle(want.getString("song_title"));
			mModel.SetWantId(want.getString("want_id"));
			mModel.SetImgUrl(want.getString("img"));
			
			mModel.SetVoiceUrl(sound.getString("url"));
			mModel.SetDuration(sound.getString("runtime"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mModel;
		
	}
		
}
