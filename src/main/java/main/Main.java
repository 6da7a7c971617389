/*
 * Starts the application: startApp copies descriptor settings into static fields of AppState and
 * ServerSession, creates the session only if none exists, then shows an AppState screen. The
 * constructor builds one NetUtil bound to this MIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUIIFace;
import unnamed.NetUtil;
import unnamed.AppState;
import unnamed.ServerSession;

public class Main extends MIDlet implements HandlerUIIFace {
    private Display display;

    private NetUtil netUtil;

    public final void exitApp() {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The settings come from the application descriptor and are read before the network
        // thread is made, since its run checks the connection mode once.
        AppState.connectionMode = Integer.parseInt(getAppProperty("Connection-Mode"));
        AppState.version = getAppProperty("MIDlet-Version");
        ServerSession.serverUrl = getAppProperty("Server-URL");
        ServerSession.host = getAppProperty("Server-Host");
        ServerSession.port = getAppProperty("Server-Port");
        // startApp runs again after a pause, so an existing session is kept rather than replaced.
        if (AppState.session == null) {
            AppState.session = new ServerSession(this);
        }
        // Any value other than exactly "true", including a missing property, turns automatic
        // reconnection off.
        AppState.session.autoReconnect = "true".equals(getAppProperty("Auto-Reconnect"));
        showStartScreen();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void showStartScreen() {
        display = Display.getDisplay(this);
        // Each call installs a newly built AppState screen.
        display.setCurrent(new AppState(this));
    }

    public final void resetUi() {
        AppState.resetScreen();
    }

    public Main() {
        if (netUtil == null) {
            netUtil = new NetUtil(this);
        }
    }
}
