/*
 * Stand-in for the mobile ads SDK's banner view: an ad service is not rebuilt here. This is a
 * plain banner placeholder that shows the word "Ad"; loading, pausing and resuming do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}
}
