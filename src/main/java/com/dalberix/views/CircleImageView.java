/*
 * Replaces ImageView's own drawing. onDraw turns the drawable into a bitmap and maps it through a
 * scaling shader, so it fills the largest circle that fits inside the border, cropped to the
 * centre. It then strokes the border ring around it. ImageView's scale type and image matrix are
 * not used.
 */
package com.dalberix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalberix.digicaremobile.R;

/**
 * An ImageView that draws its picture cropped to a circle, inside a ring of
 * circle_border_width in circle_border_color.
 */
public class CircleImageView extends ImageView {
	private int mBorderWidth;
	private int mBorderColor = Color.WHITE;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read from the layout attributes: the width defaults to 0, which turns the ring off, and
		// the colour to white.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_circle_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_circle_border_color, Color.WHITE);
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		// Without a drawable, or before layout, nothing is drawn, not even the border.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The border width is taken off so the ring fits inside the view.
		float radius = Math.min(cx, cy) - mBorderWidth;
		// The shorter bitmap side is scaled to the diameter, so the image covers the circle. With
		// a 200x200 view, a border of 4 and a 400x300 bitmap, the radius is 96, the scale 192/300
		// = 0.64 and the image 256x192.
		float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		mShaderMatrix.setScale(scale, scale);
		// Centres the scaled image: in the example it is shifted by 100 - 128 = -28 and 100 - 96 =
		// 4.
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP would repeat edge pixels, but after the covering scale the circle stays inside the
		// image.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);
		if (mBorderWidth > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// A stroke is centred on its path, so radius 96 plus half of 4 gives a ring covering
			// 96 to 100.
			canvas.drawCircle(cx, cy, radius + mBorderWidth / 2f, mBorderPaint);
		}
	}

	private static Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size, such as a colour reporting -1, is drawn at 1 pixel
		// and then stretched by the shader. For any drawable that is not a BitmapDrawable, a new
		// bitmap is made on every draw.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
