/*
 * Runs a three-reel slot machine mini game that the caller drives once per frame through render,
 * which times the frame, reads keys, steps a state machine and then draws reels, buttons, info
 * bar, bet, particles and status text. All state is static and shared between these steps: update
 * moves the machine through spin-up, full-speed spinning, braking, evaluation, payout and a
 * celebration, while game input is read only in the idle state. init has to run before render,
 * since it loads the sheets that fix cellSize before resetGame places the reels. Reel positions
 * carry 8 fractional bits, particle positions 12.
 */
package MILE;

final class SlotGame {
    /**
     * stage starts at stageStart; showResult sends an extra notify only when it equals stageEnd,
     * which the low-credit ending sets.
     */
    static int stage = 0;
    static int stageStart = 0;
    static int stageEnd = 0;
    /**
     * bonusMeter grows by 2 per finished spin, capped at 100, and is the percent chance of setting
     * bonusReady; a ready bonus makes the next normal spin aim for three 4 symbols.
     */
    static boolean bonusReady = false;
    static int bonusMeter = 0;
    /**
     * Percent chance of offering hold buttons after a spin: starts at 80, drops by 20 per offer
     * down to 20, and returns to 80 after a spin with no offer.
     */
    static int holdOdds = 0;
    static int maxHolds = 3;
    static long lastTimeMillis;
    static int elapsedMillis;
    /**
     * Set by a spin started with button 0; such a spin aims for three 3s or three 5s and never
     * offers holds.
     */
    static boolean holding;
    /**
     * Values used: 0 idle, 1 spin-up, 2 full-speed wait, 3 braking, 4 evaluation, 5 payout, 9
     * celebration. update copies nextState into state at the start of its step.
     */
    static int state;
    static int nextState;
    /**
     * stateTimeMillis adds up all time since resetGame and drives the 180-second session limit;
     * stateTicks restarts at 0 on each state change and times waits within a state.
     */
    static int stateTimeMillis;
    static int stateTicks;
    /**
     * Per reel: [0] is the strip position in pixels times 256, pointing at a symbol centre when
     * stopped, and [1] is the velocity, which moves the position by v*dt/128 units in dt ms.
     */
    static int[][] reels = new int[3][2];
    static int[] reelStops = new int[3];
    /**
     * Buttons 0 and 3 start spins, 1 and 2 raise and lower the bet, 4 to 6 hold the three reels. 0
     * means disabled and 2 active; for holds 2 means offered and 1 held.
     */
    static int[] buttonStates = new int[7];
    static int selected;
    static int credits;
    static int lastWin;
    static int bet;
    /**
     * Scales wins on rows with multiplier code 1; rows with another code set it, and the halving
     * row resets it to 1.
     */
    static int multiplier;
    /**
     * Twelve rows of six: the symbol each reel must show, pay value, multiplier code and info text
     * id. Symbol 51 matches anything and 50 matches 0, 1 or 2; findPayline takes the first
     * matching row, so three 4s hit row 0 before the wildcard rows below it.
     */
    static final int[] payTable = {
        4, 4, 4, 9999, 1, 3, 4, 4, 51, 250, 1, 4,
        4, 51, 4, 250, 1, 4, 51, 4, 4, 250, 1, 4,
        4, 51, 51, 100, 1, 5, 51, 4, 51, 100, 1, 5,
        51, 51, 4, 100, 1, 5, 3, 3, 3, 500, 1, 6,
        0, 0, 0, 5000, 8, 7, 1, 1, 1, 2500, 4, 8,
        2, 2, 2, 1000, 2, 9, 5, 5, 5, 12345, 1, 10
    };
    /**
     * infoId is the message on screen (-1 for the hint), infoCount its '}'-separated segment being
     * shown, infoTimer the ms left on that segment, and infoDirty whether setInfo may replace the
     * message.
     */
    static int infoTimer;
    static int infoCount = 0;
    static int infoId;
    static boolean infoDirty;
    static int cellSize;
    static Sheet reelSheet;
    static Sheet reelStrip;
    static Sheet buttonSheet;
    static Text infoText;
    /**
     * 100 particle slots of x and y (pixels times 4096), x and y velocity, and remaining life in
     * ms; life -1 marks a free slot.
     */
    static int[][] particles;
    
    /**
     * Info texts sit in string table 135 from index 2, so id 0 reads entry 2.
     */
    private static String getText(int id) {
        return GameCanvas.strings[135][id + 2];
    }

    /**
     * stageStart and stageEnd differ for device type 16. loadImages must come before resetGame,
     * which derives cellSize from the strip sheet.
     */
    static void init() {
        stageStart = 6;
        stageEnd = 2;
        if (GameCanvas.deviceType == 16) {
            stageStart = 20;
            stageEnd = 19;
        }
        stage = stageStart;
        bonusReady = false;
        bonusMeter = 0;
        holdOdds = 80;
        loadImages();
        resetGame();
    }

    private static void resetGame() {
        Gfx.seed = (Gfx.seed * 1103515245) + (Math.abs((int)System.currentTimeMillis()) % 64000);
        holding = false;
        stateTimeMillis = 0;
        // The strip holds six symbols stacked vertically; e.g. a 240-pixel strip gives 40-pixel
        // cells.
        cellSize = reelStrip.height / 6;
        nextState = 0;
        state = 0;
        stateTicks = 0;
        for (int i = 0; i < 3; ++i) {
            reels[i][0] = cellPosition(0, 0);
            reels[i][1] = 0;
        }
        // Spin and bet buttons start active and holds disabled; selection starts on the
        // normal-spin button 3.
        buttonStates[0] = 2;
        buttonStates[1] = 2;
        buttonStates[2] = 2;
        buttonStates[3] = 2;
        buttonStates[4] = 0;
        buttonStates[5] = 0;
        buttonStates[6] = 0;
        selected = 3;
        credits = 100;
        lastWin = 0;
        bet = 10;
        multiplier = 1;
        infoId = -1;
        infoDirty = true;
        try {
            Integer.parseInt(MILEENTRY.midlet.getAppProperty("Slot-Pause-Time"));
        }
        catch (Exception e) {
            System.out.println("slots cannot read manifest values");
        }
    }

    private static void loadImages() {
        if (reelSheet == null) {
            reelSheet = Gfx.loadSheet("/ag");
        }
        if (reelStrip == null) {
            reelStrip = Gfx.loadSheet("/ah");
        }
        if (buttonSheet == null) {
            buttonSheet = Gfx.loadSheet("/ai");
        }
        infoText = Gfx.loadText("/aa");
    }

    static void unloadImages() {
        reelSheet = Gfx.releaseSheet(reelSheet);
        reelStrip = Gfx.releaseSheet(reelStrip);
        buttonSheet = Gfx.releaseSheet(buttonSheet);
        Gfx.releaseText(infoText);
    }

    /**
     * Input and update run before drawing so the frame shows this step's result; particles update
     * after drawFrame so they are drawn over it.
     */
    static void render() {
        int gameOffsetY;
        int usedMillis;
        int seconds;
        updateElapsed();
        handleKeys();
        update(elapsedMillis);
        gameOffsetY = drawFrame(elapsedMillis);
        maybeUpdateParticles();
        GameCanvas.setMode(9);
        Text.align = 2;
        // Offline, shows the time left of the 180-second session as m:ss; e.g. 65000 ms used
        // leaves 115 s, printed 1:55, with a zero pad for seconds below 10.
        if (!GameCanvas.lobbyConnected) {
            usedMillis = stateTimeMillis;
            if (usedMillis > 180000) {
                usedMillis = 180000;
            }
            seconds = (180000 - usedMillis) / 1000;
            Gfx.textBuf.setLength(0);
            Gfx.textBuf.append(seconds / 60);
            Gfx.textBuf.append(':');
            if (seconds % 60 < 10) {
                Gfx.textBuf.append('0');
            }
            Gfx.textBuf.append(seconds % 60);
            Gfx.drawText(GameCanvas.statusText, 170, gameOffsetY - 6 - GameCanvas.statusText.height);
        }
        Gfx.textBuf.setLength(0);
        Gfx.textBuf.append(getText(11));
        Gfx.textBuf.append(credits);
        Gfx.drawText(GameCanvas.statusText, 170, 6);
        GameCanvas.moveStatus(-1, 36);
    }
   
    private static void maybeUpdateParticles() {
        if (state == 9) {
            updateParticles();
        }
    }

    static void updateElapsed() {
        long now;
        now = System.currentTimeMillis();
        // Clamping to 1000 ms when over a second or negative also covers the first call, while
        // lastTimeMillis is still 0.
        elapsedMillis = (int)(now - lastTimeMillis);
        lastTimeMillis = now;
        if ((elapsedMillis > 1000) || (elapsedMillis < 0)) {
            elapsedMillis = 1000;
        }
    }

    /**
     * Centres the reel sheet horizontally on the 176-pixel screen and vertically between the top
     * offset and 18 pixels above the bottom, never above the top offset; e.g. offset 20 with sheet
     * height 150 gives y 30, height 180 gives 20. Returns the top offset for the status text.
     */
    private static int drawFrame(int deltaMillis) {
        int gameOffsetY;
        int centeredX;
        int finalOffsetY;
        Gfx.fillRect(0, 0, 176, 208, -16777216);
        gameOffsetY = GameCanvas.getTopOffset();
        centeredX = (176 - reelSheet.width) >> 1;
        finalOffsetY = Math.max(gameOffsetY + (((208 - 18)
            - (reelSheet.height) - gameOffsetY) >> 1), gameOffsetY - 10);
        finalOffsetY = gameOffsetY > finalOffsetY ? gameOffsetY : finalOffsetY;
        Gfx.fillArea(0, gameOffsetY, 176, 208, 0, 0);
        Gfx.drawSheet(reelSheet, centeredX, finalOffsetY);
        Gfx.fillArea(0, 0, 176, 208, 0, 0);
        drawReels(centeredX, finalOffsetY);
        drawButtons(centeredX, finalOffsetY);
        updateInfoBar();
        drawInfo(deltaMillis, centeredX, finalOffsetY);
        drawBet(centeredX, finalOffsetY);
        return gameOffsetY;
    }

    /**
     * In idle, asks for message 12 when fire is pressed on button 0 with a reel held; while
     * infoDirty is set, asks for 19 at zero credits or the win text during payout. The local
     * infoId shadows the field and stays -1 when nothing applies.
     */
    private static void updateInfoBar() {
        int infoId;
        infoId = -1;
        if (state == 0) {
            if ((Gfx.keys & 65584) != 0
                && anyHeld()) {
                if (selected == 0) {
                    // Setting infoDirty first lets this message replace one already showing.
                    infoDirty = true;
                    infoId = 12;
                }
            }
            setInfo(infoId);
        }
        if (infoDirty) {
            if (state == 0) {
                if (credits == 0) {
                    infoId = 19;
                }
            }
            if (state == 5) {
                int prizeNum;
                // Payout rows with info id 3 to 9 show message 14; the halving row, id 10, shows
                // its own text.
                if (isWinState(prizeNum
                    = getPayValue(findPayline(reels), 5))) {
                    // Message 14 reads entry 16, so writing the prize text plus lastWin there
                    // builds it; e.g. id 6 and a win of 500 give text 6 followed by 500.
                    GameCanvas.strings[135][16] = getText(prizeNum) + lastWin;
                    infoId = 14;
                }
                else {
                    infoId = getPayValue(findPayline(reels), 5);
                }
            }
            setInfo(infoId);
        }
    }

    private static boolean isWinState(int prizeNum) {
        switch (prizeNum) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 3:
            case 4: 
                return true;
        }
        return false;
    }

    private static void drawHint(int centeredX, int gameOffsetY) {
        extractInfoLine(15, 0);
        Text.align = 2;
        Gfx.drawText(infoText, centeredX + 113, gameOffsetY + 62);
    }

    private static void drawBet(int centeredX, int gameOffsetY) {
        Text.align = 0;
        Gfx.textBuf.setLength(0);
        Gfx.textBuf.append(bet);
        Gfx.drawText(infoText, centeredX + 121, gameOffsetY + 62);
    }

    /**
     * Shows one segment of the current message, advancing every 2000 ms; once infoCount passes the
     * last segment the message is dropped and the hint, segment 0 of text 15, returns on the next
     * frame.
     */
    private static void drawInfo(int deltaMillis, int centeredX, int gameOffsetY) {
        if (infoId == -1) {
            if (infoDirty) {
                drawHint(centeredX, gameOffsetY);
            }
            infoDirty = true;
            return;
        }
        if (!extractInfoLine(infoId, infoCount)) {
            hideInfo();
        }
        infoTimer -= deltaMillis;
        if (infoTimer < 0) {
            infoTimer = getInfoDuration();
            ++infoCount;
        }
        Text.align = 1;
        Gfx.drawText(infoText, centeredX + 76, gameOffsetY + 62);
    }

    private static int getInfoDuration() {
        return 2000;
    }

    private static void hideInfo() {
        infoId = -1;
        infoDirty = true;
    }

    /**
     * Takes a new id only while infoDirty is set, restarting at segment 0 with a full 2000 ms; a
     * real id clears infoDirty, so it stays until drawInfo runs past its last segment.
     */
    private static void setInfo(int id) {
        if (infoDirty) {
            infoId = id;
            infoCount = 0;
            infoTimer = getInfoDuration();
            infoDirty = id == -1;
            if (!infoDirty) {
                System.out.println(" setting infoBar id " + id);
            }
        }
    }

    private static boolean extractInfoLine(int id, int line) {
        boolean found;
        int pos;
        int separatorCount;
        String text;
        separatorCount = 0;
        text = getText(id);
        Gfx.textBuf.setLength(0);
        found = false;
        for (pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '}') {
                separatorCount++;
            } else if (separatorCount == line) {
                Gfx.textBuf.append(text.charAt(pos));
                found = true;
            } else if (separatorCount > line) {
                return found;
            }
        }
        return found;
    }

    /**
     * Each reel is a cellSize-wide window into the strip, with x, y and height from reelLayout in
     * groups of three; pixelOffset starts the window half a cell above the reel position.
     */
    private static void drawReels(int centeredX, int finalOffsetY) {
        for (int i = 0; i < 3; ++i) {
            tileRegion(reelStrip,
                centeredX + Layout.reelLayout[(i * 3) + 0],
                finalOffsetY + Layout.reelLayout[(i * 3) + 1],
                cellSize,
                Layout.reelLayout[(i * 3) + 2], 0,
                pixelOffset(reels[i][0]));
        }
    }

    private static void drawButtons(int centeredX, int finalOffsetY) {
        for (int i = 0; i < 7; ++i) {
            int region = 0;
            if (i == selected) {
                drawBeveledBox(centeredX
                    + Layout.buttonLayout[(i * 6) + 0] - 1, finalOffsetY
                    + Layout.buttonLayout[(i * 6) + 1] - 1, Layout.buttonLayout[(i * 6) + 2]
                    + 2, Layout.buttonLayout[(i * 6) + 3] + 2, -537854820,
                    -6710961, 3,
                    false);
            }
            // A hold button uses the second half of the sheet when held, and while offered in idle
            // it switches every 10 frames, so it blinks.
            if ((i >= 4) && (i < 7)) {
                if ((buttonStates[i] == 1)
                    || (((buttonStates[i] == 2)
                    && ((Gfx.frame % 20) > 9))
                    && (state == 0))) {
                    region = buttonSheet.width >> 1;
                }
            }
            Gfx.drawRegion(buttonSheet,
                centeredX + Layout.buttonLayout[i * 6 + 0],
                finalOffsetY + Layout.buttonLayout[i * 6 + 1],
                Layout.buttonLayout[i * 6 + 2],
                Layout.buttonLayout[i * 6 + 3],
                region,
                Layout.buttonLayout[i * 6 + 5], 0);
        }
    }

    /**
     * Hands the credit total to GameCanvas and sends command 17; at the final stage it also sends
     * notify 2.
     */
    private static void showResult() {
        GameCanvas.resultCredits = credits;
        GameCanvas.sendCommand(17);
        if (stage == stageEnd) {
            GameCanvas.sendNotify(2);
        }
    }

    /**
     * Buttons 0 to 3 and 4 to 6 form two groups: left and right move within the current group and
     * clamp at its ends, while the 8193 and 524290 masks jump to button 4, if enabled, or back to
     * button 3.
     */
    private static void handleKeys() {
        switch (state) {
            case 0:
                int bottomRow;
                bottomRow = selected < 4 ? 1 : 0;
                if (bottomRow != 0) {
                    if ((Gfx.keys & 32772) != 0) {
                        System.out.println(" pressed left ");
                        selected -= 1;
                    }
                    if ((Gfx.keys & 131080) != 0) {
                        System.out.println(" pressed right ");
                        selected += 1;
                    }
                    if (selected < 0) {
                        selected = 0;
                    }
                    if (selected > 3) {
                        selected = 3;
                    }
                } else {
                    if ((Gfx.keys & 32772) != 0) {
                        selected -= 1;
                    }
                    if ((Gfx.keys & 131080) != 0) {
                        selected += 1;
                    }
                    if (selected < 4) {
                        selected = 4;
                    }
                    if (selected > 6) {
                        selected = 6;
                    }
                }
                if ((Gfx.keys & 8193) != 0) {
                    if (bottomRow != 0) {
                        if (buttonStates[4] != 0) {
                            selected = 4;
                        }
                    }
                }
                if ((Gfx.keys & 524290) != 0) {
                    if (bottomRow == 0) {
                        selected = 3;
                    }
                }
                if ((Gfx.keys & 65584) != 0) {
                    // Fire acts only on a button that is not disabled; hold buttons toggle between
                    // held and offered.
                    if (buttonStates[selected] != 0) {
                        switch (selected) {
                            case 5:
                                buttonStates[5] = buttonStates[5] == 1 ? 2 : 1;
                                if (countHeld(1) > maxHolds) {
                                    buttonStates[5] = 2;
                                }
                                break;
                            case 6:
                                buttonStates[6] = buttonStates[6] == 1 ? 2 : 1;
                                if (countHeld(1) > maxHolds) {
                                    buttonStates[6] = 2;
                                }
                                break;
                            case 4:
                                buttonStates[4] = buttonStates[4] == 1 ? 2 : 1;
                                if (countHeld(1) > maxHolds) {
                                    buttonStates[4] = 2;
                                }
                                break;
                            case 0: 
                                // Starts a spin only when no reel is held, marking it as holding.
                                if (credits - bet >= 0) {
                                    if (!anyHeld()) {
                                        lastWin = 0;
                                        holding = true;
                                        credits -= bet;
                                        nextState = 1;
                                    }
                                }
                                break;
                            case 1: 
                                bet += 10;
                                if (bet > 50) {
                                    bet = 50;
                                }
                                break;
                            case 2: 
                                bet -= 10;
                                if (bet < 10) {
                                    bet = 10;
                                }
                                break;
                            // A normal spin keeps held reels in place, since spin-up never speeds
                            // them up.
                            case 3: 
                                if (credits - bet >= 0) {
                                    lastWin = 0;
                                    holding = false;
                                    credits -= bet;
                                    nextState = 1;
                                }
                                break;
                        }
                    }
                }
        }
        if ((Gfx.keys & 64) != 0) {
             playClick();
        }
    }

    private static void playClick() {
        GameCanvas.sendCommand(8);
    }

    /**
     * True when holds were offered this spin, whether held or not; anyHeld below counts only held
     * reels.
     */
    private static boolean anyHoldSet() {
        if ((buttonStates[4] == 1)
            || (buttonStates[5] == 1)
            || (buttonStates[6] == 1)
            || (buttonStates[4] == 2)
            || (buttonStates[5] == 2)
            || (buttonStates[6] == 2)) {
            return true;
        }
        return false;
    }

    private static boolean anyHeld() {
        if ((buttonStates[4] == 1)
            || (buttonStates[5] == 1)
            || (buttonStates[6] == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Distance moved in deltaMillis ms; e.g. velocity 40960 over 16 ms moves 5120 units, 20
     * pixels.
     */
    private static int reelOffset(int deltaMillis, int reel) {
        return (reels[reel][1] * deltaMillis) >> 7;
    }

    private static void update(int deltaMillis) {
        int fullSpeed;
        int i;
        int cellPos;
        int readyCount;
        int prevCredits;
        int winType;
        int slowSpeed;
        int fiveCount;
        fullSpeed = cellSize * 1024;
        readyCount = 0;
        stateTimeMillis += deltaMillis;
        stateTicks += deltaMillis;
        if (nextState != state) {
            stateTicks = 0;
            state = nextState;
        }
        switch (state) {
            case 0:
                // After the 180-second session, offline play ends through showResult; online, a
                // pending bonus only skips the low-credit check below.
                if (stateTimeMillis > 180000) {
                    if (GameCanvas.lobbyConnected) {
                        if (bonusReady) {
                            bonusReady = true;
                            break;
                        }
                    } else {
                        showResult();
                    }
                }
                // Credits below the 10 minimum bet for over 6 s in idle end the game at stageEnd.
                if ((credits < 10)
                    && (stateTicks > 6000)) {
                    stage = stageEnd;
                    showResult();
                }
                break;
            case 1:
                // Reels start in order: a reel speeds up by dt*64 only when every reel before it
                // is held or past fullSpeed. E.g. with cellSize 40, fullSpeed is 40960, passed
                // after 41 steps of 16 ms.
                for (i = 0; i < 3; ++i) {
                    if (buttonStates[4 + i] == 1) {
                        readyCount += 1;
                    } else if (reels[i][1] > fullSpeed) {
                        readyCount += 1;
                    }
                    else if (readyCount == i) {
                        reels[i][1] += deltaMillis << 6;
                    }
                }
                if (readyCount == 3) {
                    nextState = 2;
                }
                break;
            case 2:
                // After 3 s at full speed the stops are drawn: holding spins pick three 3s or
                // three 5s by the parity of a random number, bonus spins three 4s, other spins 0
                // to 5 per reel.
                if (stateTicks > 3000) {
                    if (holding) {
                        if ((Gfx.nextRandom() % 2) == 0) {
                            reelStops[0] = 3;
                            reelStops[1] = 3;
                            reelStops[2] = 3;
                        } else {
                            reelStops[0] = 5;
                            reelStops[1] = 5;
                            reelStops[2] = 5;
                        }
                    } else {
                        if (!bonusReady) {
                            // Redraws while a multiplier above 1 is active and all three came up
                            // 5, so the halving row is not aimed for then.
                            do {
                                fiveCount = 0;
                                for (i = 0; i < 3; ++i) {
                                    reelStops[i] = Math.abs(Gfx.nextRandom()) % 6;
                                    if (reelStops[i] == 5) {
                                        ++fiveCount;
                                    }
                                }
                            } while (multiplier > 1 && fiveCount == 3);
                        } else {
                            for (int g = 0; g < 3; g++) {
                               reelStops[g] = 4;
                            }
                        }
                    }
                    nextState = 3;
                }
                break;
            case 3:
                // slowSpeed is an eighth of fullSpeed. Reels brake in order: a reel is handled
                // only once the reel to its left has velocity 0.
                slowSpeed = cellSize << 7;
                for (i = 0; i < 3; ++i) {
                    if ((i <= 0) || (reels[i - 1][1] == 0)) {
                        if (Math.abs(reels[i][1]) < slowSpeed) {
                            cellPos = cellPosition(cellIndex(reels[i][0]), 0);
                            // slow enough to stop on the nearest cell
                            if (Math.abs(reels[i][1]) < cellSize) {
                                readyCount += 1;
                                reels[i][0] = cellPos;
                                reels[i][1] = 0;
                            } else {
                                // Velocity becomes the distance left to the cell centre plus a
                                // quarter of the old velocity, pulling the reel onto the centre
                                // over a few steps.
                                reels[i][1] = cellPos
                                    - reels[i][0]
                                    + (reels[i][1] >> 2)
                                    ;
                            }
                        }
                        // still fast: brake and aim at the chosen stop
                        else {
                            // velocity decreases
                            reels[i][1] /= Math.max(1, deltaMillis);
                            // Dividing by the step length brakes hard: e.g. 41984 over 16 ms drops
                            // to 2624, below slowSpeed 5120 with cellSize 40. The reel is then
                            // placed so that, after this step's move at the end of update, it sits
                            // on its chosen stop plus a random offset smaller than half a cell,
                            // which keeps it inside that cell.
                            if (Math.abs(reels[i][1]) < slowSpeed) {
                                reels[i][0]
                                    = cellPosition(reelStops[i], Gfx.nextRandom()
                                    % (cellSize >> 1))
                                    - reelOffset(deltaMillis, i) ;
                            }
                        }
                    }
                }
                // Stopped reels count again on every step, so 3 means all reels are at rest.
                if (readyCount == 3) {
                    nextState = 4;
                }
                break;
            case 4:
                // E.g. after 10 spins without a bonus the meter is 20, a 20% chance.
                bonusMeter += 2;
                if (bonusMeter >= 100) {
                    bonusMeter = 100;
                }
                if (Math.abs(Gfx.nextRandom()) % 100 < bonusMeter) {
                    bonusReady = true;
                    bonusMeter = 0;
                }
                buttonStates[4] = 0;
                buttonStates[5] = 0;
                buttonStates[6] = 0;
                winType = findPayline(reels);
                System.out.println("holdOdds: " + holdOdds);
                if (!holding) {
                    // After a non-holding spin, holds are offered with holdOdds percent chance:
                    // 80, then 60, 40 and 20 for each further offer in a row; a spin without an
                    // offer resets it to 80 below.
                    if (Math.abs(Gfx.nextRandom()) % 100 < holdOdds) {
                        holdOdds -= 20;
                        if (holdOdds < 20) {
                            holdOdds = 20;
                        }
                        System.out.println(" Hey, hold buttons enabled! ");
                        buttonStates[4] = 2;
                        buttonStates[5] = 2;
                        buttonStates[6] = 2;
                    }
                }
                if (winType == -1) {
                    nextState = 0;
                } else {
                    nextState = 5;
                }
                if (!anyHoldSet()) {
                    holdOdds = 80;
                }
                break;
            case 5:
                winType = findPayline(reels);
                prevCredits = credits;
                // awardPrize changes credits directly, so lastWin is the difference, negative for
                // the halving row.
                awardPrize(winType, credits);
                lastWin = credits - prevCredits;
                // Only row 0, info id 3 (three 4s), starts the 5-second celebration with 99
                // particles living 3 to 5 s, spawned at (88, 20).
                if ((getPayValue(winType, 5) == 3)) {
                    clearParticles();
                    spawnParticles(99, 3000, 5000, 88, 20);
                    nextState = 9;
                } else {
                    nextState = 0;
                }
                break;
            case 9:
                bonusReady = false;
                if (stateTicks > 5000) {
                    nextState = 0;
                    if (GameCanvas.lobbyConnected) {
                        showResult();
                    }
                }
                break;
        }
        // Runs on the step where evaluation chose payout, once per winning spin: notify 2 for the
        // halving row (info id 10), otherwise 1.
        if (nextState == 5) {
            if (getPayValue(findPayline(reels), 5) == 10) {
                GameCanvas.sendNotify(2);
            } else {
                GameCanvas.sendNotify(1);
            }
        }
        // Reels move after the switch, which is why braking subtracts this step's move when
        // placing a reel.
        for (i = 0; i < 3; ++i) {
            reels[i][0] += reelOffset(deltaMillis, i);
            wrapReel(reels[i]);
        }
    }

    /**
     * Returns the first payTable row whose three symbols match the reels' current cells, or -1;
     * e.g. cells 4, 4, 2 fail row 0 but match row 1 through its wildcard.
     */
    private static int findPayline(int[][] reels) {
        int paylineCount;
        paylineCount = payTable.length / 6;
        for (int i = 0; i < paylineCount; ++i) {
            int paylineOffset = i * 6;
            if (symbolsMatch(cellIndex(reels[0][0]), payTable[(paylineOffset + 0)])) {
                if (symbolsMatch(cellIndex(reels[1][0]), payTable[(paylineOffset + 1)])) {
                    if (symbolsMatch(cellIndex(reels[2][0]), payTable[(paylineOffset + 2)])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private static int getPayValue(int payline, int offset) {
        return payTable[(payline * 6) + offset];
    }

    /**
     * Pays pay value times bet/10: rows with multiplier code 1 also apply the current multiplier,
     * other rows pay plain and set it. E.g. three 0s at bet 30 give 15000 and multiplier 8, then
     * three 3s at bet 10 give 500*1*8 = 4000. The 12345 row takes half the credits, so 75 becomes
     * 38, and resets the multiplier.
     */
    private static void awardPrize(int payline, int givenCredits) {
        int multiplierCode;
        int payValue;
        if (payline == -1) {
            return;
        }
        payValue = payTable[(payline * 6) + 3];
        multiplierCode = payTable[(payline * 6) + 4];
        switch (payValue) {
            case 12346:
                credits += givenCredits / 2;
                break;
            case 12345:
                credits += -(givenCredits / 2);
                multiplier = 1;
                break;
            default:
                System.out.println(" prize won  " + (payValue * (bet / 10)));
                if (multiplierCode == 1) {
                    credits += payValue * (bet / 10) * multiplier;
                } else {
                    credits += payValue * (bet / 10);
                    multiplier = multiplierCode;
                }
                break;
        }
    }

    /**
     * Equal values match, 51 on either side matches anything, and 50 on either side matches 0, 1
     * or 2 on the other; e.g. (1, 50) and (50, 2) match, (4, 50) does not.
     */
    private static boolean symbolsMatch(int symbol, int payType) {
        if (symbol == payType) {
            return true;
        }
        if ((symbol == 51) || (payType == 51)) {
            return true;
        }
        if ((symbol == 50) || (payType == 50)) {
            if (payType == 50) {
                payType = symbol;
            }
            if ((payType == 0) || (payType == 1) || (payType == 2)) {
                return true;
            }
        }
        return false;
    }

    private static int countHeld(int buttonState) {
        int buttonCount = 0;
        for (int i = 0; i < 3; ++i) {
            if (buttonStates[4 + i] == buttonState) {
                ++buttonCount;
            }
        }
        System.out.println(" GetHoldButtonWithGivenStateQ "
            + buttonCount);
        return buttonCount;
    }

    /**
     * E.g. with cellSize 40, position 100*256 is cell 2.
     */
    private static int cellIndex(int position) {
        return (position >> 8) / cellSize;
    }

    /**
     * Centre of a cell plus an offset in pixels; cell 2 with cellSize 40 gives (80+20)*256.
     */
    private static int cellPosition(int cell, int offset) {
        return ((cell * cellSize) + (cellSize >> 1) + offset) << 8;
    }

    /**
     * Pixel row half a cell above the position, so a centred cell fills the window from its top;
     * cell 2's centre gives 80.
     */
    private static int pixelOffset(int position) {
        return (position >> 8) - (cellSize >> 1);
    }

    /**
     * Wraps only once a reel has gone a full cell past the strip end, keeping the position's place
     * within the strip.
     */
    private static void wrapReel(int[] reel) {
        int maxPos = (reelStrip.height << 8);
        if (reel[0] >= maxPos + (cellSize << 8)) {
            reel[0] = reel[0] % maxPos;
        }
    }

    /**
     * Fills a region by repeating the tile from source offset (tileX, tileY), taken modulo the
     * tile size with negatives wrapped; columns run outermost and each restarts at the first row
     * offset. E.g. tile height 240, tileY -20 and height 120 draw rows 220 to 239, then 100 rows
     * from row 0.
     */
    private static void tileRegion(Sheet tile, int x, int y, int regionWidth, int regionHeight, int tileX, int tileY) {
        int finalXPos = 0;
        int finalYPos = 0;
        int drawTileX = (tileX % tile.width);
        int drawTileY = (tileY % tile.height);
        if (drawTileX < 0) {
            drawTileX = tile.width + drawTileX;
        }
        if (drawTileY < 0) {
            drawTileY = tile.height + drawTileY;
        }
        int regionXDraw = x;
        int regionYDraw = y;
        int regionWNext = regionWidth + drawTileX > tile.width ? tile.width - drawTileX : regionWidth;
        int regionHNext = regionHeight + drawTileY > tile.height ? tile.height - drawTileY : regionHeight;
        int drawTileYFirst = drawTileY;
        while (finalXPos < regionWidth) {
            while (finalYPos < regionHeight) {
                Gfx.drawRegion(tile, regionXDraw, regionYDraw, regionWNext,
                    regionHNext, drawTileX, drawTileY, 0);
                finalYPos += regionHNext;
                regionYDraw += regionHNext;
                regionHNext = regionHeight - finalYPos
                    > tile.height ? tile.height : regionHeight - finalYPos;
                drawTileY = 0;
            }
            finalXPos += regionWNext;
            regionXDraw += regionWNext;
            regionWNext = regionWidth - finalXPos
                > tile.width ? tile.width : regionWidth - finalXPos;
            drawTileX = 0;
            finalYPos = 0;
            regionYDraw = y;
            regionHNext = regionHeight + drawTileYFirst > tile.height
                ? tile.height - drawTileYFirst : regionHeight;
            drawTileY = drawTileYFirst;
        }
    }

    /**
     * Outlines the box with each corner cut by bevelWidth, only when the bevel fits; fill also
     * paints the inside.
     */
    private static void drawBeveledBox(int x, int y, int width, int height, int borderColor, int fillColor, int bevelWidth, boolean fill) {
        if (bevelWidth <= width && bevelWidth <= height) {
            // corner points of the octagon outline, clockwise from the top left
            int topLeftX = x + bevelWidth;
            int topLeftY = y;
            int topRightX = x + width - bevelWidth;
            int topRightY = topLeftY;
            int rightTopX = x + width;
            int rightTopY = y + bevelWidth;
            int rightBottomX = rightTopX;
            int rightBottomY = y + height - bevelWidth;
            int bottomRightX = x + width - bevelWidth;
            int bottomRightY = y + height;
            int bottomLeftX = x + bevelWidth;
            int bottomLeftY = bottomRightY;
            int leftBottomX = x;
            int leftBottomY = y + height - bevelWidth;
            int leftTopX = leftBottomX;
            int leftTopY = y + bevelWidth;
            Gfx.drawLine(topLeftX, topLeftY, topRightX, topRightY, borderColor);
            Gfx.drawLine(topRightX, topRightY, rightTopX, rightTopY, borderColor);
            Gfx.drawLine(rightTopX, rightTopY, rightBottomX, rightBottomY, borderColor);
            Gfx.drawLine(rightBottomX, rightBottomY, bottomRightX, bottomRightY, borderColor);
            Gfx.drawLine(bottomRightX, bottomRightY, bottomLeftX, bottomLeftY, borderColor);
            Gfx.drawLine(bottomLeftX, bottomLeftY, leftBottomX, leftBottomY, borderColor);
            Gfx.drawLine(leftBottomX, leftBottomY, leftTopX, leftTopY, borderColor);
            Gfx.drawLine(leftTopX, leftTopY, topLeftX, topLeftY, borderColor);
            if (!fill) {
                return;
            }
            for (int step = 1; step < bevelWidth; step++) {
                Gfx.drawLine(leftTopX + step, leftTopY - step + 1, leftBottomX + step, leftBottomY + step - 1, fillColor);
                Gfx.drawLine(topRightX + step, topRightY + step + 1, bottomRightX + step, bottomRightY - step - 1, fillColor);
            }
            Gfx.fillRect(topLeftX, topLeftY + 1, topRightX - topLeftX + 1, bottomRightY - topRightY - 1, fillColor);
        }
    }

    /**
     * Fills up to count free slots at (x, y): x velocity keeps the sign of nextRandom % 28672, y
     * velocity is made non-negative, and life runs from minLength to just under maxLength ms.
     * maxLength must exceed minLength, as their difference is a modulus. Stops early when no slot
     * is free.
     */
    static void spawnParticles(int count, int minLength, int maxLength, int x, int y) {
        int i;
        int spawnX;
        int spawnY;
        int slot;
        spawnX = x << 12;
        spawnY = y << 12;
        for (i = 0; i < count; ++i) {
            if ((slot = findFreeParticle()) == -1) {
                return;
            }
            particles[slot][0] = spawnX;
            particles[slot][1] = spawnY;
            particles[slot][2] = Gfx.nextRandom() % 28672;
            particles[slot][3] = Math.abs(Gfx.nextRandom()) % 28672;
            particles[slot][4] = minLength
                + Math.abs(Gfx.nextRandom()) % (maxLength - minLength);
        }
    }

    /**
     * Each step moves live particles by velocity times dt/64, cuts velocity by dt/2048 of itself,
     * adds 5*dt to y velocity and counts life down; e.g. dt 16 removes 1/128 of velocity. A
     * particle whose life went negative is freed on the next step.
     */
    static void updateParticles() {
        int xFrict;
        int yFrict;
        int yAccel;
        int particle;
        xFrict = 2048 * elapsedMillis >> 7;
        yFrict = 2048 * elapsedMillis >> 7;
        yAccel = 5 * elapsedMillis;
        for (particle = 0; particle < 100; ++particle) {
            int style;
            if (particles[particle][4] != -1) {
                if (particles[particle][4] < 0) {
                    particles[particle][4] = -1;
                } else {
                    particles[particle][0] += particles[particle][2] * elapsedMillis >> 6;
                    particles[particle][1] += particles[particle][3] * elapsedMillis >> 6;
                    particles[particle][2] -= particles[particle][2] * xFrict >> 15;
                    particles[particle][3] -= (particles[particle][3] * yFrict) >> 15;
                    particles[particle][3] += yAccel;
                    particles[particle][4] -= elapsedMillis;
                    // A particle is drawn only on steps where a random draw divides by 3, 1 to 8
                    // pixels each way in one of three colours by slot index, so it twinkles.
                    if ((Gfx.nextRandom() % 3) == 0) {
                        switch (particle % 3) {
                            case 0:
                                style = -65536;
                                break;
                            case 1:
                                style = -16711936;
                                break;
                            case 2:
                                style = -256;
                                break;
                            default:
                                style = 0;
                                break;
                        }
                        Gfx.fillRect(
                            particles[particle][0] >> 12,
                            particles[particle][1] >> 12,
                            1 + Math.abs(Gfx.nextRandom()) % 8,
                            1 + (Math.abs(Gfx.nextRandom()) % 8),
                            style);
                    }
                }
            }
        }
    }

    // Returns the index of an unused slot among the 100 particles, or -1 if all are taken.

    private static int findFreeParticle() {
        for (int particle = 0; particle < 100; ++particle) {
            if (particles[particle][4] == -1) {
                return particle;
            }
        }
        return -1;
    }

    static void clearParticles() {
        for (int particle = 0; particle < 100; ++particle) {
            particles[particle][4] = -1;
        }
    }
    static {
        particles = new int[100][5];
    }
}
