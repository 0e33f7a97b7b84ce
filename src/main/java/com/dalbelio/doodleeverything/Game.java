/*
 * Application class that loads the native "doodle-everything" library when the class is
 * initialized. In onCreate it creates the shared GameUnlockReceiver and installs a crash handler
 * that logs the error and exits the game. It also defines intent extra keys and numbered command
 * constants.
 */
package com.dalbelio.doodleeverything;

import android.app.Application;
import android.util.Log;

public class Game extends Application {
	public static final boolean VERBOSE             = false;
	public static final boolean DEBUG 				= false;

	public static GameUnlockReceiver GAME_UNLOCK_RECEIVER = null;
	private static final String TAG 					= Game.class.getSimpleName();
	/**
	 * PREFIX ends in ".", and each extra adds another, e.g.
	 * "com.dalbelio.doodleeverything.Game..SERVICECOMMAND".
	 */
	private static final String PREFIX 				= Game.class.getName()+".";

	public static final int REQUEST_BUY 				= 1;

	public static final String EXTRA_SERVICE_COMMAND 	= PREFIX + ".SERVICECOMMAND";
	public static final String EXTRA_REQUEST_CODE 		= PREFIX + ".REQUESTCODE";
	public static final String EXTRA_RESULT_CODE 		= PREFIX + ".RESULTCODE";
	public static final String EXTRA_RESULT_DATA 		= PREFIX + ".RESULTDATA";
	public static final String EXTRA_INSTANCE_STATE 	= PREFIX + ".INSTANCESTATE";
	public static final String EXTRA_CREATE_ACTIVITY 	= PREFIX + ".CREATEACTIVITY";

	/**
	 * Command codes run from 4 to 13 and are all distinct; a new code needs a value not already
	 * taken.
	 */
	public static final int CMD_ACTIVITY_RESUME 		= 4;
	public static final int CMD_ACTIVITY_PAUSE 			= 5;
	public static final int CMD_ACTIVITY_RESULT 		= 6;
	public static final int CMD_ACTIVITY_SAVE_INSTANCE_STATE= 7;
	public static final int CMD_ACTIVITY_CREATE 		= 8;
	public static final int CMD_ACTIVITY_DESTROY 		= 9;
	public static final int CMD_ACTIVITY_START 			= 10;
	public static final int CMD_ACTIVITY_STOP 			= 11;
	public static final int CMD_FORCE_CHECK_BONUS 		= 12;
	public static final int CMD_ACTIVITY_LAUNCHED_FROM_ALARM	= 13;

	/**
	 * Set to this instance in onCreate.
	 */
	private static Application mApplication = null;

	public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	    public ErrorReporter() {
	        // Constructing the reporter is what installs it as the default handler for every
	        // thread that has no handler of its own.
	        Thread.setDefaultUncaughtExceptionHandler(this);
	    }

	    @Override
	    public void uncaughtException(Thread t, Throwable e) {
	        try
	        {

	            Log.e("ErrorReporter","  Pinecone Crash "+e.getClass().getSimpleName()+"\n"
	                    +"##\n##\n##\n##\n##\n##\n##\n##\n"
	                        +e.getMessage()+"\n\n"+t.getName()+"\n##\n##\n##\n##\n");

	            e.printStackTrace();

	           // The outer try covers both logging and exiting; the catch below keeps a second
	           // failure from being thrown out of the handler.
	           GameActivity.exitGame();
	        }
	        catch(Throwable g)
	        {
	            Log.e("ErrorReporter","  Pinecone Crash Crash "+g.getMessage());
	        }

	    }
	}

	@Override
	public void onCreate() {
		if (DEBUG) {
            Log.i(TAG, "onCreate()");
        }
		super.onCreate();

		// Created in onCreate so the static field is set before any activity of this process
		// starts.
		GAME_UNLOCK_RECEIVER = new GameUnlockReceiver();
		mApplication = this;
		new ErrorReporter();

	}

	static {
		// Runs when the class is first initialized, before onCreate, so native methods are
		// available from the start.
		System.loadLibrary("doodle-everything");
	}
}
