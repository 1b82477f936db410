/*
 * Extends TextAppearanceSpan so each span also carries a font name string alongside family, style,
 * size and colors; the constructor stores it, and the getter and setter read or replace it.
 */
package com.melsalin;

import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;

public class TextAppearanceSpanEx extends TextAppearanceSpan {

    private String mStrFontName;
    
    public TextAppearanceSpanEx(
        String family, int style, int size, ColorStateList color, ColorStateList linkColor,
        String strFont) {
        super(family, style, size, color, linkColor);
        setFontName(strFont);
    }
  
    public void setFontName(String strName) {
       mStrFontName = strName;
    }
    
    public String getFontName() {
       return mStrFontName;
    }
}
