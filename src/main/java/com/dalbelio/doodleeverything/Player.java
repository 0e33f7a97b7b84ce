/*
 * Wraps a MediaPlayer for one asset file; the player is created lazily on start and tied to a
 * native player handle that is passed back when playback completes. Volume and seek position are
 * remembered, with -1 meaning unset, and reapplied whenever a new MediaPlayer is built after a
 * stop or a failed setup. Every public method is synchronized and swallows exceptions, returning
 * false or -1 where a value is expected.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalbelio.openframeworks.OFAndroidApp;

import java.io.IOException;

public class Player {
	
	private static final String TAG = Player.class.getSimpleName();
	
	private Context context = null;
	private String filename = null;
	private MediaPlayer mPlayer = null;
	private float volume = 0f;
	private int seekPos = -1;
	/**
	 * Handed back unchanged to playerCompleted_onCommonThread when playback completes.
	 */
	private long nativePlayer = 0;
	
	public Player(Context context, String filename, long nativePlayer) throws IOException {
		this.context = context;
		this.filename = filename;
		this.nativePlayer = nativePlayer;
		this.volume = -1f;
		this.seekPos = -1;
	}
	
	private void init()
	{
		AssetFileDescriptor afd = null;
		try {
			// openFd needs the asset stored uncompressed; the descriptor's offset and length pick
			// out the file inside the APK.
			afd = context.getAssets().openFd(filename);
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					OFAndroidApp.playerCompleted_onCommonThread(nativePlayer);
				}
			});
			
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			if (volume >= 0) mPlayer.setVolume(volume, volume);
			mPlayer.prepare();
			// The stored seek is applied only after prepare, because seeking needs a prepared
			// player.
			if (seekPos >= 0) mPlayer.seekTo(seekPos);
		} catch (Exception e) {
			// A player that failed to set up is dropped, so the next start builds a new one.
			if (mPlayer != null) mPlayer.release();
			mPlayer = null;
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public synchronized void start() {
		try {
			// If init fails, mPlayer stays null and the resulting exception is swallowed, so start
			// does nothing.
			if (mPlayer == null) init();
			mPlayer.start();
		} catch (Exception e) {
		}
	}
	
	public synchronized void stop() {
		try {
			if (mPlayer != null) {
				// seekPos and volume are kept, so the next start rebuilds the player at the last
				// requested position and volume.
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception e) {
		}
	}
	
	public synchronized void pause() {
		try {
			if (mPlayer != null) mPlayer.pause();
		} catch (Exception e) {
		}
	}

	public synchronized void setVolume(float volume) {
		try {
			this.volume = volume;
			if (mPlayer != null) mPlayer.setVolume(volume, volume);
		} catch (Exception e) {
		}
	}
	
	public synchronized boolean isPlaying() {
		try {
			if (mPlayer != null) return mPlayer.isPlaying();
		} catch (Exception e) {
		}
		return false;
	}
	
	public synchronized int getCurrentPosition() {
		try {
			if (mPlayer != null) return mPlayer.getCurrentPosition();
		} catch (Exception e) {
		}
		return -1;
	}
	
	public synchronized void seekTo(int msec) {
		try {			
			seekPos = msec;
			if (mPlayer != null) mPlayer.seekTo(msec);
		} catch (Exception e) {
		}
	}

	public synchronized void close() {
		try {
			if (mPlayer != null) mPlayer.release();
			mPlayer = null;
			// Unlike stop, close forgets the volume and seek position, so a later start begins
			// from the defaults.
			this.volume = -1f;
			this.seekPos = -1;
		} catch (Exception e) {
		}
	}
}
