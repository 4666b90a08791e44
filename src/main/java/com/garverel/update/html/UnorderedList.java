/*
 * Unordered list element that adds a newline after its output when depth() returns 2.
 */
package com.garverel.update.html;

@SuppressWarnings("serial")
public class UnorderedList extends Element {

    @Override
    public String getName() {
        return "ul";
    }
    
    @Override
    public String toHTML() {
        return super.toHTML() + (depth() == 2 ? "\n" : "");
    }

}
