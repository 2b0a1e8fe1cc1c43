/*
 * Checks SoundManager's per-frame process against players that only record calls. Requests made
 * with setChannelN take effect only on process, where the lower channel wins, a one-shot stops a
 * loop and the loop restarts once the one-shot ends. All manager state is static, so setUp resets
 * it before each test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** SoundManager's channel rules: priority, one-shots, loops, flags and volume. */
public class SoundManagerTest {
    /** Records what the manager asks of a player instead of sounding it. */
    static class Clip extends SoundPlayer {
        int plays, stops, volume;
        boolean loop, playing;

        Clip() throws Exception {
            // The super constructor gets a parsed sound tag, and the overrides below count calls
            // instead of sounding.
            super(new XmlNode("<sound src=\"/silence.wav\" type=\"audio/x-wav\"/>"));
        }

        void play(int volumeLevel, boolean loopForever) {
            plays++;
            volume = volumeLevel;
            loop = loopForever;
            playing = true;
        }

        void stop() {
            stops++;
            playing = false;
        }

        /**
         * Reports the flag set by play and stop; tests also clear it by hand to end a sound.
         */
        boolean isPlaying() {
            return playing;
        }
    }

    Clip effect, music, loop;

    @Before
    public void setUp() throws Exception {
        // Each test starts from sound on, flags 2, volumes 60 and 40, and a fresh init.
        SoundManager.enabled = true;
        SoundManager.flags = 2;
        SoundManager.volume = 60;
        SoundManager.volumeAlt = 40;
        SoundManager.init(null);
        effect = new Clip();
        music = new Clip();
        loop = new Clip();
    }

    @Test
    public void aOneShotStopsTheOthersAndTheLoopComesBackAfterIt() throws Exception {
        SoundManager.setChannel1(loop);
        SoundManager.process();
        assertEquals(1, loop.plays);
        assertTrue(loop.loop);
        // The loop on channel 1 plays forever at volume, which is 60.
        assertEquals(60, loop.volume);
        SoundManager.setChannel0(effect);
        SoundManager.process();
        assertEquals(1, effect.plays);
        assertFalse(effect.loop);
        assertFalse("the loop was stopped", loop.playing);
        // Clearing the flag ends the one-shot. One process frees slot 0, and only the next one
        // restarts the loop.
        effect.playing = false;
        SoundManager.process();
        assertNull(SoundManager.activePlayers[0]);
        SoundManager.process();
        assertEquals("the loop restarts", 2, loop.plays);
    }

    @Test
    public void flagsVolumeAndTheSwitchGateEachChannel() throws Exception {
        // channel 2 needs flag 1: with flags 2 the request is dropped
        SoundManager.setChannel2(effect);
        SoundManager.process();
        assertEquals(0, effect.plays);
        assertNull(SoundManager.players[2]);
        SoundManager.flags = 1;
        SoundManager.setChannel2(effect);
        SoundManager.process();
        // Channel 2 plays at volumeAlt, which is 40, not at volume.
        assertEquals(40, effect.volume);
        // channel 3 needs flag 2
        effect.playing = false;
        SoundManager.setChannel3(music);
        SoundManager.process();
        assertSame(music, SoundManager.activePlayers[3]);
        // With flags 1, channel 3 is taken into activePlayers but is not played.
        assertEquals(0, music.plays);
        // volume 0 keeps a loop silent
        SoundManager.flags = 2;
        SoundManager.volume = 0;
        // resetVolumes applies the volume of 0, after which the loop request starts nothing.
        SoundManager.resetVolumes();
        SoundManager.setChannel1(loop);
        SoundManager.process();
        assertEquals(0, loop.plays);
        // sound off drops one-shot requests
        SoundManager.enabled = false;
        SoundManager.setChannel0(effect);
        SoundManager.process();
        assertNull(SoundManager.players[0]);
        // The count of 1 is the earlier play; the new request added nothing.
        assertEquals(1, effect.plays);
    }

    @Test
    public void aLowerChannelIsServedFirst() throws Exception {
        SoundManager.setChannel0(effect);
        SoundManager.setChannel1(loop);
        SoundManager.process();
        assertEquals(1, effect.plays);
        // Both requests come in one frame: channel 0 plays and channel 1 waits.
        assertEquals(0, loop.plays);
        assertNull("a one-shot not played at once is dropped", SoundManager.players[0]);
        effect.playing = false;
        // The first frame after the one-shot ends frees its slot, and the second starts the loop.
        SoundManager.process();
        SoundManager.process();
        assertEquals(1, loop.plays);
    }
}
