// Stand-in for the Vserv ad SDK: an ad service, not rebuilt here. No network, no ad fetched.
// showAtStart shows a blank placeholder ad screen and hands on to the app; showAtEnd ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        Display.getDisplay(midlet).setCurrent(new Form(""));
        startMainApp = true;
        AdHostMidlet app = (AdHostMidlet) midlet;
        app.constructorMainApp();
        app.startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
