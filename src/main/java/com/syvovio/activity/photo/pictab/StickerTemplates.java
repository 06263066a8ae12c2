/*
 * Holds collage template data as constants: three background resources and JSON placement lists.
 */
package com.syvovio.activity.photo.pictab;

import com.syvovio.mhome.R;

/**
 * 拼图模板：背景图（raw 资源）和按照片张数的摆放（StickerAttr 的 JSON 列表，下标为张数减 2）。
 */
public class StickerTemplates {
	public static final int[] BACKGROUNDS = { R.raw.sticker_bg_1, R.raw.sticker_bg_2, R.raw.sticker_bg_3 };

	/**
	 * Entry 0 places two photos, entry 1 three; each object gives the photo index, center X and Y,
	 * rotation angle and width ratio read by StickerItem.
	 */
	public static final String[] LAYOUTS = {
			"[{\"Index\":0,\"X\":95,\"Y\":120,\"Angle\":-8,\"wRatio\":0.5},"
					+ "{\"Index\":1,\"X\":215,\"Y\":290,\"Angle\":6,\"wRatio\":0.5}]",
			"[{\"Index\":0,\"X\":90,\"Y\":100,\"Angle\":-6,\"wRatio\":0.42},"
					+ "{\"Index\":1,\"X\":225,\"Y\":200,\"Angle\":5,\"wRatio\":0.42},"
					+ "{\"Index\":2,\"X\":105,\"Y\":320,\"Angle\":-3,\"wRatio\":0.42}]" };
}
