/**
 * Plays sounds on four channels: players holds the sound requested for each channel, and
 * activePlayers holds the one started on it. process checks the channels in order and stops at the
 * first that starts or keeps a sound, so lower channels take priority. Each new start calls
 * stopAll first. Channels 0 and 2 play once and their requests are dropped after each process
 * call, while channels 1 and 3 loop until a different request replaces them. flags, masked per
 * channel by flagMasks, and volumes decide whether a channel sounds at all.
 */
class SoundManager {
    static MainCanvas current;
    static SoundPlayer[] players = new SoundPlayer[4];
    static SoundPlayer[] activePlayers = new SoundPlayer[4];
    static boolean enabled;
    static int flags;
    static int volume;
    static int volumeAlt;
    /**
     * Bits of flags each channel listens to: 0x3 for channels 0 and 1, 0x1 for channel 2, 0x2 for
     * channel 3.
     */
    static int[] flagMasks = {0x3, 0x3, 0x1, 0x2};
    /**
     * Per-channel volume: channel 2 uses volumeAlt and the others use volume; init and
     * resetVolumes fill it.
     */
    static int[] volumes = new int[4];

    SoundManager() throws Exception {
    }

    /**
     * Binds the canvas, loads the volume table and clears both the request and the active slots.
     */
    static void init(MainCanvas canvas) {
        current = canvas;
        volumes[0] = volume;
        volumes[1] = volume;
        volumes[2] = volumeAlt;
        volumes[3] = volume;
        for (int i = 0; i < 4; ++i) {
            players[i] = null;
            activePlayers[i] = null;
        }
    }

    static void process() throws Exception {
        // When sound is off, one-shot requests are thrown away so they do not play later once
        // sound is turned back on.
        if (!enabled) {
            players[0] = null;
            players[2] = null;
            return;
        }
        try {
            int i = 0;
            while (i < 4) {
                if (checkNext(i) || checkCurrent(i)) break;
                i++;
            }
            players[0] = null;
            players[2] = null;
        } catch (Exception e) {
            throw new WrappedException(e, "devSoundManager:process");
        }
    }

    /**
     * Playback reads only this table, so changes to volume or volumeAlt take effect after this
     * copy.
     */
    static void resetVolumes() {
        volumes[0] = volume;
        volumes[1] = volume;
        volumes[2] = volumeAlt;
        volumes[3] = volume;
    }

    static void setChannel1(SoundPlayer player) {
        players[1] = player;
    }

    static void setChannel3(SoundPlayer player) {
        players[3] = player;
    }

    static void setChannel0(SoundPlayer player) {
        players[0] = player;
    }

    static void setChannel2(SoundPlayer player) throws Exception {
        players[2] = player;
    }

    static void stopAll() {
        try {
            for (int i = 0; i < 4; ++i) {
                if (activePlayers[i] != null) {
                    activePlayers[i].stop();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Handles a new request on one channel; true ends the scan in process. A one-shot request
     * without a source is dropped and returns false, while a muted one is dropped, clears the
     * active slot and returns true.
     */
    static boolean checkNext(int channel) throws Exception {
        try {
            switch (channel) {
                case 0:
                case 2:
                    if (players[channel] == null) {
                        return false;
                    }
                    if (!players[channel].hasSource) {
                        players[channel] = null;
                        return false;
                    }
                    if ((flags & flagMasks[channel]) != 0 && volumes[channel] > 0) {
                        stopAll();
                        activePlayers[channel] = players[channel];
                        players[channel] = null;
                        activePlayers[channel].play(volumes[channel], false);
                        return true;
                    }
                    players[channel] = null;
                    activePlayers[channel] = null;
                    return true;
                case 1:
                case 3:
                    // A looping request equal to the current one needs no change; a null request
                    // stops the music, and a request without a source is set back to the current
                    // player.
                    if (players[channel] == activePlayers[channel]) {
                        return false;
                    }
                    if (players[channel] == null || players[channel].hasSource) {
                        stopAll();
                        activePlayers[channel] = players[channel];
                        if (players[channel] != null && volumes[channel] > 0 && (flags & flagMasks[channel]) != 0) {
                            stopAll();
                            activePlayers[channel].play(volumes[channel], true);
                        }
                        return true;
                    }
                    players[channel] = activePlayers[channel];
                    return false;
                default:
                    return false;
            }
        } catch (Exception e) {
            throw new WrappedException(e, "checkNext");
        }
    }

    /**
     * Keeps an already started sound going: a finished one-shot is stopped and cleared so the scan
     * goes on, and a looping sound that has stopped is restarted while its flag and volume allow.
     */
    static boolean checkCurrent(int channel) throws Exception {
        try {
            if (activePlayers[channel] == null) {
                return false;
            }
            switch (channel) {
                case 0:
                case 2:
                    // A one-shot channel whose flag is off falls through to the shared flag test
                    // below and returns false.
                    if ((flags & flagMasks[channel]) == 0) break;
                    activePlayers[channel].resume();
                    if (activePlayers[channel].isPlaying()) {
                        return true;
                    }
                    activePlayers[channel].stop();
                    activePlayers[channel] = null;
                    return false;
                case 1:
                case 3:
                    break;
                default:
                    return false;
            }
            if ((flags & flagMasks[channel]) == 0) {
                return false;
            }
            activePlayers[channel].resume();
            if (!activePlayers[channel].isPlaying() && volumes[channel] > 0) {
                stopAll();
                activePlayers[channel].play(volumes[channel], true);
            }
            return true;
        } catch (Exception e) {
            throw new WrappedException(e, "checkCurrent");
        }
    }
}
