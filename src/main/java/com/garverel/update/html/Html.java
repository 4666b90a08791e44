/*
 * Root html element created with a new Body as its first child; its children are not indented and
 * its output ends with a newline.
 */
package com.garverel.update.html;

/**
 * Element HTML <html>.
 *
 */
@SuppressWarnings("serial")
public class Html extends Element {

    public Html(Node... child) {
        super(new Body());
    }

    /**
     * Relies on the Body added by the constructor staying at index 0.
     */
    public Body getBody() {
        return (Body) children.get(0);
    }

    @Override
    public String getName() {
        return "html";
    }
    
    @Override
    public boolean isChildrenIndented() {
        return false;
    }

    @Override
    public String toHTML() {
        return super.toHTML() + "\n";
    }

}
