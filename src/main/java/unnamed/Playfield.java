package unnamed;

/**
 * The board of GameScreen: columns by rows cells of cellSize pixels. Blocks live in parallel
 * arrays. Settled and clearing blocks also sit in grid; falling blocks are known only by position.
 * Positions are board pixels from the top-left corner, y in fixed point with FIXED_SHIFT fraction
 * bits, so slow speeds still move.
 */
public final class Playfield {
    private static final int FIXED_SHIFT = 8;
    private static final int FREE = 0;
    private static final int FALLING = 1;
    private static final int SETTLED = 2;
    private static final int CLEARING = 3;
    /**
     * Fall speed in half cells per second: 5 gives 2.5 cells, 35 px/s with 14 px cells.
     */
    private static final int FALL_SPEED = 5;
    /**
     * Game-clock ms a marked block takes to clear, shown as colour frames 1 to 7.
     */
    private static final int CLEAR_TIME = 420;
    /**
     * Ms each piece marker frame is shown.
     */
    private static final int MARKER_TIME = 100;
    /**
     * Frame rate at which shift moves a piece by its steps unscaled.
     */
    private static final int STEER_FPS = 25;
    /**
     * dangerLevel counts how far settled blocks reach into this many top rows.
     */
    private static final int DANGER_ROWS = 4;

    public int seed;
    public int initialSeed;
    /**
     * Occupied cells, that is settled and clearing blocks. Falling blocks are not counted.
     */
    public int filledCells;
    /**
     * DANGER_ROWS minus the topmost occupied row, or 0 when that row is lower: 4 with a block in
     * row 0, 3 in row 1, so it exceeds 2 only while the top two rows hold a block.
     */
    public int dangerLevel;
    /**
     * Colour of the last blocks removed by removeCleared, and their screen centre.
     */
    public int clearedColour;
    public int clearX;
    public int clearY;
    private int columns;
    private int rows;
    private int cellSize;
    private int cellFixed;
    private int originX;
    private int originY;
    private int capacity;
    // Index of the piece last placed; its falling blocks get the marker frame.
    private int steered;
    // Fall remainder carried between frames, in fixed-point pixels times frames per second.
    private int carry;
    private int markerTime;
    // Frames per second last given to advance, and the steering remainders of x and y.
    private int fps = STEER_FPS;
    private int[] steerCarry = new int[2];
    // Block index per cell, row by row, or -1.
    private int[] grid;
    private int[] colour;
    private int[] blockX;
    private int[] blockY;
    private int[] state;
    private int[] clearStart;
    private int[] frameStep;
    // Piece index while the block falls with its piece, or -1 once loose.
    private int[] piece;
    private boolean[] moved;
    private int[] work;
    private boolean[] seen;
    private int[] colourCount;

    public Playfield() {
        // Seeded from the clock, so each game deals a different sequence.
        this.initialSeed = (int)System.currentTimeMillis();
        this.seed = this.initialSeed;
        this.steered = -1;
    }

    public final void init(int columns, int rows, int cellSize) {
        this.columns = columns;
        this.rows = rows;
        this.cellSize = cellSize;
        this.cellFixed = cellSize << FIXED_SHIFT;
        int cells = columns * rows;
        // A full board plus a few rows of blocks falling or waiting above it.
        this.capacity = cells + columns * 4;
        this.grid = new int[cells];
        this.colour = new int[this.capacity];
        this.blockX = new int[this.capacity];
        this.blockY = new int[this.capacity];
        this.state = new int[this.capacity];
        this.clearStart = new int[this.capacity];
        this.frameStep = new int[this.capacity];
        this.piece = new int[this.capacity];
        this.moved = new boolean[this.capacity];
        this.work = new int[cells];
        this.seen = new boolean[cells];
        this.colourCount = new int[Tuning.maxColours];
        this.reset();
    }

    /**
     * Empties the board, falling pieces included.
     */
    public final void reset() {
        for (int i = 0; i < this.grid.length; ++i) {
            this.grid[i] = -1;
        }

        for (int b = 0; b < this.capacity; ++b) {
            this.state[b] = FREE;
        }

        this.steered = -1;
        this.carry = 0;
        this.filledCells = 0;
        this.dangerLevel = 0;
    }

    /**
     * Returns 0 to n - 1 from a linear congruential step on seed.
     */
    public final int nextRandom(int n) {
        this.seed = this.seed * 1103515245 + 12345;
        return (this.seed >>> 16 & 32767) % n;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Draws each block centred on its cell with blockFrames[colour * Tuning.framesPerColour +
     * step], then the cycling markerFrames marker over the falling blocks of the last placed piece.
     */
    public final void render(SpriteCanvas canvas, int[] blockFrames, int[] markerFrames) {
        int half = this.cellSize / 2;
        int marker = -1;
        if (markerFrames != null && markerFrames.length > 0) {
            marker = markerFrames[this.markerTime / MARKER_TIME % markerFrames.length];
        }

        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] == FREE) {
                continue;
            }

            int x = this.originX + this.blockX[b] + half;
            int y = this.originY + (this.blockY[b] >> FIXED_SHIFT) + half;
            canvas.drawFrame(blockFrames[this.colour[b] * Tuning.framesPerColour + this.frameStep[b]], x, y, 3);
            if (marker != -1 && this.piece[b] >= 0 && this.piece[b] == this.steered) {
                canvas.drawFrame(marker, x, y, 3);
            }
        }
    }

    /**
     * Drops in player piece index with its top-left block at column, row. Layout 0 is an L (top-
     * left, bottom-left, bottom-right), 1 a column of three (top to bottom), 2 a square of four
     * (top-left, top-right, bottom-left, bottom-right); other layouts place nothing. A block whose
     * cell is taken by a settled block or overlapped by a falling one is skipped.
     */
    public final void placePiece(int layout, int column, int row, int index, int[] colours) {
        // Only the steered piece may sit between columns; the one before it keeps falling whole,
        // put back on its nearest column.
        this.snapPiece(this.steered, false);
        this.steered = index;
        switch (layout) {
            case 0:
                this.addFalling(column, row, colours[0], index);
                this.addFalling(column, row + 1, colours[1], index);
                this.addFalling(column + 1, row + 1, colours[2], index);
                break;
            case 1:
                this.addFalling(column, row, colours[0], index);
                this.addFalling(column, row + 1, colours[1], index);
                this.addFalling(column, row + 2, colours[2], index);
                break;
            case 2:
                this.addFalling(column, row, colours[0], index);
                this.addFalling(column + 1, row, colours[1], index);
                this.addFalling(column, row + 1, colours[2], index);
                this.addFalling(column + 1, row + 1, colours[3], index);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the falling blocks of piece index by dx, then dy pixels, each cut back pixel by pixel
     * until the piece stays inside the walls, below the top edge and clear of other blocks. The
     * steps are per frame at STEER_FPS, scaled to the rate advance was last given, so a piece
     * steers at the same speed however fast the frames come.
     */
    public final void shift(int index, int dx, int dy) {
        if (index < 0) {
            return;
        }

        dx = this.steer(dx, 0);
        dy = this.steer(dy, 1);

        while (dx != 0 && !this.fits(index, dx, 0)) {
            dx += dx > 0 ? -1 : 1;
        }

        this.movePiece(index, dx, 0);

        while (dy != 0 && !this.fits(index, 0, dy)) {
            dy += dy > 0 ? -1 : 1;
        }

        this.movePiece(index, 0, dy << FIXED_SHIFT);
    }

    /**
     * Drops in one block. A settled block already in the cell is recoloured; a clearing one, or a
     * falling block over the cell, makes the call do nothing. Rows below 0 start above the board
     * and fall in; a block in a cell with nothing under it falls on the next step.
     */
    public final void setCell(int column, int row, int colour, int index) {
        if (row < 0) {
            this.addFalling(column, row, colour, index);
            return;
        }

        int cell = row * this.columns + column;
        int b = this.grid[cell];
        if (b >= 0) {
            if (this.state[b] == SETTLED) {
                this.colour[b] = colour;
            }

            return;
        }

        if (this.overlapsFalling(column * this.cellSize, row * this.cellFixed, -1)) {
            return;
        }

        b = this.newBlock(column, row, colour);
        if (b >= 0) {
            this.state[b] = SETTLED;
            this.grid[cell] = b;
            this.count();
        }
    }

    /**
     * Moves every falling block down by one frame at framesPerSecond, stopping at the floor, at
     * settled blocks and on falling blocks below. Blocks move lowest first, so a falling stack
     * keeps together, and the blocks of a piece move by the same amount, so its shape holds.
     */
    public final void advance(int framesPerSecond) {
        this.fps = framesPerSecond;
        int total = this.cellFixed * FALL_SPEED / 2 + this.carry;
        int want = total / framesPerSecond;
        this.carry = total % framesPerSecond;
        // Wrapped at a minute so the marker index never overflows.
        this.markerTime = (this.markerTime + 1000 / framesPerSecond) % 60000;

        for (int b = 0; b < this.capacity; ++b) {
            this.moved[b] = this.state[b] != FALLING;
        }

        while (true) {
            int low = -1;

            for (int b = 0; b < this.capacity; ++b) {
                if (!this.moved[b] && (low < 0 || this.blockY[b] > this.blockY[low])) {
                    low = b;
                }
            }

            if (low < 0) {
                return;
            }

            int index = this.piece[low];
            int move = want;

            for (int b = 0; b < this.capacity; ++b) {
                if (!this.moved[b] && (b == low || index >= 0 && this.piece[b] == index)) {
                    move = Math.min(move, Math.max(0, this.room(b, true)));
                }
            }

            for (int b = 0; b < this.capacity; ++b) {
                if (!this.moved[b] && (b == low || index >= 0 && this.piece[b] == index)) {
                    this.blockY[b] += move;
                    this.moved[b] = true;
                }
            }
        }
    }

    /**
     * Starts settled blocks over empty cells falling, then lands falling blocks resting on the
     * floor or a settled block, snapped to their cell. When one block of a piece lands the whole
     * piece is let go: its blocks snap to the nearest column and fall on their own. play false
     * (the level transition) lets every piece go at once, since nothing is steered then. Returns
     * the number of blocks still falling.
     */
    public final int step(boolean play) {
        if (!play) {
            for (int b = 0; b < this.capacity; ++b) {
                if (this.state[b] == FALLING && this.piece[b] >= 0) {
                    this.snapPiece(this.piece[b], true);
                }
            }
        }

        this.loosen();
        boolean changed = true;
        // Repeats so a block landing lets the one resting on it land in the same step.
        while (changed) {
            changed = false;

            for (int b = 0; b < this.capacity; ++b) {
                if (this.state[b] != FALLING || this.room(b, false) > 0) {
                    continue;
                }

                changed = true;
                if (this.piece[b] >= 0) {
                    this.snapPiece(this.piece[b], true);
                    if (this.room(b, false) > 0) {
                        continue;
                    }
                }

                this.settle(b);
            }
        }

        this.count();
        int moving = 0;

        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] == FALLING) {
                ++moving;
            }
        }

        return moving;
    }

    /**
     * Marks every group of at least minimum settled, edge-touching blocks of one colour to clear
     * from time. Returns the number of blocks newly marked.
     */
    public final int markGroups(int time, int minimum) {
        int marked = 0;

        for (int i = 0; i < this.seen.length; ++i) {
            this.seen[i] = false;
        }

        for (int cell = 0; cell < this.grid.length; ++cell) {
            int b = this.grid[cell];
            if (b < 0 || this.seen[cell] || this.state[b] != SETTLED) {
                continue;
            }

            int size = this.collectGroup(cell, this.colour[b]);
            if (size >= minimum) {
                for (int i = 0; i < size; ++i) {
                    int member = this.grid[this.work[i]];
                    this.state[member] = CLEARING;
                    this.clearStart[member] = time;
                    this.frameStep[member] = 1;
                }

                marked += size;
            }
        }

        return marked;
    }

    /**
     * Steps the clear animation and removes the blocks marked CLEAR_TIME ms or more before time;
     * the blocks above start falling. Sets clearedColour to the colour removed most and clearX,
     * clearY to the screen centre of the removed blocks. Returns the number removed.
     */
    public final int removeCleared(int time) {
        int removed = 0;
        int sumX = 0;
        int sumY = 0;

        for (int i = 0; i < this.colourCount.length; ++i) {
            this.colourCount[i] = 0;
        }

        for (int cell = 0; cell < this.grid.length; ++cell) {
            int b = this.grid[cell];
            if (b < 0 || this.state[b] != CLEARING) {
                continue;
            }

            int elapsed = time - this.clearStart[b];
            // A clock that went back restarts the animation rather than stalling it.
            if (elapsed < 0) {
                this.clearStart[b] = time;
                elapsed = 0;
            }

            if (elapsed < CLEAR_TIME) {
                this.frameStep[b] = 1 + elapsed * (Tuning.framesPerColour - 1) / CLEAR_TIME;
                continue;
            }

            this.grid[cell] = -1;
            this.state[b] = FREE;
            ++removed;
            sumX += this.blockX[b];
            sumY += this.blockY[b] >> FIXED_SHIFT;
            ++this.colourCount[this.colour[b]];
        }

        if (removed != 0) {
            int best = 0;

            for (int i = 1; i < this.colourCount.length; ++i) {
                if (this.colourCount[i] >= this.colourCount[best]) {
                    best = i;
                }
            }

            this.clearedColour = best;
            this.clearX = this.originX + sumX / removed + this.cellSize / 2;
            this.clearY = this.originY + sumY / removed + this.cellSize / 2;
            this.loosen();
            this.count();
        }

        return removed;
    }

    // Adds a falling block at a cell unless the cell is taken by a settled block or overlapped by
    // a falling one.
    private void addFalling(int column, int row, int colour, int index) {
        if (row >= 0 && this.grid[row * this.columns + column] >= 0) {
            return;
        }

        if (this.overlapsFalling(column * this.cellSize, row * this.cellFixed, -1)) {
            return;
        }

        int b = this.newBlock(column, row, colour);
        if (b >= 0) {
            this.state[b] = FALLING;
            this.piece[b] = index;
        }
    }

    // Takes a free slot for a block at a cell, or returns -1 when all are in use.
    private int newBlock(int column, int row, int colour) {
        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] == FREE) {
                this.colour[b] = colour;
                this.blockX[b] = column * this.cellSize;
                this.blockY[b] = row * this.cellFixed;
                this.piece[b] = -1;
                this.frameStep[b] = 0;
                return b;
            }
        }

        return -1;
    }

    // Whether a falling block outside piece index covers part of a cell-sized square at x, y.
    private boolean overlapsFalling(int x, int y, int index) {
        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] == FALLING && (index < 0 || this.piece[b] != index)
                    && Math.abs(this.blockX[b] - x) < this.cellSize && Math.abs(this.blockY[b] - y) < this.cellFixed) {
                return true;
            }
        }

        return false;
    }

    // Fixed-point distance block b can fall before it meets the floor or a settled block in any
    // column it covers, or with falling set also a falling block below outside its piece; 0 when
    // touching and below 0 when it overlaps one.
    private int room(int b, boolean falling) {
        int top = this.blockY[b];
        int bottom = top + this.cellFixed;
        int limit = this.rows * this.cellFixed - bottom;
        int firstRow = top < 0 ? 0 : top / this.cellFixed;
        int lastColumn = (this.blockX[b] + this.cellSize - 1) / this.cellSize;

        for (int c = this.blockX[b] / this.cellSize; c <= lastColumn; ++c) {
            for (int r = firstRow; r < this.rows; ++r) {
                if (this.grid[r * this.columns + c] >= 0) {
                    limit = Math.min(limit, r * this.cellFixed - bottom);
                    break;
                }
            }
        }

        if (falling) {
            for (int o = 0; o < this.capacity; ++o) {
                if (o != b && this.state[o] == FALLING && (this.piece[o] < 0 || this.piece[o] != this.piece[b])
                        && this.blockY[o] >= top && Math.abs(this.blockX[o] - this.blockX[b]) < this.cellSize) {
                    limit = Math.min(limit, this.blockY[o] - bottom);
                }
            }
        }

        return limit;
    }

    // Whether piece index fits after moving by dx, dy pixels. Moving up stops at the top edge.
    private boolean fits(int index, int dx, int dy) {
        int right = (this.columns - 1) * this.cellSize;
        int floor = (this.rows - 1) * this.cellFixed;

        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] != FALLING || this.piece[b] != index) {
                continue;
            }

            int x = this.blockX[b] + dx;
            int y = this.blockY[b] + (dy << FIXED_SHIFT);
            if (x < 0 || x > right || y > floor || dy < 0 && y < 0) {
                return false;
            }

            int lastColumn = (x + this.cellSize - 1) / this.cellSize;
            int firstRow = this.floorDiv(y, this.cellFixed);
            int lastRow = this.floorDiv(y + this.cellFixed - 1, this.cellFixed);

            for (int r = Math.max(firstRow, 0); r <= lastRow; ++r) {
                for (int c = x / this.cellSize; c <= lastColumn; ++c) {
                    if (this.grid[r * this.columns + c] >= 0) {
                        return false;
                    }
                }
            }

            if (this.overlapsFalling(x, y, index)) {
                return false;
            }
        }

        return true;
    }

    // Turns a step per frame at STEER_FPS into whole pixels for this frame, carrying the rest.
    private int steer(int step, int axis) {
        if (step == 0) {
            this.steerCarry[axis] = 0;
            return 0;
        }

        int total = step * STEER_FPS + this.steerCarry[axis];
        this.steerCarry[axis] = total % this.fps;
        return total / this.fps;
    }

    // Moves the falling blocks of piece index by dx pixels and dy fixed-point pixels.
    private void movePiece(int index, int dx, int dy) {
        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] == FALLING && this.piece[b] == index) {
                this.blockX[b] += dx;
                this.blockY[b] += dy;
            }
        }
    }

    // Snaps the falling blocks of piece index to their nearest column and, with release set, lets
    // them go to fall on their own.
    private void snapPiece(int index, boolean release) {
        if (index < 0) {
            return;
        }

        for (int b = 0; b < this.capacity; ++b) {
            if (this.state[b] == FALLING && this.piece[b] == index) {
                this.blockX[b] = (this.blockX[b] + this.cellSize / 2) / this.cellSize * this.cellSize;
                if (release) {
                    this.piece[b] = -1;
                }
            }
        }
    }

    // Settles b in its nearest cell, or the first free one above it. A block with no free cell
    // left in its column is dropped.
    private void settle(int b) {
        int c = (this.blockX[b] + this.cellSize / 2) / this.cellSize;
        int r = Math.min(this.floorDiv(this.blockY[b] + this.cellFixed / 2, this.cellFixed), this.rows - 1);

        while (r >= 0 && this.grid[r * this.columns + c] >= 0) {
            --r;
        }

        if (r < 0) {
            this.state[b] = FREE;
            return;
        }

        this.blockX[b] = c * this.cellSize;
        this.blockY[b] = r * this.cellFixed;
        this.state[b] = SETTLED;
        this.piece[b] = -1;
        this.frameStep[b] = 0;
        this.grid[r * this.columns + c] = b;
    }

    // Starts falling every settled block with an empty cell under it, working up each column so
    // a whole stack over a gap goes at once.
    private void loosen() {
        for (int c = 0; c < this.columns; ++c) {
            for (int r = this.rows - 2; r >= 0; --r) {
                int b = this.grid[r * this.columns + c];
                if (b >= 0 && this.state[b] == SETTLED && this.grid[(r + 1) * this.columns + c] < 0) {
                    this.grid[r * this.columns + c] = -1;
                    this.state[b] = FALLING;
                    this.piece[b] = -1;
                }
            }
        }
    }

    // Gathers into work the cells of the settled group of one colour that holds cell, marking them
    // in seen. Returns the group size.
    private int collectGroup(int cell, int colour) {
        int size = 1;
        this.work[0] = cell;
        this.seen[cell] = true;

        for (int i = 0; i < size; ++i) {
            int c = this.work[i] % this.columns;
            int r = this.work[i] / this.columns;

            for (int d = 0; d < 4; ++d) {
                int nc = c + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int nr = r + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (nc < 0 || nc >= this.columns || nr < 0 || nr >= this.rows) {
                    continue;
                }

                int next = nr * this.columns + nc;
                int b = this.grid[next];
                if (b >= 0 && !this.seen[next] && this.state[b] == SETTLED && this.colour[b] == colour) {
                    this.seen[next] = true;
                    this.work[size++] = next;
                }
            }
        }

        return size;
    }

    // Recounts filledCells and dangerLevel from the grid.
    private void count() {
        int filled = 0;
        int top = this.rows;

        for (int cell = 0; cell < this.grid.length; ++cell) {
            if (this.grid[cell] >= 0) {
                ++filled;
                if (cell / this.columns < top) {
                    top = cell / this.columns;
                }
            }
        }

        this.filledCells = filled;
        this.dangerLevel = top < DANGER_ROWS ? DANGER_ROWS - top : 0;
    }

    private int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }
}
