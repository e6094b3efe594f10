package com.solleza.android.motoxmayhem1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solleza.android.gpu.RecordingGL;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the game the way a device would, with Robolectric as the host: an accelerometer, the
 * activity, then the GL thread's part that Robolectric doesn't run, a tilt, a pause and resume,
 * and the quit. Run it with: mvn test -Dtest=MotoXMayhemStart
 */
@RunWith(RobolectricTestRunner.class)
public class MotoXMayhemStart {

	@Test
	public void start() {
		// The accelerometer must exist before the activity is built, since the renderer registers
		// for it during setup.
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		ShadowLog.stream = System.out;

		ActivityController<MotoXMayhem> controller = Robolectric.buildActivity(MotoXMayhem.class).setup();
		MotoXMayhemRenderer renderer = controller.get().mRenderer;
		List<String> calls = new ArrayList<String>();
		GL10 gl = RecordingGL.create(calls);

		// Robolectric runs no GL thread, so the test makes the renderer's callbacks itself.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 800);
		for (int frame = 0; frame < 3; frame++)
			renderer.onDrawFrame(gl);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.0f, 2.0f, 9.8f }).build());

		controller.pause().resume();
		// A resumed view would create a new surface, and this one makes the native system stop and
		// start.
		renderer.onSurfaceCreated(gl, null);
		// The teardown follows Android's order, pause then stop then destroy.
		controller.pause().stop().destroy();

		System.out.println("GL calls:");
		for (String call : calls)
			System.out.println("  " + call);
	}
}
