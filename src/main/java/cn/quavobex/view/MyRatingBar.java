/*
 * Rating bar that, when attached to a window, sets its layout height to the pixel height of the
 * normal star drawable.
 */
package cn.quavobex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class MyRatingBar extends RatingBar{
    private static int height = 0;	
	public MyRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This static cache is separate from MyBigRatingBar's. It is decoded on the first attach
		// only and reused by all later instances of this class.
		if(height==0){
	        Bitmap icon_star_normal = BitmapFactory.decodeResource(getResources(), cn.quavobex.R.drawable.icon_star_normal);  
	        height = icon_star_normal.getHeight();
		}
		
		getLayoutParams().height = height;
	}
}
