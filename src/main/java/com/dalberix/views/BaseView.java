/*
 * RelativeLayout base whose every constructor decodes one drawable resource into dragBitmap and
 * caches its width and height as floats. The fields are public and onDraw only calls the parent,
 * so any use of the bitmap lies with subclasses or callers.
 */
package com.dalberix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalberix.digicaremobile.R;

public class BaseView extends RelativeLayout {

	
	public Bitmap dragBitmap;
	public Bitmap resizeBitmap;
	public float bitmapW;
	public float bitmapH;
	
	public Context context;
	
	public BaseView(Context context) {
		super(context);
		this.context = context;
		initDragBitmap();
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initDragBitmap();
	}
	
	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;		
		initDragBitmap();
	}

	private void initDragBitmap(){
		// The null check keeps the decode to once per instance, whichever constructor runs.
		if (dragBitmap==null) {
			dragBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.locus_round_click);
			bitmapW = dragBitmap.getWidth();
			bitmapH = dragBitmap.getHeight();			
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}
	
}
