package com.jalvitix.app.ui;

import android.view.animation.Animation;

/**
 * Animation listener with empty methods; callers override the ones they need.
 */
class DefaultAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
