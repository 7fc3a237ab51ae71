package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.Document;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.STFtnEdn;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.HfBehaviour;

/**
 * The merge engine: builds one package (newDoc) from block ranges of others. Each range is
 * appended as deep copies of its content, with what that content needs (styles, lists, fonts,
 * images and other parts, notes, headers and footers, custom XML) carried along.
 */
public class DocumentBuilder {

	protected static Logger log = LoggerFactory.getLogger(DocumentBuilder.class);

	private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	protected WordprocessingMLPackage newDoc;

	/**
	 * When set, the output has no docDefaults: StyleAugment folds each source's own into its
	 * styles.
	 */
	protected boolean mustRemoveDocDefaults;

	protected FontHandler fontHandler;
	protected CustomXmlPartHandler customXmlPartHandler;
	protected JobIdentifier jobIdentifier = WellKnownJobTypes.MERGE;

	/**
	 * When set, finish moves encapsulated sources into their placeholders (see SourceMover).
	 */
	protected boolean mustMoveSources = false;

	public void setMustMoveSources(boolean mustMoveSources) {
		this.mustMoveSources = mustMoveSources;
	}

	/**
	 * The answers the CustomXmlPartHandler is made with.
	 */
	protected Map<QName, CustomXmlPart> answerDomDocs;

	public void setOpenDoPEAnswers(Map<QName, CustomXmlPart> answerDomDocs) {
		this.answerDomDocs = answerDomDocs;
	}

	public CustomXmlPartHandler getCustomXmlPartHandler() {
		return customXmlPartHandler;
	}

	// State that spans the ranges of one merge
	private SdtHandler sdtHandler = new SdtHandler();
	private ParaIdHandler paraIdHandler = new ParaIdHandler();
	private NumUtils numUtils = new NumUtils();
	private NumberingDefinitionsPart numberingPart;
	private Set<Style> earlierTableStyleDefs = new HashSet<Style>();
	private Map<String, HeaderPart> headers = new HashMap<String, HeaderPart>();
	private Map<String, FooterPart> footers = new HashMap<String, FooterPart>();
	private HeaderFooterUtils headerFooterUtils = new HeaderFooterUtils(headers, footers);

	/**
	 * For each altChunk part copied: its relId in the output to its relId in its source.
	 */
	private Map<String, String> altChunkRelIdMapping = new HashMap<String, String>();

	public Map<String, String> getAltChunkRelIdMapping() {
		return altChunkRelIdMapping;
	}

	/**
	 * An empty package: a main document part with an empty body.
	 */
	protected WordprocessingMLPackage createPackage() throws InvalidFormatException {
		WordprocessingMLPackage pkg = new WordprocessingMLPackage();
		MainDocumentPart mdp = new MainDocumentPart();
		Document document = Context.getWmlObjectFactory().createDocument();
		document.setBody(Context.getWmlObjectFactory().createBody());
		mdp.setJaxbElement(document);
		pkg.addTargetPart(mdp);
		return pkg;
	}

	/**
	 * Gives newDoc copies of the first package's styles part (its styles themselves come with each
	 * range), settings and theme, its font table, and an empty numbering part that NumUtils fills.
	 */
	protected void copyStartingParts(WordprocessingMLPackage first) throws InvalidFormatException {
		MainDocumentPart from = first.getMainDocumentPart();
		MainDocumentPart to = newDoc.getMainDocumentPart();

		StyleDefinitionsPart stylesPart = (StyleDefinitionsPart) CopyGeneric.cloneJaxbXmlPart(from.getStyleDefinitionsPart());
		stylesPart.getJaxbElement().getStyle().clear();
		if (mustRemoveDocDefaults) {
			stylesPart.getJaxbElement().setDocDefaults(null);
		}
		to.addTargetPart(stylesPart);

		for (JaxbXmlPart<?> part : new JaxbXmlPart<?>[] { from.getDocumentSettingsPart(), from.getThemePart() }) {
			if (part != null) {
				CopyGeneric copier = new CopyGeneric();
				copier.nameAndAttachPart(CopyGeneric.cloneJaxbXmlPart(part), newDoc, to);
				copier.copyDescendants(part, newDoc);
			}
		}

		if (from.getFontTablePart() != null) {
			fontHandler.init(from.getFontTablePart());
		}

		numberingPart = new NumberingDefinitionsPart();
		numberingPart.setJaxbElement(Context.getWmlObjectFactory().createNumbering());
		to.addTargetPart(numberingPart);
		numUtils.setGlobal(numberingPart.getJaxbElement());
	}

	/**
	 * Appends copies of the range's content to newDoc's body. The range's sectPr becomes the
	 * pending one (newDoc's body sectPr) when the range starts a section, is the last, or is the
	 * first; otherwise the range joins the pending section.
	 */
	protected void appendDocument(BlockRange range, boolean lastDocument) throws InvalidFormatException {
		try {
			append(range, lastDocument);
		} catch (InvalidFormatException e) {
			throw e;
		} catch (Docx4JException e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
	}

	private void append(BlockRange range, boolean lastDocument) throws Docx4JException {

		WordprocessingMLPackage pkg = range.getUnderlyingPkg();
		MainDocumentPart srcMdp = pkg.getMainDocumentPart();
		MainDocumentPart mdp = newDoc.getMainDocumentPart();
		Body body = mdp.getJaxbElement().getBody();

		Body srcBody = XmlUtils.deepCopy(srcMdp.getJaxbElement().getBody());
		List<Object> content = new ArrayList<Object>(range.select(srcBody.getContent()));
		boolean newSection = range.getSectionBreakBefore() == BlockRange.SectionBreakBefore.NEXT_PAGE;
		SectPr sectPr = (newSection || lastDocument || body.getSectPr() == null) ? srcBody.getSectPr() : null;
		List<Object> blocks = new ArrayList<Object>(content);
		if (sectPr != null) {
			blocks.add(sectPr);
		}

		// Styles
		Styles styles = XmlUtils.deepCopy(srcMdp.getStyleDefinitionsPart().getJaxbElement());
		if (mustRemoveDocDefaults) {
			new StyleAugment(pkg).augment(styles);
		}
		// StyleRenamer makes the default paragraph style explicit, so it needs one
		Style defaultParagraphStyle = srcMdp.getStyleDefinitionsPart().getDefaultParagraphStyle();
		if (range.getStyleHandler() == BlockRange.StyleHandler.RENAME_RETAIN && defaultParagraphStyle != null) {
			TableStyleRespector.StyleRenamer renamer = new TableStyleRespector.StyleRenamer();
			renamer.setIncomingStyles(styles);
			renamer.setOutgoingStyles(styles);
			renamer.defaultParagraphStyle = defaultParagraphStyle.getStyleId();
			renamer.docNumber = range.docNumber;
			renamer.setEarlierStyleDefs(earlierTableStyleDefs);
			new TraversalUtil(content, renamer);
		}

		// Numbering: before the styles are merged, so their numIds are renumbered too
		Numbering numbering = null;
		if (srcMdp.getNumberingDefinitionsPart() != null) {
			numbering = XmlUtils.deepCopy(srcMdp.getNumberingDefinitionsPart().getJaxbElement());
			List<Numbering.NumPicBullet> picBullets = numberingPart.getJaxbElement().getNumPicBullet();
			int earlierPicBullets = picBullets.size();
			NumUtils.Renumberer renumberer = new NumUtils.Renumberer();
			renumberer.numMapping = numUtils.identifyNumMappings(numbering, pkg, range.getNumberingHandler());
			new TraversalUtil(content, renumberer);
			numUtils.renumberInStyles(styles, renumberer.numMapping);
			NumberingPictureBulletHandler.copyPictures(pkg,
					new ArrayList<Numbering.NumPicBullet>(picBullets.subList(earlierPicBullets, picBullets.size())),
					newDoc, numberingPart);
		}

		Map<String, String> styleMapping = mergeStyles(styles, range);
		if (numbering != null && !styleMapping.isEmpty()) {
			numUtils.renameStylesInNumberingPart(numbering, styleMapping);
		}

		// Fonts
		if (srcMdp.getFontTablePart() != null && fontHandler.targetFontTable != null) {
			fontHandler.mergeFontTables(srcMdp.getFontTablePart());
		}

		// Parts the content points at
		copyPartContent(content, srcMdp, mdp, styleMapping);

		// Footnotes and endnotes
		FootnoteEndnoteRefFinder noteFinder = new FootnoteEndnoteRefFinder();
		noteFinder.walkJAXBElements(content);
		copyNotes(noteFinder.footnoteRefs, srcMdp.getFootnotesPart(), true, styleMapping);
		copyNotes(noteFinder.endnoteRefs, srcMdp.getEndNotesPart(), false, styleMapping);

		// Headers and footers: those the range keeps are copied, then its behaviours are applied
		HeaderFooterReferenceFinder hfFinder = new HeaderFooterReferenceFinder();
		hfFinder.walkJAXBElements(blocks);
		List<CTRel> refs = new ArrayList<CTRel>(hfFinder.headers);
		refs.addAll(hfFinder.footers);
		Map<Part, Part> copiedHeaderFooters = new HashMap<Part, Part>();
		for (CTRel ref : refs) {
			boolean isHeader = ref instanceof HeaderReference;
			HfBehaviour behaviour = isHeader ? range.getHeaderBehaviour() : range.getFooterBehaviour();
			if (behaviour != null && behaviour != HfBehaviour.DEFAULT) {
				continue; // cleared below
			}
			Part srcPart = srcMdp.getRelationshipsPart().getPart(ref.getId());
			Part copy = copiedHeaderFooters.get(srcPart);
			if (copy == null) {
				copy = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart<?>) srcPart);
				PartUtils.setPartName(copy, PartUtils.getNewPartName(isHeader ? "/word/header" : "/word/footer", ".xml",
						mdp.getRelationshipsPart()));
				mdp.addTargetPart(copy);
				copyPartContent(((JaxbXmlPart<?>) copy).getJaxbElement(), srcPart, copy, styleMapping);
				copiedHeaderFooters.put(srcPart, copy);
			}
			ref.setId(RelUtils.getRel(mdp.getRelationshipsPart(), copy.getPartName()).getId());
			if (isHeader) {
				headers.put(ref.getId(), (HeaderPart) copy);
			} else {
				footers.put(ref.getId(), (FooterPart) copy);
			}
		}
		for (SectPr s : sectPrs(content, sectPr)) {
			headerFooterUtils.clearHeader(range.getHeaderBehaviour(), newDoc, s);
			headerFooterUtils.clearFooter(range.getFooterBehaviour(), newDoc, s);
		}

		// Content controls and paragraph ids
		List<SdtPr> sdtPrList = new ArrayList<SdtPr>();
		sdtHandler.handleSdt(sdtPrList, content);
		customXmlPartHandler.copyCustomXml(range, sdtPrList);
		paraIdHandler.fixDuplicateIds(content);

		// Sections: a break before the range closes the pending section, in the last paragraph
		if (newSection && body.getSectPr() != null) {
			List<Object> bodyContent = body.getContent();
			Object last = bodyContent.isEmpty() ? null : XmlUtils.unwrap(bodyContent.get(bodyContent.size() - 1));
			P p;
			if (last instanceof P && (((P) last).getPPr() == null || ((P) last).getPPr().getSectPr() == null)) {
				p = (P) last;
			} else {
				p = Context.getWmlObjectFactory().createP();
				bodyContent.add(p);
			}
			if (p.getPPr() == null) {
				p.setPPr(Context.getWmlObjectFactory().createPPr());
			}
			p.getPPr().setSectPr(body.getSectPr());
			body.setSectPr(null);
		}
		if (sectPr != null) {
			if (newSection) {
				SectPr.Type nextPage = new SectPr.Type();
				nextPage.setVal("nextPage");
				sectPr.setType(nextPage);
			}
			body.setSectPr(sectPr);
		}

		body.getContent().addAll(content);
	}

	/**
	 * Merges the range's styles into newDoc's, per its StyleHandler, and returns the renamed ids.
	 * With RENAME_RETAIN a style is renamed when it differs from the earlier one of its id, or when
	 * a style it is based on is renamed.
	 */
	private Map<String, String> mergeStyles(Styles incoming, BlockRange range) {

		List<Style> outStyles = newDoc.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle();
		Map<String, Style> earlier = new HashMap<String, Style>();
		for (Style s : outStyles) {
			earlier.put(s.getStyleId(), s);
		}

		Map<String, String> mapping = new HashMap<String, String>();
		boolean more = range.getStyleHandler() == BlockRange.StyleHandler.RENAME_RETAIN;
		while (more) {
			more = false;
			for (Style s : incoming.getStyle()) {
				String id = s.getStyleId();
				if (earlier.containsKey(id) && !mapping.containsKey(id)
						&& (!StyleUtil.areEqual(earlier.get(id), s, false)
								|| (s.getBasedOn() != null && mapping.containsKey(s.getBasedOn().getVal())))) {
					mapping.put(id, id + "_BR" + range.docNumber);
					more = true;
				}
			}
		}

		for (Style s : incoming.getStyle()) {
			String id = s.getStyleId();
			if (earlier.containsKey(id) && !mapping.containsKey(id)) {
				continue; // the earlier definition stands
			}
			if (mapping.containsKey(id)) {
				s.setStyleId(mapping.get(id));
				s.setDefault(null);
				if (s.getName() != null) {
					s.getName().setVal(s.getName().getVal() + "_BR" + range.docNumber);
				}
			}
			if (s.getBasedOn() != null && mapping.containsKey(s.getBasedOn().getVal())) {
				s.getBasedOn().setVal(mapping.get(s.getBasedOn().getVal()));
			}
			if (s.getNext() != null && mapping.containsKey(s.getNext().getVal())) {
				s.getNext().setVal(mapping.get(s.getNext().getVal()));
			}
			if (s.getLink() != null && mapping.containsKey(s.getLink().getVal())) {
				s.getLink().setVal(mapping.get(s.getLink().getVal()));
			}
			outStyles.add(s);
		}
		return mapping;
	}

	/**
	 * The sectPrs of the range's paragraphs, and the range's own where it is kept.
	 */
	private List<SectPr> sectPrs(List<Object> content, SectPr sectPr) {
		final List<SectPr> result = new ArrayList<SectPr>();
		new TraversalUtil(content, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof P && ((P) o).getPPr() != null && ((P) o).getPPr().getSectPr() != null) {
					result.add(((P) o).getPPr().getSectPr());
				}
				return null;
			}
		});
		if (sectPr != null) {
			result.add(sectPr);
		}
		return result;
	}

	/**
	 * Copies each footnote (or endnote) referenced into newDoc's notes part, made from the
	 * source's, with its separator notes, when newDoc has none. Each copy gets a new id, and its
	 * reference follows.
	 */
	private void copyNotes(Map<BigInteger, CTFtnEdnRef> refs, JaxbXmlPart<?> srcPart, boolean footnotes,
			Map<String, String> styleMapping) throws Docx4JException {

		if (refs.isEmpty() || srcPart == null) {
			return;
		}
		MainDocumentPart mdp = newDoc.getMainDocumentPart();
		JaxbXmlPart<?> outPart = footnotes ? mdp.getFootnotesPart() : mdp.getEndNotesPart();
		if (outPart == null) {
			outPart = CopyGeneric.cloneJaxbXmlPart(srcPart);
			notes(outPart).removeIf(note -> note.getType() == null || note.getType() == STFtnEdn.NORMAL);
			mdp.addTargetPart(outPart);
		}
		List<CTFtnEdn> outNotes = notes(outPart);
		BigInteger id = BigInteger.ZERO;
		for (CTFtnEdn outNote : outNotes) {
			id = id.max(outNote.getId().add(BigInteger.ONE));
		}
		for (CTFtnEdnRef ref : refs.values()) {
			for (CTFtnEdn note : notes(srcPart)) {
				if (note.getId().equals(ref.getId())) {
					CTFtnEdn copy = XmlUtils.deepCopy(note);
					copy.setId(id);
					ref.setId(id);
					id = id.add(BigInteger.ONE);
					copyPartContent(copy.getContent(), srcPart, outPart, styleMapping);
					outNotes.add(copy);
					break;
				}
			}
		}
	}

	private static List<CTFtnEdn> notes(JaxbXmlPart<?> part) {
		Object notes = part.getJaxbElement();
		return notes instanceof CTFootnotes ? ((CTFootnotes) notes).getFootnote() : ((CTEndnotes) notes).getEndnote();
	}

	/**
	 * In the copied objects, renames style ids per styleMapping, and rewrites each relationship id
	 * (r:id, r:embed, r:link and the like) from source's relationships to target's: an external
	 * target gets a relationship of its own, an image goes through ImageCopier, any other part is
	 * cloned with its own tree. Section properties are left out: their references are handled
	 * separately.
	 */
	private void copyPartContent(Object objects, Part source, Part target, Map<String, String> styleMapping)
			throws Docx4JException {

		Map<String, String> relIds = new HashMap<String, String>();
		walk(objects, o -> {
			String newStyle = null;
			if (o instanceof PPrBase.PStyle && (newStyle = styleMapping.get(((PPrBase.PStyle) o).getVal())) != null) {
				((PPrBase.PStyle) o).setVal(newStyle);
			} else if (o instanceof RStyle && (newStyle = styleMapping.get(((RStyle) o).getVal())) != null) {
				((RStyle) o).setVal(newStyle);
			} else if (o instanceof CTTblPrBase.TblStyle && (newStyle = styleMapping.get(((CTTblPrBase.TblStyle) o).getVal())) != null) {
				((CTTblPrBase.TblStyle) o).setVal(newStyle);
			}
			for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					XmlAttribute attribute = f.getAnnotation(XmlAttribute.class);
					if (attribute != null && RELATIONSHIPS_NS.equals(attribute.namespace())) {
						f.setAccessible(true);
						String id = (String) f.get(o);
						if (id != null) {
							if (!relIds.containsKey(id)) {
								relIds.put(id, copyRelationship(id, source, target));
							}
							f.set(o, relIds.get(id));
						}
					}
				}
			}
		});
	}

	private String copyRelationship(String id, Part source, Part target) throws Docx4JException {

		Relationship rel = source.getRelationshipsPart().getRelationshipByID(id);
		if (rel == null) {
			log.warn("No relationship " + id + " in " + source.getPartName());
			return id;
		}
		RelationshipsPart targetRels = target.getRelationshipsPart();
		if ("External".equals(rel.getTargetMode())) {
			Relationship copy = new org.docx4j.relationships.ObjectFactory().createRelationship();
			copy.setType(rel.getType());
			copy.setTarget(rel.getTarget());
			copy.setTargetMode(rel.getTargetMode());
			targetRels.addRelationship(copy);
			return copy.getId();
		}

		Part part = source.getRelationshipsPart().getPart(rel);
		Part newPart;
		if (part instanceof BinaryPartAbstractImage) {
			newPart = ImageCopier.manageImageCopy(part, newDoc, target);
		} else {
			if (part instanceof JaxbXmlPart) {
				newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart<?>) part);
			} else if (part instanceof BinaryPart) {
				newPart = CopyGeneric.cloneBinaryPart((BinaryPart) part);
			} else {
				newPart = CopyGeneric.cloneXmlPart((XmlPart) part);
			}
			CopyGeneric copier = new CopyGeneric();
			copier.nameAndAttachPart(newPart, newDoc, target);
			copier.copyDescendants(part, newDoc);
		}
		String newId = RelUtils.getRel(targetRels, newPart.getPartName()).getId();
		if (part instanceof AlternativeFormatInputPart) {
			altChunkRelIdMapping.put(newId, id);
		}
		return newId;
	}

	private interface Visitor {
		void visit(Object o) throws Exception;
	}

	private static void walk(Object objects, Visitor visitor) throws Docx4JException {
		try {
			walkObject(objects, visitor);
		} catch (Docx4JException e) {
			throw e;
		} catch (Exception e) {
			throw new Docx4JException(e.getMessage(), e);
		}
	}

	/**
	 * Visits each docx4j object reachable from o through its fields, lists and JAXBElements,
	 * leaving out section properties and parent links.
	 */
	private static void walkObject(Object o, Visitor visitor) throws Exception {
		if (o instanceof JAXBElement) {
			walkObject(((JAXBElement<?>) o).getValue(), visitor);
		} else if (o instanceof List) {
			for (Object item : (List<?>) o) {
				walkObject(item, visitor);
			}
		} else if (o != null && !(o instanceof SectPr) && !(o instanceof Enum) && o.getClass().getName().startsWith("org.docx4j.")) {
			visitor.visit(o);
			for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && f.getType() != String.class
							&& !f.isAnnotationPresent(XmlTransient.class)) {
						f.setAccessible(true);
						walkObject(f.get(o), visitor);
					}
				}
			}
		}
	}
}
