package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Game state that is written to and read from data streams.
 */
public final class SaveData {

    public int level;
    public int experience;
    public int lives;
    public int timePlayed;

    public int deaths;
    public int kills;
    public int wins;
    public int highScore;
    public int bestTime;

    public int gold;
    public int coins;
    public int items;

    public int stage;
    public int checkpoint;
    public int rank;

    public boolean soundOn;
    public boolean musicOn;
    public int difficulty;

    public int maxHealth;
    public int maxMana;

    public int score;
    public int combo;
    public int misses;
    public int hits;
    public int bonus;

    /**
     * Starts from the full reset, so maxHealth, maxMana and gold begin at 1.
     */
    public SaveData() {
        reset(true);
    }

    /**
     * Serializes all fields to the output stream.
     */
    public final boolean save(DataOutputStream out) {
        // The write order is the stream format and must match load exactly. With 23 ints of 4
        // bytes and 2 one-byte booleans, a record is 94 bytes. Returns false on a write error,
        // possibly after part of the record was written.
        boolean success = true;
        try {
            out.writeInt(this.level);
            out.writeInt(this.experience);
            out.writeInt(this.lives);
            out.writeInt(this.timePlayed);
            out.writeInt(this.deaths);
            out.writeBoolean(this.soundOn);
            out.writeInt(this.maxHealth);
            out.writeInt(this.maxMana);
            out.writeInt(this.gold);
            out.writeBoolean(this.musicOn);
            out.writeInt(this.kills);
            out.writeInt(this.wins);
            out.writeInt(this.difficulty);
            out.writeInt(this.highScore);
            out.writeInt(this.coins);
            out.writeInt(this.items);
            out.writeInt(this.bestTime);
            out.writeInt(this.stage);
            out.writeInt(this.checkpoint);
            out.writeInt(this.rank);
            out.writeInt(this.score);
            out.writeInt(this.combo);
            out.writeInt(this.misses);
            out.writeInt(this.hits);
            out.writeInt(this.bonus);
        } catch (IOException ioe) {
            success = false;
        }
        return success;
    }

    /**
     * Deserializes all fields from the input stream.
     */
    public final boolean load(DataInputStream in) {
        // Reads in save's order. A short stream throws EOFException, which is caught here, and
        // returns false. Fields read before the failure keep their new values, so the object can
        // mix old and new data.
        boolean success = true;
        try {
            this.level = in.readInt();
            this.experience = in.readInt();
            this.lives = in.readInt();
            this.timePlayed = in.readInt();
            this.deaths = in.readInt();
            this.soundOn = in.readBoolean();
            this.maxHealth = in.readInt();
            this.maxMana = in.readInt();
            this.gold = in.readInt();
            this.musicOn = in.readBoolean();
            this.kills = in.readInt();
            this.wins = in.readInt();
            this.difficulty = in.readInt();
            this.highScore = in.readInt();
            this.coins = in.readInt();
            this.items = in.readInt();
            this.bestTime = in.readInt();
            this.stage = in.readInt();
            this.checkpoint = in.readInt();
            this.rank = in.readInt();
            this.score = in.readInt();
            this.combo = in.readInt();
            this.misses = in.readInt();
            this.hits = in.readInt();
            this.bonus = in.readInt();
        } catch (IOException ioe) {
            success = false;
        }
        return success;
    }

    /**
     * With includeBase false, maxHealth, maxMana and gold are kept. Every other field returns to 0
     * or false.
     */
    public final void reset(boolean includeBase) {
        this.level = 0;
        this.experience = 0;
        this.lives = 0;
        this.timePlayed = 0;
        this.deaths = 0;
        this.soundOn = false;
        if (includeBase) {
            this.maxHealth = 1;
            this.maxMana = 1;
            this.gold = 1;
        }

        this.musicOn = false;
        this.kills = 0;
        this.wins = 0;
        this.difficulty = 0;
        this.highScore = 0;
        this.coins = 0;
        this.items = 0;
        this.bestTime = 0;
        this.stage = 0;
        this.checkpoint = 0;
        this.rank = 0;
        this.score = 0;
        this.combo = 0;
        this.misses = 0;
        this.hits = 0;
        this.bonus = 0;
    }
}
