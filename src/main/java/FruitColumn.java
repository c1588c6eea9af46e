/*
 * Models the falling column of fruits. Each instance holds rowLength fruit ids and its own pixel
 * position. The static rowsLeft, columnOffset and landed fields are shared by all instances, and
 * each new column resets them. Moves shift the position one cell and update the matching counter,
 * rotations cycle the ids, and the draw methods paint each id one cell below the last.
 */
import javax.microedition.lcdui.Graphics;

public final class FruitColumn {

    private int[] fruitIds = null;
    private int columnX = 0;
    private int baseY = 0;
    static int rowsLeft = 0;
    static int columnOffset = 0;
    static boolean landed = false;

    public FruitColumn(GameCanvas canvas, int[] ids) {
        // Copies only the first rowLength entries, so ids must hold at least that many, and later
        // changes to the caller's array do not reach the column.
        this.fruitIds = new int[GameCanvas.rowLength];
        for (int i = 0; i < GameCanvas.rowLength; ++i) {
            this.fruitIds[i] = ids[i];
        }
        // Starts four cells right of the board's left edge, matching the columnOffset of 4 set
        // below.
        this.columnX = GameCanvas.boardX + GameCanvas.cellSize * 4;
        this.baseY = GameCanvas.boardY;
        // With 11 board rows and rowLength 3, the column can step down 8 times.
        rowsLeft = GameCanvas.boardHeight / GameCanvas.cellSize - GameCanvas.rowLength;
        columnOffset = 4;
        landed = false;
    }

    public final void draw(Graphics graphics) {
        if (this.fruitIds != null) {
            for (int i = 0; i < GameCanvas.rowLength; ++i) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the top fruit's top-left corner
                // sits at (columnX, baseY).
                graphics.drawImage(GameCanvas.fruitImages[this.fruitIds[i]], this.columnX, this.baseY + GameCanvas.cellSize * i, 20);
            }
        }
    }

    final void moveDown() {
        this.baseY += GameCanvas.cellSize;
        --rowsLeft;
    }

    /**
     * No bounds check is made here; columnX and columnOffset always change together by one cell.
     */
    final void moveLeft() {
        this.columnX -= GameCanvas.cellSize;
        --columnOffset;
    }

    final void moveRight() {
        this.columnX += GameCanvas.cellSize;
        ++columnOffset;
    }

    final int[] getFruitIds() {
        // Returns the internal array, not a copy, so edits by the caller show up in the next draw.
        return this.fruitIds;
    }

    final void drawColumn(Graphics graphics) {
        if (this.fruitIds != null) {
            for (int i = 0; i < GameCanvas.rowLength; ++i) {
                graphics.drawImage(GameCanvas.fruitImages[this.fruitIds[i]], this.columnX, this.baseY + GameCanvas.cellSize * i, 20);
            }
        }
    }

    /**
     * Cycles ids upward: [a, b, c] becomes [b, c, a].
     */
    final void rotateUp() {
        int first = this.fruitIds[0];
        for (int i = 0; i < GameCanvas.rowLength; ++i) {
            if (i < GameCanvas.rowLength - 1) {
                this.fruitIds[i] = this.fruitIds[i + 1];
                continue;
            }
            this.fruitIds[i] = first;
        }
    }

    /**
     * Cycles ids downward: [a, b, c] becomes [c, a, b].
     */
    final void rotateDown() {
        int last = this.fruitIds[GameCanvas.rowLength - 1];
        for (int i = GameCanvas.rowLength - 1; i >= 0; --i) {
            if (i > 0) {
                this.fruitIds[i] = this.fruitIds[i - 1];
                continue;
            }
            this.fruitIds[i] = last;
        }
    }

    final void setRowsLeft(int newRowsLeft) {
        // Keeps baseY in step with rowsLeft; going from 8 to 2 moves the column down 6 cells.
        this.baseY += (rowsLeft - newRowsLeft) * GameCanvas.cellSize;
        rowsLeft = newRowsLeft;
    }
}
