package com.garverel.update.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Timer;

/**
 * Closes a window left idle: once it loses the focus, it is disposed after the delay, unless it
 * gets the focus back first.
 */
public class AutoCloseWindowListener extends WindowAdapter {

    private final int delay;
    private Timer timer;

    /**
     * @param delay the delay in seconds.
     */
    public AutoCloseWindowListener(int delay) {
        this.delay = delay;
    }

    @Override
    public void windowDeactivated(final WindowEvent e) {
        stop();
        timer = new Timer(delay * 1000, event -> e.getWindow().dispose());
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    public void windowActivated(WindowEvent e) {
        stop();
    }

    private void stop() {
        if (timer != null) {
            timer.stop();
        }
    }

}
