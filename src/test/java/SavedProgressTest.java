/*
 * Checks that a finished STEP 1 outlives the launch. A first launch on a file record store runs
 * STEP 1 and ends. The second launch opens straight at the registration screen on STEP 2, with the
 * device code and the challenge digits unchanged.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void aLaunchAfterStep1OpensStep2WithTheSameDeviceCode() throws Exception {
        // The emulator keeps its file record stores under the user's home.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone first = Phone.start("file");
        assertEquals(0, first.canvas.screenState);
        first.open(2);
        first.press(Phone.FIRE, first::ended);
        String url = Phone.url();
        String challenge = "" + FruitMatch.savedScore + FruitMatch.savedMoves + FruitMatch.savedTimer;

        Phone second = Phone.start("file");
        assertEquals(9, second.canvas.screenState);
        assertEquals(1, second.canvas.stepChoice);
        // The device code sits between "imei=" and "&try" in the URL.
        assertEquals(url.substring(url.indexOf("imei=") + 5, url.indexOf("&try")), FruitMatch.savedBoard);
        assertEquals(challenge, "" + FruitMatch.savedScore + FruitMatch.savedMoves + FruitMatch.savedTimer);
    }
}
