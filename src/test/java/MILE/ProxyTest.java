package MILE;

import static MILE.Emulator.*;
import static MILE.LobbyTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The lobby through an HTTP proxy: the stand-in server on localhost:8080 answers the proxied
 * requests, and the server host itself is never looked up.
 */
public class ProxyTest {

    @Test
    public void loginAndCompetitionsThroughProxy() throws Exception {
        startLobby();
        // The .invalid host never resolves, so login only works through the proxy on localhost,
        // where the lobby server answers the proxied requests.
        start(jad("MILE-Server: lobby.invalid\nMILE-Proxy: localhost\n"));
        register("proxied");
        enter("proxied", "secret", MILEENTRY.loginCommand);
        assertSame(MILEENTRY.competitions, MILEENTRY.display.getCurrent());
        assertEquals(3, MILEENTRY.competitions.size());
        assertEquals("Daily Spin (500)", MILEENTRY.competitions.getString(0));
        assertEquals("Last Month (1000)", MILEENTRY.competitions.getString(2));
    }
}
