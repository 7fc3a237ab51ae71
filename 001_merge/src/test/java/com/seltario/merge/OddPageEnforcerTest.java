/*
 * Marshals the paragraph OddPageEnforcer hands out and checks that its XML holds a MOD formula
 * over the PAGE field and a page-type break, and that a second call returns the very same object.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;
import org.junit.jupiter.api.Test;

class OddPageEnforcerTest {

	@Test
	void paragraphBreaksThePageWhenThePageNumberIsOdd() {
		P p = OddPageEnforcer.getParaWithOddPageFormula();
		String xml = XmlUtils.marshaltoString(p, true, false);
		assertTrue(xml.contains("=MOD(") && xml.contains("PAGE") && xml.contains("w:type=\"page\""), xml);
		assertSame(p, OddPageEnforcer.getParaWithOddPageFormula());
	}
}
