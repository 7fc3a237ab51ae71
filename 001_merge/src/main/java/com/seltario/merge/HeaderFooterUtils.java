package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.HfBehaviour;

/**
 * Utility methods for the copying of headers and footers
 *
 */
public class HeaderFooterUtils {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterUtils.class);

	/**
	 * Parts keyed by relationship id. The maps passed in are stored, not copied, so parts created
	 * here are visible to the caller under their new ids.
	 */
	private Map<String, HeaderPart> oldHeaders;
	private Map<String, FooterPart> oldFooters;

	/**
	 * Constructs a new utility class
	 * @param headers map of headers
	 * @param footers map of footers
	 */
	HeaderFooterUtils(Map<String, HeaderPart> headers, Map<String, FooterPart> footers) {
		this.oldHeaders = headers;
		this.oldFooters = footers;
	}

	/**
	 * Null out existing header(s)
	 * defined by sectPr.
	 * Create a new header part if hfBehaviour == NONE
	 * @param hfBehaviour header/footer behaviour
	 * @param wordMLPackage Word document to place header (if required)
	 * @param sectPr section properties object where header is defined
	 * @throws InvalidFormatException in the unlikely event we can't add to the target document
	 */
	public void clearHeader(HfBehaviour hfBehaviour, WordprocessingMLPackage wordMLPackage, SectPr sectPr) throws InvalidFormatException {
		if (sectPr==null) {
			log.debug("clearHeader, but null sectPr");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("in clearHeader with " + XmlUtils.marshaltoString(sectPr) );
			if (hfBehaviour != null) {
				log.debug("hfBehaviour: " + hfBehaviour.value());
			}
		}

		// A null or DEFAULT behaviour keeps everything, including titlePg.
		if (hfBehaviour==null || hfBehaviour.equals(HfBehaviour.DEFAULT)) {

			if (log.isDebugEnabled() && sectPr.getTitlePg()!=null ) {
				BooleanDefaultTrue b = sectPr.getTitlePg();
				if (b.isVal()) {
					log.debug("keeping titlePg");
				}
			}

			return; // keep header
		}

		if (log.isDebugEnabled() && sectPr.getTitlePg()!=null ) {
			BooleanDefaultTrue b = sectPr.getTitlePg();

			if (b.isVal()) {
				log.debug("nulling out titlePg");
			}
		}

		// otherwise, null out
		sectPr.setTitlePg(null);

		// titlePg was cleared above, so the section no longer asks for a separate first-page
		// header or footer. This also affects footers, which clearFooter leaves alone.
		List<CTRel> hdrFtrRefs = sectPr.getEGHdrFtrReferences();

		// Matches are collected first and removed afterwards. Removing from the live list while
		// iterating it would throw ConcurrentModificationException.
		List<CTRel> refsToClear = new ArrayList<CTRel>();
		for (CTRel rel : hdrFtrRefs) {
			if (rel instanceof HeaderReference) {
				refsToClear.add(rel);
			}
		}
		for (CTRel rel : refsToClear) {
			hdrFtrRefs.remove(rel);
		}
		// Only NONE gets an empty replacement, so the section has a blank header of its own. Other
		// non-default behaviours leave the section with no header reference at all.
		if (hfBehaviour.equals(HfBehaviour.NONE)) {
			// Now add a new, empty header
			Relationship relationship =  createHeaderPart(wordMLPackage);
			log.debug("created header with rel " + relationship.getId());

			createHeaderReference(sectPr, relationship);
		}
	}

	/**
	 * Remove existing footer(s)
	 * defined by sectPr.
	 * Create a new footer part if hfBehaviour == NONE
	 * @param hfBehaviour header/footer behaviour
	 * @param wordMLPackage Word document to place footer in (if required)
	 * @param sectPr section properties object where footer is defined
	 * @throws InvalidFormatException in the unlikely event we can't add to the target document
	 */
	public void clearFooter(HfBehaviour hfBehaviour, WordprocessingMLPackage wordMLPackage, SectPr sectPr) throws InvalidFormatException  {

		// Unlike clearHeader, the behaviour is checked before sectPr, and titlePg is never touched
		// here.
		if (hfBehaviour==null || hfBehaviour.equals(HfBehaviour.DEFAULT)) {
			return; // keep footer
		}

		if (sectPr==null) {
			return;
		}

		List<CTRel> hdrFtrRefs = sectPr.getEGHdrFtrReferences();

		List<CTRel> refsToClear = new ArrayList<CTRel>();
		for (CTRel rel : hdrFtrRefs) {
			if (rel instanceof FooterReference) {
				refsToClear.add(rel);
			}
		}
		for (CTRel rel : refsToClear) {
			hdrFtrRefs.remove(rel);
		}
		if (hfBehaviour.equals(HfBehaviour.NONE)) {
			// Now add a new, empty footer

			Relationship relationship = createFooterPart(wordMLPackage);
			log.debug("created header with rel " + relationship.getId());

			// Create footerReference
			createFooterReference(sectPr, relationship);
		}
	}

	/**
	 * If building the empty content fails, the trace is printed and the part is still attached. It
	 * is registered in oldHeaders under the relationship id just assigned.
	 */
	private Relationship createHeaderPart(WordprocessingMLPackage wordprocessingMLPackage) throws InvalidFormatException {

		HeaderPart headerPart = new HeaderPart();
		try {
			headerPart.setJaxbElement(emptyHdr(wordprocessingMLPackage, headerPart));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Relationship r = wordprocessingMLPackage.getMainDocumentPart().addTargetPart(headerPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		oldHeaders.put(r.getId(), headerPart);
		return r;

	}

/**
 * Create and add a headerReference
 * @param sectPr section properties object where headerReference should be added
 * @param relationship the header's relationship
 * @throws InvalidFormatException in the unlikely event we can't create the headerReference
 */
	public void createHeaderReference(SectPr sectPr,
			Relationship relationship) throws InvalidFormatException {
		HeaderReference headerReference = Context.getWmlObjectFactory().createHeaderReference();
		headerReference.setId(relationship.getId());
		// Only a DEFAULT-type reference is added; with titlePg cleared, no first-page reference is
		// needed.
		headerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(headerReference);
	}

	private Hdr emptyHdr(WordprocessingMLPackage wordprocessingMLPackage,
			Part sourcePart) throws Exception {

		ObjectFactory wmlObjectFactory = Context.getWmlObjectFactory();

		Hdr hdr = wmlObjectFactory.createHdr();

		hdr.getContent().add(createTinyP());

		return hdr;
	}

	/**
	 * Mirrors createHeaderPart: the new footer is attached to the main document part and recorded
	 * in oldFooters under its relationship id.
	 */
	private Relationship createFooterPart(WordprocessingMLPackage wordprocessingMLPackage) throws InvalidFormatException {

		FooterPart footerPart = new FooterPart();

		try {
			footerPart.setJaxbElement(emptyFtr(wordprocessingMLPackage, footerPart));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Relationship r = wordprocessingMLPackage.getMainDocumentPart().addTargetPart(footerPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		oldFooters.put(r.getId(), footerPart);
		return r;
	}

	/**
	 * Create and add a footerReference
	 * @param sectPr section properties object where footerReference should be added
	 * @param relationship the footer's relationship
	 * @throws InvalidFormatException in the unlikely event we can't create the footerReference
	 */
	public void createFooterReference(SectPr sectPr,
			Relationship relationship) throws InvalidFormatException {
		FooterReference footerReference = Context.getWmlObjectFactory().createFooterReference();
		footerReference.setId(relationship.getId());
		footerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(footerReference);
	}

	private Ftr emptyFtr(WordprocessingMLPackage wordprocessingMLPackage,
			Part sourcePart) throws Exception {

		Ftr ftr = Context.getWmlObjectFactory().createFtr();

		ftr.getContent().add(createTinyP());

		return ftr;
	}

	/**
	 * Builds the paragraph that fills an empty header or footer, sized to take up as little height
	 * as possible.
	 */
	private P createTinyP() {
		ObjectFactory wmlObjectFactory = Context.getWmlObjectFactory();		
		
		P p = wmlObjectFactory.createP();
		PPr pPr = wmlObjectFactory.createPPr();
		p.setPPr(pPr);

		org.docx4j.wml.ParaRPr paraRPr = wmlObjectFactory.createParaRPr();
		pPr.setRPr(paraRPr);

		org.docx4j.wml.HpsMeasure hpsMeasure = wmlObjectFactory.createHpsMeasure();
		paraRPr.setSz(hpsMeasure);
		// Size is in half-points, so 2 means 1pt. It is set for both regular and complex-script
		// text.
		hpsMeasure.setVal( java.math.BigInteger.valueOf(2) );
		org.docx4j.wml.HpsMeasure hpsMeasureCs = wmlObjectFactory.createHpsMeasure();
		paraRPr.setSzCs(hpsMeasureCs);
		hpsMeasureCs.setVal( java.math.BigInteger.valueOf(2) );

		PPrBase.Spacing spacing = wmlObjectFactory.createPPrBaseSpacing();
		spacing.setBefore( java.math.BigInteger.ZERO);
		spacing.setAfter( java.math.BigInteger.ZERO);
		// An EXACT rule with a line value of 0, plus zero before and after spacing, lets the
		// paragraph add no line height of its own.
		spacing.setLineRule( org.docx4j.wml.STLineSpacingRule.EXACT );
		spacing.setLine( java.math.BigInteger.ZERO);
		pPr.setSpacing(spacing);

		return p;
	}
}
