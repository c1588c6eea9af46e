/*
 * Tests the registration item, menu index 2. STEP 1 hands the phone a URL with the device code and
 * a challenge and ends the launch. STEP 2 takes a RegCode keyed digit by digit. Results are read
 * from the canvas, the FruitMatch statics and the record store. Phone seeds each launch's random
 * draw, so the challenges repeat from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class RegistrationTest {

    @Test
    public void step1HandsThePhoneTheChallengeAndEndsTheGame() throws Exception {
        Phone phone = Phone.start();
        phone.open(2);
        assertEquals(9, phone.canvas.screenState);
        phone.press(Phone.FIRE, phone::ended);
        String url = Phone.url();
        assertTrue(url, url.startsWith("http://www.games.example/wap/rjav/stepj.php?imei=" + new String(Phone.record(1)) + "&try="));
        assertTrue(url, url.endsWith("&id=j21&ref=" + FruitMatch.resourceText + "&rc=0"));
        // Challenge digits sit at fixed places in the URL: savedMoves at 70, savedTimer at 73 and
        // savedScore at 75, each a single digit.
        assertEquals(FruitMatch.savedMoves, url.charAt(70) - '0');
        assertEquals(FruitMatch.savedTimer, url.charAt(73) - '0');
        assertEquals(FruitMatch.savedScore, url.charAt(75) - '0');
        assertEquals(FruitMatch.savedScore, Phone.record(2)[0]);
        assertEquals(1, Phone.record(8)[0]);
    }

    /** Opens STEP 2 as after a STEP 1 and walks to the RegCode entry. */
    static Phone step2(String rms) {
        Phone phone = Phone.start(rms);
        // With savedCombo at 1 the screen offers STEP 2. Down selects stepChoice 1, and Fire opens
        // the RegCode entry, state 12.
        FruitMatch.savedCombo = 1;
        phone.open(2);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.stepChoice);
        phone.press(Phone.FIRE);
        assertEquals(12, phone.canvas.screenState);
        return phone;
    }

    @Test
    public void aWrongRegCodeIsRefusedAndFireDrawsANewChallenge() throws Exception {
        Phone phone = step2("memory");
        phone.press('1');
        phone.press('2');
        phone.press('3');
        // Left steps back along the entry and Up or Down change the digit there. The test reads
        // the resulting digits back through savedBonus and savedHints.
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.DOWN);
        assertEquals(2, FruitMatch.savedBonus);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        assertEquals(2, FruitMatch.savedHints);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        // Fire on the final position submits. The wrong code gives state 11, leaves registered at
        // 0, and stores 2 in records 5, 6 and 7.
        phone.press(Phone.FIRE);
        assertEquals(11, phone.canvas.screenState);
        assertEquals(0, phone.canvas.registered);
        assertEquals(2, Phone.record(5)[0]);
        assertEquals(2, Phone.record(6)[0]);
        assertEquals(2, Phone.record(7)[0]);
        // "Unregistered" and "Please register again!" are drawn in the warning colour.
        int line = phone.canvas.smallFont.getHeight() + 2;
        // The two warning lines sit one and two text lines below y 30.
        Phone.waitFor(() -> phone.shows(phone.canvas.warnColor, 30 + line, 30 + line * 3));
        String challenge = "" + FruitMatch.savedScore + FruitMatch.savedMoves + FruitMatch.savedTimer;
        // Leaving the refusal clears the hints, lives and bonus, draws a new challenge, and writes
        // 0 to records 8 and 9.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.canvas.screenState);
        assertEquals(0, FruitMatch.savedHints + FruitMatch.savedLives + FruitMatch.savedBonus);
        assertTrue(!challenge.equals("" + FruitMatch.savedScore + FruitMatch.savedMoves + FruitMatch.savedTimer));
        assertEquals(FruitMatch.savedScore, Phone.record(2)[0]);
        assertEquals(0, Phone.record(8)[0]);
        assertEquals(0, Phone.record(9)[0]);
    }

    @Test
    public void aRegisteredStatusCountsTheRegistrationAndTheCountOutlastsTheGame() throws Exception {
        // A fresh home directory gives the file store no earlier records.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone phone = step2("file");
        // 127 registrations were counted before this one.
        FruitMatch.savedStage = 127;
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(11, phone.canvas.screenState);
        // Sets registered directly, since no RegCode the test keys in is valid. Fire then counts
        // the registration.
        phone.canvas.registered = 1;
        phone.press(Phone.FIRE);
        assertEquals(0, phone.canvas.screenState);
        phone.press(Phone.LEFT_SOFT, phone::ended);
        // Phone resets savedStage to 0 before each launch, so the 128 here can only come from the
        // file store.
        Phone.start("file");
        assertEquals(128, FruitMatch.savedStage);
    }

    @Test
    public void backLeavesTheRegistrationScreens() {
        Phone phone = step2("memory");
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.screenState);
        phone.press(Phone.FIRE);
        assertEquals(9, phone.canvas.screenState);
        // '#' leaves state 9 for the menu.
        phone.press('#');
        assertEquals(0, phone.canvas.screenState);
    }
}
