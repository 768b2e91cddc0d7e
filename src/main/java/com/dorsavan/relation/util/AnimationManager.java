/*
 * Starts and stops a rotation animation on an ImageView, loading R.anim.rotate_anim from the
 * stored context on each start.
 */
package com.dorsavan.relation.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorsavan.relation.R;

/*
    일반적으로 사용하는 애니메이션 관리자
 */
public class AnimationManager {

    private Context mContext = null;
    private Animation mRotate = null;

    public AnimationManager(Context context) {
        mContext = context;
    }


    public void startRotate(ImageView rotateView) {

        mRotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);

        // Clearing first drops any animation already on the view before the new one is set.
        rotateView.clearAnimation();
        rotateView.setAnimation(mRotate);
        mRotate.start();
    }

    public void stopRotate(ImageView rotateView) {
        // Only the view's animation is cleared; mRotate keeps its last value.
        rotateView.clearAnimation();
    }
}
