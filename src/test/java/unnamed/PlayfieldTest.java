/*
 * Tests Playfield on its own, with no screen or engine. Settled blocks are placed with setCell,
 * times in ms are passed to markGroups and removeCleared, and step and advance move falling blocks
 * the way GameScreen's frame loop does. Private arrays such as grid, state and blockX are read by
 * reflection to find where the blocks are.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board's rules, on a board of GameScreen's 6 columns, with 17 rows of 12 px cells. */
public class PlayfieldTest {
    /** Playfield.CLEAR_TIME, the ms a marked block takes to clear. */
    private static final int CLEAR_TIME = 420;

    private final Playfield board = new Playfield();

    public PlayfieldTest() {
        // JUnit builds a new instance for each test, so every test starts from its own empty board
        // of 6 columns by 17 rows with 12 px cells.
        board.init(6, 17, 12);
    }

    @Test
    public void groupsOfThreeTouchingBlocksOfOneColourAreMarkedOnce() {
        put(1, 0, 16, 0, 15, 0, 14); // vertical
        put(2, 2, 16, 3, 16, 4, 16); // horizontal
        put(3, 2, 10, 2, 11, 3, 11); // L
        put(4, 5, 16, 5, 15); // two
        put(5, 3, 5, 4, 6, 5, 7); // diagonal
        // Of the 14 blocks, the vertical, horizontal and L groups give 3 each, 9 in all. The pair
        // is too short, and blocks touching only diagonally are not neighbours. A second call
        // returns 0 because blocks already marked are not counted again.
        assertEquals(9, board.markGroups(0, 3)); // not the two nor the diagonal
        assertEquals(0, board.markGroups(0, 3));
        assertEquals(14, board.filledCells); // marked blocks still fill their cells
    }

    @Test
    public void markedBlocksClearAfterTheAnimationAndTheBlocksAboveFallAndLand() {
        put(1, 0, 16, 1, 16, 2, 16);
        put(2, 1, 15);
        // The row is marked at 1000 ms and clears only after 420 ms have passed. At 1419 nothing
        // is removed; at 1420 all three blocks go, and clearedColour keeps their colour, 1.
        assertEquals(3, board.markGroups(1000, 3));
        assertEquals(0, board.removeCleared(1000 + CLEAR_TIME - 1));
        assertEquals(3, board.removeCleared(1000 + CLEAR_TIME));
        assertEquals(1, board.clearedColour);
        // step returns the number of blocks still falling. Here that is the colour-2 block, which
        // lost its support at row 16.
        assertEquals(1, board.step(true)); // the block above falls
        land();
        assertTrue(at(1, 16));
        assertFalse(at(1, 15));
        assertEquals(1, board.filledCells);
    }

    @Test
    public void blocksThatFallIntoANewGroupAreMarkedInTurn() {
        put(1, 0, 16, 1, 16, 2, 16);
        put(3, 3, 16, 1, 15, 2, 15);
        // Only the colour-1 row is a group at first. After it clears, the colour-3 blocks from row
        // 15 fall beside the one at (3, 16). markGroups finds nothing while they are falling and
        // marks all three once they land.
        assertEquals(3, board.markGroups(0, 3));
        board.removeCleared(CLEAR_TIME);
        assertEquals(0, board.markGroups(CLEAR_TIME, 3));
        land();
        assertEquals(3, board.markGroups(CLEAR_TIME, 3));
    }

    @Test
    public void filledRowsCountsOccupiedCellsAndStackHeightTheTopRows() {
        // The falling piece's blocks are left out of filledCells. dangerLevel stays 0 until blocks
        // reach the top rows: a block at row 2 gives 2, row 1 gives 3 and row 0 gives 4.
        board.placePiece(1, 4, 0, 0, new int[] {1, 2, 3});
        put(1, 0, 16, 1, 16);
        assertEquals(2, board.filledCells); // the falling piece is not counted
        assertEquals(0, board.dangerLevel);
        put(2, 0, 2);
        assertEquals(2, board.dangerLevel);
        put(3, 0, 1);
        assertEquals(3, board.dangerLevel);
        put(2, 0, 0);
        assertEquals(4, board.dangerLevel);
        assertEquals(5, board.filledCells);
    }

    @Test
    public void aPlacedPieceFallsWholeAndLands() {
        // Column and row pairs where each layout lands when placed at column 2. Layout 0 is an L
        // of three, layout 1 a vertical line of three, and layout 2 a two by two square.
        int[][] cells = {{2, 15, 2, 16, 3, 16}, {2, 14, 2, 15, 2, 16}, {2, 15, 3, 15, 2, 16, 3, 16}};
        for (int layout = 0; layout < 3; layout++) {
            board.reset();
            board.placePiece(layout, 2, 0, 0, new int[] {1, 2, 3, 4});
            board.advance(20);
            // step counts every block of the piece as falling, so the piece moves as one.
            assertEquals(cells[layout].length / 2, board.step(true));
            land();
            assertEquals(cells[layout].length / 2, board.filledCells);
            for (int i = 0; i < cells[layout].length; i += 2) {
                assertTrue(at(cells[layout][i], cells[layout][i + 1]));
            }
        }
    }

    @Test
    public void shiftStopsAtTheWallsAndSettledBlocks() {
        board.placePiece(1, 2, 0, 0, new int[] {1, 2, 3});
        // Fifty steps are enough to reach each wall: left stops at x 0, and right stops at x 60,
        // which is column 5 with 12 px cells. A settled block at (2, 2) then stops the piece at x
        // 12, column 1, where it lands as a vertical three in rows 14 to 16.
        slide(-2);
        assertEquals(0, x());
        slide(2);
        assertEquals(60, x());
        slide(-2);
        put(4, 2, 2);
        slide(2);
        assertEquals(12, x());
        land();
        assertTrue(at(1, 16) && at(1, 15) && at(1, 14));
    }

    @Test
    public void resetEmptiesTheBoard() {
        put(1, 0, 16, 1, 16, 0, 0);
        board.placePiece(2, 2, 0, 0, new int[] {1, 2, 3, 4});
        // reset clears the settled blocks, the falling piece and both counters, so the following
        // step finds nothing falling.
        board.reset();
        assertEquals(0, board.filledCells);
        assertEquals(0, board.dangerLevel);
        assertEquals(0, board.step(true));
        assertFalse(at(0, 16) || at(0, 0));
    }

    /** Settles blocks of one colour at column, row pairs. */
    private void put(int colour, int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            board.setCell(cells[i], cells[i + 1], colour, -1);
        }
    }

    private boolean at(int column, int row) {
        // grid is stored row by row with 6 columns, so (1, 16) is index 97. A negative entry means
        // the cell is empty.
        return ((int[]) Game.field(board, "grid"))[row * 6 + column] >= 0;
    }

    /** Steers piece 0 by dx a step, as GameScreen does at 25 frames a second, for 2 s. */
    private void slide(int dx) {
        for (int i = 0; i < 50; i++) {
            board.shift(0, dx, 0);
        }
    }

    /** Left edge of the blocks still falling. */
    private int x() {
        int[] state = (int[]) Game.field(board, "state");
        int[] blockX = (int[]) Game.field(board, "blockX");
        int left = Integer.MAX_VALUE;
        for (int b = 0; b < state.length; b++) {
            // State 1 marks a falling block. If no block is falling, the result stays
            // Integer.MAX_VALUE.
            if (state[b] == 1) {
                left = Math.min(left, blockX[b]);
            }
        }
        return left;
    }

    /** Steps the board as GameScreen does until nothing falls. */
    private void land() {
        // Capped at 2000 rounds so that a board which never settles cannot hang the test. Each
        // round steps once and then advances 20 ms.
        for (int i = 0; i < 2000 && board.step(true) > 0; i++) {
            board.advance(20);
        }
    }
}
