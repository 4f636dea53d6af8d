/*
 * Stand-in for the colour picker library's swatch shade (JitPack only, not served here). The
 * dialog draws the colours it is given, so the shade only names which one the caller asked for.
 */
package com.github.dhaval2404.colorpicker.model;

public enum ColorSwatch {
    _900
}
