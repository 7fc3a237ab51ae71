package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;

/**
 * Associates each altChunk that stands directly in the body (a section can only break there, not in
 * a table cell), in document order, with the sectPr that governs its section: the first
 * paragraph-level sectPr after it, else the body's last sectPr given at construction.
 */
public class SectPrAssociater extends TraversalUtil.CallbackImpl {

	private SectPr lastSectPr;

	private List<Association> associations = new ArrayList<Association>();

	/**
	 * Associations still waiting for the sectPr that follows them.
	 */
	private List<Association> pending = new ArrayList<Association>();

	public SectPrAssociater(SectPr lastSectPr) {
		this.lastSectPr = lastSectPr;
	}

	@Override
	public List<Object> apply(Object o) {
		if (o instanceof CTAltChunk && ((CTAltChunk) o).getParent() instanceof Body) {
			Association association = new Association((CTAltChunk) o);
			associations.add(association);
			pending.add(association);
		} else if (o instanceof P && ((P) o).getPPr() != null && ((P) o).getPPr().getSectPr() != null) {
			associatePending(((P) o).getPPr().getSectPr());
		}
		return null;
	}

	/**
	 * Each pending altChunk gets its own copy, of type continuous: the copy ends the section before
	 * the altChunk, and the section that then holds the altChunk starts on the same page.
	 */
	private void associatePending(SectPr sectPr) {
		for (Association association : pending) {
			SectPr copy = sectPr == null ? new SectPr() : XmlUtils.deepCopy(sectPr);
			SectPr.Type continuousType = new SectPr.Type();
			continuousType.setVal("continuous");
			copy.setType(continuousType);
			association.sectPr = copy;
		}
		pending.clear();
	}

	public List<Association> getAssociations() {
		associatePending(lastSectPr);
		return associations;
	}

	public static class Association {

		private CTAltChunk altChunk;
		private SectPr sectPr;

		Association(CTAltChunk altChunk) {
			this.altChunk = altChunk;
		}

		public CTAltChunk getAltChunk() {
			return altChunk;
		}

		public SectPr getSectPr() {
			return sectPr;
		}
	}
}
