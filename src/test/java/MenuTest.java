/*
 * Drives the title menu through Phone key presses and checks the canvas fields the game updates:
 * menuIndex, screenState, downloadChoice and the record store. Each test starts its own launch. A
 * plain press holds the key until keyAction is cleared and then waits for the frame to end, so
 * each assertion reads the state after that frame. Writing registered directly on the canvas is
 * the only way these tests change registration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTest {

    @Test
    public void arrowsAndNumberKeysCycleTheMenuAndFireOpensAnItem() {
        Phone phone = Phone.start();
        // The menu has five items and wraps: the fifth Right gives 5 % 5 = 0.
        for (int i = 1; i <= 5; ++i) {
            phone.press(Phone.RIGHT);
            assertEquals(i % 5, phone.canvas.menuIndex);
        }
        // Left from 0 wraps to the last item, 4.
        phone.press(Phone.LEFT);
        assertEquals(4, phone.canvas.menuIndex);
        // Number keys mirror the arrows: '6' moves like Right (4 to 0), and '4' moves like Left (0
        // to 4 to 3).
        phone.press('6');
        assertEquals(0, phone.canvas.menuIndex);
        phone.press('4');
        phone.press('4');
        assertEquals(3, phone.canvas.menuIndex);
        // '5' opens the current item, index 3, like Fire.
        phone.press('5');
        assertEquals(10, phone.canvas.screenState);
    }

    @Test
    public void infoScrollsTheHelpAndFireOrAnArrowGoesBack() {
        Phone phone = Phone.start();
        phone.open(1);
        assertEquals(6, phone.canvas.screenState);
        int start = phone.canvas.scrollX;
        // A drop of more than 10 in scrollX shows that the help text keeps moving left while it is
        // on screen.
        Phone.waitFor(() -> phone.canvas.scrollX < start - 10);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.canvas.screenState);
        // Fire on the menu reopens item 1 because menuIndex was left unchanged.
        phone.press(Phone.FIRE);
        assertEquals(6, phone.canvas.screenState);
        // The conditional press only waits for the state to change, not for the frame to end.
        phone.press(Phone.DOWN, () -> phone.canvas.screenState == 0);
    }

    @Test
    public void newGameAsksUnregisteredPlayersToRegister() {
        Phone phone = Phone.start();
        // From index 0, Fire on an unregistered launch leads to state 9 instead of level select.
        phone.press(Phone.FIRE);
        assertEquals(9, phone.canvas.screenState);
        phone.press(Phone.RIGHT_SOFT, () -> phone.canvas.screenState == 0);
        phone.canvas.registered = 1;
        phone.press(Phone.FIRE);
        assertEquals(1, phone.canvas.screenState);
    }

    @Test
    public void eachLevelStartsWithItsDelayAndTargetAndBackLeavesLevelSelectAndPlay() {
        Phone phone = Phone.start();
        phone.canvas.registered = 1;
        phone.press(Phone.FIRE);
        // '#' leaves level select for the menu without starting play.
        phone.press('#', () -> phone.canvas.screenState == 0);
        // Each row is {difficultyIndex, expected fallDelay, expected targetScore}. For example,
        // index 2 starts with delay 10 and target 32.
        int[][] levels = {{1, 12, 24}, {2, 10, 32}, {3, 8, 40}};
        for (int[] level : levels) {
            phone.press(Phone.FIRE);
            assertEquals(1, phone.canvas.screenState);
            // Steps from wherever the previous round left the selection.
            while (phone.canvas.difficultyIndex != level[0]) {
                phone.press(phone.canvas.difficultyIndex < level[0] ? Phone.DOWN : Phone.UP);
            }
            phone.press(Phone.FIRE);
            assertEquals(2, phone.canvas.screenState);
            assertEquals(1, phone.canvas.levelNumber);
            assertEquals(level[1], phone.canvas.fallDelay);
            assertEquals(level[2], phone.canvas.targetScore);
            // Right soft leaves play straight to the menu, so the next round reopens level select.
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(0, phone.canvas.screenState);
        }
    }

    @Test
    public void downloadYesHandsThePhoneTheSiteAndNoGoesBack() {
        Phone phone = Phone.start();
        phone.open(3);
        // Down selects choice 1, and Fire on choice 1 returns to the menu.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.downloadChoice);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.canvas.screenState);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.screenState);
        phone.press(Phone.FIRE);
        // Fire on the reopened screen, without Down, ends the launch and hands over a URL carrying
        // resourceText as ref.
        phone.press(Phone.FIRE, phone::ended);
        assertEquals("http://www.games.example/wap.php?id=j21&ref=" + FruitMatch.resourceText + "&rc=0", Phone.url());
    }

    @Test
    public void exitSavesProgressOnlyWhileUnregistered() throws Exception {
        Phone phone = Phone.start();
        // Item 4 ends the launch after writing the device code as record 1 and a record 9.
        phone.open(4);
        Phone.waitFor(phone::ended);
        assertEquals(FruitMatch.savedBoard, new String(Phone.record(1)));
        assertNotNull(Phone.record(9));

        Phone info = Phone.start();
        info.open(1);
        // Left soft on the help screen also ends the launch, and record 9 is present afterwards.
        info.press(Phone.LEFT_SOFT, info::ended);
        assertNotNull(Phone.record(9));

        Phone registered = Phone.start();
        registered.canvas.registered = 1;
        registered.press(Phone.FIRE);
        registered.press(Phone.LEFT_SOFT, registered::ended);
        // A registered exit from level select leaves the store with no record 1.
        assertNull(Phone.record(1));
    }

    @Test
    public void theGameRunsAgainAfterAPause() {
        Phone phone = Phone.start();
        phone.midlet.pauseApp();
        // pauseApp lets the loop thread die, and startApp must make the canvas current and run the
        // loop again so that Right is handled.
        Phone.waitFor(() -> !phone.canvas.thread.isAlive());
        phone.midlet.startApp();
        assertSame(phone.canvas, phone.display.getCurrent());
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.canvas.menuIndex);
    }
}
