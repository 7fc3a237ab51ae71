/*
 * Builds small packages in memory that carry an image, an external hyperlink, footnotes, a chart
 * with its own embedded data part, embedded fonts or an altChunk. It then merges them through
 * Docs.merge or DocumentBuilderIncremental and checks the output main document part. Every
 * reference in the merged body must resolve through the output's relationships to the right part,
 * under ids that no longer collide. The helpers png, addImage and doc make the inputs, and find
 * collects the merged body's objects of one type for the assertions.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.chart.CTChartSpace;
import org.docx4j.dml.chart.CTRelId;
import org.docx4j.dml.CTBlip;
import org.docx4j.finders.ClassFinder;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Fonts;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.junit.jupiter.api.Test;

class PartsTest {

	/**
	 * Only pixel (0,0) takes the colour, which is enough to make two colours encode to different
	 * bytes and so become two image parts, while one byte array used twice lets the merge reuse a
	 * single part.
	 */
	private static byte[] png(Color color) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The image part is created inside pkg, and the paragraph holding its inline drawing is
	 * appended to the end of the body, so in doc() it comes before the hyperlink and footnote
	 * paragraphs.
	 */
	private static void addImage(WordprocessingMLPackage pkg, byte[] png) throws Exception {
		BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(pkg, png);
		Drawing drawing = new Drawing();
		drawing.getAnchorOrInline().add(image.createImageInline("img", "img", 1, 2, false));
		R r = new R();
		r.getContent().add(drawing);
		P p = new P();
		p.getContent().add(r);
		pkg.getMainDocumentPart().getContent().add(p);
	}

	/** A paragraph with a hyperlink, then one with a footnote reference. */
	private static WordprocessingMLPackage doc(String name, byte[] png) throws Exception {
		// Each package is built the same way, so both inputs use the same note id 1 and their own
		// relationship ids, and the merge has to remap them.
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart mdp = pkg.getMainDocumentPart();
		addImage(pkg, png);
		// The relationship is added to the main part first so that its id exists when it is
		// spliced into the hyperlink XML below.
		Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		link.setTarget("https://example.com/" + name);
		// The External target mode is what the merged output is later checked for at the hyperlink
		// lookup.
		link.setTargetMode("External");
		mdp.getRelationshipsPart().addRelationship(link);
		mdp.getContent().add(Docs.xml("<w:p><w:hyperlink r:id='" + link.getId() + "'><w:r><w:t>" + name + " link</w:t></w:r></w:hyperlink></w:p>"));
		FootnotesPart footnotes = new FootnotesPart();
		// Ids -1 and 0 are the separator notes each document has; only id 1 is a real note,
		// referenced by the paragraph added below.
		footnotes.setJaxbElement((CTFootnotes) Docs.xml("<w:footnotes>"
				+ "<w:footnote w:type='separator' w:id='-1'><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
				+ "<w:footnote w:type='continuationSeparator' w:id='0'><w:p><w:r><w:continuationSeparator/></w:r></w:p></w:footnote>"
				+ "<w:footnote w:id='1'><w:p><w:r><w:t>" + name + " note</w:t></w:r></w:p></w:footnote></w:footnotes>"));
		mdp.addTargetPart(footnotes);
		mdp.getContent().add(Docs.xml("<w:p><w:r><w:t>" + name + " noted</w:t></w:r><w:r><w:footnoteReference w:id='1'/></w:r></w:p>"));
		return pkg;
	}

	/**
	 * Walks content with ClassFinder and returns every object of type in the order the walk meets
	 * it; the assertions rely on that order to see A's items before B's.
	 */
	private static List<Object> find(Object content, Class<?> type) {
		ClassFinder finder = new ClassFinder(type);
		new TraversalUtil(content, finder);
		return finder.results;
	}

	@Test
	void imagesLinksAndNotesComeAlong() throws Exception {
		// A is merged first, so its image, link and note are expected first throughout this test.
		WordprocessingMLPackage out = Docs.merge(new BlockRange(doc("A", png(Color.RED))), new BlockRange(doc("B", png(Color.BLUE))));
		MainDocumentPart mdp = out.getMainDocumentPart();

		List<String> imageParts = new ArrayList<String>();
		// Each blip's embed id is looked up in the output main part's relationships, so an id
		// carried over without remapping would fail to resolve or hit the wrong part.
		for (Object blip : find(mdp.getContent(), CTBlip.class)) {
			Part image = mdp.getRelationshipsPart().getPart(((CTBlip) blip).getEmbed());
			assertTrue(image instanceof BinaryPartAbstractImage);
			imageParts.add(image.getPartName().getName());
		}
		// Red and blue give different bytes, so the two images must stay two separate parts.
		assertEquals(2, imageParts.size());
		assertNotEquals(imageParts.get(0), imageParts.get(1));

		List<String> targets = new ArrayList<String>();
		for (Object link : find(mdp.getContent(), P.Hyperlink.class)) {
			Relationship rel = mdp.getRelationshipsPart().getRelationshipByID(((P.Hyperlink) link).getId());
			assertEquals("External", rel.getTargetMode());
			targets.add(rel.getTarget());
		}
		// Both targets survive with their names in merge order, showing each link id was rewritten
		// to its own relationship.
		assertEquals(Arrays.asList("https://example.com/A", "https://example.com/B"), targets);

		// each reference points at its own note, under a new id
		List<String> notes = new ArrayList<String>();
		List<BigInteger> ids = new ArrayList<BigInteger>();
		// Each top-level block is searched on its own, and every reference id is matched against
		// the whole merged footnote list to gather that note's text.
		for (Object o : mdp.getContent()) {
			for (Object ref : find(o, org.docx4j.wml.CTFtnEdnRef.class)) {
				BigInteger id = ((org.docx4j.wml.CTFtnEdnRef) ref).getId();
				ids.add(id);
				for (CTFtnEdn note : mdp.getFootnotesPart().getJaxbElement().getFootnote()) {
					if (note.getId().equals(id)) {
						notes.addAll(Docs.texts(note.getContent()));
					}
				}
			}
		}
		assertEquals(Arrays.asList("A note", "B note"), notes);
		assertNotEquals(ids.get(0), ids.get(1));
		// Four notes are the two separators kept once, plus A's note and B's note under a new id.
		assertEquals(4, mdp.getFootnotesPart().getJaxbElement().getFootnote().size());
	}

	@Test
	void sameImageInTwoDocumentsIsOnePart() throws Exception {
		byte[] png = png(Color.GREEN);
		// The same PNG bytes go into both documents.
		WordprocessingMLPackage out = Docs.merge(new BlockRange(doc("A", png)), new BlockRange(doc("B", png)));
		List<Object> blips = find(out.getMainDocumentPart().getContent(), CTBlip.class);
		// Equal embed ids show that identical image bytes end up behind one relationship and one
		// part.
		assertEquals(((CTBlip) blips.get(0)).getEmbed(), ((CTBlip) blips.get(1)).getEmbed());
	}

	@Test
	void notesPartComesFromTheFirstDocumentThatHasNotes() throws Exception {
		WordprocessingMLPackage plain = WordprocessingMLPackage.createPackage();
		plain.getMainDocumentPart().addParagraphOfText("plain");
		// The first input has no footnotes part at all, so the merged notes part must be taken
		// from B.
		WordprocessingMLPackage out = Docs.merge(new BlockRange(plain), new BlockRange(doc("B", png(Color.RED))));
		List<CTFtnEdn> notes = out.getMainDocumentPart().getFootnotesPart().getJaxbElement().getFootnote();
		assertEquals(3, notes.size()); // the separators, and B's note
		// Index 2 is B's note, just after the two separators at 0 and 1.
		assertEquals(Arrays.asList("B note"), Docs.texts(notes.get(2).getContent()));
	}

	/** A chart (named chart1.xml in each document) whose data is an embedded part of its own. */
	private static WordprocessingMLPackage chartDoc(String name) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		// Every chart document names its chart part alike, so the merge must rename one of the two
		// to keep both.
		Chart chart = new Chart(new PartName("/word/charts/chart1.xml"));
		Relationship chartRel = pkg.getMainDocumentPart().addTargetPart(chart);
		EmbeddedPackagePart data = new EmbeddedPackagePart(new PartName("/word/embeddings/data.xlsx"));
		data.setContentType(new org.docx4j.openpackaging.contenttype.ContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
		// The data bytes are the name in UTF-8, which lets the test tell later which document a
		// data part came from.
		data.setBinaryData(name.getBytes("UTF-8"));
		// The data relationship belongs to the chart, not to the main part, so carrying it over
		// needs the chart's own relationships to follow it.
		Relationship dataRel = chart.addTargetPart(data);
		chart.setJaxbElement((CTChartSpace) XmlUtils.unwrap(XmlUtils.unmarshalString("<c:chartSpace xmlns:c='http://schemas.openxmlformats.org/drawingml/2006/chart' "
				+ "xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'><c:chart><c:plotArea><c:layout/></c:plotArea></c:chart>"
				+ "<c:externalData r:id='" + dataRel.getId() + "'/></c:chartSpace>")));
		// The c:chart element in the inline drawing points at the chart through chartRel's id.
		pkg.getMainDocumentPart().getContent().add(Docs.xml("<w:p><w:r><w:drawing><wp:inline xmlns:wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing'>"
				+ "<wp:extent cx='100' cy='100'/><wp:docPr id='1' name='c'/><a:graphic xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'>"
				+ "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/chart'><c:chart xmlns:c='http://schemas.openxmlformats.org/drawingml/2006/chart' r:id='"
				+ chartRel.getId() + "'/></a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>"));
		return pkg;
	}

	@Test
	void chartsComeWithTheirOwnParts() throws Exception {
		WordprocessingMLPackage out = Docs.merge(new BlockRange(chartDoc("first")), new BlockRange(chartDoc("second")));
		MainDocumentPart mdp = out.getMainDocumentPart();

		List<String> data = new ArrayList<String>();
		// Each c:chart reference in the merged body resolves to a Chart, whose externalData id
		// then resolves through that chart's own relationships to the embedded data.
		for (Object ref : find(mdp.getContent(), CTRelId.class)) {
			Chart chart = (Chart) mdp.getRelationshipsPart().getPart(((CTRelId) ref).getId());
			String dataId = chart.getJaxbElement().getExternalData().getId();
			data.add(new String(((EmbeddedPackagePart) chart.getRelationshipsPart().getPart(dataId)).getBytes(), "UTF-8"));
		}
		assertEquals(Arrays.asList("first", "second"), data);
	}

	@Test
	void embeddedFontsComeAlong() throws Exception {
		// two embedded fonts, of which the table's only font uses the second
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		pkg.getMainDocumentPart().addParagraphOfText("text");
		FontTablePart fontTable = new FontTablePart();
		// The font table hangs off the main part, and the font parts hang off the font table.
		pkg.getMainDocumentPart().addTargetPart(fontTable);
		List<String> relIds = new ArrayList<String>();
		// Two font parts are added, but only the second one is referenced from the table built
		// below.
		for (String name : new String[] { "unused", "used" }) {
			ObfuscatedFontPart font = new ObfuscatedFontPart(new PartName("/word/fonts/" + name + ".odttf"));
			font.setBinaryData(name.getBytes("UTF-8"));
			relIds.add(fontTable.addTargetPart(font).getId());
		}
		fontTable.setJaxbElement((Fonts) Docs.xml("<w:fonts><w:font w:name='Embedded'><w:embedRegular r:id='" + relIds.get(1)
				+ "' w:fontKey='{00000000-0000-0000-0000-000000000000}'/></w:font></w:fonts>"));

		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		// The output's font table is checked through its embedRegular id, which has to lead to the
		// bytes of the used font.
		builder.addBlockRange(new BlockRange(pkg), true);
		FontTablePart out = builder.finish().getMainDocumentPart().getFontTablePart();
		String id = out.getJaxbElement().getFont().get(0).getEmbedRegular().getId();
		assertEquals("used", new String(((ObfuscatedFontPart) out.getRelationshipsPart().getPart(id)).getBytes(), "UTF-8"));
		// The source package's font table still holds its original relationship id after the
		// build.
		assertEquals(relIds.get(1), fontTable.getJaxbElement().getFont().get(0).getEmbedRegular().getId());
	}

	@Test
	void altChunkPartIsKeptAndMapped() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		pkg.getMainDocumentPart().addParagraphOfText("first");
		pkg.getMainDocumentPart().addAltChunk(AltChunkType.Html, "<html><body><p>chunk</p></body></html>".getBytes("UTF-8"));
		// The altChunk's relationship id in the source, before any remapping.
		String oldId = ((CTAltChunk) find(pkg.getMainDocumentPart().getContent(), CTAltChunk.class).get(0)).getId();

		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		// Another package's range comes first, so the altChunk arrives in a builder that already
		// holds content and its id can clash.
		builder.addBlockRange(new BlockRange(Docs.doc(org.docx4j.model.structure.PageSizePaper.A4, "h")), false);
		builder.addBlockRange(new BlockRange(pkg), true);
		MainDocumentPart mdp = builder.finish().getMainDocumentPart();

		String newId = ((CTAltChunk) find(mdp.getContent(), CTAltChunk.class).get(0)).getId();
		assertTrue(mdp.getRelationshipsPart().getPart(newId) instanceof AlternativeFormatInputPart);
		// The builder's mapping goes from the new id in the output back to the id the source used.
		assertEquals(oldId, builder.getAltChunkRelIdMapping().get(newId));
	}
}
