/*
 * Builds host packages whose body holds altChunks of whole saved WordprocessingML packages, one at
 * body level and one inside a table cell. It runs ProcessAltChunk, saves and reloads the result,
 * and checks what the reloaded body holds: the chunks' texts in document order, with no altChunk
 * or content-control block left behind. Further tests check that chunk styles don't come in
 * renamed, that continuous sections never sit in a cell, that a package without altChunks comes
 * back as the same object, and that DocumentBuilderIncremental with moved sources fills an earlier
 * placeholder.
 */
package com.seltario.merge.altchunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltario.merge.BlockRange;
import com.seltario.merge.DocumentBuilderIncremental;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.junit.jupiter.api.Test;

class ProcessAltChunkTest {

	/**
	 * Returns the saved bytes of a package with a Heading1 paragraph, a one-cell table and an end
	 * paragraph, giving the texts name, name cell, name end in that order.
	 */
	private static byte[] chunk(String name, String font) throws Exception {
		WordprocessingMLPackage chunk = WordprocessingMLPackage.createPackage(PageSizePaper.A5, true);
		chunk.getMainDocumentPart().addStyledParagraphOfText("Heading1", name);
		// The chunk's Heading1 gets a font of its own, so its style differs from the host's and
		// the test can see which one wins.
		chunk.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Heading1").getRPr().getRFonts().setAscii(font);
		chunk.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString(
				"<w:tbl xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:tr><w:tc><w:p><w:r><w:t>"
						+ name + " cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
		chunk.getMainDocumentPart().addParagraphOfText(name + " end");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		chunk.save(out);
		return out.toByteArray();
	}

	/** before, altChunk one, between, a table with altChunk two in its cell, after */
	private static WordprocessingMLPackage withAltChunks() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart mdp = pkg.getMainDocumentPart();
		mdp.addParagraphOfText("before");
		mdp.addAltChunk(AltChunkType.WordprocessingML, chunk("one", "Arial"));
		mdp.addParagraphOfText("between");
		Tbl tbl = (Tbl) XmlUtils.unmarshalString("<w:tbl xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:tr><w:tc/></w:tr></w:tbl>");
		mdp.getContent().add(tbl);
		// The cell may come wrapped in a JAXBElement, so it is unwrapped before use as the
		// altChunk's container.
		Tc tc = (Tc) XmlUtils.unwrap(((org.docx4j.wml.Tr) tbl.getContent().get(0)).getContent().get(0));
		mdp.addAltChunk(AltChunkType.WordprocessingML, chunk("two", "Georgia"), tc);
		mdp.addParagraphOfText("after");
		return pkg;
	}

	/**
	 * Joins every Text value, each followed by '|', then splits on '|'; split drops the empty
	 * tail, and a body with no text yields a single empty string.
	 */
	private static List<String> texts(WordprocessingMLPackage pkg) {
		StringBuilder sb = new StringBuilder();
		new TraversalUtil(pkg.getMainDocumentPart().getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof Text) {
					sb.append(((Text) o).getValue()).append('|');
				}
				return null;
			}
		});
		return Arrays.asList(sb.toString().split("\\|"));
	}

	private static int count(WordprocessingMLPackage pkg, Class<?> type) {
		ClassFinder finder = new ClassFinder(type);
		new TraversalUtil(pkg.getMainDocumentPart().getContent(), finder);
		return finder.results.size();
	}

	/**
	 * A save and load round trip, so the assertions see what was written rather than objects still
	 * held in memory.
	 */
	private static WordprocessingMLPackage reload(WordprocessingMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void altChunksBecomeContentWhereTheyStood() throws Exception {
		WordprocessingMLPackage out = reload(new ProcessAltChunk(withAltChunks()).process());

		// Nine texts, each chunk's three sitting exactly where its altChunk stood, including chunk
		// two inside the table cell.
		assertEquals(Arrays.asList("before", "one", "one cell", "one end", "between", "two", "two cell", "two end", "after"), texts(out));
		assertEquals(0, count(out, CTAltChunk.class));
		assertEquals(0, count(out, SdtBlock.class));
		// the chunks' styles give way to the document's own (USE_EARLIER)
		assertTrue(out.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().stream()
				.noneMatch(s -> s.getStyleId().contains("_BR")));
	}

	@Test
	void continuousSectionsStartNoNewPage() throws Exception {
		// withAltChunks, then a chunk with no section properties of its own and one with no content
		WordprocessingMLPackage bare = WordprocessingMLPackage.load(new ByteArrayInputStream(chunk("three", "Arial")));
		// Removing the body's section properties leaves this chunk with none of its own.
		bare.getMainDocumentPart().getJaxbElement().getBody().setSectPr(null);
		WordprocessingMLPackage pkg = withAltChunks();
		for (WordprocessingMLPackage extra : new WordprocessingMLPackage[] { bare, WordprocessingMLPackage.createPackage() }) {
			ByteArrayOutputStream extraBytes = new ByteArrayOutputStream();
			extra.save(extraBytes);
			// Both extras are appended after the "after" paragraph, the bare chunk first and then
			// the empty package.
			pkg.getMainDocumentPart().addAltChunk(AltChunkType.WordprocessingML, extraBytes.toByteArray());
		}
		ProcessAltChunk processor = new ProcessAltChunk(pkg);
		processor.setUseContinuousSections(true);
		WordprocessingMLPackage out = reload(processor.process());

		assertEquals(0, count(out, CTAltChunk.class));
		// withAltChunks gives 9 texts at indexes 0 to 8, so from index 9 on only the bare chunk's
		// three texts may follow; the empty package adds none.
		assertEquals(Arrays.asList("three", "three cell", "three end"), texts(out).subList(9, texts(out).size()));
		ClassFinder finder = new ClassFinder(P.class);
		new TraversalUtil(out.getMainDocumentPart().getContent(), finder);
		int sections = 0;
		for (Object o : finder.results) {
			// Every section break found in a paragraph must be continuous and must not sit in a
			// table cell.
			SectPr sectPr = ((P) o).getPPr() == null ? null : ((P) o).getPPr().getSectPr();
			if (sectPr != null) {
				sections++;
				assertEquals("continuous", sectPr.getType().getVal());
				assertFalse(((P) o).getParent() instanceof Tc, "a section break in a table cell");
			}
		}
		assertTrue(sections > 0);
		// The body's final section properties have to be continuous as well.
		assertEquals("continuous", out.getMainDocumentPart().getJaxbElement().getBody().getSectPr().getType().getVal());
	}

	@Test
	void packageWithoutAltChunksComesBackUnchanged() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		pkg.getMainDocumentPart().addParagraphOfText("plain");
		// assertSame requires the very input object back, not a copy.
		assertSame(pkg, new ProcessAltChunk(pkg).process());
	}

	@Test
	void movedSourceLandsInAnEarlierPlaceholder() throws Exception {
		WordprocessingMLPackage first = WordprocessingMLPackage.createPackage();
		first.getMainDocumentPart().addParagraphOfText("start");
		// An empty placeholder block tagged with id 7 sits between start and end.
		first.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString(
				"<w:sdt xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:sdtPr><w:tag w:val='BlockRangeIDREF=7'/></w:sdtPr><w:sdtContent/></w:sdt>"));
		first.getMainDocumentPart().addParagraphOfText("end");
		WordprocessingMLPackage second = WordprocessingMLPackage.createPackage();
		second.getMainDocumentPart().addParagraphOfText("moved");
		List<Object> body = second.getMainDocumentPart().getContent();
		// The whole body of the second package is wrapped as source 7 and becomes its only block.
		SdtBlock source = BlockRange.encapsulate("7", body, true);
		body.clear();
		body.add(source);

		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		builder.setMustMoveSources(true);
		builder.addBlockRange(new BlockRange(first), false);
		builder.addBlockRange(new BlockRange(second), true);
		WordprocessingMLPackage out = reload(builder.finish());

		// The moved text lands in place of the placeholder, between start and end, and neither the
		// placeholder nor the source wrapper remains.
		assertEquals(Arrays.asList("start", "moved", "end"), texts(out));
		assertEquals(0, count(out, SdtBlock.class));
	}
}
