/*
 * Plays sounds through MMAPI players, one sound at a time. load reads a table that maps each sound
 * index to a player slot, and each slot to a resource and a MIME type, so several sounds may share
 * a slot. Starting a sound stops every player, builds and prefetches the slot's player, sets
 * volume and looping and starts it; the singleton instance listens for end-of-media and device
 * events. load must run before any other call, since the arrays it creates are used unchecked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    /**
     * Listener registered on each started player; set by the constructor that load calls.
     */
    private static SoundManager instance;
    /**
     * Per sound: the player slot it uses.
     */
    private static short[] playerIndexes;
    /**
     * Per sound: 1 for effects and 2 for music, as written by playSfx and playMusic.
     */
    private static byte[] playbackTypes;
    /**
     * Cleared while the audio device is reported unavailable; startPlayback then records requests
     * without touching players.
     */
    private static boolean audioAvailable;
    private static Player[] players;
    /**
     * Per slot: the resource holding the sound data.
     */
    private static int[] resourceIds;
    /**
     * Per slot: an index into MIME_TYPES.
     */
    private static short[] mimeIndexes;
    private static short soundCount;
    /**
     * Volume used at the last music or effect start; -1 until then, so the first request never
     * counts as a repeat.
     */
    private static int lastMusicVolume;
    private static int lastSfxVolume;
    /**
     * While a pause flag is set, requests of that kind are recorded but not played.
     */
    private static boolean sfxPaused;
    private static boolean musicPaused;
    private static int sfxVolume;
    private static int musicVolume;
    private static boolean[] loopFlags;
    /**
     * Sound still counted as playing, or -1; clearRequested resets it only when the stopped sound
     * is the current one.
     */
    private static int requestedIndex;
    /**
     * Last sound startPlayback started, kept after it stops so deviceAvailable can replay it.
     */
    private static int currentIndex;
    /**
     * Each mimeIndexes entry indexes this table, so its order must match the data.
     */
    private static final String[] MIME_TYPES = new String[]{
            "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi",
            "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp", "audio/x-pmd"};

    static {
        sfxPaused = false;
        musicPaused = false;
        audioAvailable = true;
        // startPlayback applies a volume only when it lies from 1 to 100.
        sfxVolume = 60;
        musicVolume = 60;
        lastMusicVolume = -1;
        lastSfxVolume = -1;
        requestedIndex = -1;
        currentIndex = -1;
    }

    private SoundManager() {
        instance = this;
    }

    public static void playSfx(int index, boolean loop) {
        // force is false, so a repeat request for a sound already playing with the same settings
        // is skipped.
        startPlayback(index, loop, sfxPaused, (byte) 1, false, sfxVolume);
    }

    public static void stopAllPlayers() {
        for (int i = 0; i < soundCount; i++) {
            // Closes every sound's player and clears requestedIndex when the current sound is
            // among them.
            stopPlayer(i, true);
        }
    }

    public static void playMusic(int index, boolean loop) {
        startPlayback(index, loop, musicPaused, (byte) 2, false, musicVolume);
    }

    public static void stopMusicIfPlaying() {
        // Does nothing before any sound has started; otherwise stops the last started sound only
        // when it is music.
        if (currentIndex < 0) {
            return;
        }
        if (playbackTypes[currentIndex] == 2) {
            stopPlayer(currentIndex, true);
        }
    }

    public static synchronized boolean isPlaying(int index) {
        if (index < 0) {
            return false;
        }
        int playerIndex = playerIndexOf(index);
        // A looping sound counts as playing even when its player is not STARTED; a one-shot counts
        // only while STARTED.
        if (players[playerIndex] != null && requestedIndex == index) {
            if (!loopFlags[index] && players[playerIndex].getState() != Player.STARTED) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static synchronized void prefetchPlayer(int index) {
        // Stopping every player first is what keeps only one sound audible.
        stopAllPlayers();
        createPlayer(index);
        try {
            players[playerIndexOf(index)].prefetch();
        } catch (Exception ignored) {
        }
    }

    private static synchronized void releasePlayer(int index) {
        int playerIndex = playerIndexOf(index);
        // The request mark clears before the early return, so it clears even when the slot has no
        // player.
        clearRequested(index);
        if (players[playerIndex] == null) {
            return;
        }
        try {
            players[playerIndex].removePlayerListener(instance);
            players[playerIndex].close();
        } catch (Exception ignored) {
        }
        // Nulling the slot makes createPlayer build a new player next time.
        players[playerIndex] = null;
    }

    public static void load(DataInputStream in) throws IOException {
        // Stream layout: unsigned short sound count, one signed short slot per sound, unsigned
        // short slot count, then per slot an unsigned short resource id and an unsigned byte MIME
        // index.
        soundCount = (short) in.readUnsignedShort();
        playerIndexes = new short[soundCount];
        for (int i = 0; i < soundCount; i++) {
            playerIndexes[i] = in.readShort();
        }
        int dataCount = in.readUnsignedShort();
        resourceIds = new int[dataCount];
        mimeIndexes = new short[dataCount];
        for (int i = 0; i < dataCount; i++) {
            resourceIds[i] = in.readUnsignedShort();
            mimeIndexes[i] = (short) in.readUnsignedByte();
        }
        players = new Player[dataCount];
        playbackTypes = new byte[soundCount];
        loopFlags = new boolean[soundCount];
        // The constructor stores itself in instance, the listener later players register.
        new SoundManager();
    }

    public static void releaseAll() {
        for (int i = 0; i < soundCount; i++) {
            releasePlayer(i);
        }
    }

    public static void reset() {
        stopAllPlayers();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // The same lock as the static methods, so the current sound cannot change under it.
        synchronized (SoundManager.class) {
            if (event.equals("deviceUnavailable")) {
                audioAvailable = false;
                return;
            }
            if (event.equals("deviceAvailable")) {
                // When the device returns, the last started sound is replayed with force, so the
                // repeat check cannot skip it, at the volume of its type.
                audioAvailable = true;
                if (currentIndex < 0) {
                    return;
                }
                byte type = playbackTypes[currentIndex];
                startPlayback(currentIndex, loopFlags[currentIndex], false, type, true,
                        type == 2 ? musicVolume : type == 1 ? sfxVolume : 0);
                return;
            }
            if (currentIndex < 0) {
                return;
            }
            int playerIndex = playerIndexOf(currentIndex);
            // Only the end of the current non-looping sound's own player stops it; events from
            // other players are ignored.
            if (player == players[playerIndex] && event.equals("endOfMedia") && !loopFlags[currentIndex]) {
                stopPlayer(currentIndex, true);
            }
        }
    }

    private static synchronized void startPlayback(int index, boolean loop, boolean paused, byte type, boolean force, int volume) {
        // Skip restarting when the same sound is already playing with the same settings
        if (paused || !force && isPlaying(index) &&
                (currentIndex != index || loopFlags[currentIndex] == loop && playbackTypes[currentIndex] == type &&
                        (type != 2 || lastMusicVolume == volume) && (type != 1 || lastSfxVolume == volume))) {
            // Even on the skip path, loop, type and requestedIndex are recorded. Example:
            // playMusic(3, true) twice at volume 60 returns here the second time, since sound 3
            // plays with loop true, type 2 and lastMusicVolume 60.
            loopFlags[index] = loop;
            playbackTypes[index] = type;
            requestedIndex = index;
            return;
        }
        // Remembered only when a sound actually starts, for the next repeat check.
        if (type == 2) {
            lastMusicVolume = volume;
        } else if (type == 1) {
            lastSfxVolume = volume;
        }
        // Set even when audio is unavailable, so deviceAvailable later plays this sound.
        currentIndex = index;
        if (audioAvailable) {
            // Stopping this sound's slot releases any old player, so prefetchPlayer builds a fresh
            // one.
            stopPlayer(currentIndex, true);
            prefetchPlayer(index);
            int playerIndex = playerIndexOf(index);
            try {
                // A volume of 0 or above 100 leaves the player's level unchanged.
                if (volume > 0 && volume <= 100) {
                    VolumeControl volumeControl = (VolumeControl) players[playerIndex].getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(volume);
                    }
                }
                // A loop count of -1 repeats without end; 1 plays once.
                players[playerIndex].setLoopCount(loop ? -1 : 1);
                players[playerIndex].addPlayerListener(instance);
                // Any failure here, including a slot whose player could not be built, is swallowed
                // and the sound stays silent.
                players[playerIndex].start();
            } catch (Exception ignored) {
            }
        }
        // Recorded on every path, even when audio is unavailable.
        loopFlags[index] = loop;
        playbackTypes[index] = type;
        requestedIndex = index;
    }

    private static synchronized void stopPlayer(int index, boolean clear) {
        if (index < 0) {
            return;
        }
        if (clear) {
            clearRequested(index);
        }
        int playerIndex = playerIndexOf(index);
        try {
            if (players[playerIndex] != null) {
                try {
                    // The listener is removed first, so stopping and closing send it no events.
                    players[playerIndex].removePlayerListener(instance);
                    players[playerIndex].stop();
                } catch (Exception ignored) {
                }
            }
            // releasePlayer closes and nulls the slot, so a stopped sound needs a new player to
            // play again.
            releasePlayer(index);
        } catch (Exception ignored) {
        }
    }

    private static final void createPlayer(int index) {
        int playerIndex = playerIndexOf(index);
        if (players[playerIndex] != null) {
            return;
        }
        try {
            // Builds the player from the resource bytes with the slot's MIME type and realizes it;
            // on failure the slot is left null or unrealized, and the later calls catch what
            // follows.
            players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readResource(resourceIds[playerIndex])), MIME_TYPES[mimeIndexes[playerIndex]]);
            players[playerIndex].realize();
        } catch (Exception ignored) {
        }
    }

    private static final void clearRequested(int index) {
        // Stopping any other sound leaves requestedIndex alone.
        if (currentIndex == index) {
            requestedIndex = -1;
        }
    }

    private static final int playerIndexOf(int index) {
        // A negative sound index maps to -1 rather than indexing the table.
        if (index < 0) {
            return -1;
        }
        return playerIndexes[index];
    }
}
