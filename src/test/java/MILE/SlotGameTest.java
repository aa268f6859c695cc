/*
 * Plays the slot game offline through keys and direct state changes. Before each test, newGame
 * waits for the reels to rest and ends the running game by pushing stateTimeMillis past 180000. It
 * then takes Play again and waits for frames, so each test starts from a new game. Reel positions
 * are fixed-point values: position >> 8 divided by cellSize is the cell index. land and cell build
 * on this. The tests run in name order, and theEndComesOutOfCreditsAndExitEnds comes last because
 * it ends the app.
 */
package MILE;

import static MILE.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The slot game offline: the JAD names no lobby server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotGameTest {

    @BeforeClass
    public static void startOffline() throws Exception {
        start(jad(""));
    }

    static boolean idle() {
        // No spin is under way when both the current and the pending state are 0.
        return SlotGame.state == 0 && SlotGame.nextState == 0;
    }

    /**
     * Ends the running game through its countdown and plays again.
     */
    @Before
    public void newGame() throws Exception {
        waitFor(SlotGameTest::idle, 15000);
        // Ends the running game through its countdown, which brings up the result form.
        between(() -> SlotGame.stateTimeMillis = 180001);
        waitFor(() -> MILEENTRY.display.getCurrent() == MILEENTRY.resultForm, 2000);
        MILEENTRY.midlet.commandAction(MILEENTRY.againCommand, MILEENTRY.resultForm);
        int frame = Gfx.frame;
        // Waits until at least two more frames have run after Play again.
        waitFor(() -> Gfx.frame > frame + 1, 2000);
    }

    static void spin() throws InterruptedException {
        // FIRE on the button selected at the start spins, and the test waits up to 15 s for the
        // reels to rest.
        press(FIRE);
        waitFor(SlotGameTest::idle, 15000);
    }

    static int cell(int reel) {
        // A reel at (3 * cellSize + cellSize / 2) << 8 reads as cell 3.
        return (SlotGame.reels[reel][0] >> 8) / SlotGame.cellSize;
    }

    /**
     * Puts the reels at rest on the given cells, as a spin leaves them.
     */
    static void land(int a, int b, int c) throws InterruptedException {
        int[] cells = {a, b, c};
        between(() -> {
            for (int i = 0; i < 3; i++) {
                // Places each reel in the middle of its cell, the half-cell offset a stopped reel
                // shows.
                SlotGame.reels[i][0] = (cells[i] * SlotGame.cellSize + SlotGame.cellSize / 2) << 8;
            }
            // The pending state 4 scores the row as a finished spin would, without taking a bet.
            SlotGame.nextState = 4;
        });
        waitFor(SlotGameTest::idle, 2000);
    }

    @Test
    public void betStepsBetweenTenAndFifty() throws Exception {
        // Two LEFTs from button 3 reach button 1, where each FIRE raises the bet by 10 and stops
        // at 50. RIGHT then picks button 2, which lowers the bet in steps and stops at 10.
        press(LEFT, LEFT);
        press(FIRE);
        assertEquals(20, SlotGame.bet);
        press(FIRE, FIRE, FIRE, FIRE);
        assertEquals(50, SlotGame.bet);
        press(RIGHT, FIRE);
        assertEquals(40, SlotGame.bet);
        press(FIRE, FIRE, FIRE, FIRE);
        assertEquals(10, SlotGame.bet);
    }

    @Test
    public void bonusRowPlaysParticleBurst() throws Exception {
        // A ready bonus lands 4, 4, 4: the bet of 10 is taken, then 9999 is paid.
        between(() -> SlotGame.bonusReady = true);
        press(FIRE);
        waitFor(() -> SlotGame.state == 9, 15000);
        assertArrayEquals(new int[] {4, 4, 4}, SlotGame.reelStops);
        assertEquals(90 + 9999, SlotGame.credits);
        int live = 0;
        for (int i = 0; i < 100; i++) {
            live += SlotGame.particles[i][4] == -1 ? 0 : 1;
        }
        // While state 9 runs, 99 of the 100 particles are live, with field 4 not -1.
        assertEquals(99, live);
        waitFor(SlotGameTest::idle, 7000);
        assertSame(MILEENTRY.canvas, MILEENTRY.display.getCurrent());
    }

    @Test
    public void brakingReelTakesTwoFramesInOneMillisecond() throws Exception {
        between(() -> {
            // Renders frames inside the lock, each time giving reel 0 the speed cellSize << 10,
            // until one frame falls in the same millisecond as lastTimeMillis. The game must still
            // come to rest after that.
            SlotGame.nextState = 3;
            do {
                SlotGame.reels[0][1] = SlotGame.cellSize << 10;
                SlotGame.lastTimeMillis = System.currentTimeMillis();
                SlotGame.render();
            } while (SlotGame.elapsedMillis != 0);
        });
        waitFor(SlotGameTest::idle, 3000);
    }

    @Test
    public void holdKeepsReelAndRefusesLuckButton() throws Exception {
        // With holdOdds at 100, all three hold buttons come out in state 2 after a spin.
        between(() -> SlotGame.holdOdds = 100);
        spin();
        assertArrayEquals(new int[] {2, 2, 2}, new int[] {SlotGame.buttonStates[4], SlotGame.buttonStates[5], SlotGame.buttonStates[6]});
        // UP then FIRE turns hold button 4 to state 1.
        press(UP, FIRE);
        assertEquals(1, SlotGame.buttonStates[4]);
        int held = SlotGame.reels[0][0];
        int credits = SlotGame.credits;
        // LEFT three times reaches button 0. With a hold set, it spends no credits, stays idle and
        // shows info 12, whose text sits at index 14 of strings[135].
        press(DOWN, LEFT, LEFT, LEFT, FIRE);
        assertEquals(0, SlotGame.selected);
        assertEquals(credits, SlotGame.credits);
        assertEquals(12, SlotGame.infoId);
        assertTrue(idle());
        press(RIGHT, RIGHT, RIGHT);
        spin();
        // Reel 0 was held, so its position is unchanged. Credits fall by the bet of 10 and rise by
        // the win.
        assertEquals(held, SlotGame.reels[0][0]);
        assertEquals(credits - 10 + SlotGame.lastWin, SlotGame.credits);
    }

    @Test
    public void luckButtonLandsOnThreesOrFives() throws Exception {
        // Button 0 with no holds lands all three reels on one cell, 3 or 5. Three 3s pay 500 on
        // the 90 left after the bet, and three 5s halve 90 to 45.
        press(LEFT, LEFT, LEFT);
        spin();
        int three = cell(0);
        assertTrue(three == 3 || three == 5);
        assertArrayEquals(new int[] {three, three, three}, new int[] {cell(0), cell(1), cell(2)});
        assertEquals(three == 3 ? 90 + 500 : 45, SlotGame.credits);
    }

    @Test
    public void payTableRowsAndMultiplier() throws Exception {
        // 1, 2, 3 pays nothing. Three 0s pay 5000 and set the multiplier to 8. Two 4s then pay 250
        // times 8, which makes 7100. Three 5s halve that to 3550, reset the multiplier to 1 and
        // record -3550 as lastWin.
        land(1, 2, 3);
        assertEquals(100, SlotGame.credits);
        land(0, 0, 0);
        assertEquals(100 + 5000, SlotGame.credits);
        assertEquals(8, SlotGame.multiplier);
        land(4, 4, 2);
        assertEquals(5100 + 250 * 8, SlotGame.credits);
        assertEquals(14, SlotGame.infoId);
        land(5, 5, 5);
        assertEquals(3550, SlotGame.credits);
        assertEquals(1, SlotGame.multiplier);
        assertEquals(-3550, SlotGame.lastWin);
    }

    @Test
    public void spinTakesBetAndStopsLeftToRight() throws Exception {
        press(FIRE);
        // The bet is taken as soon as FIRE is handled.
        assertEquals(90, SlotGame.credits);
        waitFor(() -> SlotGame.state == 3, 6000);
        waitFor(() -> {
            between(() -> {
                for (int i = 1; i < 3; i++) {
                    // A reel may stop (its speed [1] at 0) only after the reel to its left has
                    // stopped, so the reels stop from left to right.
                    assertTrue(SlotGame.reels[i][1] != 0 || SlotGame.reels[i - 1][1] == 0);
                }
            });
            return idle();
        }, 3000);
        for (int i = 0; i < 3; i++) {
            // Each reel rests in the middle of a cell, on the stop drawn for it.
            assertEquals(SlotGame.cellSize / 2, (SlotGame.reels[i][0] >> 8) % SlotGame.cellSize);
            assertEquals(SlotGame.reelStops[i], cell(i));
        }
        assertEquals(90 + SlotGame.lastWin, SlotGame.credits);
    }

    @Test
    public void startShowsMachineCreditsAndBet() throws Exception {
        assertSame(MILEENTRY.canvas, MILEENTRY.display.getCurrent());
        assertEquals(100, SlotGame.credits);
        assertEquals(10, SlotGame.bet);
        assertEquals(3, SlotGame.selected);
        between(() -> assertEquals("Credits: 100", Gfx.textBuf.toString()));
        assertEquals(36, GameCanvas.getTopOffset());
    }

    @Test
    public void theEndComesOutOfCreditsAndExitEnds() throws Exception {
        // 5 credits are below the bet of 10. The game runs to its last stage and shows the result
        // form with Credits: 5.
        between(() -> SlotGame.credits = 5);
        waitFor(() -> MILEENTRY.display.getCurrent() == MILEENTRY.resultForm, 8000);
        assertEquals(SlotGame.stageEnd, SlotGame.stage);
        assertEquals("Credits: 5", ((javax.microedition.lcdui.StringItem) MILEENTRY.resultForm.get(0)).getText());
        MILEENTRY.midlet.commandAction(MILEENTRY.exitCommand, MILEENTRY.resultForm);
        // Exit goes through destroyApp, which clears midlet.
        assertNull(MILEENTRY.midlet);
    }

    @Test
    public void spinRedrawsTripleFiveUnderMultiplier() throws Exception {
        // a seed whose draws are 5,5,5, then one without a five, then one with a five
        int seed = 0;
        int[][] draws = new int[3][3];
        // Values from 0 to 5 can sum to 15 only as 5, 5, 5, so the first condition finds a triple
        // five.
        while (!(draws[0][0] + draws[0][1] + draws[0][2] == 15 && count5(draws[1]) == 0 && count5(draws[2]) > 0)) {
            Gfx.seed = ++seed;
            for (int[] draw : draws) {
                for (int i = 0; i < 3; i++) {
                    draw[i] = Math.abs(Gfx.nextRandom()) % 6;
                }
            }
        }
        // A copy for the lambda, which needs an effectively final value.
        int found = seed;
        between(() -> {
            SlotGame.multiplier = 8;
            Gfx.seed = found;
        });
        press(FIRE);
        waitFor(() -> SlotGame.state >= 3, 6000);
        // Under multiplier 8, the 5, 5, 5 draw is dropped and the next draw, with no five, gives
        // the stops.
        assertArrayEquals(draws[1], SlotGame.reelStops);
    }

    static int count5(int[] draw) {
        return (draw[0] == 5 ? 1 : 0) + (draw[1] == 5 ? 1 : 0) + (draw[2] == 5 ? 1 : 0);
    }
}
