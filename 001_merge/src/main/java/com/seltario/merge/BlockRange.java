package com.seltario.merge;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;

/**
 * A run of block-level elements (paragraphs, tables, content controls) of one package's body,
 * together with the options that say how DocumentBuilder appends it.
 */
public class BlockRange {

	/**
	 * What happens to the headers (or footers) of the range's sections.
	 */
	public enum HfBehaviour {
		/** keep the range's own */
		DEFAULT,
		/** give the range's sections an empty one */
		NONE,
		/** drop the range's references, so the previous section's continue */
		INHERIT;

		public String value() {
			return name();
		}
	}

	/**
	 * How a list definition of the range meets the list definitions already in the output; see
	 * NumUtils.identifyNumMappings.
	 */
	public enum NumberingHandler {
		/** reuse an earlier definition with the same nsid only where it is the same */
		USE_EARLIER_IFF_SAME,
		/** always add the list as a new one, under a new nsid */
		ADD_NEW_LIST,
		/** reuse an earlier definition with the same nsid, so its numbering continues */
		USE_EARLIER
	}

	/**
	 * How a style of the range meets a style with the same id already in the output.
	 */
	public enum StyleHandler {
		/** the earlier definition is kept, and the range's text takes its look */
		USE_EARLIER,
		/** a different definition is added under a new id, which the range's references follow */
		RENAME_RETAIN
	}

	public enum SectionBreakBefore {
		/** the range starts a new section, on a new page */
		NEXT_PAGE,
		/** the range joins the section before it */
		NONE
	}

	private WordprocessingMLPackage pkg;

	/**
	 * Index of the range's first element in the body, and the number of elements; a count of -1
	 * means the whole body, whatever it holds when the range is appended.
	 */
	final int sourceIndex;
	final int count;

	/**
	 * The range's number in its merge, from 1; set by DocumentBuilderIncremental.
	 */
	int docNumber;

	private SectionBreakBefore sectionBreakBefore = SectionBreakBefore.NEXT_PAGE;
	private StyleHandler styleHandler = StyleHandler.RENAME_RETAIN;
	private NumberingHandler numberingHandler = NumberingHandler.USE_EARLIER_IFF_SAME;
	private HfBehaviour headerBehaviour = HfBehaviour.DEFAULT;
	private HfBehaviour footerBehaviour = HfBehaviour.DEFAULT;

	/**
	 * The whole body of pkg.
	 */
	public BlockRange(WordprocessingMLPackage pkg) {
		this(pkg, 0, -1);
	}

	/**
	 * count block-level elements of pkg's body, from sourceIndex. An empty range (count 0) brings
	 * only the body's sectPr.
	 */
	public BlockRange(WordprocessingMLPackage pkg, int sourceIndex, int count) {
		this.pkg = pkg;
		this.sourceIndex = sourceIndex;
		this.count = count;
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return pkg;
	}

	/**
	 * The range's part of a body's content: of the underlying package's body, or of a copy of it.
	 */
	List<Object> select(List<Object> bodyContent) {
		if (count < 0) {
			return bodyContent.subList(sourceIndex, bodyContent.size());
		}
		return bodyContent.subList(sourceIndex, sourceIndex + count);
	}

	public SectionBreakBefore getSectionBreakBefore() {
		return sectionBreakBefore;
	}

	public void setSectionBreakBefore(SectionBreakBefore sectionBreakBefore) {
		this.sectionBreakBefore = sectionBreakBefore;
	}

	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}

	public void setNumberingHandler(NumberingHandler numberingHandler) {
		this.numberingHandler = numberingHandler;
	}

	public HfBehaviour getHeaderBehaviour() {
		return headerBehaviour;
	}

	public void setHeaderBehaviour(HfBehaviour headerBehaviour) {
		this.headerBehaviour = headerBehaviour;
	}

	public HfBehaviour getFooterBehaviour() {
		return footerBehaviour;
	}

	public void setFooterBehaviour(HfBehaviour footerBehaviour) {
		this.footerBehaviour = footerBehaviour;
	}

	/**
	 * The tag that encapsulate gives its content control; SourceMover finds it by this.
	 */
	public static final String ID_TAG_PREFIX = "BlockRangeID=";

	/**
	 * A block content control tagged with the id, holding content's items: deep copies when clone
	 * is set, the items themselves otherwise (the caller then clears its list).
	 */
	public static SdtBlock encapsulate(String id, List<Object> content, boolean clone) {

		SdtPr sdtPr = Context.getWmlObjectFactory().createSdtPr();
		Tag tag = Context.getWmlObjectFactory().createTag();
		tag.setVal(ID_TAG_PREFIX + id);
		sdtPr.setTag(tag);

		SdtBlock sdt = Context.getWmlObjectFactory().createSdtBlock();
		sdt.setSdtPr(sdtPr);
		SdtContentBlock sdtContent = Context.getWmlObjectFactory().createSdtContentBlock();
		sdt.setSdtContent(sdtContent);

		for (Object o : content) {
			sdtContent.getContent().add(clone ? XmlUtils.deepCopy(o) : o);
		}
		return sdt;
	}
}
