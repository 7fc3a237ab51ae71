/*
 * Supplies a WordprocessingML paragraph, parsed from a fixed XML string, whose nested IF, MOD and
 * PAGE fields decide from the current page number whether a page break appears.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;

public class OddPageEnforcer {

	// Paragraph with an IF field: when MOD(PAGE,2) is 0 it shows a space,
	// otherwise it inserts a page break
	private static final String openXML = "<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" >"
			+ "<w:r>"
			+ "<w:fldChar w:fldCharType=\"begin\"/>"
			+ "<w:instrText xml:space=\"preserve\"> IF </w:instrText>"
			+ "<w:fldChar w:fldCharType=\"begin\"/>"
			+ "<w:instrText xml:space=\"preserve\"> =MOD(</w:instrText>"
			+ "<w:fldChar w:fldCharType=\"begin\"/>"
			+ "<w:instrText xml:space=\"preserve\"> PAGE \\* Arabic </w:instrText>"
			+ "<w:fldChar w:fldCharType=\"separate\"/>"
			+ "<w:instrText>3</w:instrText>"
			+ "<w:fldChar w:fldCharType=\"end\"/>"
			+ "<w:instrText>,2)</w:instrText>"
			+ "<w:fldChar w:fldCharType=\"separate\"/>"
			+ "<w:instrText>1</w:instrText>"
			+ "<w:fldChar w:fldCharType=\"end\"/>"
			+ "<w:instrText xml:space=\"preserve\">= </w:instrText>"
			+ "<w:instrText>0</w:instrText>"
			+ "<w:instrText xml:space=\"preserve\"> \" \" \"</w:instrText>"
			+ "<w:br w:type=\"page\"/>"
			+ "<w:instrText xml:space=\"preserve\"> \" </w:instrText>"
			+ "<w:fldChar w:fldCharType=\"separate\"/>"
			+ "<w:t xml:space=\"preserve\"> </w:t>"
			+ "<w:fldChar w:fldCharType=\"end\"/>"
			+ "</w:r>"
			+ "</w:p>";

	/**
	 * Parsed once and cached; every later successful call returns this same P object.
	 */
	static P forceNextToBeOdd = null;

	public static P getParaWithOddPageFormula() {

		// If parsing throws JAXBException the cache stays null, so this call returns null and the
		// next one parses again.
		if (forceNextToBeOdd == null) {
			
            try {
				forceNextToBeOdd = (P) XmlUtils
				.unmarshalString( openXML);
			} catch (JAXBException e) {
			}

		}
		return forceNextToBeOdd;

	}

}
