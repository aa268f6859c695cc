/*
 * Helpers shared by the test classes. start launches the MIDlet in a headless emulator inside this
 * JVM from a JAD file, jad writes a temporary JAD, and startLobby runs the lobby server as a
 * separate process. The rest drive the app from the test thread. waitFor polls a condition every
 * 10 ms. press and between take the canvas lock that frame() holds, so each key or state change
 * lands between two frames. dismiss works an alert as its Done command would.
 */
package MILE;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and plays it through its keys.
 */
final class Emulator {
    /**
     * The tests rely on these number keys mapping to the game actions of the same name in
     * keyPressed.
     */
    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int DOWN = Canvas.KEY_NUM8;

    static void start(String jad) throws Exception {
        // The MIDlet runs in the system class loader, so the tests see and change the same static
        // fields as the game.
        Headless.main(new String[] {"--appclassloader", "system", "MILE.MILEENTRY", "--propertiesjad", jad});
        // The first screen is on show once startApp has run.
        waitFor(() -> MILEENTRY.display != null && MILEENTRY.display.getCurrent() != null, 10000);
    }

    /**
     * Starts the stand-in lobby server on port 8080 for the rest of this JVM.
     */
    static void startLobby() throws Exception {
        // Runs the server's source file with this JVM's java launcher and writes its output to
        // target/lobby.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LobbyServer.java")
            .redirectErrorStream(true).redirectOutput(new File("target/lobby.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The server counts as ready once a TCP connection to port 8080 succeeds, tried for up to
        // 30 s.
        waitFor(() -> {
            try (Socket socket = new Socket("localhost", 8080)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    static String jad(String properties) throws Exception {
        File file = File.createTempFile("mile", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            // Every JAD names the MIDlet class and sets Slot-Pause-Time; each extra property must
            // end with a newline.
            out.write("MIDlet-1: Slots, , MILE.MILEENTRY\nSlot-Pause-Time: 1000\n" + properties);
        }
        return file.getPath();
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Throwing AssertionError makes a timeout fail the test the way an assertion does.
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Presses a key and waits until a frame has taken it.
     */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            int frame;
            // Holding the canvas lock keeps frame() from running while the key is set and the
            // frame count is read. A later frame therefore renders with the key before clearing
            // it.
            synchronized (MILEENTRY.canvas) {
                MILEENTRY.canvas.keyPressed(key);
                frame = Gfx.frame;
            }
            waitFor(() -> Gfx.frame > frame, 2000);
        }
    }

    /**
     * Changes the game's state between two frames.
     */
    static void between(Runnable change) {
        // Uses the same lock as frame(), so render never sees a change half made.
        synchronized (MILEENTRY.canvas) {
            change.run();
        }
    }

    /**
     * Dismisses the alert on show, as its Done command does, and returns its text.
     */
    static String dismiss() throws Exception {
        Alert alert = (Alert) MILEENTRY.display.getCurrent();
        // getCommandListener is not public, so reflection is used to reach the listener the alert
        // reports to.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor(() -> MILEENTRY.display.getCurrent() != alert, 5000);
        return alert.getString();
    }
}
