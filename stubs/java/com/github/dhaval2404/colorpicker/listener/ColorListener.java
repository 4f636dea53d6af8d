/*
 * Stand-in for the colour picker library's listener (JitPack only, not served here).
 */
package com.github.dhaval2404.colorpicker.listener;

public interface ColorListener {
    void onColorSelected(int color, String colorHex);
}
