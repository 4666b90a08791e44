/*
 * Base of a small HTML tree: an element keeps an ordered list of child nodes, and each child gets
 * this element as its parent when added. toHTML renders the subtree by recursion, with subclasses
 * supplying the tag through getName and adjusting spacing.
 */
package com.garverel.update.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public abstract class Element extends Node {

    protected List<Node> children = new ArrayList<Node>();
    /**
     * Keeps insertion order; a repeated attribute name replaces the earlier value but keeps its
     * first position.
     */
    protected Map<String, String> attributes = new LinkedHashMap<String, String>();


    public Element() {
    }
    
    /**
     * Each child goes through add, so each one gets its parent set.
     */
    public Element(Node... children) {
        for (Node child: children) {
            add(child);
        }
    }

    public Element(String str) {
        add(new Text(str));
    }

    abstract public String getName();

    public boolean isChildrenIndented() {
        return true;
    }

    /**
     * Every insertion should go through here so the child's parent link matches this list.
     */
    public void add(Node element) {
        children.add(element);
        element.setParent(this);
    }

    public void attr(String attribute, String value) {
        attributes.put(attribute, value);
    }
    
    /**
     * An element with no children gives a self-closing tag and a newline. A lone Text child stays
     * inline between the opening and closing tags. Otherwise each child goes on its own line,
     * prefixed by its indent, and the closing tag is preceded by this element's own indent.
     */
    public String toHTML() {
        if (children.isEmpty()) {
            return "<" + getName() + "/>\n";
        } else if (children.size() == 1 && children.get(0) instanceof Text) {
            return "<" + getName() + ">" + children.get(0).toHTML() + "</" + getName() + ">";
        } else {
            final String indent = isChildrenIndented()?"  ":"";
            final StringBuilder builder = new StringBuilder();
            builder.append("<" + getName() + ">");
            // A Text first child follows the opening tag directly. An Element first child starts a
            // new line, so it gets its indent like the others.
            boolean noindentFirst = true; // Avoid doing an indent at the beggining of a line.
            if (children.get(0) instanceof Element) {
                builder.append("\n");
                noindentFirst = false;
            }
            for (Node child: children) {
                if (! noindentFirst)
                    builder.append(child.indent());
                builder.append(child.toHTML()).append("\n");
                noindentFirst = false;
            }
            builder.append(indent());
            builder.append("</" + getName() + ">");
            return builder.toString();
        }
    }
    
    @Override
    public String toString() {
        return toHTML();
    }

}
