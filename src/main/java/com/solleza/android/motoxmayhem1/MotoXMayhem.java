package com.solleza.android.motoxmayhem1;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.solleza.android.motoxmayhemnative.NativeInterfaceImpl;

/**
 * The game's activity: joins the native interface, the renderer and the GL surface view.
 */
public class MotoXMayhem extends Activity {

	MotoXMayhemRenderer mRenderer;
	GLSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NativeInterfaceImpl nativeinterface = new NativeInterfaceImpl();
		mRenderer = new MotoXMayhemRenderer(this, nativeinterface);
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(mRenderer);
		setContentView(mGLView);
	}

	public void CON(String text) {
		Log.i("MotoXMayhem", text);
	}

	/**
	 * Runs on the GL thread each time the surface is created; a new surface after a pause means
	 * the native system, once it exists, is stopped and started again.
	 */
	public void SurfaceCreatedCB() {
		// The native system exists only after the first onSurfaceChanged, so a surface created
		// before that, as after an early pause, resumes nothing.
		if (mRenderer.IsNativeCreated())
			mRenderer.SystemResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The view must be told of the pause; after the resume it may create a new surface, which
		// leads to SurfaceCreatedCB.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	@Override
	protected void onDestroy() {
		mRenderer.Cleanup();
		mRenderer.SystemDestroy();
		super.onDestroy();
	}
}
