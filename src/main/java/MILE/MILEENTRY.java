package MILE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the slot game and shows the result when a game is over.
 */
public final class MILEENTRY extends MIDlet implements CommandListener {
    static MILEENTRY midlet;
    static Display display;
    static GameCanvas canvas;
    static Form resultForm;

    static final Command exitCommand = new Command("Exit", Command.EXIT, 9);
    static final Command againCommand = new Command("Play again", Command.OK, 1);

    protected void startApp() {
        if (midlet != null) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        canvas = (GameCanvas) screen(new GameCanvas(), exitCommand);
        startGame(false);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.over = true;
        midlet = null;
    }

    static Displayable screen(Displayable screen, Command command) {
        screen.addCommand(command);
        screen.addCommand(exitCommand);
        screen.setCommandListener(midlet);
        return screen;
    }

    static void startGame(boolean connected) {
        GameCanvas.lobbyConnected = connected;
        display.setCurrent(canvas);
        canvas.start();
    }

    /**
     * Called by the canvas thread once the game is over.
     */
    static void showResult() {
        resultForm = (Form) screen(new Form("Game over"), againCommand);
        resultForm.append("Credits: " + GameCanvas.resultCredits);
        display.setCurrent(resultForm);
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == againCommand) {
            startGame(GameCanvas.lobbyConnected);
        }
    }
}
