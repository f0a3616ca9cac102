package com.talranor.gifoji.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls by (marquee) when it is too long to fit.
 */
public class AutoScrollingTextView extends TextView {

	public AutoScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	// The marquee only runs in a focused view: this one always counts as focused.
	@Override
	public boolean isFocused() {
		return true;
	}
}
