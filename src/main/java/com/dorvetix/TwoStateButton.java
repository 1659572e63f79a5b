/*
 * Image button that flips between two drawables on each toggle, starting on the first. toggle
 * returns the new state as 0 or 1.
 */
package com.dorvetix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

public class TwoStateButton extends ImageButton  {

	Drawable OnDrawable       = null;
	Drawable OffDrawable      = null;	
	int state                 = 0;
	
	public TwoStateButton(Context context, int OnResourceId, int OffResourceId) {
		super(context);
		OnDrawable = context.getResources().getDrawable(OnResourceId);
		OffDrawable = context.getResources().getDrawable(OffResourceId);
		super.setImageDrawable(OnDrawable);
		super.setMaxWidth(32);
	}
	
	public int toggle() {
		// The first call makes state 1, shows OffDrawable and returns 1. The second shows
		// OnDrawable again and returns 0.
		state = state + 1;
		if ((state % 2) == 0) {
			super.setImageDrawable(OnDrawable);
		} else {
			super.setImageDrawable(OffDrawable);
		}
		return getState();
	}
	
	public int getState() {
		return state % 2;
	}
}
