/*
 * Tests how numbering definitions are merged under each NumberingHandler. listDoc builds a package
 * with two abstract lists, a decimal one (nsid 00A1B2C3, with the given level text) and a bullet
 * one, plus nums 1 and 2 that point at them. A ListPara style uses num 1, and three paragraphs use
 * nums 1, 1 and 2. merge always pairs a '%1.' document with a second one whose level text is
 * chosen by the test, so the two decimal lists are either identical or differ while sharing one
 * nsid. numId and nsid read back which num and which abstract list a merged paragraph uses.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.List;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Style;
import org.junit.jupiter.api.Test;

class NumberingTest {

	/**
	 * The first %s fills numFmt and the second fills lvlText, for example 'decimal' and '%1.'.
	 */
	private static final String LVL = "<w:lvl w:ilvl='0'><w:start w:val='1'/><w:numFmt w:val='%s'/><w:lvlText w:val='%s'/></w:lvl>";

	/**
	 * A decimal list (nsid 00A1B2C3, lvlText given) and a bullet list, in paragraphs and in a
	 * paragraph style ListPara; the first level of the decimal list is linked to that style.
	 */
	static WordprocessingMLPackage listDoc(String lvlText) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
		ndp.setJaxbElement((Numbering) Docs.xml("<w:numbering>"
				+ "<w:abstractNum w:abstractNumId='0'><w:nsid w:val='00A1B2C3'/>"
				+ String.format(LVL, "decimal", lvlText).replace("</w:lvl>", "<w:pStyle w:val='ListPara'/></w:lvl>") + "</w:abstractNum>"
				+ "<w:abstractNum w:abstractNumId='1'><w:nsid w:val='00D4E5F6'/>" + String.format(LVL, "bullet", "o") + "</w:abstractNum>"
				+ "<w:num w:numId='1'><w:abstractNumId w:val='0'/></w:num><w:num w:numId='2'><w:abstractNumId w:val='1'/></w:num>"
				+ "</w:numbering>"));
		pkg.getMainDocumentPart().addTargetPart(ndp);
		pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) Docs.xml(
				"<w:style w:type='paragraph' w:styleId='ListPara'><w:name w:val='List Para'/><w:pPr><w:numPr><w:numId w:val='1'/></w:numPr></w:pPr></w:style>"));
		// Paragraphs 0 and 1 use the decimal list and paragraph 2 the bullet list, so merged
		// paragraphs 3 to 5 mirror them.
		for (String numId : new String[] { "1", "1", "2" }) {
			pkg.getMainDocumentPart().getContent().add(Docs.xml("<w:p><w:pPr><w:numPr><w:ilvl w:val='0'/><w:numId w:val='" + numId
					+ "'/></w:numPr></w:pPr><w:r><w:t>item</w:t></w:r></w:p>"));
		}
		return pkg;
	}

	private static Numbering numbering(WordprocessingMLPackage pkg) {
		return pkg.getMainDocumentPart().getNumberingDefinitionsPart().getJaxbElement();
	}

	private static BigInteger numId(WordprocessingMLPackage pkg, int paragraph) {
		return Docs.paragraphs(pkg).get(paragraph).getPPr().getNumPr().getNumId().getVal();
	}

	/**
	 * Follows num to abstractNum to nsid, and returns null when the num or its abstract list is
	 * not found.
	 */
	private static String nsid(WordprocessingMLPackage out, BigInteger numId) {
		for (Numbering.Num num : numbering(out).getNum()) {
			if (num.getNumId().equals(numId)) {
				for (Numbering.AbstractNum an : numbering(out).getAbstractNum()) {
					if (an.getAbstractNumId().equals(num.getAbstractNumId().getVal())) {
						return an.getNsid().getVal();
					}
				}
			}
		}
		return null;
	}

	private static WordprocessingMLPackage merge(String secondLvlText, BlockRange.NumberingHandler handler) throws Exception {
		BlockRange second = new BlockRange(listDoc(secondLvlText));
		second.setNumberingHandler(handler);
		return Docs.merge(new BlockRange(listDoc("%1.")), second);
	}

	@Test
	void identicalListsBecomeOne() throws Exception {
		WordprocessingMLPackage out = merge("%1.", BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME);
		// The second document's two lists match the first's, so no abstract list or num is added.
		assertEquals(2, numbering(out).getAbstractNum().size());
		assertEquals(2, numbering(out).getNum().size());
		// paragraphs 0-2 are the first document's, 3-5 the second's
		assertEquals(numId(out, 0), numId(out, 3));
		assertEquals(numId(out, 2), numId(out, 5));
		assertNotEquals(numId(out, 0), numId(out, 2));

		// the same lists under each other's abstractNumIds are the same lists too
		WordprocessingMLPackage swapped = listDoc("%1.");
		for (int i = 0; i < 2; i++) {
			// With i = 0 the first abstract list gets id 1 and num 1 points at 1, and with i = 1
			// the second gets id 0 and num 2 points at 0; the content is unchanged, only the ids
			// are swapped.
			numbering(swapped).getAbstractNum().get(i).setAbstractNumId(BigInteger.valueOf(1 - i));
			numbering(swapped).getNum().get(i).getAbstractNumId().setVal(BigInteger.valueOf(1 - i));
		}
		out = Docs.merge(new BlockRange(listDoc("%1.")), new BlockRange(swapped));
		assertEquals(2, numbering(out).getAbstractNum().size());
		// The lists still count as the same, so they are matched by content, not by abstractNumId.
		assertEquals(numId(out, 0), numId(out, 3));
	}

	@Test
	void differentListWithTheSameNsidStaysApartUnlessUseEarlier() throws Exception {
		WordprocessingMLPackage apart = merge("%1)", BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME);
		// The level text '%1)' differs from '%1.' under the same nsid, so USE_EARLIER_IFF_SAME
		// must give the second list a different nsid.
		assertNotEquals(nsid(apart, numId(apart, 0)), nsid(apart, numId(apart, 3)));

		WordprocessingMLPackage continued = merge("%1)", BlockRange.NumberingHandler.USE_EARLIER);
		// USE_EARLIER joins the differing list to the first one anyway, and adds no abstract list.
		assertEquals(numId(continued, 0), numId(continued, 3));
		assertEquals(2, numbering(continued).getAbstractNum().size());
	}

	@Test
	void addNewListRestartsUnderANewNsid() throws Exception {
		WordprocessingMLPackage out = merge("%1.", BlockRange.NumberingHandler.ADD_NEW_LIST);
		// ADD_NEW_LIST adds both of the second document's abstract lists even though they are
		// identical, giving 2 + 2 = 4.
		assertEquals(4, numbering(out).getAbstractNum().size());
		assertNotEquals(numId(out, 0), numId(out, 3));
		assertNotEquals(nsid(out, numId(out, 0)), nsid(out, numId(out, 3)));
		assertTrue(nsid(out, numId(out, 3)).matches("[0-9A-Fa-f]{8}"), nsid(out, numId(out, 3)));

		// the second document's list style now differs, so it is renamed, keeps its new list,
		// and the list level follows the new name
		Style renamed = out.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("ListPara_BR2");
		// ListPara_BR2 keeps the second range's new num, while the first document's ListPara keeps
		// num 1.
		assertEquals(numId(out, 3), renamed.getPPr().getNumPr().getNumId().getVal());
		assertEquals(numId(out, 0), out.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("ListPara").getPPr().getNumPr().getNumId().getVal());
		List<Numbering.AbstractNum> abstractNums = numbering(out).getAbstractNum();
		// Some abstract list must have its level 0 linked to ListPara_BR2, so the level-to-style
		// link was renamed along with the style.
		assertTrue(abstractNums.stream().anyMatch(an -> an.getLvl().get(0).getPStyle() != null
				&& "ListPara_BR2".equals(an.getLvl().get(0).getPStyle().getVal())));
	}

	@Test
	void pictureBulletBringsItsImage() throws Exception {
		WordprocessingMLPackage pkg = listDoc("%1.");
		NumberingDefinitionsPart ndp = pkg.getMainDocumentPart().getNumberingDefinitionsPart();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// A 4 by 4 PNG is added as an image part targeted from the numbering part, and the
		// returned relationship id is what the bullet's imagedata refers to.
		BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(pkg, ndp, png.toByteArray());
		String relId = image.getSourceRelationships().get(0).getId();
		ndp.getJaxbElement().getNumPicBullet().add((Numbering.NumPicBullet) Docs.xml("<w:numPicBullet w:numPicBulletId='0'><w:pict>"
				+ "<v:shape xmlns:v='urn:schemas-microsoft-com:vml' style='width:9pt;height:9pt'><v:imagedata r:id='" + relId + "'/></v:shape>"
				+ "</w:pict></w:numPicBullet>"));
		Lvl.LvlPicBulletId picBulletId = new Lvl.LvlPicBulletId();
		picBulletId.setVal(BigInteger.ZERO);
		// Level 0 of the second abstract list, the bullet list, now uses picture bullet 0.
		ndp.getJaxbElement().getAbstractNum().get(1).getLvl().get(0).setLvlPicBulletId(picBulletId);

		WordprocessingMLPackage out = Docs.merge(new BlockRange(pkg));
		Numbering.NumPicBullet bullet = numbering(out).getNumPicBullet().get(0);
		CTShape shape = (CTShape) org.docx4j.XmlUtils.unwrap(bullet.getPict().getAnyAndAny().get(0));
		// The imagedata's r:id must resolve through the merged numbering part's relationships to
		// an image part.
		CTImageData imageData = (CTImageData) org.docx4j.XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0));
		assertTrue(out.getMainDocumentPart().getNumberingDefinitionsPart().getRelationshipsPart()
				.getPart(imageData.getId()) instanceof BinaryPartAbstractImage);
		// The level must point at the id the merged picture bullet actually has.
		assertEquals(bullet.getNumPicBulletId(), numbering(out).getAbstractNum().get(1).getLvl().get(0).getLvlPicBulletId().getVal());
	}
}
