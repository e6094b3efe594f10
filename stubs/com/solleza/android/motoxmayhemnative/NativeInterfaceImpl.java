/*
 * Stand-in for the game's native engine, which this source does not hold and which is not rebuilt.
 * Each call is written with its arguments through the renderer's CON; IFileReadResult also keeps
 * the bytes that the file layer hands over.
 */
package com.solleza.android.motoxmayhemnative;

import com.solleza.android.motoxmayhem1.MotoXMayhemRenderer;

import java.io.ByteArrayOutputStream;

public class NativeInterfaceImpl {

	protected MotoXMayhemRenderer m_Renderer;
	public ByteArrayOutputStream m_ReadResult = new ByteArrayOutputStream();

	// Keeps the renderer only: the renderer calls this before its context is set, so no log here.
	public void SetRenderer(MotoXMayhemRenderer renderer) {
		m_Renderer = renderer;
	}

	public void ISetInfo(float width, float height) {
		m_Renderer.CON("ISetInfo(" + width + ", " + height + ")");
	}

	public void ISystemCreate() {
		m_Renderer.CON("ISystemCreate()");
	}

	public void ISetupKeyTable() {
		m_Renderer.CON("ISetupKeyTable()");
	}

	public void ISystemUpdate() {
		m_Renderer.CON("ISystemUpdate()");
	}

	public void ISystemStop() {
		m_Renderer.CON("ISystemStop()");
	}

	public void ISystemStart() {
		m_Renderer.CON("ISystemStart()");
	}

	public void ISystemDestroy() {
		m_Renderer.CON("ISystemDestroy()");
	}

	public void IInputAccelerometer(float x, float y, float z) {
		m_Renderer.CON("IInputAccelerometer(" + x + ", " + y + ", " + z + ")");
	}

	public void IFileReadResult(byte[] data, int count) {
		m_Renderer.CON("IFileReadResult(" + count + ")");
		m_ReadResult.write(data, 0, count);
	}
}
