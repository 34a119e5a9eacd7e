/*
 * An icon view for one page widget, paired with a separate circle ImageView that the owner has to
 * add to its layout itself. The public hotzone fields are filled in by the caller and read back
 * when the widget is positioned, and the icon is chosen from the resource type. Setting
 * RelativeLayout parameters places the circle at the same spot, and animateWidget plays the loaded
 * animation on the circle only.
 */
package com.welderel.pressmatrix.android.reader.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.util.Constants;

public class WidgetView extends ImageView {

    public int mHotzoneX;
    public int mHotzoneY;
    public int mHotzoneWidth;
    public int mHotzoneHeight;
    public int mResourceType;
    public boolean mIsSecondPage;
    private Animation mAnimation;
    /**
     * Created together with the widget but never added to a layout here; getCircle hands it to the
     * owner.
     */
    private ImageView mCircle;

    /**
     * Each instance loads its own copy of the animation resource.
     */
    public WidgetView(Context context) {
        super(context);
        initCircle(context);
        initAnimation();
    }

    private void initCircle(Context context) {
        mCircle = new ImageView(context);
        mCircle.setBackgroundResource(R.drawable.widget_blue_circle);
    }

    public ImageView getCircle(){
        return mCircle;
    }
    public void animateWidget(){
        mCircle.startAnimation(mAnimation);
    }

    private void initAnimation(){
        mAnimation =  AnimationUtils.loadAnimation(getContext(), R.anim.widgets_animation);
    }

    public void setBackgroundWithType(int resourceType){
        int id = getWidgetResourceId(resourceType);
        this.setBackgroundResource(id);
    }

    /**
     * Maps a resource type to its icon; the widget and URL types share the link icon, which is
     * also the fallback for any unknown type.
     */
    private int getWidgetResourceId(int resourceType){
        int id;
        switch (resourceType) {
            case Constants.RESOURCE_TYPE_VIDEO:
                id = R.drawable.widget_button_play;
                break;
            case Constants.RESOURCE_TYPE_WIDGET:
                id = R.drawable.widget_button_link;
                break;
            case Constants.RESOURCE_TYPE_URL:
                id = R.drawable.widget_button_link;
                break;
            case Constants.RESOURCE_TYPE_AUDIO:
                id = R.drawable.widget_button_audio;
                break;
            case Constants.RESOURCE_TYPE_360:
                id = R.drawable.widget_button_360;
                break;
            case Constants.RESOURCE_TYPE_SHOP:
                id = R.drawable.widget_button_shop;
                break;
            case Constants.RESOURCE_TYPE_GAME:
                id = R.drawable.widget_button_games;
                break;
            case Constants.RESOURCE_TYPE_EMAIL:
                id = R.drawable.widget_button_email;
                break;
            case Constants.RESOURCE_TYPE_MAPS:
                id = R.drawable.widget_button_gmap;
                break;
            default:
                id = R.drawable.widget_button_link;
                break;
        }
        return id;
    }

    /**
     * This overload accepts RelativeLayout parameters only and hands the same object to the
     * circle, so both views share one set of margins.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        super.setLayoutParams(params);
        mCircle.setLayoutParams(params);
    }
}
