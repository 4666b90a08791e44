/*
 * Line-break element that always renders as a bare br tag, whatever its children.
 */
package com.garverel.update.html;

@SuppressWarnings("serial")
public class Break extends Element {

    @Override
    public String getName() {
        return "br";
    }
    
    @Override
    public String toHTML() {
        return "<br>";
    }

}
