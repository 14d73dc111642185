/*
 * MIDlet that puts a VanishCanvas on screen and starts it on its own thread as soon as it is
 * constructed, so startApp has nothing left to do.
 */
package Seltelio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Seltelio_2 extends MIDlet
        implements CommandListener {

    /**
     * Field initializers run before the constructor body, so display and canvas are ready there.
     */
    Display display = Display.getDisplay(this);
    VanishCanvas canvas = new VanishCanvas(display, this);
    Thread thread;

    public Seltelio_2() {
        display.setCurrent(canvas);
        thread = new Thread(canvas);
        thread.start();
    }

    public static void main(String[] args) {
        // Launches this MIDlet on the desktop through MicroEmulator, named by its class.
        org.microemu.app.Main.main(new String[] {Seltelio_2.class.getName()});
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public void showCanvas() {
        display.setCurrent(canvas);
    }

    public void commandAction(Command c, Displayable s) {
    }
}
