/*
 * A surface view that counts idle seconds in Time, which the hosting activity increments. Each
 * touch resets the count to zero before normal handling.
 */
package com.fentario.xpromo;

import android.content.Context;
import android.view.MotionEvent;

import com.april.GLSurfaceView;

public class GLSurfaceViewG5 extends GLSurfaceView {
	public float Time = 0.0f;
	public GLSurfaceViewG5(Context context) {
		super(context);
	}
	public boolean onTouchEvent(MotionEvent event) {
		Time = 0.0f;
		return super.onTouchEvent(event);
	}
}
