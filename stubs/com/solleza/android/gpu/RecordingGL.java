/*
 * Stand-in for the GPU, which Robolectric doesn't run: a GL10 that records each call with its
 * arguments, for the host that plays the GL thread.
 */
package com.solleza.android.gpu;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL {

	public static GL10 create(final List<String> calls) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
					// A method that returns a primitive, such as glGetError, throws
					// NullPointerException here, unlike a real GL10.
					return null;
				});
	}
}
