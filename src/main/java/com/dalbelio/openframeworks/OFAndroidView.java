/*
 * A GL surface that renders continuously with itself as renderer and drives the native app.
 * Creating the surface sets GameUnlockReceiver.IS_NEED_RELOAD. The first frame after construction
 * passes that flag to native surfaceCreated and then clears it. Every frame calls native render,
 * and size changes go to native surfaceChanged.
 */
package com.dalbelio.openframeworks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.dalbelio.doodleeverything.GameUnlockReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OFAndroidView extends android.opengl.GLSurfaceView implements android.opengl.GLSurfaceView.Renderer{

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    
    private static final String TAG = OFAndroidView.class.getSimpleName();
    
    /**
     * Static, so it is shared by all views. Each init sets it and the next onDrawFrame consumes
     * it. Native surfaceCreated therefore runs once per construction, not on later surface
     * re-creations.
     */
    private static boolean mLoad = false;
    
    private boolean one_step = true;    
    
	public OFAndroidView (Context context){
		super(context);
		init();
	}

	public OFAndroidView (Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
	    preserveGLContextOnPause();
		setDebugFlags(DEBUG_LOG_GL_CALLS | DEBUG_CHECK_GL_ERROR);
		setRenderer(this);
		setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mLoad = true;
	}

    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    String glExts = gl.glGetString(GL10.GL_EXTENSIONS);
        Log.d(TAG, "Supported GL extensions: " + glExts);
        // Only raises the flag; the reload decision is passed to native code on the next first
        // frame in onDrawFrame.
        GameUnlockReceiver.IS_NEED_RELOAD = true;
	}

    @Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		OFAndroidApp.surfaceChanged(w,h);
	}

    @Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public void onDrawFrame(GL10 gl){
	    if (mLoad) {
            mLoad = false;
            OFAndroidApp.surfaceCreated(GameUnlockReceiver.IS_NEED_RELOAD);
            GameUnlockReceiver.IS_NEED_RELOAD = false;
	    }
		if (one_step){
			one_step = false;
			// run() rather than start(): render executes synchronously on the GL thread, so
			// one_step is back to true before onDrawFrame returns.
			new Thread(new Runnable(){
		        public void run(){
		            OFAndroidApp.render();
		            one_step = true;
		        }
		    }).run();
		}
	}
	
	/**
	 * Uses reflection to call setPreserveEGLContextOnPause only where the platform provides it. A
	 * missing method or a failed invoke is logged as a warning and the view keeps its default
	 * behaviour. The getter's result is read back and logged.
	 */
	private void preserveGLContextOnPause() {
        try {
            Method meth = getClass().getMethod("setPreserveEGLContextOnPause", Boolean.TYPE);
            if (meth != null) {
                meth.invoke(this, true);
            }
            meth = getClass().getMethod("getPreserveEGLContextOnPause");
            Object res = meth.invoke(this);

            Log.e(TAG, "res: " + res);
        }
        catch (NoSuchMethodException e) {
            Log.w(TAG, "No method setPreserveEGLContextOnPause found");
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, "Illegal arguments passed to setPreserveEGLContextOnPause", e);
        }
        catch (IllegalAccessException e) {
            Log.w(TAG, "Illegal access to setPreserveEGLContextOnPause", e);
        }
        catch (InvocationTargetException e) {
            Log.w(TAG, "Invokation target error", e);
        } 
        
    }
}
