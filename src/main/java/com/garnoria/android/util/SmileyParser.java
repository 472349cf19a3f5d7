/*
 * Replaces smiley text codes inside a CharSequence with inline images. A single instance loads two
 * parallel string arrays from resources, one of texts and one of ids. It then compiles one
 * alternation regex over every text and maps each text to its id. addSmileySpans finds regex
 * matches, looks up each id, and resolves the drawable field f_ plus that id on R.drawable by
 * reflection.
 */
package com.garnoria.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.garnoria.android.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {

	private static SmileyParser sInstance = null;

	private Context mContext = null;

	private Pattern mPattern = null;

	private HashMap<String, String> mSmileyTextToId = null;

	private String[] mSmileyIds = null;
	
	private String[] mSmileyTexts = null;

	/**
	 * initSmiley must run first, because buildPattern and buildSmileyRes both read the arrays it
	 * loads.
	 */
	private SmileyParser(Context context) {
		mContext = context;
		initSmiley();
		mPattern = buildPattern();
		mSmileyTextToId = buildSmileyRes();
	}

	/**
	 * 单例模式实现
	 * 
	 * @param context
	 * @return
	 */
	public static SmileyParser getInstance(Context context) {
		// Later calls ignore their context and return the first instance, which keeps the first
		// caller's Context.
		if (sInstance == null) {
			sInstance = new SmileyParser(context);
		}
		return sInstance;
	}

	/**
	 * 对用Spannable和String的Smiley array进行初始化
	 */
	private void initSmiley() {

		mSmileyTexts = mContext.getResources().getStringArray(R.array.default_facelist_name);
		mSmileyIds = mContext.getResources().getStringArray(R.array.default_facelist_id);

	}

	public String[] getSmileyIDs() {
		return mSmileyIds;
	}

	public int getSmileyResourceId(String smileyId) {
		return getResId("f_" + smileyId, mContext, R.drawable.class);
	}

	/**
	 * Reads a static int field by name; getInt ignores the object passed to it when the field is
	 * static. Any failure, such as an unknown name, returns -1.
	 */
	public static int getResId(String variableName, Context context, Class<?> c) {

		int i = -1; 
		try {
			Field idField = c.getDeclaredField(variableName);
		
			i = idField.getInt(idField);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public String[] getSmileyTexts() {
		return mSmileyTexts;
	}

	/**
	 * 根据输入的id获取id对应的矢量图
	 * 
	 * @param id
	 *            index
	 * @return the corresponding drawable
	 */
	Drawable getSmileyDrawable(String id) {
		return mContext.getResources().getDrawable(getSmileyResourceId(id));
	}

	/**
	 * 建立表情文本到表情id的映射
	 * 
	 * @return
	 */
	private HashMap<String, String> buildSmileyRes() {

		HashMap<String, String> smileyTextToId = new HashMap<String, String>(
				mSmileyIds.length);
		// Index i of both arrays describes one smiley; a duplicate text keeps the id from the
		// later index.
		for (int i = 0; i < mSmileyIds.length; i++) {
			smileyTextToId.put(mSmileyTexts[i], mSmileyIds[i]);
		}
		return smileyTextToId;
	}

	/*
	 * 将所有表情文本拼成 (a|b|c) 形式的正则表达式
	 */
	private Pattern buildPattern() {

		StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 5);
		patternString.append('(');
		for (String s : mSmileyTexts) {
			// Quoting makes regex metacharacters match literally; texts a and b give (\Qa\E|\Qb\E)
			// once the trailing bar is replaced by the closing parenthesis.
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");
		return Pattern.compile(patternString.toString());
	}

	/**
	 * 将 包含 smiley 文本内容的 Spannable 用 smiley 图片显示
	 * 
	 * @param text
	 *            Spannable
	 * @return Spannable with smiley images
	 */
	public Spannable addSmileySpans(CharSequence text) {
		SpannableStringBuilder spBuilder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		// Matches are found left to right without overlap, and at each position the earliest
		// listed text that matches wins, so array order decides between codes that share a prefix.
		while (matcher.find()) {
			String id = mSmileyTextToId.get(matcher.group());
			spBuilder.setSpan(new ImageSpan(mContext,
					getSmileyResourceId(id),
					DynamicDrawableSpan.ALIGN_BOTTOM), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spBuilder;
	}
}
