/*
 * The content square is computed once in the constructor by scaling the 58-unit pin layout, and
 * each draw paints a white disc filling that square with the label centred on it. Alpha and colour
 * filter go to both paints so disc and text change together; the opacity is always reported as
 * translucent.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Content of a map pin that stands for several rows (their count) or for a logo still loading
 * ("..."): the label on a white disc inside the pin's content square. Nobody sets its bounds, so
 * it lays itself out from the pin bounds given: the pin is 58 units wide, with a 42x42 content
 * square 8 from the left and 2 from the top (as OpportunityMarkers.getScaledBounds).
 */
public class ClusterIconDrawable extends Drawable {

	private final String label;
	private final Rect content;
	private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ClusterIconDrawable(Context context, String label, Rect pinBounds) {
		this.label = label;
		// Example: a pin 116 wide gives scale 2, so left is the pin's left plus 16, top its top
		// plus 4, and side 84.
		double scale = (double) pinBounds.width() / 58;
		int left = pinBounds.left + (int) Math.ceil(8.0 * scale);
		int top = pinBounds.top + (int) Math.ceil(2.0 * scale);
		// Offsets round up and the side rounds down; at scale 1.1 the offsets become 9 and 3 and
		// the side 46.
		int side = (int) Math.floor(42.0 * scale);
		content = new Rect(left, top, left + side, top + side);

		discPaint.setColor(Color.WHITE);
		textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		textPaint.setFakeBoldText(true);
		// CENTER alignment makes the x given to drawText the label's middle; with side 42 the font
		// is 21 for up to two characters and about 14.3 for three or more.
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Longer counts get a smaller font so they stay inside the disc.
		textPaint.setTextSize(side * (label.length() > 2 ? 0.34f : 0.5f));
	}

	@Override
	public void draw(Canvas canvas) {
		float cx = content.exactCenterX();
		float cy = content.exactCenterY();
		// A radius of half the width makes the disc touch all four sides of the content square.
		canvas.drawCircle(cx, cy, content.width() / 2f, discPaint);
		// The text is centred on its own height: the baseline lies below the centre by half of it.
		float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(label, cx, baseline, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		discPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		discPaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
