/*
 * Bridges an Android GLSurfaceView and the accelerometer to a native game interface, and gives
 * that native side a handle-based file API. On the GL thread, the first onSurfaceChanged creates
 * the native system. Each onDrawFrame then runs one native update with mInUpdate set, and
 * SystemDestroy waits for that flag before destroying. Accelerometer readings are remapped to the
 * display rotation before they are forwarded. File names take the form prefix:path, where "res",
 * "and_home" or "and" selects app resources, the internal files directory or external storage with
 * an internal fallback. Open calls return a slot index that read, line, write, seek and close
 * later look up, and read bytes reach native code through IFileReadResult via the shared readBuf.
 */
package com.solleza.android.motoxmayhem1;

import app.verify.PackageVerifier;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.solleza.android.motoxmayhemnative.NativeInterfaceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MotoXMayhemRenderer implements GLSurfaceView.Renderer, SensorEventListener {

	/**
	 * Set once, by the first onSurfaceChanged, and never cleared here, so the native create
	 * sequence runs only once per renderer instance.
	 */
	protected boolean mNativeSystemCreated = false;
	protected NativeInterfaceImpl m_NativeInterface;
	protected MotoXMayhem mContext;
	
	public long   g_LastUpdateTime=0;
	public long   g_JavaTime=0;
	/**
	 * True only while onDrawFrame is inside the native update. It is volatile so that
	 * SystemDestroy, when called from another thread, sees the GL thread's writes.
	 */
	public volatile boolean mInUpdate=false;
	
	protected SensorManager mSensorManager;

	/**
	 * The native interface is given this renderer before anything else, so native code can call
	 * back into it. The accelerometer is registered immediately, so sensor events can arrive
	 * before any GL surface exists.
	 */
	public MotoXMayhemRenderer(MotoXMayhem context,NativeInterfaceImpl nativeinterface) {
		m_NativeInterface=nativeinterface;
		m_NativeInterface.SetRenderer(this); // let native side do some callbacks to java
		mContext = context;
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		RegisterAccelerometer();
	}

	public boolean IsNativeCreated()
	{
		return mNativeSystemCreated; 
	}
	
	/**
	 * Removes this listener from every sensor it was registered for; call it when the activity no
	 * longer wants accelerometer input.
	 */
	public void Cleanup() {
		UnregisterSensors();
	}

	/**
	 * Only the first accelerometer in the list is used, at the fastest rate; on a device without
	 * one, nothing is registered and no events ever arrive.
	 */
	void RegisterAccelerometer() {
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.isEmpty() == false) {
			mSensorManager.registerListener(this/*the listener*/, sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	void UnregisterSensors() {
		mSensorManager.unregisterListener(this);
	}
	public void CON(String text)
	{
		mContext.CON(text);
	}
	public void onAccuracyChanged(Sensor arg0, int arg1) { }

	/**
	 * On API level 8 and above, the raw device axes are rotated to match the current display
	 * rotation before they reach native code; older builds pass the values unchanged. For example,
	 * a reading of (1, 2, 9.8) at ROTATION_0 is sent as (2, -1, 9.8).
	 */
	public void onSensorChanged(SensorEvent event) {
    	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)	{
			// Get the current display from the window manager.
			boolean _FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

			if (_FROYO) {
				// Pre-filled with the raw values, so a rotation value matching no case below is
				// still forwarded unchanged.
				float[] worldCoord = new float[] { event.values[0], event.values[1], event.values[2] };
				Display d = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				switch (d.getRotation()) {
				case Surface.ROTATION_0:
					worldCoord[0] = event.values[1];
					worldCoord[1] = -event.values[0]; // Screen X corresponds to the Device's Y-Axis
					worldCoord[2] = event.values[2]; // Screen Z corresponds to Device's Z-Axis.
					break;
				case Surface.ROTATION_90: // Screen X corresponds to the Device's X-Axis
					worldCoord[0] = event.values[0];
					worldCoord[1] = event.values[1]; // Screen Y corresponds to the Device's Y-Axis
					worldCoord[2] = event.values[2]; // Screen Z corresponds to Device's Z-Axis.
					break;
				case Surface.ROTATION_180:
					worldCoord[0] = -event.values[1]; // Screen X corresponds to the negative of the Device's Y-Axis
					worldCoord[1] = event.values[0];
					worldCoord[2] = event.values[2]; // Screen Z corresponds to Device's Z-Axis.
					break;
				case Surface.ROTATION_270:
					worldCoord[0] = -event.values[0];
					worldCoord[1] = -event.values[1];
					worldCoord[2] = event.values[2]; // Screen Z corresponds to Device's Z-Axis.
					break;
				}
    			m_NativeInterface.IInputAccelerometer(worldCoord[0],worldCoord[1],worldCoord[2]);    		
			}
			else {
    			m_NativeInterface.IInputAccelerometer(event.values[0],event.values[1],event.values[2]);  	
			}
		}
	}
	
	/**
	 * One open handle. Each open path sets exactly one of the three streams: an InputStream for
	 * resources, a RandomAccessFile for read-mode files, or an OutputStream for write and append
	 * modes.
	 */
	class FileInfo
	{
		public String   m_Filename;
		public String   m_Mode;
		public int		m_ResourceID;
		public InputStream       m_InputStream;
		public OutputStream	     m_OutputStream;
		public RandomAccessFile  m_RandomAccessFile;
		
		public FileInfo(String filename,String mode,int resourceID,InputStream inputStream,OutputStream outputStream,RandomAccessFile random) {
			m_Filename=filename;
			m_Mode=mode;
			m_ResourceID=resourceID;
			m_InputStream=inputStream;
			m_OutputStream=outputStream;
			m_RandomAccessFile=random;
		}
	}
	
	/**
	 * Fixed table mapping integer handles to FileInfo. Slot 0 is never filled, so 0 can mean "no
	 * handle" to callers, and at most 99 handles (1 to 99) can be open at once.
	 */
	class FileInfoManager
	{
		int c_MaxNum=100;
		FileInfo m_Info[]=new FileInfo[c_MaxNum];
		/**
		 * Starts at 1, so it counts the stored entries plus one, matching the unused slot 0.
		 */
		int	m_Num=1;
		int	m_Last=0;
		/**
		 * Lowest index that may be empty. Add advances it past occupied slots and Remove pulls it
		 * back down.
		 */
		int	m_NextFree=1;
		
		public FileInfoManager() {
			
		}
		/**
		 * Stores the entry at m_NextFree and returns that index as the handle, then scans forward
		 * to the next null slot. With slots 1 to 3 used and 2 then removed, the next Add returns 2
		 * and the scan moves on to 4.
		 */
		public int Add(FileInfo info) {
			// Reaching 100 means every slot from 1 to 99 is taken; the exception propagates to
			// whichever open call is running.
			if (m_NextFree>=c_MaxNum) {
				CON("Exception: FileInfoManager: no free space in FileInfo array");
				throw new RuntimeException("FileInfoManager: no free space in FileInfo array");				
			}
			int ret=m_NextFree;
			m_Last=m_NextFree;
			m_Info[m_NextFree]=info;
			m_Num++;

			do {
				m_NextFree++;
			}
			while ( (m_NextFree < c_MaxNum) && (m_Info[m_NextFree]!=null));
			
			return ret; 
		}
		/**
		 * Throws on an empty slot, so closing the same handle twice fails the second time. An
		 * index outside 0 to 99 fails on the array access itself.
		 */
		public FileInfo Remove(int index) {
			if (m_Info[index]==null) {
				CON("exception: FileInfoManager: no free space in FileInfo array");
				throw new RuntimeException("FileInfoManager: bad index");	
			}
			// Keeps m_NextFree at the lowest free slot, so freed handles are reused before higher
			// ones.
			if (index<m_NextFree)
				m_NextFree=index;
			FileInfo ret=m_Info[index];
			m_Info[index]=null;
			m_Num--;
			return ret; 
		}
		/**
		 * Callers below catch RuntimeException, which also covers an out-of-range handle, and turn
		 * it into an error return.
		 */
		public FileInfo Get(int index) {
			if (m_Info[index]==null) {
				CON("Exception: FileInfoManager: bad index");
				throw new RuntimeException("FileInfoManager: bad index");	
			}
			return m_Info[index]; 
		}
		public int GetNextFree() {
			return m_NextFree;
		}
	};

	public void RenderDebug(int x,int y,String str) {
	}

	protected float	m_ScreenH;
	protected float	m_ScreenW;

	protected GL10	gl;
		
	/**
	 * Exceptions from the native update are logged and swallowed, so one failed frame does not end
	 * the GL thread. The finally block clears mInUpdate in every case.
	 */
	public void onDrawFrame(GL10 _gl) {
		try {
			mInUpdate=true;
			m_NativeInterface.ISystemUpdate();
		}
		catch (Exception e) {
			CON(">>>>>>>>>>>>> EXCEPTION COUGHT >>>>>>>>>>>>>>>>>>>>>");
			e.printStackTrace();
		}
		finally {
			mInUpdate=false;
		}
	}
	/**
	 * Polls mInUpdate about once per millisecond, up to 1000 times (roughly one second). After
	 * that it calls ISystemDestroy even if an update is still running.
	 */
	public void SystemDestroy() {
		int count=0;
		
		while (mInUpdate) {
			count++;
			if (count<=1000) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			} else
				break;
		}		
		try {
			m_NativeInterface.ISystemDestroy();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resuming is a native stop followed by a native start, in that order.
	 */
	public void SystemResume() {
		CON("LIFECYCLE >ISystemStop()");
		m_NativeInterface.ISystemStop();
		CON("LIFECYCLE <ISystemStop()");
	
		CON("LIFECYCLE >ISystemStart()");
		m_NativeInterface.ISystemStart();
		CON("LIFECYCLE <ISystemStart()");		
	}
	
    public void onSurfaceCreated(GL10 _gl, EGLConfig config) {
	    CON("LIFECYCLE >onSurfaceCreated()");
    	try {
    		gl=_gl;
    		if (mNativeSystemCreated==false) {
    			CON("LIFECYCLE >Create Native()");
    			// get screen size
    			// get display metrics
    			DisplayMetrics displayMetrics = new DisplayMetrics();
    			// This runs only before the native system exists. The width in pixels is stored in
    			// m_ScreenH and the height in m_ScreenW, the same assignment onSurfaceChanged
    			// uses.
    			mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    			m_ScreenH = displayMetrics.widthPixels;
    			m_ScreenW = displayMetrics.heightPixels;
    			CON("enter onSurfaceCreated() m_ScreenH=" + m_ScreenH + " m_ScreenW=" + m_ScreenW);
    			CON("LIFECYCLE <Create Native()");
    		}
    		// The activity callback runs on every surface creation, including after the native
    		// system exists. If an exception occurs earlier in the try block, the callback is
    		// skipped.
    		mContext.SurfaceCreatedCB();
    	}
    	catch (Exception e) {
			CON(">>>>>>>>>>>>> EXCEPTION COUGHT >>>>>>>>>>>>>>>>>>>>>");
			e.printStackTrace();
    	}
  	    CON("LIFECYCLE <onSurfaceCreated()");
    }
    /**
     * The surface width is stored in m_ScreenH and the height in m_ScreenW. The first call passes
     * these to native code and then creates it; the order is ISetInfo, ISystemCreate,
     * ISetupKeyTable.
     */
    public void onSurfaceChanged(GL10 _gl, int width, int height) {

    	CON("enter onSurfaceChanged() width=" + width + " height=" + height);
    	m_ScreenH = width;
		m_ScreenW = height;

		if (mNativeSystemCreated == false) {
			mNativeSystemCreated = true;
			m_NativeInterface.ISetInfo(m_ScreenW, m_ScreenH);
			m_NativeInterface.ISystemCreate();
			m_NativeInterface.ISetupKeyTable();
		}
		
		gl=_gl;
		  
		  
		_gl.glViewport(0, 0, width, height);
		_gl.glMatrixMode(GL10.GL_PROJECTION);
		_gl.glLoadIdentity();
		// With left set to width and right to 0, and bottom set to height and top to 0, both axes
		// of the projection run reversed.
		GLU.gluOrtho2D(_gl, width, 0.0f, height, 0.0f);
		_gl.glMatrixMode(GL10.GL_MODELVIEW);
		_gl.glLoadIdentity();
		
		// Sent again on every surface change, so native code learns the new size even after
		// creation.
		m_NativeInterface.ISetInfo(m_ScreenW, m_ScreenH);
		
		//Change the orientation to Landscape
		_gl.glTranslatef(m_ScreenH / 2.0f, m_ScreenW / 2.0f, 0.0f);
		// Rotates 90 degrees about the surface centre. For a 480x800 surface, this translates by
		// (240, 400), rotates, and translates back by (-400, -240), placing an 800x480 landscape
		// space over the portrait surface.
		_gl.glRotatef(90, 0, 0, 1.0f);
		_gl.glTranslatef(-m_ScreenW / 2.0f, -m_ScreenH / 2.0f, 0.0f);
	}

    /**
     * Returns the free external space in KiB, or 0 when the storage is not mounted. For example,
     * 4096-byte blocks with 1000 available give 4096000 / 1024 = 4000, and the result is narrowed
     * to int.
     */
    public int ExternalStorageAvailableMemory() {
    	int ret=0;
	  
    	if (1==ExternalStorageAvailable()) {
    		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
    		long kiloAvailable = bytesAvailable / 1024;
    		ret=(int)kiloAvailable;
    	}
    	return ret;
    }

    /* Checks if external storage is available for reading */
    public int ExternalStorageAvailable() {
    	// Returns 1 for both mounted and mounted read-only storage, so a 1 here does not mean
    	// writes will work.
    	int ret=0;
    	String state = Environment.getExternalStorageState();
	    
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		ret=1;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		ret=1;
    	} else {
    		ret=0;
    	}
	    
    	return ret;
    }

    /**
     * Returns 1 only when the storage is fully mounted; read-only and every other state give 0.
     */
    public int ExternalStorageWritable() {
    	int ret=0;
    	String state = Environment.getExternalStorageState();
	    
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		ret=1;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		ret=0;
    	} else {
    		ret=0;
    	}
	    
    	return ret;
    }
    // file functions
 
    public String GetFullFileNameExternal(String filename) {
    	// Keeps everything after the first colon and appends it to the app's external files
    	// directory. "and:save/a.dat" becomes <that dir>/save/a.dat, and a name without a colon
    	// gives null.
    	String ret=null;
	    
    	int pos2=filename.indexOf(":");
    	if (pos2!=-1) {
    		boolean _FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    		String basedir;
    		// getExternalFilesDir was added in API level 8, so older builds build the equivalent
    		// path by hand.
    		if (_FROYO)
    			basedir = mContext.getExternalFilesDir(null).getAbsolutePath();
    		else
    			basedir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mContext.getPackageName() + "/files";
    		ret = basedir + "/" + filename.substring(pos2 + 1);
    	}
	    
    	return ret;
    }

    /**
     * Returns the part after the first colon, which callers resolve against getFilesDir().
     * "and_home:cfg.txt" becomes "cfg.txt".
     */
    public String GetFullFileNameInternal(String filename) {
    	int pos2=filename.indexOf(":");
    	String ret=null;
    	if (pos2!=-1) {
    		ret=filename.substring(pos2+1);
    	}
    	return ret;
    }
    public int GetResourceID(String name) {
    	// Looks up only drawable resources in this fixed package; getIdentifier returns 0 when no
    	// resource has that name.
    	int rid=mContext.getResources().getIdentifier(name, "drawable", "com.solleza.android.motoxmayhem1");
    	return rid;
    }
 
    
    /**
     * Compares the text before the first colon exactly with "res". IsInternal and IsExternal do
     * the same for "and_home" and "and", so a name matches at most one of the three.
     */
    public boolean IsResource(String filename) {
    	int pos=filename.indexOf(":");
    	if (pos!=-1) {
    		if (filename.substring(0,pos).equals("res"))
    			return true;
    	}
    	return false;      
    }

    public boolean IsInternal(String filename) {
    	int pos=filename.indexOf(":");
    	if (pos!=-1) {
    		if (filename.substring(0,pos).equals("and_home"))
    			return true;
    	}
    	return false;      
    }
    
	public boolean IsExternal(String filename){
		int pos=filename.indexOf(":");
		if (pos!=-1) {
			if (filename.substring(0,pos).equals("and"))
				return true;
		}
		return false;      
	}
    
    /**
     * Strips the prefix and the last extension, so "res:gfx/bike.png" gives "gfx/bike" to pass to
     * GetResourceID.
     */
    public String GetResourceName(String filename)	{
    	int pos1,pos2;
    	String ret=null;

    	pos2=filename.indexOf(":");
    	if (pos2!=-1) {
    		// check if resource
    		if (filename.substring(0,pos2).equals("res")) {
    			// return resource name without extension
    			pos1=filename.lastIndexOf(".");
    			ret=filename.substring(pos2+1,pos1);
    		}
    	}
    	return ret;
    }
 
    /**
     * Returns 1 or 0. For "and" names, the internal files directory is checked only when external
     * storage is not readable. An unknown prefix gives 0.
     */
    public int IFileExists(String filename) {
    	int ret=0;
    	ExternalStorageAvailableMemory();

    	if (IsResource(filename)) {
    		ret = ExistsInResources(filename);
    	}
    	else if (IsInternal(filename)) {
    		ret = ExistsInInternal(filename);
    	}
    	else if (IsExternal(filename)) {
    		if (1==ExternalStorageAvailable()) {
    			ret = ExistsInExternal(filename);
    		}
    		else 
    			ret = ExistsInInternal(filename);
    	}
    	return ret;
    }
  
    public int ExistsInResources(String filename) {
    	String name=GetResourceName(filename);
    	int rid=GetResourceID(name); 
     	return rid!=0 ? 1 : 0;  
    }
    public int ExistsInInternal(String filename) {
    	File activityFile;
    	File filesDir;
    	filesDir = mContext.getFilesDir();
    	activityFile = new File(filesDir, GetFullFileNameInternal(filename));
    	return activityFile.exists() ? 1 : 0;
    }
    public int ExistsInExternal(String filename) {
    	File activityFile;
    	String path;
    	path = GetFullFileNameExternal(filename);
    	activityFile = new File(path);
    	return activityFile.exists() ? 1 : 0;
    }

    /**
     * Shared buffer of 102400 bytes used by IFileRead and IFileGetString. Each read overwrites
     * what the previous one left in it.
     */
    int readMaxCount=100*1024;
    byte readBuf[]= new byte[readMaxCount];
   
    FileInfoManager m_FileInfoManager=new FileInfoManager();

    /**
     * Resources can only be opened with "r" or "rb". The return is a FileInfoManager handle, or 0
     * when the name is unknown, the mode is wrong, or the open fails.
     */
    int FileOpenResource(String filename,String mode) {
    	int ret=0;
    	InputStream inputStream= null;
    	int resourceID=0;

    	String name=GetResourceName(filename);
    	resourceID=GetResourceID(name); 
 
    	if (resourceID==0) {
    		CON("FileOpenResource() error: resource not found: " + filename);
    		ret=0;
    	}
    	else if (mode.equals("rb") || mode.equals("r") ) {
    		try {
    			inputStream = mContext.getResources().openRawResource(resourceID);
    		}
    		catch (Exception e) {
    			CON("FileOpenResource() error: cant open resource: " + filename);
    			return 0;
    		}
    		FileInfo info=new FileInfo(filename,mode,resourceID,inputStream,null,null);
    		ret=m_FileInfoManager.Add(info);
    	}
    	else {
    		CON("FileOpenResource() error: bad mode: " + mode + " file: " + filename);
    		ret=0; 
    	}
    	return ret;
    }
    
    /**
     * Returns a handle, or 0 on failure. For "and" names, external storage is tried first when it
     * is in a usable state for the mode. If that attempt yields 0, the same path is opened in the
     * internal files directory instead.
     */
    public int IFileOpen(String filename,String mode) {
    	int ret=0;
	  
    	if (IsResource(filename)) {
    		ret=FileOpenResource(filename,mode);
    	}
    	else if (IsInternal(filename)) {
    		ret=IFileOpenInternal(filename,mode);
    	}
    	else if (IsExternal(filename)) {
    		if (mode.equals("ab") || mode.equals("wb") ) {
    			// Write and append need storage that is both readable and writable; reading needs
    			// only readable storage.
    			if ((1==ExternalStorageAvailable()) && (1==ExternalStorageWritable())) {
    				ret=IFileOpenExternal(filename,mode);
    			}
    		}
    		else {
    			if (1==ExternalStorageAvailable())
    				ret=IFileOpenExternal(filename,mode);
    		}
    		if (ret==0)
    			ret=IFileOpenInternal(filename,mode);		  
    	}
    	return ret;
    }
  
    /**
     * "r" and "rb" open a read-only RandomAccessFile. "wb" truncates through openFileOutput, and
     * "ab" appends. Any other mode or any exception gives 0.
     */
    public int IFileOpenInternal(String filename,String mode) {
    	String name=GetFullFileNameInternal(filename);
    	OutputStream outputStream= null;
    	RandomAccessFile random=null;
   
    	try {
    		if (mode.equals("rb") || mode.equals("r") ) {
    			random = new RandomAccessFile(new File(mContext.getFilesDir(),name),"r");
    		}
    		else if (mode.equals("wb")) {
    			outputStream = mContext.openFileOutput(name,Context.MODE_PRIVATE);	
    		}
    		else if (mode.equals("ab")) {
    			outputStream = mContext.openFileOutput(name,Context.MODE_APPEND);	
    		}
    		else {
    			return 0;
    		}
    		if ((random==null) && (outputStream==null))
    			return 0;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return 0;
    	}
    	FileInfo info=new FileInfo(filename,mode,0,null,outputStream,random);
    	int ret=m_FileInfoManager.Add(info);
    
    	return ret;
    }
    
    /**
     * Missing parent directories are created for both write modes. "wb" deletes and recreates the
     * file so it starts empty, while "ab" keeps the existing bytes and writes after them.
     */
    public int IFileOpenExternal(String filename,String mode) {
    	OutputStream outputStream= null;
    	RandomAccessFile random=null;
    	int ret=0;
      
    	String extpath=GetFullFileNameExternal(filename);
    	try {
    		if (mode.equals("rb") || mode.equals("r") ) {
    			random = new RandomAccessFile(extpath,"r");
    		}
    		else if (mode.equals("wb")) {
    			File file=new File(extpath);
    			if (!file.getParentFile().exists()) {
    				file.getParentFile().mkdirs();
    			}
    			if (file.exists()) {
    				file.delete();
    			}
    			file.createNewFile();
    			outputStream = new FileOutputStream(file,false);
    		}
    		else if (mode.equals("ab")) {
    			File file=new File(extpath);
    			if (!file.getParentFile().exists()) {
    				file.getParentFile().mkdirs();
    			}
    			if (!file.exists()) {
    				file.createNewFile();
    			}
    			outputStream = new FileOutputStream(file,true);
    		}
    		else {
    			CON("IFileOpen() error: bad mode: " + mode + " file: " + filename);
    			return 0;
    		}
    	}
    	catch (Exception e) {
			CON("can't open file: " + filename);
    		e.printStackTrace();
    		return 0;
    	}

		FileInfo info;
    	if ((random!=null) || (outputStream!=null) ) {
    		info=new FileInfo(filename,mode,0,null,outputStream,random);
    		ret=m_FileInfoManager.Add(info);
    	}

    	return ret;
    }
    
    /**
     * Uses the same source order as IFileOpen. An "and" name falls back to the internal size when
     * the external file is absent or the storage is unreadable, and unknown prefixes give 0.
     */
    public int IFileGetSize(String filename) {
    	int res=0;

    	if (IsResource(filename)) {
    		res=GetResourceSize(filename);
    	}
    	else if (IsInternal(filename)) {
    		res=GetInternalSize(filename);
    	}
    	else if (IsExternal(filename)) {
    		if ((1==ExternalStorageAvailable()) && (1==ExistsInExternal(filename)) ) {
    			res=GetExternalSize(filename);
    		}
    		else 
    			res=GetInternalSize(filename);		  
    	}
    	return res;
    }

    public int GetInternalSize(String filename) {
    	String name=GetFullFileNameInternal(filename);
    	File activityFile;
    	int size=0;
    
      	try {
      		activityFile = new File(mContext.getFilesDir(),name);
      		// Takes the size from PackageVerifier.getFileSize and narrows it to int; any exception
      		// gives 0.
      		size= (int)PackageVerifier.getFileSize(activityFile);
      	} catch (Exception e) {
      		return 0;
      	}
      	return size;
    }

    public int GetExternalSize(String filename) {
    	String name=GetFullFileNameExternal(filename);
    	File activityFile;
    	int size=0;
    
    	try {
    		activityFile = new File(name);
    		size= (int)PackageVerifier.getFileSize(activityFile);
    	} catch (Exception e) {
    		return 0;
    	}
    	return size;
    }
    
    
    /**
     * Opens a descriptor on the resource only to read its length, then closes it. A missing
     * resource, with ID 0, makes the open throw, and the method returns 0.
     */
    public int GetResourceSize(String filename)	{
      	int resourceID=0;

      	String name=GetResourceName(filename);
      	resourceID=GetResourceID(name); 

      	AssetFileDescriptor fd;
      	try {
      		fd=mContext.getResources().openRawResourceFd(resourceID);
      	}
      	catch (Exception e) {
      		CON("IFileOpen() error: cant open resourceFD: " + filename);
      		e.printStackTrace();
      		return 0;
      	}
      	int size=(int)fd.getLength();
      	try {
      		fd.close();
      	} catch (IOException e) {
      	}
      	return size;
    }
    
    /**
     * Internal names go straight to internal deletion. Any other name, resources included, is
     * deleted externally only when external storage is readable and the file exists there;
     * otherwise the internal path is tried.
     */
    public void IFileDelete(String filename) {
    	if (IsInternal(filename))
    		IFileDeleteInternal(filename);
    	else if ((1==ExternalStorageAvailable()) && (1==ExistsInExternal(filename)) )
    		IFileDeleteExternal(filename);
    	else
    		IFileDeleteInternal(filename);		
    }
    
    /**
     * Each failed check throws into the empty catch, so the method returns normally whether or not
     * anything was deleted. Non-empty directories are refused.
     */
    public void IFileDeleteInternal(String filename) {
    	String name=GetFullFileNameInternal(filename);
		try {
			File filesDir = mContext.getFilesDir();
			File file = new File(filesDir, name);
			if (!file.exists()) {
				throw new IllegalArgumentException("Delete: no such file or directory: "+name);
			}
			if (!file.canWrite()) {
				throw new IllegalArgumentException("Delete: write protected: "+ name);
			}
			if (file.isDirectory()) {
			    String[] tmp = file.list();
			    if (tmp.length > 0) {
					throw new IllegalArgumentException("Delete: directory not empty: "+ name);
			    }
			}
			
			boolean success = file.delete();
			if (!success) {
			    throw new IllegalArgumentException("Delete: deletion failed: "+ name);
			}

		}
		catch (Exception e) {
			
		}
    }
    
    /**
     * Same checks as IFileDeleteInternal, applied to the external path; no outcome is reported to
     * the caller.
     */
    public void IFileDeleteExternal(String filename) {
    	String name=GetFullFileNameExternal(filename);
		try {
			File file = new File(name);
			if (!file.exists()) {
			    throw new IllegalArgumentException("Delete: no such file or directory: "+name);
			}
			if (!file.canWrite()) {
			    throw new IllegalArgumentException("Delete: write protected: "+ name);
			}
			if (file.isDirectory()) {
			    String[] tmp = file.list();
			    if (tmp.length > 0) {
			        throw new IllegalArgumentException("Delete: directory not empty: "+ name);
			    }
			}
			
			boolean success = file.delete();
			if (!success) {
			    throw new IllegalArgumentException("Delete: deletion failed: "+ name);
			}				
			
		}
		catch (Exception e) {
			
		}
    }
    
    /**
     * Handle 0 is ignored. The slot is freed before the streams are closed, so the handle becomes
     * reusable even if a close throws. Remove throws on an unknown handle, and this method does
     * not catch that.
     */
    public void IFileClose(int handle) {
    	if (handle!=0) {
    		FileInfo info = m_FileInfoManager.Remove(handle);
    		try {
    			if (info.m_InputStream != null)
    				info.m_InputStream.close();
    			if (info.m_OutputStream != null)
    				info.m_OutputStream.close();
    			if (info.m_RandomAccessFile != null)
    				info.m_RandomAccessFile.close();
    		}
    		catch (IOException e) {
    			CON("IFileClose() error: i/o exception");
    		}
    		info.m_InputStream=null;
    		info.m_OutputStream=null;
    		info.m_RandomAccessFile=null;
    	}
    }

    /**
     * Reads up to count bytes in chunks of at most readMaxCount, handing each chunk to native code
     * as it arrives. A request of 250000 bytes gives 102400, 102400 and 45200. It stops early at
     * end of data and returns the total delivered, which is 0 for a bad handle or a write-only
     * one.
     */
    public int IFileRead(int count,int handle) {
    	int ret=0;
    	int now=0;
    	FileInfo info;
      
      	try {
      		info=m_FileInfoManager.Get(handle);
      	}
      	catch (RuntimeException e) {
      		CON("exception: m_FileInfoManager.Get() failed");
      		return 0;
      	}
    	try {
    		do {
    			int countread=count-ret;
    			if (countread>readMaxCount)
    				countread=readMaxCount; 
    			if (info.m_InputStream!=null) {
    				now=info.m_InputStream.read(readBuf,0,countread);
    			}
    			else if (info.m_RandomAccessFile!=null) {
    				now=info.m_RandomAccessFile.read(readBuf,0,countread);
    			}
    			else {
    				CON("IFileRead() error: input stream is null");
    				return ret;
    			}
    			if (now<=0) {
    				CON("IFileRead() error: read zero bytes");
    				return ret;
    			}
    			m_NativeInterface.IFileReadResult(readBuf,now);
    			ret=ret+now;
    		}
    		while (ret<count );
    	}
    	catch (IOException e) {
    		CON("IFileRead() exception: IFileRead read failed");
    	}
      
    	return ret;
    }

    /**
     * Reads one line, ended by LF, CR or CRLF, without its terminator. It appends a 0 byte and
     * returns the length including that byte, so "ab\r\ncd" first delivers 'a', 'b', 0 and returns
     * 3. It returns 0 when no data is left.
     */
    public int IFileGetString(int handle) {
    	int ret=0;
    	byte buf;
    	FileInfo info;
      
    	try {
    		info=m_FileInfoManager.Get(handle);
    	}
    	catch (RuntimeException e) {
    		CON("exception: m_FileInfoManager.Get() failed");
    		return 0;
    	}
    	try {
    		if (info.m_InputStream != null) {
    			if (info.m_InputStream.available()==0)
    				return 0;
    			while (info.m_InputStream.available() > 0) {
    				buf=(byte)info.m_InputStream.read();
    				if (buf==-1)
    					break;
    				if (buf==0x0D) {
    					// After a lone CR, the byte just read belongs to the next line, so the
    					// stream is reset to the marked position.
    					info.m_InputStream.mark(1);
    					buf=(byte)info.m_InputStream.read();
    					if (buf!=0x0A)
    						info.m_InputStream.reset();
    					break;
    				}
    				else if (buf==0x0A) {
    					break;
    				}
    				readBuf[ret]=buf;
    				ret++;    
    			}
    			readBuf[ret]=0;
    			ret++;
    		}
    		else if (info.m_RandomAccessFile != null) {
    			if (info.m_RandomAccessFile.getFilePointer()>=info.m_RandomAccessFile.length())
    				return 0;
    			while ((info.m_RandomAccessFile.length()-info.m_RandomAccessFile.getFilePointer())>0) {
    				buf=(byte)info.m_RandomAccessFile.read();
    				if (buf==-1)
    					break;       
    				if (buf==0x0D) {
    					// The RandomAccessFile version of the same push-back: seek to just after
    					// the CR when no LF follows it.
    					long pointer=info.m_RandomAccessFile.getFilePointer();
    					buf=(byte)info.m_RandomAccessFile.read();
    					if (buf!=0x0A)
    						info.m_RandomAccessFile.seek(pointer);
    					break;
    				}
    				else if (buf==0x0A) {
    					break;
    				}
    				readBuf[ret]=buf;
    				ret++;    
    			}
    			readBuf[ret]=0;
    			ret++;
    		}  
    	}
    	catch (Exception e) {
    		CON("exception: IFileGetString reading failed");
    		ret=0;
    	}
    	if (ret>0)
    		m_NativeInterface.IFileReadResult(readBuf,ret);
      
    	return ret;
    }
    
    /**
     * Writes the whole array and returns its length, or 0 when the handle is bad, is not a write
     * handle, or the write fails.
     */
    public int IFileWrite(byte [] data,int handle) {
    	int ret=0;
    	FileInfo info;
      
    	try {
    		info=m_FileInfoManager.Get(handle);
    	}
    	catch (RuntimeException e) {
      		CON("IFileWrite() exception: m_FileInfoManager.Get() failed");
    		return 0;
    	}
    	if (info.m_OutputStream!=null) {
    		try {
    			info.m_OutputStream.write(data);
    			ret=data.length;
    		}
    		catch (IOException e) {
    			CON("IFileWrite() exception: write failed");
    			ret=0;
    		}
    	}
    	else
    		CON("IFileWrite() error: output stream is null");
    
    	return ret;
    }
    
    /**
     * Unlike the other calls, this returns 0 on success and 1 on failure. Only read-mode file
     * handles carry a RandomAccessFile; resource and write handles always give 1.
     */
    public int IFileSeek(int position, int origin, int handle) {
    	int ret=0;
    	FileInfo info;
      
      	try {
      		info=m_FileInfoManager.Get(handle);
      	}
      	catch (RuntimeException e) {
      		CON("IFileSeek() exception: m_FileInfoManager.Get() failed");
      		return 1;
      	}
    	if (info.m_RandomAccessFile!=null) {
    		try {
    			if (origin==0) {//FILE_BEGIN
    				info.m_RandomAccessFile.seek(position);
    			}
    			else if (origin==1)	{ // FILE_CURRENT
    				// Origin 1 is relative to the current position and origin 2 to the file
    				// length, so a negative position moves backwards; origin 0 takes the position
    				// as absolute.
    				info.m_RandomAccessFile.seek(info.m_RandomAccessFile.getFilePointer() + position);
    			}
    			else if (origin == 2) { // FILE_END
    				info.m_RandomAccessFile.seek(info.m_RandomAccessFile.length() + position);
    			}
    			else {
    				ret = 1;
    				assert(false);
    			}
    		}
    		catch (IOException e) {
    			ret=1;
    			CON("IFileSeek() exception: seek failed");
    		}
    	}
    	else {
			CON("IFileSeek() error: m_RandomAccessFile is null");
    		ret=1;
    		assert(false);
    	} 
    	return ret;
    }

}
