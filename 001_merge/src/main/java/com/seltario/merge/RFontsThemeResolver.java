/*
 * Replaces theme font references in run font settings with explicit font names. A resolver is
 * built from a document's theme part and theme font language, which the two static helpers read
 * from a package. removeThemeDependency then asks getFont about each of the four script slots.
 * getFont looks the name up in the theme, or falls back to fixed defaults when there is no theme
 * part.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFontsThemeResolver {

    protected static Logger log = LoggerFactory.getLogger(RFontsThemeResolver.class);

    /**
     * May be null when the package has no settings part or reading it failed; it is passed to the
     * theme lookup unchanged.
     */
    private CTLanguage themeFontLang;
    private ThemePart themePart;

    RFontsThemeResolver(ThemePart themePart, CTLanguage themeFontLang) {
        this.themePart = themePart;
        this.themeFontLang = themeFontLang;
    }

    /**
     * Each slot (ascii, eastAsia, hAnsi, cs) is handled on its own, and only when its explicit
     * font is missing and a theme reference is present. If a name comes back, the theme attribute
     * is cleared and the name is set. A slot that already names a font keeps both that font and
     * its theme attribute.
     */
    protected void removeThemeDependency( RFonts rFonts) {

        if (rFonts.getAscii()==null
                && rFonts.getAsciiTheme()!=null) {
            // replace the asciiTheme dependency with an explicit ascii font
            String fontName = getFont(rFonts.getAsciiTheme(), themeFontLang);
            if (fontName!=null) { // leave as is otherwise
                rFonts.setAsciiTheme(null);
                rFonts.setAscii(fontName);
            }
        }
        if (rFonts.getEastAsia()==null
                && rFonts.getEastAsiaTheme()!=null) {

            String fontName = getFont(rFonts.getEastAsiaTheme(), themeFontLang);
            if (fontName!=null) { // leave as is otherwise
                rFonts.setEastAsiaTheme(null);
                rFonts.setEastAsia(fontName);
            }
        }
        if (rFonts.getHAnsi()==null
                && rFonts.getHAnsiTheme()!=null) {

            String fontName = getFont(rFonts.getHAnsiTheme(), themeFontLang);
            if (fontName!=null) { // leave as is otherwise
                rFonts.setHAnsiTheme(null);
                rFonts.setHAnsi(fontName);
            }
        }
        if (rFonts.getCs()==null
                && rFonts.getCstheme()!=null) {

            String fontName = getFont(rFonts.getCstheme(), themeFontLang);
            if (fontName!=null) { // leave as is otherwise
                rFonts.setCstheme(null);
                rFonts.setCs(fontName);
            }
        }
    }

    /**
     * Without a theme part, the four major types give Cambria and every other type gives Calibri.
     * With a theme part, a lookup failure is logged at info level and returns null, so the caller
     * keeps the theme reference.
     */
    private String getFont(STTheme type, CTLanguage themeFontLang) {

        if (themePart==null) {
            if (isMajor(type)) {
                log.debug("No themePart; defaulting major font to Cambria");
                return "Cambria";
            } else {
                log.debug("No themePart; defaulting minor font to Calibri");
                return "Calibri";
            }
        }

        try {
            return themePart.getFont(type, themeFontLang);
        } catch (Docx4JException e) {
            log.info( e.getMessage() );
            return null;
        }
    }

    private boolean isMajor(STTheme type) {
        if ( type==STTheme.MAJOR_ASCII ||
             type==STTheme.MAJOR_BIDI ||
             type==STTheme.MAJOR_EAST_ASIA ||
             type==STTheme.MAJOR_H_ANSI) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the main document has no settings part or its contents can't be read.
     */
    public static CTLanguage getCTLanguage(WordprocessingMLPackage wordMLPackage) {

        if (wordMLPackage.getMainDocumentPart().getDocumentSettingsPart()!=null) {

            try {
                return wordMLPackage.getMainDocumentPart().getDocumentSettingsPart().getContents().getThemeFontLang();

            } catch (Docx4JException e) {
                log.error( e.getMessage(), e );
                return null;
            }

        } else {
            return null;
        }
    }

    public static ThemePart getThemePart(WordprocessingMLPackage wordMLPackage) {
        return wordMLPackage.getMainDocumentPart().getThemePart();
    }

}
