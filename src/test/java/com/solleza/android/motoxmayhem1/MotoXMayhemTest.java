/*
 * Drives the activity through Robolectric's lifecycle and plays the GL thread by calling the
 * renderer's surface and frame callbacks by hand with a recording GL10. Results are read from two
 * logs: the GL calls the recorder collects, and the native calls that NativeInterfaceImpl writes
 * through the renderer's CON under the MotoXMayhem tag. nativeCalls() is shared with the file
 * tests to pick those lines out.
 */
package com.solleza.android.motoxmayhem1;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;

import com.solleza.android.gpu.RecordingGL;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-6: start, surface, tilt, pause and resume, quit, log; through the activity as the host builds it. */
@RunWith(RobolectricTestRunner.class)
public class MotoXMayhemTest {

	SensorManager mSensorManager;
	Sensor mAccelerometer;
	ActivityController<MotoXMayhem> mController;
	MotoXMayhemRenderer mRenderer;
	/**
	 * Holds every GL call the renderer makes, as a method name and its argument list, in order.
	 */
	List<String> mGLCalls = new ArrayList<String>();
	GL10 mGL = RecordingGL.create(mGLCalls);

	@Before
	public void setUp() {
		mSensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the activity is built, so it is there when the
		// activity starts; the first test checks that the renderer listens to it.
		shadowOf(mSensorManager).addSensor(mAccelerometer);
		mController = Robolectric.buildActivity(MotoXMayhem.class).setup();
		mRenderer = mController.get().mRenderer;
	}

	/** The calls that reached the native side, as its stand-in logs them. */
	static List<String> nativeCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MotoXMayhem"))
			if (item.msg.matches("I[A-Z]\\w*\\(.*\\)"))
				calls.add(item.msg);
		return calls;
	}

	@Test
	public void startJoinsNativeInterfaceRendererAndView() {
		MotoXMayhem activity = mController.get();
		assertSame(activity, mRenderer.mContext);
		assertTrue(shadowOf(mSensorManager).hasListener(mRenderer, mAccelerometer));
		assertSame(activity.mGLView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// GLSurfaceView has no getter for its renderer, so the private field is read by
		// reflection.
		assertSame(mRenderer, ReflectionHelpers.getField(activity.mGLView, "mRenderer"));
	}

	@Test
	public void surfaceCreatesNativeSystemOnceAndTurnsToLandscape() {
		mRenderer.onSurfaceCreated(mGL, null);
		DisplayMetrics metrics = mController.get().getResources().getDisplayMetrics();
		// Before any size change, the renderer's height is the display's width, which treats a
		// portrait screen as landscape.
		assertEquals(metrics.widthPixels, mRenderer.m_ScreenH, 0);
		mRenderer.onSurfaceChanged(mGL, 480, 800);
		mRenderer.onDrawFrame(mGL);
		mRenderer.onSurfaceChanged(mGL, 600, 1000);

		// The 480 by 800 surface reaches the native side as 800 by 480. The system is created and
		// its key table set up only at the first size change. A frame sends the size again and
		// then updates, and a later change sends only the new size.
		assertEquals(asList("ISetInfo(800.0, 480.0)", "ISystemCreate()", "ISetupKeyTable()", "ISetInfo(800.0, 480.0)",
				"ISystemUpdate()", "ISetInfo(1000.0, 600.0)"), nativeCalls());
		// The viewport and the ortho projection cover the whole surface, with both axes flipped.
		// The model view moves to the centre (240, 400), turns 90 degrees about z, then moves back
		// by half the landscape size (400, 240), so drawing in 800 by 480 coordinates fills the
		// portrait surface.
		assertEquals(asList("glViewport[0, 0, 480, 800]", "glMatrixMode[5889]", "glLoadIdentity[]",
				"glOrthof[480.0, 0.0, 800.0, 0.0, -1.0, 1.0]", "glMatrixMode[5888]", "glLoadIdentity[]",
				"glTranslatef[240.0, 400.0, 0.0]", "glRotatef[90.0, 0.0, 0.0, 1.0]", "glTranslatef[-400.0, -240.0, 0.0]"),
				mGLCalls.subList(0, 9));
		// The frame adds no GL call of its own, so the second viewport comes right after those
		// nine calls.
		assertEquals("glViewport[0, 0, 600, 1000]", mGLCalls.get(9));
	}

	@Test
	public void tiltIsRemappedByDisplayRotation() {
		for (int rotation : new int[] { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 }) {
			shadowOf(mController.get().getWindowManager().getDefaultDisplay()).setRotation(rotation);
			shadowOf(mSensorManager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(mAccelerometer, new float[] { 1.0f, 2.0f, 3.0f }).build());
		}
		// The same reading (1, 2, 3) is sent at each rotation. At 0 it becomes (y, -x), at 90 it
		// passes unchanged, at 180 it becomes (-y, x), and at 270 (-x, -y); z is never changed.
		assertEquals(asList("IInputAccelerometer(2.0, -1.0, 3.0)", "IInputAccelerometer(1.0, 2.0, 3.0)",
				"IInputAccelerometer(-2.0, 1.0, 3.0)", "IInputAccelerometer(-1.0, -2.0, 3.0)"), nativeCalls());
	}

	@Test
	public void resumeStopsAndStartsNativeSystemOnlyOnceCreated() {
		mController.pause().resume();
		mRenderer.onSurfaceCreated(mGL, null);
		// Before the native system exists, a new surface after resume sends it nothing.
		assertEquals(asList(), nativeCalls());

		mRenderer.onSurfaceChanged(mGL, 480, 800);
		mController.pause().resume();
		mRenderer.onSurfaceCreated(mGL, null);
		List<String> calls = nativeCalls();
		// Once the system exists, a new surface stops and then starts it, and these are the last
		// calls made.
		assertEquals(asList("ISystemStop()", "ISystemStart()"), calls.subList(4, calls.size()));
	}

	@Test
	public void quitUnregistersSensorAndDestroysNativeSystem() {
		mController.pause().stop().destroy();
		// No surface was ever made, yet destroy still sends ISystemDestroy and nothing else.
		assertFalse(shadowOf(mSensorManager).hasListener(mRenderer));
		assertEquals(asList("ISystemDestroy()"), nativeCalls());
	}

	@Test
	public void conWritesToTheAppLog() {
		mRenderer.CON("hello from native");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MotoXMayhem");
		// Only the last entry is checked, since earlier steps may have logged under the same tag.
		assertEquals(Log.INFO, logs.get(logs.size() - 1).type);
		assertEquals("hello from native", logs.get(logs.size() - 1).msg);
	}
}
