// Stand-in for the april engine's Android layer (com.april): the engine's GL view. The renderer is the
// engine's, so this view has none.
package com.april;

import android.content.Context;

public class GLSurfaceView extends android.opengl.GLSurfaceView {
	public GLSurfaceView(Context context) {
		super(context);
	}
}
