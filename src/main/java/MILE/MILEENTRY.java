/*
 * Drives the MIDlet's screens. startApp goes straight to the game canvas when the JAD has no
 * MILE-Server property; otherwise it sets up ServerProtocol and shows the lobby form. Exit, Play
 * again and Offline act at once on the UI thread. Every other command is stored in task and from,
 * and lobby() carries it out on a new thread, off the UI thread. lobby() turns each server answer
 * into the next screen, and any exception into an alert that returns to the screen the command
 * came from. When the canvas thread ends a game it calls showResult; if the game was connected,
 * showResult first reads the stored contact details through lobby(null, ...).
 */
package MILE;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the slot game, offline or through the lobby that the JAD property
 * MILE-Server names, and shows the result when a game is over.
 */
public final class MILEENTRY extends MIDlet implements CommandListener, Runnable {
    /**
     * Ids sent in the header of every lobby extension request.
     */
    static final int VERSION = 1;
    static final int INSTANCE_ID = 1;
    static final int PLATFORM_ID = 1;
    /**
     * COMPETITION_TYPE and COMPETITION_SUBTYPE filter the getCompetitions request; CONTACT_TYPE
     * selects which contact details are stored and read back.
     */
    static final byte COMPETITION_TYPE = 1;
    static final byte[] COMPETITION_SUBTYPE = "slots".getBytes();
    static final byte CONTACT_TYPE = 0;

    /**
     * Set by startApp and cleared by destroyApp. The canvas thread checks it before showing the
     * result, so no result form appears after Exit.
     */
    static MILEENTRY midlet;
    static Display display;
    static GameCanvas canvas;
    static Form resultForm;
    static Form lobbyForm;
    static TextField gamerTag;
    static TextField password;
    static TextField contactDetails;
    static List alternatives;
    static List competitions;
    /**
     * The alternative gamer tags of the last register answer, its token last.
     */
    static byte[][] users;

    static final Command exitCommand = new Command("Exit", Command.EXIT, 9);
    static final Command againCommand = new Command("Play again", Command.OK, 1);
    static final Command loginCommand = new Command("Login", Command.OK, 1);
    static final Command registerCommand = new Command("Register", Command.SCREEN, 2);
    static final Command offlineCommand = new Command("Offline", Command.SCREEN, 3);
    /**
     * Shares the label Register with registerCommand but is only on the alternatives list, where
     * lobby() first copies the chosen tag into the gamer tag field.
     */
    static final Command pickCommand = new Command("Register", Command.OK, 1);
    static final Command joinCommand = new Command("Join", Command.OK, 1);
    static final Command sendCommand = new Command("Send", Command.SCREEN, 2);

    /**
     * The lobby command that run() carries out off the UI thread, and the screen it came from.
     */
    private Command task;
    private Displayable from;

    protected void startApp() {
        // startApp runs again on every resume; this guard keeps the running game and the built
        // screens instead of building them twice.
        if (midlet != null) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        // Built once and reused by every game, including Play again.
        canvas = (GameCanvas) screen(new GameCanvas(), exitCommand);
        String server = getAppProperty("MILE-Server");
        // With no server named, the lobby screens are never built and the game runs unconnected.
        if (server == null) {
            startGame(false);
            return;
        }
        ServerProtocol.setHeaderIds(VERSION, INSTANCE_ID, PLATFORM_ID, 0);
        ServerProtocol.setServerHost(server);
        ServerProtocol.proxyHost = getAppProperty("MILE-Proxy");
        // The proxy is used exactly when MILE-Proxy is set, and its value is the proxy host.
        ServerProtocol.useProxy = ServerProtocol.proxyHost != null;
        gamerTag = new TextField("Gamer tag", "", 28, TextField.ANY);
        password = new TextField("Password", "", 32, TextField.PASSWORD);
        lobbyForm = (Form) screen(new Form("Lobby", new Item[] {gamerTag, password}), loginCommand);
        lobbyForm.addCommand(registerCommand);
        lobbyForm.addCommand(offlineCommand);
        display.setCurrent(lobbyForm);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the canvas loop after its current frame; clearing midlet then stops the canvas
        // thread from opening the result form.
        GameCanvas.over = true;
        midlet = null;
    }

    /**
     * Gives each screen its own command plus Exit and sends all commands to the one MIDlet
     * listener, so midlet must already be set.
     */
    static Displayable screen(Displayable screen, Command command) {
        screen.addCommand(command);
        screen.addCommand(exitCommand);
        screen.setCommandListener(midlet);
        return screen;
    }

    /**
     * In an IMPLICIT list, selecting an entry fires the given command instead of
     * List.SELECT_COMMAND, so commandAction receives joinCommand or pickCommand directly.
     */
    static List list(String title, Command select) {
        List list = (List) screen(new List(title, List.IMPLICIT), select);
        list.setSelectCommand(select);
        return list;
    }

    static void startGame(boolean connected) {
        // Set before start, so that the game and showResult both see the mode of this run.
        GameCanvas.lobbyConnected = connected;
        display.setCurrent(canvas);
        canvas.start();
    }

    /**
     * Called by the canvas thread once the game is over. Connected, the result also offers the
     * player's contact details as the lobby keeps them.
     */
    static void showResult() {
        // A new form for each game, so both the credits line and the contact field start fresh.
        resultForm = (Form) screen(new Form("Game over"), againCommand);
        resultForm.append("Credits: " + GameCanvas.resultCredits);
        if (GameCanvas.lobbyConnected) {
            contactDetails = new TextField("Contact details", "", 255, TextField.ANY);
            resultForm.append(contactDetails);
            resultForm.addCommand(sendCommand);
            // This runs on the canvas thread, already off the UI thread, so the request is made
            // directly. lobby() then shows the form, or an alert leading to it if the request
            // fails.
            midlet.lobby(null, resultForm);
        } else {
            display.setCurrent(resultForm);
        }
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == againCommand) {
            startGame(GameCanvas.lobbyConnected);
        } else if (command == offlineCommand) {
            startGame(false);
        } else {
            // run() reads these when its thread starts; they hold only the latest lobby command.
            task = command;
            from = screen;
            new Thread(this).start();
        }
    }

    public void run() {
        lobby(task, from);
    }

    /**
     * One lobby step; a failure shows as an alert that returns to the screen it came from.
     */
    private void lobby(Command command, Displayable screen) {
        try {
            if (command == null) {
                // With no command, fills the contact field from the lobby's stored details, then
                // shows the screen that was passed in.
                contactDetails.setString(new String(ServerProtocol.getContactDetails(CONTACT_TYPE)));
                display.setCurrent(screen);
            } else if (command == sendCommand) {
                ServerProtocol.registerContactDetails(contactDetails.getString().getBytes(), CONTACT_TYPE, true);
                alert("Contact details sent", AlertType.CONFIRMATION, resultForm);
            } else if (command == joinCommand) {
                // The selected index is looked up in competitionIds, in the order the list was
                // filled; the entry answer is only printed.
                System.out.println("entry " + ServerProtocol.joinCompetition(
                    ServerProtocol.competitionIds[competitions.getSelectedIndex()]));
                startGame(true);
            } else {
                if (command == pickCommand) {
                    gamerTag.setString(alternatives.getString(alternatives.getSelectedIndex()));
                }
                byte[] tag = gamerTag.getString().getBytes();
                byte[] secret = password.getString().getBytes();
                // Login and register both start by loading the tag and password with their
                // lengths; the last pair is null with length 0.
                ServerProtocol.setUserInfo(tag, tag.length, secret, secret.length, null, 0);
                if (command == loginCommand) {
                    ServerProtocol.authenticateUser();
                    int count = ServerProtocol.getCompetitions(COMPETITION_TYPE, COMPETITION_SUBTYPE, (byte) 0, 0, 10);
                    competitions = list("Competitions", joinCommand);
                    for (int i = 0; i < count; i++) {
                        // Each label is the first metadata field followed by the prize in
                        // brackets, for example Daily Spin (500); only the first count entries are
                        // read.
                        competitions.append(new String(ServerProtocol.competitionMetaData[i][0])
                                            + " (" + ServerProtocol.competitionPrizes[i] + ")", null);
                    }
                    display.setCurrent(competitions);
                } else if ((users = ServerProtocol.registerNewUser(command == pickCommand ? users : null)) == null) {
                    alert("Registered " + gamerTag.getString(), AlertType.CONFIRMATION, lobbyForm);
                } else {
                    alternatives = list("Gamer tag taken", pickCommand);
                    // The last entry of users is the token, not a tag, so it is left out: with 4
                    // entries, tags 0 to 2 are listed.
                    for (int i = 0; i < users.length - 1; i++) {
                        alternatives.append(new String(users[i]), null);
                    }
                    display.setCurrent(alternatives);
                }
            }
        } catch (Exception e) {
            // Server errors show their toString, for example LobbyExc-6: Authentication Failed,
            // and lead back to the screen the command came from.
            alert(e.toString(), AlertType.ERROR, screen);
        }
    }

    static void alert(String text, AlertType type, Displayable next) {
        // Shows the alert first; dismissing it moves the display to next.
        display.setCurrent(new Alert(null, text, null, type), next);
    }
}
