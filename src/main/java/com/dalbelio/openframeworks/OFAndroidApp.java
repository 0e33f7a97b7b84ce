/*
 * Forwards Java-side events to native code. Each *_onCommonThread wrapper wraps one native call in
 * a Runnable and hands it to invokeOnCommonThread. When the game activity and its GL view both
 * exist, that method queues the Runnable on the view's render thread; otherwise it runs it at once
 * on the caller. Render requests are also gated by a shared static flag.
 */
package com.dalbelio.openframeworks;

import com.dalbelio.doodleeverything.GameActivity;

public class OFAndroidApp {

	/**
	 * Most native entry points are private, so Java callers must go through the routing wrappers.
	 * render, surfaceCreated and surfaceChanged are public because OFAndroidView calls them
	 * directly from its own GL callbacks.
	 */
	private static native void init(Object instance, String docPath);
	private static native void destroy();
	private static native void pause();
	private static native void resume(boolean launchedFromAlarm);
	public static native void render();
	public static native void surfaceCreated(boolean isNeedReload);
	public static native void surfaceChanged(int w, int h);
	private static native void touchMoved(int index, float x, float y);
	private static native void touchDown(int index, float x, float y);
	private static native void touchUp(int index, float x, float y);
	private static native void playerCompleted(long nativePlayer);
	private static native boolean backPressed();
	
	/**
	 * Render gate: cleared before a render and set again after it returns. A render requested
	 * while it is false is dropped, not queued.
	 */
	static boolean one_step = true;
	
	public static void init_onCommonThread(final Object instance, final String docPath) {
		invokeOnCommonThread(new Runnable() {
			@Override
			public void run() {
				init(instance, docPath);
			}
		});	
	}
	
	public static void destroy_onCommonThread() {
		invokeOnCommonThread(new Runnable() {
			@Override
			public void run() {
				destroy();
			}
		});	
	}

	public static void pause_onCommonThread() {
		invokeOnCommonThread(new Runnable() {
			@Override
			public void run() {
				pause();
			}
		});	
	}
	
	public static void resume_onCommonThread(final boolean launchedFromAlarm) {
		invokeOnCommonThread(new Runnable() {
			@Override
			public void run() {
				resume(launchedFromAlarm);
			}
		});	
	}
	
	public static void render_onCommonThread() {
		invokeOnCommonThread(new Runnable() {
			@Override
			public void run() {
				if (one_step) {
					one_step = false;
					// The Thread is built but run() is called instead of start(), so render
					// executes synchronously on the current thread. one_step is therefore true
					// again before the outer runnable returns.
					new Thread(new Runnable() {
				        @Override
				        public void run() {
				            render();
				            one_step = true;
				        }
				    }).run();
				}
			}
		});			
	}
	
	public static void touchMoved_onCommonThread(final int index, final float x, final float y) {
		invokeOnCommonThread(new Runnable() {
	        @Override
	        public void run() {
	            touchMoved(index, x, y);
	        }
	    });
	}

	public static void touchDown_onCommonThread(final int index, final float x, final float y) {
		invokeOnCommonThread(new Runnable() {
	        @Override
	        public void run() {
	            touchDown(index, x, y);
	        }
	    });
	}

	public static void touchUp_onCommonThread(final int index, final float x, final float y) {
		invokeOnCommonThread(new Runnable() {
	        @Override
	        public void run() {
	            touchUp(index, x, y);
	        }
	    });
	}
	
	public static void playerCompleted_onCommonThread(final long nativePlayer) {
        invokeOnCommonThread(new Runnable() {
            @Override
            public void run() {
                playerCompleted(nativePlayer);
            }
        });
    }
	
	public static void backPressed_onCommonThread() {
		invokeOnCommonThread(new Runnable() {
            @Override
            public void run() {
                backPressed();
            }
        });
	}		

	/**
	 * Runs inline when GameActivity.getInstance() is null or has no GL view, for example before
	 * the view exists. In that case the native call happens on whatever thread called the wrapper.
	 */
	public static void invokeOnCommonThread(final Runnable runnable) {
        // try to use GL thread if exists
        final GameActivity mainActivity = GameActivity.getInstance();
        boolean posted = false;
        if (mainActivity != null){
            final OFAndroidView glView = mainActivity.getGLView();
            if (glView != null){
                // queueEvent only enqueues the runnable for the GL thread, so the wrapper returns
                // before the native call has run.
                glView.queueEvent(runnable);
                posted = true;
            }
        }
        // no GL view available: run on the calling thread
        if (!posted){
            runnable.run();
        }
    }


}
