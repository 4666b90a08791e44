package com.garverel.update.ui;

import javax.swing.JTextPane;

/**
 * Read-only HTML text pane that the progress windows show their messages in.
 */
@SuppressWarnings("serial")
public class MessageArea extends JTextPane {

    public MessageArea() {
        setContentType("text/html");
        setEditable(false);
    }

}
