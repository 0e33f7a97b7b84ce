/*
 * Plays short asset sounds through a single SoundPool, loading each one on its first play and
 * keeping at most five loaded at once. addSound hands out a stable index per filename. play either
 * starts the sound or, if it is not loaded, loads it and leaves onLoadComplete to start it.
 * soundQueue orders loaded sounds from least to most recently played for eviction, and each
 * SoundInfo tracks its own stream IDs so that stop, setVolume and isPlaying can act on them.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AndroidSound implements SoundPool.OnLoadCompleteListener {
	private final Context		mContext;
	final private static String tag = "AndroidSound";
	private SoundPool			soundPool;
	private ArrayList<SoundInfo>	soundArray = null;
	private Map<String,Integer>	soundMap = null;
	private Map<Integer,Integer> soundLoaded = null;
	private ArrayList<Integer>	soundQueue = null;

	/**
	 * Milliseconds a stream is assumed to last. After that its ID drops out of tracking, so
	 * isPlaying reports true for up to 20 s after a start unless the sound is stopped.
	 */
	public final long		MAX_SOUND_LENGTH = 20000;

	private class SoundInfo {
		public int				pos = -1;
		public int				id = -1;// -1 for sound not loaded
										// -2 for load error
		public float			volume = 1.0f;
		public String			filename = null;
		public AndroidSound		androidSound = null;
		
		private List<Integer>	streamList = new LinkedList<Integer>();
		private List<Long> timeList = new LinkedList<Long>();

		public SoundInfo(AndroidSound s) {
			androidSound = s;
		}

		public String toString() {
			return "Pos: " + Integer.toString(pos) + ", id = "
				+ Integer.toString(id) + ", filename = " + filename;
		}
		
		/**
		 * Each stream is stored with an expiry of now plus MAX_SOUND_LENGTH; the two lists stay
		 * index-aligned.
		 */
		public synchronized void pushStream( int streamId ) {
			clearOldStreams();
			streamList.add( Integer.valueOf( streamId ) );
			timeList.add( Long.valueOf( System.currentTimeMillis() + MAX_SOUND_LENGTH ) );
		}
		
		/**
		 * Returns the oldest unexpired stream ID, or null when none is tracked.
		 */
		public synchronized Integer popStream() {
			clearOldStreams();
			Integer ret = null;
			if( !timeList.isEmpty() ) {
				timeList.remove(0);
				ret = streamList.remove(0);
			}
			return ret;
		}
		
		public synchronized void setVolume( float v ) {
			for( Integer streamId : streamList ) {
				soundPool.setVolume( streamId, v, v );
			}
		}
		
		public synchronized void onPause() {
			streamList.clear();
			timeList.clear();
		}
		
		public synchronized boolean isPlaying() {
			return !streamList.isEmpty();
		}
		
		public synchronized void clearOldStreams() {
			List<Integer> positions = new ArrayList<Integer>();
			for( int pos = timeList.size() - 1; pos >= 0; --pos ) {
				// Example: a stream started at 1000 ms expires at 21000 ms and is dropped by any
				// call made after that.
				if( timeList.get( pos ) < System.currentTimeMillis() ) {
					positions.add( pos );
				}
			}
			// positions are collected in descending order, so removing by index is safe
			for( Integer i : positions ) {
				timeList.remove( i.intValue() );
				streamList.remove( i.intValue() );
			}
		}
		

	}

	public AndroidSound( Context ctx ) {
		// Up to 10 streams can sound at once, on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundArray = new ArrayList<SoundInfo>();
		soundMap = new HashMap<String,Integer>();
		soundLoaded = new HashMap<Integer,Integer>();
		soundQueue = new ArrayList<Integer>();

		mContext = ctx;
		soundPool.setOnLoadCompleteListener( this );
	}

	@Override
	public void onLoadComplete(
			SoundPool pool,
			int _id,
			int status)
	{
		// Status 0 means the sample loaded. soundLoaded maps the sample ID back to its index so
		// the play request that triggered the load can be carried out, always without looping.
		if( status == 0 ) {
			if( soundLoaded.containsKey( _id ) ) {
				if( soundArray.size() > soundLoaded.get( _id ) ) {
					Integer pos = soundLoaded.get( _id );
					if( pos != null ) {
						play( pos, false );
					}
				}
			}
		}
	}

	public void onPause() {
		soundPool.autoPause();
		// Stops the oldest tracked stream of each sound, then forgets all of that sound's streams.
		for( SoundInfo info : soundArray ) {
			if( info != null ) {
				Integer streamId = info.popStream();
				if( streamId != null ) {
					soundPool.stop( streamId );
				}
			}
			info.onPause();
		}
	}

	public void onResume() {
		soundPool.autoResume();
	}

	private int load( int pos ) {
		SoundInfo info = soundArray.get( pos );
		int ret;
		try {
			AssetFileDescriptor afd = mContext.getAssets().openFd( info.filename );
			// The returned sample ID is kept both in info.id and as a key in soundLoaded for
			// onLoadComplete. A missing asset marks the sound -2.
			int num = soundPool.load( afd, 1 );
			afd.close();
			soundLoaded.put( num, pos );
			info.id = num;
			ret = num;
		} catch( IOException e ) {
			info.id = -2;
			ret = -2;
		}
		return ret;
	}

	/**
	 * Repeat calls with the same filename return the first index; nothing is loaded here.
	 */
	public synchronized int addSound(String fn) {
		Integer objPos = soundMap.get(fn);
		int ret;
		if( objPos == null ) {
			SoundInfo info = new SoundInfo( this );
			info.id = -1;
			info.filename = fn;
			soundArray.add( info );
			int pos = soundArray.size() - 1;
			info.pos = pos;
			ret = pos;
			soundMap.put( fn, ret );
		} else {
			ret = objPos.intValue();
		}
		return ret;
	}

	public int play( int position, boolean loop ) {
		int streamId = 0;
		if( soundArray.size() > position ) {
			SoundInfo info = soundArray.get( position );
			if( info != null ) {
				// An id of -1 means not loaded: this call starts the load and returns 0, and
				// playback begins from onLoadComplete.
				if( info.id == -1 ) {
					soundQueue.add( position );
					// keep at most five sounds loaded, unload the oldest one
					if( soundQueue.size() > 5 ) {
						// Example: with positions 0 to 4 queued, playing unloaded sound 5 makes
						// six entries. Position 0 is removed, its sample unloaded and its id reset
						// to -1, so a later play reloads it.
						Integer firstPosObj = soundQueue.remove( 0 );
						if( firstPosObj != null ) {
							if( soundArray.size() > firstPosObj ) {
								SoundInfo remInfo = soundArray.get( firstPosObj );
								soundPool.unload( remInfo.id );
								if( soundLoaded.containsKey( remInfo.id ) ) {
									soundLoaded.remove( Integer.valueOf( remInfo.id ) );
								}
								remInfo.id = -1;
							}
						}
					}
					load( position );
				} else {
					// Moves a played sound to the end of the queue, making it the most recently
					// used.
					int queuePos = soundQueue.indexOf( position );
					if( queuePos >= 0 ) {
						soundQueue.remove( queuePos );
					}
					soundQueue.add( position );
					int loopValue = 0;
					if( loop ) {
						// A loop value of -1 makes SoundPool repeat until the stream is stopped.
						loopValue = -1;
					}
					streamId = soundPool.play( info.id, info.volume, info.volume, 0, loopValue, 1.0f );
					// SoundPool returns 0 when it cannot start a stream, so only positive IDs are
					// tracked.
					if( streamId > 0 ) {
						info.pushStream( streamId );
					}
				}
			}
		}
		return streamId;
	}

	public void pause( int pos ) {

	}

	/**
	 * extStreamId is not used; the oldest tracked stream of the sound is stopped instead.
	 */
	public void stop( int pos, int extStreamId ) {
		if( soundArray.size() > pos ) {
			SoundInfo info = soundArray.get( pos );
			if( info != null ) {
				Log.d( tag, "stop(" + Integer.toString( pos ) + "): " + info.toString() );
				
				Integer streamId = info.popStream();
				Log.d( tag, "streamId: " + streamId );
				if( streamId != null ) {
					soundPool.stop( streamId );
				}
			}
		}
	}

	public void setVolume( int position, float v ) {
		if( soundArray.size() > position ) {
			SoundInfo info = soundArray.get( position );
			if( info != null ) {
				info.volume = v;
				// The volume is kept for later plays and applied to tracked streams only once the
				// sound has a sample ID.
				if( info.id >= 0 ) {
					info.setVolume( v );
				}
			}
		}
	}

	public boolean isPlaying( int position ) {
		boolean ret = false;
		if( soundArray.size() > position ) {
			SoundInfo info = soundArray.get( position );
			if( info != null ) {
				ret = info.isPlaying();
			}
		}
		return ret;
	}
}
