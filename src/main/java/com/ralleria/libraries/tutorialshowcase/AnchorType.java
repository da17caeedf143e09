package com.ralleria.libraries.tutorialshowcase;

/**
 * An anchor determines a position around the target view where the tutorial
 * menu will be attached to.
 */
public enum AnchorType {
    TOP_LEFT,
    TOP,
    /**
     * Constants run clockwise around the target, starting at the top-left corner.
     */
    TOP_RIGHT,
    RIGHT,
    BOTTOM_RIGHT,
    BOTTOM,
    BOTTOM_LEFT,
    LEFT,
    ;
}
