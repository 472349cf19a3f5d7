/*
 * Public fields with no logic; both lists stay null until a caller assigns them, and the counters
 * are kept as strings, not numbers.
 */
package com.garnoria.android.bean;

import java.util.ArrayList;

/**
 *@ClassName: ShowInfoBean
 *@Package: com.garnoria.android.bean
 *
 * What the personal page shows: photos, tags, counters and the background.
 */
public class ShowInfoBean {
	public ArrayList<PhotoBean> photoBeanList;// 照片列表
	public ArrayList<TagBean> tagBeanList;// 标签列表
	public String continueSongDay;// 连续唱歌天数
	public String beCollectedSongCount;// 被收藏的歌数
	public String personalBackground;// 个人背景图
}
