package unnamed;

// What the session and the start screen ask of the MIDlet's user interface.
public interface HandlerUIIFace {
    // Ends the MIDlet.
    void exitApp();

    // Puts a fresh start screen on the display.
    void showStartScreen();

    // Clears what the start screen shows.
    void resetUi();
}
