/*
 * Rating bar that, when attached to a window, sets its layout height to the pixel height of the
 * big star drawable.
 */
package cn.quavobex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class MyBigRatingBar extends RatingBar{
    private static int height = 0;	
	public MyBigRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// height is static, so the drawable is decoded on the first attach only and every later
		// instance reuses the value.
		if(height==0){
	        Bitmap icon_star_normal = BitmapFactory.decodeResource(getResources(), cn.quavobex.R.drawable.icon_star_big_normal);  
	        height = icon_star_normal.getHeight();
		}
		
		getLayoutParams().height = height;
	}
}
