/*
 * Runs the game as a MIDlet. On MIDP-1.0 devices startApp shows a not-compatible form; otherwise
 * it reads the /r.txt resource into resourceText and shows the game canvas full screen. The pause,
 * destroy and exit paths all pause that canvas. loadGame and saveGame move nine static save fields
 * between memory and a record store, one field per record in a fixed order. saveGame opens the
 * store without creating it, so loadGame, which creates it, must run first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FruitMatch
        extends MIDlet
        implements CommandListener {

    private final GameCanvas canvas;
    Display display;
    String recordStoreName = "FruitMatch";
    static RecordStore recordStore;
    static int savedScore = 0;
    static int savedMoves = 0;
    static int savedTimer = 0;
    static int savedHints = 0;
    static int savedLives = 0;
    static int savedBonus = 0;
    static int savedCombo = 0;
    static int savedStage = 0;
    static String savedBoard;
    static StringBuffer resourceText;
    String errorTitle = "Error";
    String exitLabel = "Exit";
    private Command exitCommand;
    private Form notCompatibleForm;

    public FruitMatch() {
        this.display = Display.getDisplay(this);
        canvas = new GameCanvas(this.display, this);
    }

    public final void startApp() {
        // A null current screen marks the first start; on a resume after pauseApp the previous
        // screen is shown again.
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == null) {
            // Only the exact profile string MIDP-1.0 is refused; any other value goes on to the
            // game.
            if(System.getProperty("microedition.profiles").equals("MIDP-1.0")) {
                exitCommand = new Command(this.exitLabel, Command.EXIT, 0);
                notCompatibleForm = new Form(this.errorTitle);
                notCompatibleForm.append("Your phone is not compatible!");
                notCompatibleForm.addCommand(exitCommand);
                notCompatibleForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(notCompatibleForm);
                return;
            } else {
                try{
                    InputStream in=this.getClass().getResourceAsStream("/r.txt");
                    resourceText=new StringBuffer();
                    byte [] data=new byte[1];
                    // Reads one byte at a time, turning each into a String with the platform's
                    // default encoding before appending it.
                    while(in.read(data)!=-1)
                        resourceText.append(new String(data));
                    in.close();
                }catch(IOException ex) {
                    // A read failure is only printed; the game still starts with whatever text was
                    // read before it.
                    ex.printStackTrace();
                }

                Display.getDisplay(this).setCurrent(canvas);
                canvas.start();
                canvas.setFullScreenMode(true);
                return;
            }
        }
        // Only the game canvas needs restarting after a pause; the not-compatible form is simply
        // shown again.
        if (current == canvas) {
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(current);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only exitCommand, which sits on the not-compatible form, is handled.
        if (command == exitCommand) {
            this.exitGame();
        }
    }

    public final void pauseApp() {
        this.canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Pauses the canvas whether or not the exit is unconditional; no game state is saved here.
        this.canvas.pause();
    }

    final void exitGame() {
        // The canvas is paused first because notifyDestroyed ends the MIDlet without calling
        // destroyApp.
        this.canvas.pause();
        this.notifyDestroyed();
    }

    // Record 1 holds the board string, records 2..8 one byte each for the counters, record 9 the
    // registration count in four bytes (a one-byte record 9 from before still loads).
    final void loadGame() {
        byte[] boardBytes = null;
        byte[] scoreBytes = new byte[1];
        byte[] movesBytes = new byte[1];
        byte[] timerBytes = new byte[1];
        byte[] hintsBytes = new byte[1];
        byte[] livesBytes = new byte[1];
        byte[] bonusBytes = new byte[1];
        byte[] comboBytes = new byte[1];
        byte[] stageBytes = new byte[1];
        // If opening or reading throws, any array not yet filled keeps its default: the current
        // board, or zero for each counter.
        boardBytes = savedBoard.getBytes();
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // With no records, the store is left empty and the current static values go through
            // the same byte path, so they come back as they were if each fits in a byte.
            if (recordStore.getNumRecords() > 0) {
                boardBytes = recordStore.getRecord(1);
                scoreBytes = recordStore.getRecord(2);
                movesBytes = recordStore.getRecord(3);
                timerBytes = recordStore.getRecord(4);
                hintsBytes = recordStore.getRecord(5);
                livesBytes = recordStore.getRecord(6);
                bonusBytes = recordStore.getRecord(7);
                comboBytes = recordStore.getRecord(8);
                // Record ids 1 to 9 must all exist; saveGame always writes all nine in this order.
                stageBytes = recordStore.getRecord(9);
            } else {
                boardBytes = savedBoard.getBytes();
                // The cast keeps only the low eight bits, and reading the byte back sign-extends
                // it, so a value of 200 reloads as -56.
                scoreBytes[0] = (byte) savedScore;
                movesBytes[0] = (byte) savedMoves;
                timerBytes[0] = (byte) savedTimer;
                hintsBytes[0] = (byte) savedHints;
                livesBytes[0] = (byte) savedLives;
                bonusBytes[0] = (byte) savedBonus;
                comboBytes[0] = (byte) savedCombo;
                stageBytes[0] = (byte) savedStage;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        savedBoard = new String(boardBytes, 0, boardBytes.length);
        // The counters of records 2..8 stay within 0..9 and round-trip as one byte each.
        savedScore = scoreBytes[0];
        savedMoves = movesBytes[0];
        savedTimer = timerBytes[0];
        savedHints = hintsBytes[0];
        savedLives = livesBytes[0];
        savedBonus = bonusBytes[0];
        savedCombo = comboBytes[0];
        savedStage = 0;
        // Folds the bytes big-endian, so a record of any length loads: bytes 0, 0, 1, 2 give 258,
        // and a single byte 5 gives 5.
        for (int i = 0; i < stageBytes.length; ++i) {
            savedStage = savedStage << 8 | stageBytes[i] & 0xFF;
        }
    }

    /**
     * Writes the static fields into records 1 to 9 in the order loadGame reads them, with the
     * stage stored as four big-endian bytes.
     */
    final void saveGame() {
        byte[] boardBytes = null;
        byte[] scoreBytes = new byte[1];
        byte[] movesBytes = new byte[1];
        byte[] timerBytes = new byte[1];
        byte[] hintsBytes = new byte[1];
        byte[] livesBytes = new byte[1];
        byte[] bonusBytes = new byte[1];
        byte[] comboBytes = new byte[1];
        byte[] stageBytes = new byte[4];
        boardBytes = savedBoard.getBytes();
        scoreBytes[0] = (byte) savedScore;
        movesBytes[0] = (byte) savedMoves;
        timerBytes[0] = (byte) savedTimer;
        hintsBytes[0] = (byte) savedHints;
        livesBytes[0] = (byte) savedLives;
        bonusBytes[0] = (byte) savedBonus;
        comboBytes[0] = (byte) savedCombo;
        // Four bytes keep the full int; 258 is stored as 0, 0, 1, 2.
        stageBytes[0] = (byte) (savedStage >> 24);
        stageBytes[1] = (byte) (savedStage >> 16);
        stageBytes[2] = (byte) (savedStage >> 8);
        stageBytes[3] = (byte) savedStage;
        try {
            // createIfNecessary is false, so if the store does not exist yet the open throws
            // RecordStoreNotFoundException, a RecordStoreException, and nothing is saved.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            // An empty store, as loadGame leaves it on first use, gets the nine records added
            // directly and they receive ids 1 to 9.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(boardBytes, 0, boardBytes.length);
                recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
                recordStore.addRecord(movesBytes, 0, movesBytes.length);
                recordStore.addRecord(timerBytes, 0, timerBytes.length);
                recordStore.addRecord(hintsBytes, 0, hintsBytes.length);
                recordStore.addRecord(livesBytes, 0, livesBytes.length);
                recordStore.addRecord(bonusBytes, 0, bonusBytes.length);
                recordStore.addRecord(comboBytes, 0, comboBytes.length);
                recordStore.addRecord(stageBytes, 0, stageBytes.length);
            } else {
                // Existing store is recreated so record ids start at 1 again.
                recordStore.closeRecordStore();
                // Must follow the close above, since a record store that is still open cannot be
                // deleted.
                RecordStore.deleteRecordStore(recordStoreName);
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                recordStore.addRecord(boardBytes, 0, boardBytes.length);
                recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
                recordStore.addRecord(movesBytes, 0, movesBytes.length);
                recordStore.addRecord(timerBytes, 0, timerBytes.length);
                recordStore.addRecord(hintsBytes, 0, hintsBytes.length);
                recordStore.addRecord(livesBytes, 0, livesBytes.length);
                recordStore.addRecord(bonusBytes, 0, bonusBytes.length);
                recordStore.addRecord(comboBytes, 0, comboBytes.length);
                recordStore.addRecord(stageBytes, 0, stageBytes.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }
}
