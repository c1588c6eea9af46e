/*
 * Tests board play on level 1 by writing into the canvas directly. columns holds one Vector per
 * board column of one-character fruit strings, bottom first, and resolveMatches is called by hand
 * on a laid board. hold() pushes fallDelay out of reach and waits for the loop to sleep, so laying
 * the board and resolving cannot race the loop's own drop. board() renders columns as text for
 * comparison, and the pixel checks read the frame the game drew.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    Phone phone;
    GameCanvas canvas;

    /** A registered player starts level 1 on Medium. */
    @Before
    public void play() {
        this.phone = Phone.start();
        this.canvas = this.phone.canvas;
        this.canvas.registered = 1;
        // The first Fire opens level select (state 1), and the second starts the preselected
        // level, giving state 2.
        this.phone.press(Phone.FIRE);
        this.phone.press(Phone.FIRE);
        assertEquals(2, this.canvas.screenState);
    }

    /** Keeps the column from falling, so that the loop leaves the board alone. */
    void hold() {
        this.canvas.fallDelay = 1000000;
        Phone.waitFor(this.phone::idle);
    }

    /** Lays the board: one string a column, its fruits from the bottom up. */
    void lay(String... stacks) {
        for (int i = 0; i < this.canvas.columns.length; ++i) {
            this.canvas.columns[i] = new Vector();
            // Columns beyond the given strings are emptied, so each lay replaces the whole board.
            for (char fruit : (i < stacks.length ? stacks[i] : "").toCharArray()) {
                this.canvas.columns[i].addElement(String.valueOf(fruit));
            }
        }
    }

    /** The board as it is laid, the columns parted by |, empty ones at the end left out. */
    String board() {
        StringBuilder board = new StringBuilder();
        for (Vector column : this.canvas.columns) {
            for (Object fruit : column) {
                board.append(fruit);
            }
            board.append('|');
        }
        // Trailing separators are stripped, so a board whose only fruit is "0" in column 0 reads
        // "0".
        return board.toString().replaceAll("\\|+$", "");
    }

    @Test
    public void theColumnFallsMovesTurnsAndDropsOntoTheStack() {
        assertEquals(4, FruitColumn.columnOffset);
        // Waits until rowsLeft drops below 8, so the column is falling when the test edits it.
        Phone.waitFor(() -> FruitColumn.rowsLeft < 8);
        // The returned array is the one the column uses: the rotations below show up in it.
        int[] fruits = this.canvas.fallingColumn.getFruitIds();
        fruits[0] = 0;
        fruits[1] = 1;
        fruits[2] = 2;
        this.phone.press(Phone.RIGHT);
        assertEquals(5, FruitColumn.columnOffset);
        this.phone.press(Phone.LEFT);
        assertEquals(4, FruitColumn.columnOffset);
        this.phone.press(Phone.UP);
        // Up rotates {0,1,2} to {1,2,0}, and Down rotates it back.
        assertArrayEquals(new int[] {1, 2, 0}, fruits);
        this.phone.press(Phone.DOWN);
        assertArrayEquals(new int[] {0, 1, 2}, fruits);
        int[] next = this.canvas.nextColumn.clone();
        this.phone.press(Phone.FIRE);
        Phone.waitFor(() -> this.canvas.columnCount == 2);
        // Column 4 reads "210" bottom up, so the last array element lands lowest. The next column
        // then takes the ids shown in nextColumn.
        assertEquals("||||210", this.board());
        assertArrayEquals(next, this.canvas.fallingColumn.getFruitIds());
        // The screen position of column 4's bottom cell. The fruit two cells above is the one with
        // id 0.
        int x = GameCanvas.boardX + 4 * GameCanvas.cellSize;
        int y = GameCanvas.boardY + GameCanvas.boardHeight + 1 - GameCanvas.cellSize;
        Phone.waitFor(() -> this.phone.pixel(x, y) == Phone.pixel(GameCanvas.fruitImages[2], 0, 0)
            && this.phone.pixel(x, y - 2 * GameCanvas.cellSize) == Phone.pixel(GameCanvas.fruitImages[0], 0, 0));
    }

    @Test
    public void aStackAsTallAsTheColumnsBottomBlocksBothWays() {
        this.hold();
        // Both stacks are exactly rowsLeft high, so each neighbour of column 4 blocks a sideways
        // move. Removing one fruit from column 5 opens the way Right.
        String tall = "0101010101".substring(0, FruitColumn.rowsLeft);
        this.lay("", "", "", tall, "", tall);
        this.phone.press(Phone.LEFT);
        this.phone.press(Phone.RIGHT);
        assertEquals(4, FruitColumn.columnOffset);
        this.canvas.columns[5].removeElementAt(0);
        this.phone.press(Phone.RIGHT);
        assertEquals(5, FruitColumn.columnOffset);
    }

    @Test
    public void triplesVanishInEveryDirectionAndAgainWhenTheyForm() {
        this.hold();
        // Cases come in pairs: the board to lay, then {expected board, removedCount}. In the last
        // pair, the vertical 000 vanishes, the 1 drops to the bottom, and it completes a row 1,1,1
        // that vanishes too, so 6 fruits are removed.
        String[][] cases = {
            {"0", "0", "0", "1"}, {"|||1", "3"},
            {"1110"}, {"0", "3"},
            {"2", "32", "302"}, {"|3|30", "3"},
            {"302", "32", "2"}, {"30|3", "3"},
            {"0", "1", "2"}, {"0|1|2", "0"},
            {"0001", "1", "1"}, {"", "6"},
        };
        for (int i = 0; i < cases.length; i += 2) {
            this.lay(cases[i]);
            // Resets the count so that each case counts only its own removals.
            this.canvas.removedCount = 0;
            this.canvas.resolveMatches();
            assertEquals(cases[i + 1][0], this.board());
            assertEquals(Integer.parseInt(cases[i + 1][1]), this.canvas.removedCount);
        }
    }

    @Test
    public void reachingTheTargetStartsTheNextLevelFasterOnEveryFourth() {
        // Rows are {levelNumber, fallDelay when the target is reached, expected delay after}.
        // Going from 3 to 4 turns 10 into 9, going from 1 to 2 keeps 10, and 6 stays 6.
        int[][] cases = {{1, 10, 10}, {3, 10, 9}, {3, 6, 6}};
        for (int[] level : cases) {
            this.hold();
            int target = this.canvas.targetScore;
            this.canvas.levelNumber = level[0];
            // Three short of the target, so the laid triple reaches it exactly.
            this.canvas.removedCount = target - 3;
            this.lay("000");
            this.canvas.resolveMatches();
            // State 8 is set by resolveMatches, and the delay only changes when Fire leaves it, so
            // this value is the one the next level starts from.
            this.canvas.fallDelay = level[1];
            assertEquals(8, this.canvas.screenState);
            Phone.waitFor(() -> this.phone.shows(0xFF0000, 0, this.canvas.largeFont.getHeight()));
            this.phone.press(Phone.FIRE, () -> this.canvas.screenState == 2);
            assertEquals(level[0] + 1, this.canvas.levelNumber);
            assertEquals(level[2], this.canvas.fallDelay);
            // Each level raises the target by 4 and clears the board.
            assertEquals(target + 4, this.canvas.targetScore);
            assertEquals("", this.board());
        }
    }

    @Test
    public void aStackOfTenEndsTheGameAndFireGoesToTheMenu() {
        this.hold();
        // Ten alternating fruits make no triple, and the stack's height alone ends the game with
        // state 4.
        this.lay("0101010101");
        this.canvas.resolveMatches();
        assertEquals(4, this.canvas.screenState);
        Phone.waitFor(() -> this.phone.shows(0xFFFFFF, this.canvas.centerY - 4, this.canvas.centerY + 4));
        this.phone.press(Phone.FIRE);
        assertEquals(0, this.canvas.screenState);
    }
}
