package MILE;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen game canvas. While the game is on, its own thread draws a frame about every 50
 * ms through SlotGame.render() into a buffer that paint shows.
 */
final class GameCanvas extends Canvas implements Runnable {
    /**
     * strings[135] holds the slot texts at text id + 2; '}' separates lines shown in turn.
     */
    static String[][] strings = new String[136][];
    static int deviceType;
    static boolean lobbyConnected;
    static Text statusText;
    static int resultCredits;
    static int statusX;
    static int statusY;
    static int mode;
    /**
     * True until start() runs, so the frame loop only runs between start() and command 17 or
     * destroyApp.
     */
    static boolean over = true;
    /**
     * Frames are always drawn at 176 x 208. A larger screen shows black around the frame, because
     * paint clears the whole screen first.
     */
    private static Image buffer = Image.createImage(176, 208);

    static {
        strings[135] = new String[] {
            "", "", "", "", "",
            "BONUS 4-4-4!}Won ", "Two 4s!}Won ", "One 4!}Won ", "Three 3s!}Won ",
            "Three 0s! x8}Won ", "Three 1s! x4}Won ", "Three 2s! x2}Won ",
            "Three 5s!}Credits halved", "Credits: ", "Release holds}to use LUCK", "", "",
            "Bet:", "", "", "", "Out of credits"
        };
    }

    GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * The game area starts at the status position.
     */
    static int getTopOffset() {
        return statusY;
    }

    /**
     * -1 leaves that coordinate as it is.
     */
    static void moveStatus(int x, int y) {
        if (x != -1) {
            statusX = x;
        }
        if (y != -1) {
            statusY = y;
        }
    }

    static void setMode(int mode) {
        GameCanvas.mode = mode;
    }

    /**
     * 8 plays a key click; 17 ends the game after the current frame.
     */
    static void sendCommand(int command) {
        if (command == 17) {
            over = true;
        } else if (command == 8) {
            AlertType.INFO.playSound(MILEENTRY.display);
        }
    }

    /**
     * 1 for a win, 2 for a loss or the end of the last stage.
     */
    static void sendNotify(int notify) {
        // Vibrates 200 ms per step: 200 ms for a win, 400 ms for a loss.
        MILEENTRY.display.vibrate(notify * 200);
    }

    void start() {
        statusText = Gfx.loadText("/aa");
        SlotGame.init();
        // Cleared only once the text and the game are ready, because the loop in run() stops at
        // once while over is true.
        over = false;
        new Thread(this).start();
    }

    public void run() {
        while (!over) {
            // Frames start about 50 ms apart. A frame that took 30 ms sleeps 20 ms, and one that
            // took 60 ms sleeps the minimum of 1 ms.
            long start = System.currentTimeMillis();
            frame();
            repaint();
            try {
                // at least 1 ms, so that no two frames share a millisecond
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // draw the next frame now
            }
        }
        SlotGame.unloadImages();
        // This is null after destroyApp, so an exit shows no result form.
        if (MILEENTRY.midlet != null) {
            MILEENTRY.showResult();
        }
    }

    /**
     * Synchronized with keyPressed, so a key pressed during render waits and is kept for the next
     * frame rather than cleared below.
     */
    private synchronized void frame() {
        Gfx.graphics = buffer.getGraphics();
        SlotGame.render();
        // Each key press is seen by one frame only.
        Gfx.keys = 0;
        Gfx.frame++;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, 0, 0, Gfx.ANCHOR);
    }

    protected synchronized void keyPressed(int keyCode) {
        Gfx.keys |= 64;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Number keys take bits 11 to 20; key 5 sets 1 << 16.
            Gfx.keys |= 1 << (11 + keyCode - KEY_NUM0);
        }
        switch (getGameAction(keyCode)) {
            case UP:
                Gfx.keys |= 1;
                break;
            case DOWN:
                Gfx.keys |= 2;
                break;
            case LEFT:
                Gfx.keys |= 4;
                break;
            case RIGHT:
                Gfx.keys |= 8;
                break;
            case FIRE:
                Gfx.keys |= 16;
                break;
        }
    }
}
