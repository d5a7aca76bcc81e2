/*
 * Draws an ImageView over a filled circle and writes its content description in white, centred on
 * top. The circle colour comes from the cb_color styled attribute, black when unset, and is read
 * once in the constructor.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalritor.R;

/**
 * Round button: a circle filled in the cb_color attribute, with its content description as the
 * word on it.
 */
public class CircleButton extends ImageView {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
		circlePaint.setColor(a.getColor(R.styleable.CircleButton_cb_color, Color.BLACK));
		a.recycle();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Size is 16 scaled pixels, so the label follows the user's font size setting.
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The radius is the smaller half of width and height, so the circle fits a view that is
		// not square: 100x60 gives radius 30.
		canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
		// The image is drawn after the circle so it sits on top of it, and before the label so the
		// label stays visible.
		super.onDraw(canvas);
		if (getContentDescription() != null) {
			// Ascent is negative, so subtracting half of ascent plus descent lowers the baseline
			// and centres the glyphs: ascent -15 and descent 4 move it down by 5.5.
			canvas.drawText(getContentDescription().toString(), cx,
					cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
