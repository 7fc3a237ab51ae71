/*
 * Pushes document defaults into a set of styles so that each root style carries explicit paragraph
 * and run properties, with theme font references swapped for font names. The constructor builds an
 * RFontsThemeResolver from the package's theme part and theme font language. augment builds
 * default properties from the styles' docDefaults and resolves their fonts. It then merges those
 * defaults under each style that has no basedOn.
 */
package com.seltario.merge;

import java.math.BigInteger;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to augment an insert docx with styles
 */
public class StyleAugment {

    protected static Logger log = LoggerFactory.getLogger(StyleAugment.class);

    private WordprocessingMLPackage wordMLPackage;

    private static final String DEFAULT_FONT_TNR   = "Times New Roman";
    private static final String DEFAULT_FONT_Calibri = "Calibri";

    private RFontsThemeResolver rFontsThemeResolver;

    public StyleAugment(WordprocessingMLPackage wordMLPackage) {

        this.wordMLPackage = wordMLPackage;
        CTLanguage themeFontLang = RFontsThemeResolver.getCTLanguage(wordMLPackage);
        ThemePart themePart = RFontsThemeResolver.getThemePart(wordMLPackage);
        rFontsThemeResolver = new RFontsThemeResolver(themePart, themeFontLang);
    }

    public void augment(Styles styles) {


        // Taken from the package given to the constructor, not from styles; it is used only for
        // character styles.
        Style defaultParagraphStyle = wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart().getDefaultParagraphStyle();

        PPr defaultPPr = null;
        RPr defaultRPr = null;

        if (styles.getDocDefaults()!=null) {

            if (styles.getDocDefaults().getPPrDefault()!=null
                    && styles.getDocDefaults().getPPrDefault().getPPr()!=null) {
                // Deep copies stop the font resolving and size filling below from changing the
                // docDefaults in styles.
                defaultPPr = XmlUtils.deepCopy(styles.getDocDefaults().getPPrDefault().getPPr());
            }
            if (styles.getDocDefaults().getRPrDefault()!=null
                    && styles.getDocDefaults().getRPrDefault().getRPr()!=null) {

                defaultRPr = XmlUtils.deepCopy(styles.getDocDefaults().getRPrDefault().getRPr());
            }
        }

        if (defaultRPr==null) {
            // filled in below with Times New Roman, 10 pt
            defaultRPr = new RPr();
        }

        // Existing fonts are not replaced; only their theme references are resolved.
        RFonts rFonts = defaultRPr.getRFonts();
        if (rFonts==null) {
            rFonts = createRFontsTNR();
            defaultRPr.setRFonts(rFonts);
        } else {

            rFontsThemeResolver.removeThemeDependency(rFonts);

        }


        // Sizes are in half-points, so 20 means 10 pt; an existing size, complex-script or not, is
        // kept.
        HpsMeasure sz = defaultRPr.getSz();
        if (sz==null) {
            sz = Context.getWmlObjectFactory().createHpsMeasure();
            defaultRPr.setSz(sz);
            sz.setVal(BigInteger.valueOf(20));
        }
        HpsMeasure szCs = defaultRPr.getSzCs();
        if (szCs==null) {
            szCs = Context.getWmlObjectFactory().createHpsMeasure();
            defaultRPr.setSzCs(szCs);
            szCs.setVal(BigInteger.valueOf(20));
        }

        // Theme references are resolved in every style, including based-on styles and all types,
        // before the filters below.
        for (Style s : styles.getStyle() ) {

            if (s.getRPr()!=null
                    && s.getRPr().getRFonts()!=null ) {

                rFontsThemeResolver.removeThemeDependency(s.getRPr().getRFonts() );
            }

            // Styles with basedOn get no defaults merged; only root styles are filled.
            if (s.getBasedOn()!=null) {
                continue;
            }

            if (s.getType()==null) {
                log.debug("no @w:type set on style");
                continue;

            } else if (s.getType().equals("paragraph")
                    || s.getType().equals("table") ) {

                // Defaults go in first and the style's own properties are applied on top, so a
                // value set in the style wins over the default.
                if (defaultPPr!=null) {
                    PPr ppr = new PPr();
                    StyleUtil.apply(defaultPPr, ppr);
                    StyleUtil.apply(s.getPPr(), ppr);
                    s.setPPr(ppr);
                }

                if (defaultRPr!=null) {
                    RPr rpr = new RPr();
                    StyleUtil.apply(defaultRPr, rpr);
                    StyleUtil.apply(s.getRPr(), rpr);
                    s.setRPr(rpr);
                }

                continue;

            } else if (s.getType().equals("character")
                    && defaultRPr!=null) {
                    // The order here is document default, then the default paragraph style's run
                    // properties, then the character style's own, with each later layer taking
                    // priority.
                    RPr rpr = new RPr();
                    StyleUtil.apply(defaultRPr, rpr);
                    if (defaultParagraphStyle!=null && defaultParagraphStyle.getRPr()!=null) {
                        StyleUtil.apply(defaultParagraphStyle.getRPr(), rpr);
                    }
                    StyleUtil.apply(s.getRPr(), rpr);
                    s.setRPr(rpr);
                    continue;

            } else {
                // other style types (e.g. numbering) are left as they are;
                // their theme dependencies have already been stripped
                continue;
            }

        }

    }

    /**
     * Returns a new RFonts on each call, so the result can be attached to one RPr without sharing
     * it.
     */
    public RFonts createRFontsTNR() {
        RFonts rfonts = new RFonts();
        rfonts.setAscii(DEFAULT_FONT_TNR);
        rfonts.setHAnsi(DEFAULT_FONT_TNR);
        rfonts.setEastAsia(DEFAULT_FONT_TNR);
        rfonts.setCs(DEFAULT_FONT_TNR);
        return rfonts;
    }


}
