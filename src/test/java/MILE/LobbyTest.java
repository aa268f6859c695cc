/*
 * Drives registration and login through the lobby form against the local lobby server. Each
 * instance builds a new tag from a counter and the clock, so tests and repeated runs do not
 * collide on a gamer tag. The helpers command, enter and register are also used by the other lobby
 * test classes and need the lobby form on show.
 */
package MILE;

import static MILE.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lobby screens against the stand-in server, with the shipped JAD. The last test leaves the
 * lobby form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    static int players;
    /**
     * JUnit makes a new instance for each test, so each test gets its own tag, such as
     * player1x42137.
     */
    String tag = "player" + ++players + "x" + System.currentTimeMillis() % 100000;

    @BeforeClass
    public static void startWithLobby() throws Exception {
        // The server must be up before the first lobby command is given.
        startLobby();
        start("MILE.jad");
    }

    /**
     * Gives a command to the screen on show and waits for the next screen.
     */
    static Displayable command(Command command) throws Exception {
        Displayable screen = MILEENTRY.display.getCurrent();
        // Called on the test thread. Lobby commands then run on their own thread, so the test
        // waits until the screen changes.
        MILEENTRY.midlet.commandAction(command, screen);
        waitFor(() -> MILEENTRY.display.getCurrent() != screen, 10000);
        return MILEENTRY.display.getCurrent();
    }

    static void enter(String tag, String password, Command command) throws Exception {
        // Every enter must start from the lobby form.
        assertSame(MILEENTRY.lobbyForm, MILEENTRY.display.getCurrent());
        MILEENTRY.gamerTag.setString(tag);
        MILEENTRY.password.setString(password);
        command(command);
    }

    static void register(String tag) throws Exception {
        enter(tag, "secret", MILEENTRY.registerCommand);
        // Dismissing the alert returns to the lobby form, ready for the next enter.
        assertEquals("Registered " + tag, dismiss());
    }

    @Test
    public void registerNewAndTakenGamerTag() throws Exception {
        register(tag);
        enter(tag, "other", MILEENTRY.registerCommand);
        assertSame(MILEENTRY.alternatives, MILEENTRY.display.getCurrent());
        // Picks the second suggested tag, which is then registered with the password other.
        String alternative = MILEENTRY.alternatives.getString(1);
        MILEENTRY.alternatives.setSelectedIndex(1, true);
        command(MILEENTRY.pickCommand);
        assertEquals("Registered " + alternative, dismiss());
        enter(alternative, "other", MILEENTRY.loginCommand);
        assertSame(MILEENTRY.competitions, MILEENTRY.display.getCurrent());
    }

    @Test
    public void loginWithWrongPasswordOrTagAlerts() throws Exception {
        register(tag);
        enter(tag, "wrong", MILEENTRY.loginCommand);
        // Server failures come back as alerts with the exception text, and each one returns to the
        // lobby form.
        assertEquals("LobbyExc-6: Authentication Failed", dismiss());
        enter(tag + "?", "secret", MILEENTRY.loginCommand);
        assertEquals("LobbyExc-14: Unknown Gamer Tag", dismiss());
        assertSame(MILEENTRY.lobbyForm, MILEENTRY.display.getCurrent());
    }
}
