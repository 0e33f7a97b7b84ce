/*
 * Hosts the openFrameworks GL view full-screen and reports the activity's life to a background
 * service. Each lifecycle callback, the saved state, activity results and alarm launches are
 * packed into an Intent with a command extra and sent to GameService through startService. Touches
 * and the back key go to the native side through the OFAndroidApp _onCommonThread calls. A splash
 * ImageView laid over the GL view shows a wait screen and a progress line. Those splash methods
 * post their work to a Handler created in onCreate, so the view changes run on the UI thread. The
 * system bars are hidden after a delay whenever the window gains focus.
 */
package com.dalbelio.doodleeverything;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalbelio.doodleeverything.alarms.AlarmManager;
import com.dalbelio.openframeworks.OFAndroidApp;
import com.dalbelio.openframeworks.OFAndroidView;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameActivity extends FragmentActivity implements View.OnTouchListener {

	private static final boolean DEBUG   = false;
	private static final boolean VERBOSE = false;
	
	private static final String TAG      = GameActivity.class.getSimpleName();
	
	private OFAndroidView glView              = null;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no activity
	 * exists.
	 */
	private static GameActivity instance      = null;
	private Handler handler;
	/**
	 * Sensor landscape unless the string resource orientation is exactly portrait; showWaitScreen
	 * builds the splash crop only in landscape.
	 */
	private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    /**
     * True only on API 11 and later; when false, hideSystemUI and showSystemUI do nothing and no
     * visibility listeners are registered.
     */
    private boolean m_enableHideSystemUI = true;
	private FrameLayout rootView;
	private ImageView splashView;
	/**
	 * Filled from the splash layout asset in showWaitScreen and read by showSplashLine, so the
	 * wait screen must be requested before the line.
	 */
	private SplashInfo mSplashInfo = null;

    public Handler.Callback mInAppActivityResultCallback = null;
	
    /**
     * Any message on this handler hides the system bars; delayedHide, onPause and focus loss
     * schedule or cancel it with message code 0.
     */
    Handler mHideSystemUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	hideSystemUI();
        }
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging(Log.ERROR, "onCreate");
        instance = this;
        handler = new Handler();
        GameResource resLoader = new GameResource(this);

		// If the orientation resource is missing, getString returns null and the exception from
		// compareTo is caught, which keeps landscape.
		try { 
			String orientation = resLoader.getString("orientation");
			if (orientation.compareTo("portrait") == 0) {
				mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        m_enableHideSystemUI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;               
		setRequestedOrientation(mOrientation);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// The GL view is added first and the splash view second, so the splash draws on top of the
    	// game.
    	rootView = new FrameLayout(this);
    	setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	
        glView = new OFAndroidView(this);
        glView.setOnTouchListener(this);
        hideSystemUI();
        rootView.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.MATRIX);
        rootView.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
		// The create command carries the saved Bundle, which is null on a first launch.
		Intent service = new Intent(GameActivity.this, GameService.class);
		service.putExtra(Game.EXTRA_SERVICE_COMMAND   , Game.CMD_ACTIVITY_CREATE);
		service.putExtra(Game.EXTRA_CREATE_ACTIVITY   , savedInstanceState);
		startService(service);
		
        // Both listeners only log view sizes when the system UI visibility changes.
        if (m_enableHideSystemUI) {
            rootView.setOnSystemUiVisibilityChangeListener(new ViewListener());
            glView.setOnSystemUiVisibilityChangeListener(new ViewListener());
        }
            
    }

	public OFAndroidView getGLView() {
		return glView;
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
        Logging(Log.VERBOSE, "onStart");
    	sendServiceCommand(Game.CMD_ACTIVITY_START);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
        Logging(Log.ERROR, "onRestart");
    	// Marks that the game needs reloading after the activity returns from being stopped.
    	Game.GAME_UNLOCK_RECEIVER.IS_NEED_RELOAD = true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Logging(Log.ERROR, "onResume");
        glView.onResume();
        sendServiceCommand(Game.CMD_ACTIVITY_RESUME);
        AlarmManager.clearAllNotifications(this.getApplicationContext());
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Logging(Log.ERROR, "onWindowFocusChanged, hasFocus=" + hasFocus);
        
        // Regaining focus hides the bars after 2 s; losing focus cancels a pending hide so the
        // bars are not hidden while the window is unfocused.
        if (hasFocus) {
            delayedHide(2000);
        } else {
            mHideSystemUiHandler.removeMessages(0);
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        Logging(Log.ERROR, "onPause");
		sendServiceCommand(Game.CMD_ACTIVITY_PAUSE);
		
        // Cancels a pending hide so it cannot fire while paused; the next focus gain schedules it
        // again.
        mHideSystemUiHandler.removeMessages(0);

        glView.onPause();
        OFAndroidApp.pause_onCommonThread();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	Logging(Log.ERROR, "onStop");
    	sendServiceCommand(Game.CMD_ACTIVITY_STOP);
    }
    
    @Override 
    protected void onSaveInstanceState(Bundle outState) { 
    	super.onSaveInstanceState(outState);
		// The Bundle already filled in by super is handed to the service together with the
		// command.
		Intent service = new Intent(GameActivity.this, GameService.class);
		service.putExtra(Game.EXTRA_SERVICE_COMMAND , Game.CMD_ACTIVITY_SAVE_INSTANCE_STATE);
		service.putExtra(Game.EXTRA_INSTANCE_STATE , outState);
		startService(service);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        Logging(Log.ERROR, "onDestroy");
        
        // With glView cleared, a late hideSystemUI call does nothing.
        glView = null;
        instance = null;
        
        sendServiceCommand(Game.CMD_ACTIVITY_DESTROY);
    }
    
	/**
	 * Sends a bare command with no other extras to GameService.
	 */
	private void sendServiceCommand(int command) {
		Intent service = new Intent(GameActivity.this, GameService.class);
		service.putExtra(Game.EXTRA_SERVICE_COMMAND , command);
		startService(service);
	}
	
	public static GameActivity getInstance(){
		return instance;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed to the native app and reported as handled, so it never reaches super and
		// does not finish the activity by itself.
		boolean isOverrided = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			OFAndroidApp.backPressed_onCommonThread();
		} else {
			isOverrided = super.onKeyDown(keyCode, event);
		}
        return isOverrided;
    }
    
	/**
	 * Forwards touches to native code as pointer id and coordinates; after the per-pointer calls,
	 * each event also repeats pointer 0's position under id -1. It always returns true so the view
	 * keeps receiving the gesture, and other actions such as cancel are ignored.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();
		int count = event.getPointerCount();
		
		switch (action) {
			case (MotionEvent.ACTION_DOWN) :
			case (MotionEvent.ACTION_POINTER_DOWN): {
				// A down event reports every pointer now on screen as down, not only the new one,
				// so a second finger resends the first as down again.
				for(int i = 0; i < count; i++) {
					OFAndroidApp.touchDown_onCommonThread(
						event.getPointerId(i),
						event.getX(i),
						event.getY(i)
					);
				}
				OFAndroidApp.touchDown_onCommonThread(
					-1,
					event.getX(0),
					event.getY(0)
				);
			}
			break;
			case (MotionEvent.ACTION_MOVE) : {
				// A move event carries all active pointers, so each one is reported.
				for(int i=0; i<count; i++) {
					OFAndroidApp.touchMoved_onCommonThread(
						event.getPointerId(i),
						event.getX(i),
						event.getY(i)
					);
				}
				OFAndroidApp.touchMoved_onCommonThread(
					-1,
					event.getX(0),
					event.getY(0)
				);
			}
			break;
			// Only the pointer that went up is reported up; those still down are not.
			case (MotionEvent.ACTION_UP)  :
			case (MotionEvent.ACTION_POINTER_UP) : {
				OFAndroidApp.touchUp_onCommonThread(
					event.getPointerId(index),
					event.getX(index),
					event.getY(index)
				);
				OFAndroidApp.touchUp_onCommonThread(
					-1,
					event.getX(0),
					event.getY(0)
				);
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Clears the lock and unlock flags so that only a lock/unlock pair after this call sets the
	 * reload flag, then builds the wait screen from bm on the UI thread.
	 */
	public void showWaitScreen(final Bitmap bm)
	{
	    Logging(Log.ERROR, "showWaitScreen start");
	    
	    GameUnlockReceiver.IS_LOCK = false;
	    GameUnlockReceiver.IS_UNLOCK = false;
	    
		handler.post(new Runnable() {
			@Override
			public void run() {
			    Logging(Log.ERROR, "showWaitScreen thread");
				// Reads the width, height and position_percent attributes of the first splash
				// element in the asset.
				try (InputStream inputStream = getApplicationContext().
							getAssets().open("splash/splash_layout.xml")) {
					DocumentBuilderFactory dbFactory = 
							DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		            Document doc = dBuilder.parse(inputStream);
		            NodeList nList = doc.getElementsByTagName("splash");
		            Node nNode = nList.item(0);
		            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		            	Element eElement = (Element) nNode;
		                int w = Integer.valueOf(eElement.getAttribute("width"));
		                int h = Integer.valueOf(eElement.getAttribute("height"));
		                float p = Float.valueOf(eElement.getAttribute("position_percent"));
		                mSplashInfo = new SplashInfo(w, h, p);
		            }
				} catch (Exception e)
				{
					// Any failure falls back to 1366x768 at 90 percent, including a missing asset,
					// no splash element (item(0) is then null) or an attribute that does not
					// parse.
					mSplashInfo = new SplashInfo(1366, 768, 90f);
				}
				
			    if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			    		Display dpy = getWindowManager().getDefaultDisplay();
						int screenH = dpy.getHeight();
						int screenW = dpy.getWidth();
			
			        	// Swaps the two values so that screenW is the longer side, even if the
			        	// display still reports a portrait size.
			        	if(screenH > screenW) {
			        		int tp = screenW;
			        		screenW = dpy.getHeight();
			        		screenH = tp;
			        	}
			        	Logging(Log.ERROR, "h: " + screenH + " w: " + screenW);
			        	int x = 0;
			        	// The crop starts at the left edge; y centres a band of height
			        	// mWidth*screenH/screenW. For a 1920x1080 screen, mWidth 1366 and a bitmap
			        	// 1024 high: 1366*1080/1920 = 768, then y = (1024-768)/2 = 128.
			        	int y = bm.getHeight() - mSplashInfo.mWidth * screenH / screenW;
			        	y /= 2;
			        	
			        	// The mWidth by mHeight rectangle starting at (x, y) must lie inside bm,
			        	// or createBitmap throws.
			        	Bitmap bmtmp = Bitmap.createBitmap(bm, x, y, mSplashInfo.mWidth, mSplashInfo.mHeight);
			        	Drawable imgDrawable = new BitmapDrawable(getResources(), bmtmp);
						splashView.setBackgroundDrawable(imgDrawable);
			    } else {
			    	Logging(Log.ERROR, "YES! It's bug");
			    }
				// The view is made visible even when no background was set.
				splashView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void showSplashLine(final Bitmap bm)
	{
		// Runs on the UI thread after any earlier posted showWaitScreen work, which sets
		// mSplashInfo; the size used is the view's current laid-out size.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Matrix matrix = new Matrix();
				int vW = splashView.getWidth();
				int vH = splashView.getHeight();
				
				// Horizontally centred. With vW 1280, vH 720, a 400x40 bitmap and mPercent 50: dX
				// = 440, dY = 680*0.5 + 40 = 380.
				int dX = (int)((vW - bm.getWidth()) / 2.0);
				int dY = (int)((vH - bm.getHeight()) * mSplashInfo.mPercent / 100);
				// Adding the bitmap's own height moves its top edge one bitmap height below the
				// percent point.
				dY += bm.getHeight();
				matrix.setTranslate(dX, dY);
				// With the MATRIX scale type the line is drawn unscaled at the translated spot,
				// over the background crop.
				splashView.setImageBitmap(bm);
				splashView.setImageMatrix(matrix);
			}
		});
	}

	public void hideWaitScreen()
	{
		// Removes the background crop and hides the view; the line bitmap stays set but is no
		// longer shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				splashView.setBackgroundDrawable(null);
				splashView.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the request code, the result code and the data Intent, which may be null, to
		// the service.
		Intent command = new Intent(GameActivity.this, GameService.class);
		command.putExtra(Game.EXTRA_SERVICE_COMMAND , Game.CMD_ACTIVITY_RESULT);
		command.putExtra(Game.EXTRA_REQUEST_CODE , requestCode);
		command.putExtra(Game.EXTRA_RESULT_CODE , resultCode);
		command.putExtra(Game.EXTRA_RESULT_DATA , data);
		startService(command);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Only intents flagged launchFromAlarm notify the service; any other intent is ignored
        // here.
        if (intent.getBooleanExtra("launchFromAlarm", false)) {
            sendServiceCommand(Game.CMD_ACTIVITY_LAUNCHED_FROM_ALARM);
        }
    }
    
    /**
     * Kills the app's own process at once, so later lifecycle callbacks such as onPause or
     * onDestroy do not run.
     */
    public static void exitGame() {
		Logging(Log.ERROR, "exit game");
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
    
	private static void Logging(int logType, String message) 
	{
	}
	
	private static void Logging(int logType, String message, Throwable tr) 
	{
	}
	
    /**
     * Immersive sticky mode hides both the status bar and the navigation bar. The layout flags lay
     * the content out as if the bars were gone, so showing or hiding them does not resize the GL
     * view.
     */
    private void hideSystemUI () {
        if (null != glView) {
            if (m_enableHideSystemUI) {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                
                glView.setSystemUiVisibility(flags);
            }
        }
    }
    
    /**
     * Keeps the same layout flags as hideSystemUI but drops the hide flags, so the bars reappear
     * over the content without a relayout.
     */
    private void showSystemUI () {
        if (null != glView) {
            if (m_enableHideSystemUI) {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                
                glView.setSystemUiVisibility(flags);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceBundle) {
        super.onPostCreate(savedInstanceBundle);
        // The first hide runs one second after creation.
        delayedHide(1000);
    }

    /**
     * Cancelling before sending means repeated calls restart the timer instead of stacking several
     * hides.
     */
    private void delayedHide(int millis) {
        mHideSystemUiHandler.removeMessages(0);
        mHideSystemUiHandler.sendEmptyMessageDelayed(0, millis);
    }
    
    private class ViewListener implements View.OnSystemUiVisibilityChangeListener {
		
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			{
                Log.e(TAG, "onSystemUiVisibilityChange: rootView width = " + Integer.toString(rootView.getWidth()) + ", " +
                        "height = " + Integer.toString(rootView.getHeight()));
                Log.e(TAG, "onSystemUiVisibilityChange: glView width = " + Integer.toString(glView.getWidth()) + ", " +
                        "height = " + Integer.toString(glView.getHeight()));
			}
		}
	}
    
    /**
     * Holds the splash crop's width and height in bitmap pixels and the line's vertical position
     * as a percent of the free height.
     */
    class SplashInfo {
    	public int mWidth;
    	public int mHeight;
    	public float mPercent;

    	public SplashInfo(int w, int h, float p) {
    		mWidth = w;
    		mHeight = h;
    		mPercent = p;
    	}
    }
}
