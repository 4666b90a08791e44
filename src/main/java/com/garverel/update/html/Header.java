/*
 * Heading element whose tag is built from its numeric level, with a newline after its output.
 */
package com.garverel.update.html;

/**
 * Titre HTML.
 *
 */
@SuppressWarnings("serial")
public class Header extends Element {

    private final int level;

    public Header(int level, String str) {
        super(str);
        this.level = level;
    }

    /**
     * Level 3 yields h3.
     */
    @Override
    public String getName() {
        return "h" + level;
    }

    @Override
    public String toHTML() {
        return super.toHTML() + "\n";
    }

}
