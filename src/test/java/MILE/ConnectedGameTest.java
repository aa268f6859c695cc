/*
 * Registers and logs in once, then runs its tests in name order: the competitions list, then
 * joining a competition and playing connected, then the result screen. Each test starts from the
 * screen the test before it left, so renaming a test can break the sequence.
 */
package MILE;

import static MILE.Emulator.*;
import static MILE.LobbyTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Logged in to the stand-in lobby: the competitions, joining one and playing connected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectedGameTest {

    @BeforeClass
    public static void startWithLobby() throws Exception {
        // Starts the lobby server and the emulator with the shipped JAD. It then registers the tag
        // connected and logs in, which leaves the competitions list on show.
        LobbyTest.startWithLobby();
        register("connected");
        enter("connected", "secret", MILEENTRY.loginCommand);
    }

    /**
     * The connection that ServerProtocol leaves open after its last request, or null.
     */
    static Object openConnection() throws Exception {
        // The field is private, so it is read by reflection; null means the last request closed
        // its connection.
        Field connection = ServerProtocol.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return connection.get(null);
    }

    @Test
    public void competitionsOfTheDataFileAreListed() throws Exception {
        assertSame(MILEENTRY.competitions, MILEENTRY.display.getCurrent());
        assertEquals(3, MILEENTRY.competitions.size());
        assertEquals("Daily Spin (500)", MILEENTRY.competitions.getString(0));
        assertEquals("Last Month (1000)", MILEENTRY.competitions.getString(2));
        assertEquals("Closed", new String(ServerProtocol.competitionMetaData[2][1]));
        // No connection stays open once the list is built.
        assertNull(openConnection());
    }

    @Test
    public void joinClosedAlertsThenOpenPlaysConnected() throws Exception {
        MILEENTRY.competitions.setSelectedIndex(2, true);
        command(MILEENTRY.joinCommand);
        // The server refuses the third, closed competition. The alert returns to the list, so the
        // first competition can then be joined from it.
        assertEquals("LobbyExc-17: Competition Closed", dismiss());
        assertSame(MILEENTRY.competitions, MILEENTRY.display.getCurrent());
        MILEENTRY.competitions.setSelectedIndex(0, true);
        assertSame(MILEENTRY.canvas, command(MILEENTRY.joinCommand));
        assertTrue(GameCanvas.lobbyConnected);
        assertNull(openConnection());
        // connected, the game has no countdown
        between(() -> SlotGame.stateTimeMillis = 180001);
        Thread.sleep(500);
        assertSame(MILEENTRY.canvas, MILEENTRY.display.getCurrent());
    }

    @Test
    public void resultSendsContactDetailsAndReadsThemBack() throws Exception {
        // Too few credits end the game. The result form then comes up with its contact field
        // filled from the lobby.
        between(() -> SlotGame.credits = 5);
        waitFor(() -> MILEENTRY.display.getCurrent() == MILEENTRY.resultForm, 8000);
        MILEENTRY.contactDetails.setString("me@example.com");
        command(MILEENTRY.sendCommand);
        assertEquals("Contact details sent", dismiss());
        assertNull(openConnection());
        // Play again keeps the connected mode, and the second result form reads the sent details
        // back into a fresh field.
        assertSame(MILEENTRY.canvas, command(MILEENTRY.againCommand));
        between(() -> SlotGame.credits = 5);
        waitFor(() -> MILEENTRY.display.getCurrent() == MILEENTRY.resultForm, 8000);
        assertEquals("me@example.com", MILEENTRY.contactDetails.getString());
        assertNull(openConnection());
    }
}
