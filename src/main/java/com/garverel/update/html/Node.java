package com.garverel.update.html;

import java.io.Serializable;

/**
 * A node of the HTML tree: an element or a text, linked to its parent.
 */
@SuppressWarnings("serial")
public abstract class Node implements Serializable {

    protected Element parent;

    public void setParent(Element parent) {
        this.parent = parent;
    }

    /**
     * @return the indentation of this node based on its parents.
     */
    public String indent() {
        // The root gets no indent. Each level adds two spaces only when its parent indents
        // children. For example, html > body > ul gives a ul indent of "".
        if (parent == null)
            return "";
        else
            return parent.indent() + (parent.isChildrenIndented()?"  ":"");
    }

    /**
     * @return the number of ancestors: html gives 0, body 1, a list in the body 2.
     */
    public int depth() {
        return parent == null ? 0 : parent.depth() + 1;
    }

    abstract public String toHTML();

}
