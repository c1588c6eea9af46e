/*
 * Checks the launch on two profiles. A MIDP-2.0 phone shows the title menu, with resourceText
 * loaded from /r.txt. A MIDP-1.0 phone gets an error Form whose Exit command ends the launch.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.device.ui.CommandUI;

public class StartTest {

    @Test
    public void startShowsTheTitleMenuOverTheTitlePicture() throws Exception {
        Phone phone = Phone.start();
        GameCanvas canvas = phone.canvas;
        StringBuilder text = new StringBuilder();
        try (InputStream in = StartTest.class.getResourceAsStream("/r.txt")) {
            for (int b; (b = in.read()) != -1; ) {
                // Each byte becomes one char, so the comparison assumes resourceText is decoded
                // the same way.
                text.append((char) b);
            }
        }
        assertEquals(text.toString(), FruitMatch.resourceText.toString());
        // "<< New Game >>" is drawn in red at the bottom of the screen, over the title picture.
        Phone.waitFor(() -> phone.shows(0xFF0000, canvas.screenHeight - canvas.smallFont.getHeight() - 2, canvas.screenHeight));
        assertEquals(0, canvas.screenState);
        assertEquals(0, canvas.menuIndex);
        // The centre of the frame shows frameImage's top-left pixel.
        assertEquals(Phone.pixel(canvas.frameImage, 0, 0), phone.pixel(canvas.centerX, canvas.centerY));
    }

    @Test
    public void anOldPhoneGetsOnlyTheErrorFormAndExitEndsTheGame() {
        // Built directly because Phone.start would cast the Form to GameCanvas.
        Phone phone = new Phone("MIDP-1.0", "memory");
        Form form = (Form) phone.display.getCurrent();
        assertEquals("Error", form.getTitle());
        assertEquals("Your phone is not compatible!", ((StringItem) form.get(0)).getText());
        Command exit = ((CommandUI) phone.display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals("Exit", exit.getLabel());
        // Firing the command by hand, as the phone would, must end the MIDlet.
        phone.display.commandAction(exit, form);
        Phone.waitFor(phone::ended);
    }
}
