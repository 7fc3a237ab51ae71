/*
 * Tests DocumentBuilderIncremental on whole packages. Two sources that differ in page size, fonts
 * and content are merged: docA (A4, with a table and Courier New and Georgia fonts) and docB (A5,
 * with Arial and Verdana). The tests then check section breaks and page sizes, the renaming of
 * clashing styles, the extra table style that carries a source's default paragraph style, unique
 * paragraph ids and the folding of docDefaults. Further tests cover the effect of the range
 * options SectionBreakBefore, StyleHandler and block bounds, and the order of merge events
 * published to an MBassador bus set as the docx4j event notifier.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.listener.Handler;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.events.Docx4jEvent;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.finders.ClassFinder;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.DocDefaults;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.junit.jupiter.api.Test;

class DocumentBuilderTest {

	private static WordprocessingMLPackage docA() throws Exception {
		WordprocessingMLPackage a = Docs.doc(PageSizePaper.A4, "A heading", "A text");
		// The table goes in at index 1, between the heading and the text, so the body order is
		// heading, table, text, while Docs.paragraphs still sees only the two paragraphs.
		a.getMainDocumentPart().getContent().add(1, Docs.xml("<w:tbl><w:tr><w:tc><w:p><w:r><w:t>A cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
		Docs.setFont(a, "Normal", "Courier New");
		Docs.setFont(a, "Heading1", "Georgia");
		return a;
	}

	private static WordprocessingMLPackage docB() throws Exception {
		WordprocessingMLPackage b = Docs.doc(PageSizePaper.A5, "B heading", "B text");
		Docs.setFont(b, "Normal", "Arial");
		Docs.setFont(b, "Heading1", "Verdana");
		return b;
	}

	private static String font(WordprocessingMLPackage pkg, String styleId) {
		// Assumes the style has rPr and rFonts, as setFont gives every style the tests read here.
		return pkg.getMainDocumentPart().getStyleDefinitionsPart().getStyleById(styleId).getRPr().getRFonts().getAscii();
	}

	@Test
	void mergesDocumentsEachInItsOwnSectionAndLook() throws Exception {
		WordprocessingMLPackage out = Docs.merge(new BlockRange(docA()), new BlockRange(docB()));

		assertEquals(Arrays.asList("A heading", "A cell", "A text", "B heading", "B text"), Docs.texts(out.getMainDocumentPart().getContent()));
		// A's section ends in its last paragraph, with A4; B's starts on a new page, with A5
		List<P> ps = Docs.paragraphs(out);
		// Index 1 is A's text paragraph, because paragraphs() skips the table; A's section
		// properties must now end on it, with A's page width.
		SectPr first = ps.get(1).getPPr().getSectPr();
		assertEquals(BigInteger.valueOf(11907), first.getPgSz().getW());
		// The body-level sectPr is the one taken from B, the last range, and it starts on a new
		// page.
		SectPr last = out.getMainDocumentPart().getJaxbElement().getBody().getSectPr();
		assertEquals("nextPage", last.getType().getVal());
		assertEquals(BigInteger.valueOf(8391), last.getPgSz().getW());
		// B's clashing styles are renamed, and its paragraphs follow them
		assertEquals(Arrays.asList("Heading1", "Normal", "Heading1_BR2", "Normal_BR2"),
				Arrays.asList(Docs.pStyle(ps.get(0)), Docs.pStyle(ps.get(1)), Docs.pStyle(ps.get(2)), Docs.pStyle(ps.get(3))));
		assertEquals("Georgia", font(out, "Heading1"));
		assertEquals("Verdana", font(out, "Heading1_BR2"));
		assertEquals("Arial", font(out, "Normal_BR2"));
		// text in A's table keeps A's Normal through a style of its own
		assertEquals("Courier New", font(out, "Normal-TBL-BR-1"));
	}

	@Test
	void sectionBreakNoneJoinsThePendingSection() throws Exception {
		// Both cases are run: B as the last range, and B followed by nothing further but not
		// flagged as last.
		for (boolean last : new boolean[] { false, true }) {
			BlockRange b = new BlockRange(docB());
			b.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
			DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
			builder.addBlockRange(new BlockRange(docA()), false);
			builder.addBlockRange(b, last);
			WordprocessingMLPackage out = builder.finish();

			for (P p : Docs.paragraphs(out)) {
				// With NONE, no paragraph may carry a sectPr, so A's section is not closed before
				// B's blocks.
				assertNull(p.getPPr() == null ? null : p.getPPr().getSectPr());
			}
			// B's own sectPr is dropped, unless B is the last range
			assertEquals(last ? 8391 : 11907, out.getMainDocumentPart().getJaxbElement().getBody().getSectPr().getPgSz().getW().intValue());
		}
	}

	@Test
	void blockRangeBringsOnlyItsBlocks() throws Exception {
		WordprocessingMLPackage a = Docs.doc(PageSizePaper.A4, "h", "one", "two", "three");
		// The bounds 1 and 2 select exactly the blocks 'one' and 'two', leaving out the heading at
		// index 0 and 'three' at index 3.
		WordprocessingMLPackage out = Docs.merge(new BlockRange(a, 1, 2));
		assertEquals(Arrays.asList("one", "two"), Docs.texts(out.getMainDocumentPart().getContent()));
	}

	@Test
	void sourceWithoutDefaultParagraphStyleKeepsItsTablesAsTheyAre() throws Exception {
		WordprocessingMLPackage a = docA();
		// With Normal no longer the default paragraph style, the source has no default paragraph
		// style at all. The package is saved and loaded before the merge, so the builder reads it
		// as it would read a file.
		a.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Normal").setDefault(null);
		WordprocessingMLPackage out = Docs.merge(new BlockRange(Docs.reload(a)));
		assertEquals(Arrays.asList("A heading", "A cell", "A text"), Docs.texts(out.getMainDocumentPart().getContent()));
		// Without a default paragraph style, no -TBL-BR- style is created for the table, and the
		// cell text is still kept.
		assertNull(out.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Normal-TBL-BR-1"));
	}

	@Test
	void duplicateParagraphIdsGetNewEightDigitIds() throws Exception {
		WordprocessingMLPackage a = Docs.doc(PageSizePaper.A4, "h");
		for (int i = 0; i < 100; i++) {
			// All 100 paragraphs share one paraId, so every one of them forces the builder to
			// generate a replacement.
			a.getMainDocumentPart().addParagraphOfText("p").setParaId("1A2B3C4D");
		}
		WordprocessingMLPackage out = Docs.merge(new BlockRange(a));
		Set<String> ids = new HashSet<String>();
		// subList(1, 101) skips the heading. The check requires each id to be eight hex digits and
		// all 100 to differ.
		for (P p : Docs.paragraphs(out).subList(1, 101)) {
			assertTrue(p.getParaId().matches("[0-9A-Fa-f]{8}"), p.getParaId());
			ids.add(p.getParaId());
		}
		assertEquals(100, ids.size());
	}

	@Test
	void defaultStyleSizeGoesOnRunsInTablesUnlessTheTableStyleSetsOne() throws Exception {
		WordprocessingMLPackage a = Docs.doc(PageSizePaper.A4, "h");
		Docs.setFont(a, "Normal", "Arial");
		HpsMeasure sz = new HpsMeasure();
		sz.setVal(BigInteger.valueOf(28));
		// Normal now sets a run size of 28 half-points, and the SizedGrid table style below sets
		// 16.
		a.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Normal").getRPr().setSz(sz);
		a.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) Docs.xml(
				"<w:style w:type='table' w:styleId='SizedGrid'><w:name w:val='Sized Grid'/><w:rPr><w:sz w:val='16'/></w:rPr></w:style>"));
		// Two tables are added, the first styled with SizedGrid and the second with no tblPr, so
		// one table sets a size through its style and the other does not.
		for (String tblPr : new String[] { "<w:tblPr><w:tblStyle w:val='SizedGrid'/></w:tblPr>", "" }) {
			a.getMainDocumentPart().getContent().add(Docs.xml("<w:tbl>" + tblPr + "<w:tr><w:tc><w:p><w:r><w:t>cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
		}
		WordprocessingMLPackage out = Docs.merge(new BlockRange(a));
		List<Object> runs = new ArrayList<Object>();
		for (Object o : out.getMainDocumentPart().getContent()) {
			if (XmlUtils.unwrap(o) instanceof Tbl) {
				ClassFinder finder = new ClassFinder(R.class);
				new TraversalUtil(o, finder);
				// The first run of each table is collected, in body order: the SizedGrid table
				// first, then the plain one.
				runs.add(finder.results.get(0));
			}
		}
		// The styled table's run gets no explicit size, leaving 16 from SizedGrid in force. The
		// plain table's run receives Normal's 28 directly.
		assertNull(((R) runs.get(0)).getRPr().getSz());
		assertEquals(28, ((R) runs.get(1)).getRPr().getSz().getVal().intValue());
	}

	@Test
	void useEarlierGivesTheFirstDefinition() throws Exception {
		BlockRange b = new BlockRange(docB());
		// USE_EARLIER makes B's clashing styles resolve to A's definitions instead of being
		// renamed.
		b.setStyleHandler(BlockRange.StyleHandler.USE_EARLIER);
		WordprocessingMLPackage out = Docs.merge(new BlockRange(docA()), b);

		assertNull(out.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Heading1_BR2"));
		// Paragraph 2 is B's heading; it now points at A's Heading1 and so takes A's Georgia font.
		assertEquals("Heading1", Docs.pStyle(Docs.paragraphs(out).get(2)));
		assertEquals("Georgia", font(out, "Heading1"));
	}

	@Test
	void renamingFollowsBasedOnChain() throws Exception {
		// B's Heading1 is the same as A's, but it is based on B's different Normal
		WordprocessingMLPackage a = docA();
		// b starts as a copy of docA, so its Heading1 matches A's exactly; only b's Normal
		// differs.
		WordprocessingMLPackage b = docA();
		Docs.setFont(b, "Normal", "Arial");
		WordprocessingMLPackage out = Docs.merge(new BlockRange(a), new BlockRange(b));

		Style heading = out.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Heading1_BR2");
		// Heading1 is renamed anyway, because the style it is based on differs, and the renamed
		// copy points at Normal_BR2. Exactly one default paragraph style must remain after the
		// merge.
		assertEquals("Normal_BR2", heading.getBasedOn().getVal());
		assertEquals(1, out.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().stream()
				.filter(s -> Boolean.TRUE.equals(s.isDefault()) && "paragraph".equals(s.getType())).count());
	}

	@Test
	void docDefaultsAreFoldedIntoStyles() throws Exception {
		WordprocessingMLPackage a = Docs.doc(PageSizePaper.A4, "h", "text");
		DocDefaults.RPrDefault rPrDefault = new DocDefaults.RPrDefault();
		RPr rPr = new RPr();
		RFonts rFonts = new RFonts();
		rFonts.setAscii("Garamond");
		rPr.setRFonts(rFonts);
		HpsMeasure sz = new HpsMeasure();
		sz.setVal(BigInteger.valueOf(28));
		rPr.setSz(sz);
		rPrDefault.setRPr(rPr);
		// The source's document defaults now set a Garamond ascii font and a size of 28
		// half-points.
		a.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getDocDefaults().setRPrDefault(rPrDefault);

		WordprocessingMLPackage out = Docs.merge(new BlockRange(a));
		// By default the builder removes docDefaults and moves the default run properties into
		// Normal, so Normal shows Garamond and size 28.
		assertNull(out.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getDocDefaults());
		RPr normal = out.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Normal").getRPr();
		assertEquals("Garamond", normal.getRFonts().getAscii());
		assertEquals(28, normal.getSz().getVal().intValue());

		// Passing false to the constructor keeps the document defaults as they are.
		DocumentBuilderIncremental keeping = new DocumentBuilderIncremental(false);
		keeping.addBlockRange(new BlockRange(a), true);
		assertNotNull(keeping.finish().getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getDocDefaults());
	}

	/**
	 * MBassador calls handle for each Docx4jEvent published on the bus; the events are kept in
	 * arrival order for the assertions.
	 */
	public static class Listener {
		List<Docx4jEvent> events = new ArrayList<Docx4jEvent>();

		@Handler
		public void handle(Docx4jEvent event) {
			events.add(event);
		}
	}

	@Test
	void publishesEventsPerJobAndPerRange() throws Exception {
		MBassador<Docx4jEvent> bus = new MBassador<Docx4jEvent>();
		Listener listener = new Listener();
		bus.subscribe(listener);
		// The notifier is static, so it is reset in finally; otherwise later tests would keep
		// publishing to this bus.
		Docx4jEvent.setEventNotifier(bus);
		WordprocessingMLPackage a = docA();
		try {
			Docs.merge(new BlockRange(a), new BlockRange(docB()));
		} finally {
			Docx4jEvent.setEventNotifier(null);
		}
		List<Class<?>> kinds = new ArrayList<Class<?>>();
		List<Docx4jEvent> merging = new ArrayList<Docx4jEvent>();
		for (Docx4jEvent e : listener.events) {
			if (e.getJob() == WellKnownJobTypes.MERGE) {
				merging.add(e);
				kinds.add(e.getClass());
			}
		}
		// The expected nesting is: job start, A start, A finished, B start, B finished, job
		// finished. Only events of the MERGE job are counted.
		assertEquals(Arrays.asList(MergeDocxStartEvent.class, MergeDocxStartEvent.class, MergeDocxEventFinished.class,
				MergeDocxStartEvent.class, MergeDocxEventFinished.class, MergeDocxEventFinished.class), kinds);
		// The job-level start event names no package, while the first range's start event carries
		// the source package a.
		assertNull(merging.get(0).getPkgIdentifier());
		assertEquals(a, merging.get(1).getPkgIdentifier());
	}
}
