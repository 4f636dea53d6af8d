/*
 * Stand-in for the colour picker library's swatch shape (JitPack only, not served here). The
 * spelling is the library's.
 */
package com.github.dhaval2404.colorpicker.model;

public enum ColorShape {
    SQAURE
}
