/*
 * Serializable, so the SystemDefaultConfigBean that holds one can be serialized with it; all three
 * fields are plain text.
 */
package com.garnoria.android.bean;

import java.io.Serializable;

/**
 *@ClassName: ShareParam
 *@Package: com.garnoria.android.bean
 */
public class ShareParam implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title;// 分享标题
	public String des;// 分享描述
	public String link;// 分享链接
}
