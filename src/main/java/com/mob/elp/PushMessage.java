/*
 * Parses a push's JSON text into a PushMessage and gives null when the text can't be parsed or has
 * no content, so callers only need a null check. The optional unfold object is copied field by
 * field. Its bitmaps list stays empty until UnfoldImageCallback replaces it with the loaded
 * images.
 */
package com.mob.elp;

import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A push parsed from its JSON text: what the popup shows, and its unfold images.
 */
public class PushMessage {

	public String workId;
	public String title;
	public String content;
	public Unfold unfold;

	//展开图片：showType 1 多图（images），2~4 单图（image）
	public static class Unfold {
		public int showType;
		public ArrayList<String> images = new ArrayList<String>();
		public String image;
		//加载后的图片
		public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	}

	/**
	 * 解析推送的JSON文本，无法使用时返回null
	 */
	public static PushMessage createPushMessage(String data, String workId) {
		try {
			JSONObject json = new JSONObject(data);
			String content = json.optString("content");
			//没有内容的消息不可用
			if (TextUtils.isEmpty(content)) {
				return null;
			}

			PushMessage message = new PushMessage();
			message.workId = workId;
			// optString yields "" for a missing title, so title is never null here.
			message.title = json.optString("title");
			message.content = content;

			JSONObject unfoldJson = json.optJSONObject("unfold");
			if (unfoldJson != null) {
				Unfold unfold = new Unfold();
				// optInt yields 0 when showType is missing, a value outside the documented 1 to 4.
				unfold.showType = unfoldJson.optInt("showType");
				JSONArray images = unfoldJson.optJSONArray("images");
				// The null check sits in the loop condition, so a missing images array simply adds
				// nothing.
				for (int i = 0; images != null && i < images.length(); i++) {
					unfold.images.add(images.getString(i));
				}
				// A missing image key also becomes "" rather than null.
				unfold.image = unfoldJson.optString("image");
				message.unfold = unfold;
			}
			return message;
		} catch (Throwable t) {
			//JSON格式错误
			return null;
		}
	}
}
