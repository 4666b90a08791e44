/*
 * Body element whose isChildrenIndented answers false; rendered by Element's layout.
 */
package com.garverel.update.html;

@SuppressWarnings("serial")
public class Body extends Element {

    @Override
    public String getName() {
        return "body";
    }
    
    @Override
    public boolean isChildrenIndented() {
        return false;
    }

}
