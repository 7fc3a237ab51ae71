/*
 * Helpers for the merge tests. They build small packages and parse WordprocessingML fragments
 * without the caller declaring namespaces. They run merges through DocumentBuilderIncremental
 * followed by a save and reload, and turn the results into paragraph texts, top-level paragraphs
 * and style ids for assertions.
 */
package com.seltario.merge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Text;

/**
 * Small documents for the tests, and ways to read the results.
 */
class Docs {

	/**
	 * Namespace declarations that xml() writes into a fragment's first tag, so fragments can use
	 * the w: and r: prefixes freely.
	 */
	static final String W = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' "
			+ "xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'";

	/** A package with a Heading1 paragraph, then one paragraph per text. */
	static WordprocessingMLPackage doc(PageSizePaper size, String heading, String... texts) throws Exception {
		// The false argument asks for portrait orientation; 'Heading1' is the style id used later
		// by setFont and by the style-renaming assertions.
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage(size, false);
		pkg.getMainDocumentPart().addStyledParagraphOfText("Heading1", heading);
		for (String text : texts) {
			pkg.getMainDocumentPart().addParagraphOfText(text);
		}
		return pkg;
	}

	/**
	 * Replaces the style's fonts with an RFonts that sets only the ascii font, creating the
	 * style's rPr first if it has none. Other run properties already on the style are kept.
	 */
	static void setFont(WordprocessingMLPackage pkg, String styleId, String font) {
		Style s = pkg.getMainDocumentPart().getStyleDefinitionsPart().getStyleById(styleId);
		if (s.getRPr() == null) {
			s.setRPr(new RPr());
		}
		RFonts rFonts = new RFonts();
		rFonts.setAscii(font);
		s.getRPr().setRFonts(rFonts);
	}

	static Object xml(String xml) throws Exception {
		// The regex captures the first tag name. For example, '<w:tbl><w:tr>' becomes '<w:tbl
		// xmlns:w=... xmlns:r=...><w:tr>'. unwrap then strips any JAXBElement so callers can cast
		// to the WML class.
		return XmlUtils.unwrap(XmlUtils.unmarshalString(xml.replaceFirst("(<[\\w:]+)", "$1 " + W)));
	}

	/**
	 * Only the last range is added with true, and the result is saved and loaded again, so
	 * assertions see what a reader of the file would see.
	 */
	static WordprocessingMLPackage merge(BlockRange... ranges) throws Exception {
		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		for (int i = 0; i < ranges.length; i++) {
			builder.addBlockRange(ranges[i], i == ranges.length - 1);
		}
		return reload(builder.finish());
	}

	/** Saves and loads again, as a user's next program would. */
	static WordprocessingMLPackage reload(WordprocessingMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The text of each paragraph under o, in document order. */
	static List<String> texts(Object o) {
		// Each paragraph starts a new entry, and each text node is appended to the newest entry.
		// Paragraphs nested in table cells or content controls therefore appear in traversal
		// order, for example heading, cell, text. A text node must sit under a paragraph, or there
		// is no entry to append to.
		List<String> result = new ArrayList<String>();
		new TraversalUtil(o, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object child) {
				if (child instanceof P) {
					result.add("");
				} else if (child instanceof Text) {
					result.set(result.size() - 1, result.get(result.size() - 1) + ((Text) child).getValue());
				}
				return null;
			}
		});
		return result;
	}

	/**
	 * Only top-level blocks of the body are scanned, so paragraphs inside tables or content
	 * controls are skipped; test indexes such as get(1) count only these top-level paragraphs.
	 */
	static List<P> paragraphs(WordprocessingMLPackage pkg) {
		List<P> result = new ArrayList<P>();
		for (Object o : pkg.getMainDocumentPart().getContent()) {
			if (XmlUtils.unwrap(o) instanceof P) {
				result.add((P) XmlUtils.unwrap(o));
			}
		}
		return result;
	}

	static String pStyle(P p) {
		// Returns null when the paragraph has no pPr or no pStyle, so unstyled paragraphs compare
		// as null.
		return p.getPPr() == null || p.getPPr().getPStyle() == null ? null : p.getPPr().getPStyle().getVal();
	}
}
