/*
 * Leaf node holding raw text; the text is stored as given and trimmed of leading and trailing
 * whitespace on output.
 */
package com.garverel.update.html;

@SuppressWarnings("serial")
public class Text extends Node {

    final private String text;

    public Text(String text) {
        this.text = text;
    }
    
    @Override
    public String toHTML() {
        return text.trim();
    }

}
