/*
 * Selects the edge where a RegularRect's shading is transparent, or none.
 */
package com.ralleria.libraries.tutorialshowcase;

public enum OpacityGradient {
    NONE,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;
}
