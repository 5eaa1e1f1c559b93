/*
 * Turns emoji tokens in chat text into inline pictures, and maps panel positions to tokens.
 * getToken builds the token for a panel index. handlerContent scans text for tokens and puts an
 * ImageSpan over each one whose number falls inside EXPRESSIONS.
 */
package com.syvafen.wx.family.ui.message.expression;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.syvafen.wx.family.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in chat text. An emoji is written as the token "[fNNN]" (NNN = 100..142); on screen each
 * token becomes the picture of the same name.
 */
public class ExpressionUtil {
	/** The emoji pictures in panel order; the token of EXPRESSIONS[i] is getToken(i). */
	public static final int[] EXPRESSIONS = {
			R.drawable.f100, R.drawable.f101, R.drawable.f102, R.drawable.f103, R.drawable.f104, R.drawable.f105,
			R.drawable.f106, R.drawable.f107, R.drawable.f108, R.drawable.f109, R.drawable.f110, R.drawable.f111,
			R.drawable.f112, R.drawable.f113, R.drawable.f114, R.drawable.f115, R.drawable.f116, R.drawable.f117,
			R.drawable.f118, R.drawable.f119, R.drawable.f120, R.drawable.f121, R.drawable.f122, R.drawable.f123,
			R.drawable.f124, R.drawable.f125, R.drawable.f126, R.drawable.f127, R.drawable.f128, R.drawable.f129,
			R.drawable.f130, R.drawable.f131, R.drawable.f132, R.drawable.f133, R.drawable.f134, R.drawable.f135,
			R.drawable.f136, R.drawable.f137, R.drawable.f138, R.drawable.f139, R.drawable.f140, R.drawable.f141,
			R.drawable.f142 };

	/**
	 * Matches exactly three digits, so "[f1000]" or "[f99]" are left as plain text.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\[f(\\d{3})\\]");

	/**
	 * Index 0 gives "[f100]" and index 42 gives "[f142]", the last entry of EXPRESSIONS.
	 */
	public static String getToken(int index) {
		return "[f" + (100 + index) + "]";
	}

	/** Text with every known token replaced by its picture, sized like 20sp text. */
	public static CharSequence handlerContent(Context context, String content) {
		// The span covers the token's characters, so the underlying string keeps "[f105]" while
		// the screen shows the picture.
		SpannableString spannable = new SpannableString(content);
		// 20sp is converted to pixels once and used for both width and height of every picture.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				context.getResources().getDisplayMetrics());
		Matcher matcher = TOKEN.matcher(content);
		while (matcher.find()) {
			// "[f105]" gives 105 - 100 = 5 and so EXPRESSIONS[5]. "[f050]" gives -50 and "[f200]"
			// gives 100, which is not below 43; both are skipped and stay as text.
			int index = Integer.parseInt(matcher.group(1)) - 100;
			if (index < 0 || index >= EXPRESSIONS.length) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(EXPRESSIONS[index]);
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
