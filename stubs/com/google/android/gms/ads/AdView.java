// Stand-in for the AdMob AdView (no ad service here): an empty view that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here; AdMob's resumes a paused ad.
	 */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
