/*
 * Holds scores, settings and saved-game fields that the game persists through data streams. save
 * writes all 25 fields, 23 ints and 2 booleans, in one fixed order, and load reads them back in
 * that same order. Each record is therefore 94 bytes, and the two methods must change together, or
 * fields load into the wrong slots. Both methods report an IOException by returning false instead
 * of throwing. reset returns fields to defaults and can keep volume, music and effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Game state that is written to and read from data streams.
 */
public final class SaveData {

    public int musicTrack;
    public int totalBlocks;
    public int garbageRows;
    public int spawnInterval;

    public int gameBestChain;
    public int gameBestBonus;
    public int gameScore;
    public int timedBestLevel;
    public int challengeBestLevel;

    public int effects;
    public int targetStep;
    public int colourCount;

    public int gameLevel;
    public int gameBombs;
    public int bestLevel;

    public boolean gameSaved;
    public boolean timed;
    public int gameMode;

    public int volume;
    public int music;

    public int bestScore;
    public int challengeBestScore;
    public int timedBestScore;
    public int bestChain;
    public int bestBonus;

    /**
     * Starts from the full reset, so volume, music and effects begin at 1.
     */
    public SaveData() {
        reset(true);
    }

    /**
     * Serializes all fields to the output stream.
     */
    public final boolean save(DataOutputStream out) {
        boolean success = true;
        try {
            // The stream order differs from the declaration order, and only the stream order here
            // and in load must agree.
            out.writeInt(this.musicTrack);
            out.writeInt(this.totalBlocks);
            out.writeInt(this.garbageRows);
            out.writeInt(this.spawnInterval);
            out.writeInt(this.gameBestChain);
            out.writeBoolean(this.gameSaved);
            out.writeInt(this.volume);
            out.writeInt(this.music);
            out.writeInt(this.effects);
            out.writeBoolean(this.timed);
            out.writeInt(this.gameBestBonus);
            out.writeInt(this.gameScore);
            out.writeInt(this.gameMode);
            out.writeInt(this.timedBestLevel);
            out.writeInt(this.targetStep);
            out.writeInt(this.colourCount);
            out.writeInt(this.challengeBestLevel);
            out.writeInt(this.gameLevel);
            out.writeInt(this.gameBombs);
            out.writeInt(this.bestLevel);
            out.writeInt(this.bestScore);
            out.writeInt(this.challengeBestScore);
            out.writeInt(this.timedBestScore);
            out.writeInt(this.bestChain);
            out.writeInt(this.bestBonus);
        } catch (IOException ioe) {
            // A failure part way leaves the earlier fields already written to out, and only this
            // false return signals it.
            success = false;
        }
        return success;
    }

    /**
     * Deserializes all fields from the input stream.
     */
    public final boolean load(DataInputStream in) {
        boolean success = true;
        try {
            // A failed read leaves the fields read before it updated and the rest at their old
            // values. For example, a 10-byte stream updates musicTrack and totalBlocks, then
            // readInt for garbageRows throws EOFException, an IOException, and load returns false.
            this.musicTrack = in.readInt();
            this.totalBlocks = in.readInt();
            this.garbageRows = in.readInt();
            this.spawnInterval = in.readInt();
            this.gameBestChain = in.readInt();
            // readBoolean gives true for any nonzero byte, matching writeBoolean's 1 and 0.
            this.gameSaved = in.readBoolean();
            this.volume = in.readInt();
            this.music = in.readInt();
            this.effects = in.readInt();
            this.timed = in.readBoolean();
            this.gameBestBonus = in.readInt();
            this.gameScore = in.readInt();
            this.gameMode = in.readInt();
            this.timedBestLevel = in.readInt();
            this.targetStep = in.readInt();
            this.colourCount = in.readInt();
            this.challengeBestLevel = in.readInt();
            this.gameLevel = in.readInt();
            this.gameBombs = in.readInt();
            this.bestLevel = in.readInt();
            this.bestScore = in.readInt();
            this.challengeBestScore = in.readInt();
            this.timedBestScore = in.readInt();
            this.bestChain = in.readInt();
            this.bestBonus = in.readInt();
        } catch (IOException ioe) {
            success = false;
        }
        return success;
    }

    /**
     * With includeBase false, volume, music and effects are kept. Every other field returns to 0
     * or false.
     */
    public final void reset(boolean includeBase) {
        this.musicTrack = 0;
        this.totalBlocks = 0;
        this.garbageRows = 0;
        this.spawnInterval = 0;
        this.gameBestChain = 0;
        this.gameSaved = false;
        if (includeBase) {
            // These three reset to 1, not 0, which is the state the constructor starts from.
            this.volume = 1;
            this.music = 1;
            this.effects = 1;
        }

        this.timed = false;
        this.gameBestBonus = 0;
        this.gameScore = 0;
        this.gameMode = 0;
        this.timedBestLevel = 0;
        this.targetStep = 0;
        this.colourCount = 0;
        this.challengeBestLevel = 0;
        this.gameLevel = 0;
        this.gameBombs = 0;
        this.bestLevel = 0;
        this.bestScore = 0;
        this.challengeBestScore = 0;
        this.timedBestScore = 0;
        this.bestChain = 0;
        this.bestBonus = 0;
    }
}
