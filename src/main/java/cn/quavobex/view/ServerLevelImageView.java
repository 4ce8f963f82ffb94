package cn.quavobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.quavobex.model.Locator;

public class ServerLevelImageView extends ImageView {

	public ServerLevelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServerLevelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Codes matching none of the three service-type keys leave the id at 0, and the view is hidden
	 * instead of showing an image; a matching code shows the view again.
	 */
	public void updateLevel(String stdDetailCode){
		int imgResouce = 0;
		if(Locator.ServiceType.type_black.getKey().equals(stdDetailCode)){
			imgResouce = cn.quavobex.R.drawable.btn_title_blackgold;
		}else if(Locator.ServiceType.type_write.getKey().equals(stdDetailCode)){
			imgResouce = cn.quavobex.R.drawable.btn_title_platinum;
		}else if(Locator.ServiceType.type_gold.getKey().equals(stdDetailCode)){
			imgResouce = cn.quavobex.R.drawable.title_gold_btn;
		}
		// 0 is never a valid resource id, so it marks "no matching level" here.
		if(imgResouce == 0){
			setVisibility(View.GONE);
		} else {
			setImageResource(imgResouce);
			setVisibility(View.VISIBLE);
		}
	}

}
