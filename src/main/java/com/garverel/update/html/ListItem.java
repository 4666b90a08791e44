/*
 * List item built from one text string, so it normally renders on one line.
 */
package com.garverel.update.html;

@SuppressWarnings("serial")
public class ListItem extends Element {

    public ListItem(String text) {
        super(text);
    }

    @Override
    public String getName() {
        return "li";
    }

}
