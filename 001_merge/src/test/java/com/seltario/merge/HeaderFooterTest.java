/*
 * Tests how the builder treats each range's headers and footers under the three HfBehaviour
 * values. doc builds an A4 package whose body sectPr references a default header and a default
 * footer, plus, with titlePg, a first-page header. merge joins A with default settings to B set to
 * the given behaviour. texts follows each reference through the main document part's relationships
 * to read the header or footer text. firstSection reads the sectPr that ends A's range on its last
 * top-level paragraph, and lastSection reads the body's sectPr.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.SectPr;
import org.junit.jupiter.api.Test;

class HeaderFooterTest {

	/** A document with a default header and footer, and with titlePg a first-page header too. */
	private static WordprocessingMLPackage doc(String name, boolean titlePg) throws Exception {
		WordprocessingMLPackage pkg = Docs.doc(PageSizePaper.A4, name + " heading", name + " text");
		MainDocumentPart mdp = pkg.getMainDocumentPart();
		SectPr sectPr = mdp.getJaxbElement().getBody().getSectPr();
		// The references are added in the order header, footer, first, and texts reports them in
		// that same order.
		List<String> kinds = new ArrayList<String>(Arrays.asList("header", "footer"));
		if (titlePg) {
			kinds.add("first");
			sectPr.setTitlePg(new BooleanDefaultTrue());
		}
		for (String kind : kinds) {
			// Both headers are HeaderParts, so each gets an explicit part name from its kind to
			// keep 'header' and 'first' apart; the single footer uses the default name.
			JaxbXmlPart part = kind.equals("footer") ? new FooterPart() : new HeaderPart(new org.docx4j.openpackaging.parts.PartName("/word/" + kind + ".xml"));
			part.setJaxbElement(Docs.xml("<w:" + (kind.equals("footer") ? "ftr" : "hdr") + "><w:p><w:r><w:t>" + name + " " + kind + "</w:t></w:r></w:p></w:"
					+ (kind.equals("footer") ? "ftr" : "hdr") + ">"));
			// The relationship returned for the new part supplies the r:id that the reference in
			// the sectPr points to.
			Relationship rel = mdp.addTargetPart(part);
			CTRel ref = kind.equals("footer") ? new FooterReference() : new HeaderReference();
			ref.setId(rel.getId());
			if (ref instanceof HeaderReference) {
				((HeaderReference) ref).setType(kind.equals("first") ? HdrFtrRef.FIRST : HdrFtrRef.DEFAULT);
			} else {
				((FooterReference) ref).setType(HdrFtrRef.DEFAULT);
			}
			sectPr.getEGHdrFtrReferences().add(ref);
		}
		return pkg;
	}

	/** The text of each header and footer the sectPr references, in order. */
	private static List<String> texts(WordprocessingMLPackage pkg, SectPr sectPr) {
		List<String> result = new ArrayList<String>();
		for (CTRel ref : sectPr.getEGHdrFtrReferences()) {
			Object part = pkg.getMainDocumentPart().getRelationshipsPart().getPart(ref.getId());
			Object content = part instanceof HeaderPart ? ((HeaderPart) part).getJaxbElement() : ((FooterPart) part).getJaxbElement();
			result.add(String.join("", Docs.texts(content instanceof Hdr ? ((Hdr) content).getContent() : ((Ftr) content).getContent())));
		}
		return result;
	}

	private static WordprocessingMLPackage merge(BlockRange.HfBehaviour behaviour) throws Exception {
		BlockRange second = new BlockRange(doc("B", true));
		second.setHeaderBehaviour(behaviour);
		second.setFooterBehaviour(behaviour);
		return Docs.merge(new BlockRange(doc("A", true)), second);
	}

	private static SectPr firstSection(WordprocessingMLPackage out) {
		// Index 1 is A's text paragraph, which carries A's section properties after the merge.
		return Docs.paragraphs(out).get(1).getPPr().getSectPr();
	}

	private static SectPr lastSection(WordprocessingMLPackage out) {
		return out.getMainDocumentPart().getJaxbElement().getBody().getSectPr();
	}

	@Test
	void eachDocumentKeepsItsOwnHeadersAndFooters() throws Exception {
		WordprocessingMLPackage out = merge(BlockRange.HfBehaviour.DEFAULT);
		assertEquals(Arrays.asList("A header", "A footer", "A first"), texts(out, firstSection(out)));
		assertEquals(Arrays.asList("B header", "B footer", "B first"), texts(out, lastSection(out)));
		// B keeps its own three parts and its titlePg flag, so its first page still shows B's
		// first-page header.
		assertTrue(lastSection(out).getTitlePg().isVal());
	}

	@Test
	void noneGivesEmptyHeadersAndFooters() throws Exception {
		WordprocessingMLPackage out = merge(BlockRange.HfBehaviour.NONE);
		assertEquals(Arrays.asList("A header", "A footer", "A first"), texts(out, firstSection(out)));
		// With NONE, B's section has only a default header and a default footer, both empty; its
		// first-page header is gone, and titlePg is removed with it.
		assertEquals(Arrays.asList("", ""), texts(out, lastSection(out)));
		assertNull(lastSection(out).getTitlePg());
	}

	@Test
	void inheritLeavesTheSectionWithoutReferences() throws Exception {
		WordprocessingMLPackage out = merge(BlockRange.HfBehaviour.INHERIT);
		assertEquals(Arrays.asList("A header", "A footer", "A first"), texts(out, firstSection(out)));
		// With INHERIT, B's section has no references, so in WordprocessingML it shows the headers
		// and footers of the section before it.
		assertEquals(0, lastSection(out).getEGHdrFtrReferences().size());
	}
}
