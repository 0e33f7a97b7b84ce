/*
 * Robolectric tests drive the game's sound effects and music through the service that
 * GameHarness.launch() starts. A SoundPool shadow hands out sample ids 1, 2, 3 in load order and
 * logs each play as text, so the tests can check which sample played, at what volume and with what
 * loop. The log is static and is emptied before each test. The music test switches
 * ShadowMediaPlayer's media info provider so that set-up first fails and then succeeds, and it
 * advances the main looper so that preparation and completion happen.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalbelio.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.AndroidSoundPool.class)
public class SoundTest {
    // Any asset serves: the shadowed SoundPool and MediaPlayer do not decode it.
    private static final String SOUND = "splash/splash_layout.xml";

    /** SoundPool numbering as on Android: samples and streams from 1 upward. Records each play. */
    @Implements(SoundPool.class)
    public static class AndroidSoundPool extends ShadowSoundPool {
        /**
         * Static, so it outlives each shadow instance; clearPlays empties it before every test, or
         * entries from earlier tests would shift the expected strings.
         */
        static final List<String> PLAYS = new ArrayList<>();
        /**
         * Starts at 0, so the first load returns 1, the sample id the tests pass to
         * onLoadComplete.
         */
        private int lastSample;

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            // Pre-increment: loads return 1, 2, 3 in order, so the n-th asset loaded is sample n.
            return ++lastSample;
        }

        @Implementation
        protected int _play(int sample, float left, float right, int priority, int loop, float rate, int player) {
            PLAYS.add("sample " + sample + " volume " + left + " loop " + loop);
            // The stream id is the log size after adding, so it is at least 1 and stays apart from
            // the 0 that sound.play returns before its sample is loaded.
            return PLAYS.size();
        }
    }

    @Before
    public void clearPlays() {
        AndroidSoundPool.PLAYS.clear();
    }

    @Test
    public void soundLoadsOnFirstPlayThenPlaysStopsAndSetsVolume() {
        AndroidSound sound = GameHarness.launch().service.getAndroidSound();
        int pos = sound.addSound(SOUND);
        // Adding an asset that is already added returns its first position again.
        assertEquals(pos, sound.addSound(SOUND));
        // The first play only starts the load: it returns 0, and the sound does not count as
        // playing until the pool reports the load.
        assertEquals(0, sound.play(pos, false));
        assertFalse(sound.isPlaying(pos));
        // Sample 1 with status 0 means success for the asset just loaded; the deferred play then
        // goes out at volume 1.0 with loop 0, which is the first log entry.
        sound.onLoadComplete(null, 1, 0);
        assertTrue(sound.isPlaying(pos));
        sound.setVolume(pos, 0.5f);
        // A looping play is logged with loop -1, SoundPool's value for repeat forever, and it
        // carries the 0.5 volume set just before.
        int stream = sound.play(pos, true);
        assertEquals("[sample 1 volume 1.0 loop 0, sample 1 volume 0.5 loop -1]", AndroidSoundPool.PLAYS.toString());
        sound.stop(pos, stream);
        // A second stop of the same stream must not throw.
        sound.stop(pos, stream);
        assertFalse(sound.isPlaying(pos));
    }

    /**
     * After pos, four more plays keep it among the last five, and replaying it makes it the most
     * recent again. Five further plays push it out, so its next play returns 0 and reloads it, and
     * the load gets sample id 2.
     */
    @Test
    public void fiveLastPlayedSoundsStayLoaded() {
        AndroidSound sound = GameHarness.launch().service.getAndroidSound();
        int pos = sound.addSound(SOUND);
        sound.play(pos, false);
        sound.onLoadComplete(null, 1, 0);
        // Once loaded, play returns the pool's stream id, which is above 0.
        assertTrue(sound.play(pos, false) > 0);
        // Sounds missing from the assets fail to load but still take their place among the five.
        for (int i = 1; i < 5; i++) {
            sound.play(sound.addSound("sound" + i), false);
        }
        assertTrue(sound.play(pos, false) > 0);
        for (int i = 5; i < 10; i++) {
            sound.play(sound.addSound("sound" + i), false);
        }
        // pos is now sixth most recent, so it has been unloaded and play starts a fresh load.
        assertEquals(0, sound.play(pos, false));
        // Completing the reload as sample 2 plays it at the default volume 1.0 with no loop.
        sound.onLoadComplete(null, 2, 0);
        assertTrue(AndroidSoundPool.PLAYS.toString().endsWith("sample 2 volume 1.0 loop 0]"));
    }

    @Test
    public void musicRetriesAFailedSetUpThenPlaysPausesSeeksAndReportsCompletion() throws Exception {
        // A one-element array, so the lambda, which can only capture effectively final locals,
        // sees the flag change. While it is false the provider returns null and the player's
        // set-up fails.
        boolean[] readable = { false };
        // MediaInfo(3000, 0): a 3000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> readable[0] ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        // Strict as a device is: a call in the wrong state moves the player to Error.
        ShadowMediaPlayer.setCreateListener((media, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        // 42L is the handle that the engine gets back on completion.
        Player player = GameHarness.launch().service.createPlayer(SOUND, 42L);
        // A player that failed to set up is not kept: the next start builds a new one.
        player.start();
        assertFalse(player.isPlaying());
        readable[0] = true;
        // The seek and volume are given before the successful start and are expected on the new
        // MediaPlayer.
        player.seekTo(1000);
        player.setVolume(0.5f);
        player.start();
        // Runs the queued main-looper tasks so that preparation finishes and playback begins.
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());
        // mPlayer is private, so it is read by reflection to reach its shadow; the 0f delta
        // requires an exact 0.5.
        Field media = Player.class.getDeclaredField("mPlayer");
        media.setAccessible(true);
        assertEquals(0.5f, shadowOf((MediaPlayer) media.get(player)).getLeftVolume(), 0f);
        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        // Advancing 2000 ms from position 1000 reaches the 3000 ms end, so the track completes and
        // stops.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        // Completion reports handle 42 to the engine exactly once.
        assertEquals(42L, Engine.await("playerCompleted").arg(0));
        assertEquals(1, Engine.calls("playerCompleted").size());
    }
}
