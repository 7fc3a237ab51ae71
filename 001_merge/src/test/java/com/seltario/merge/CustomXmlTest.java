/*
 * Checks that merging documents whose content controls are bound to custom XML data keeps each
 * control bound to its own data. Helpers build a package with one custom XML data part under a
 * shared itemID and one content control bound to /root/name, optionally tagged with an OpenDoPE
 * XPaths entry. The tests merge several such packages through DocumentBuilderIncremental, either
 * directly or through Docs.merge. They then read back storeItemIDs, control ids, tags and XPaths
 * entries, and apply the bindings to check the text each control shows. The last test registers
 * answer XML and hands it to the builder, so the merged control shows the answer instead of its
 * source data.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.customXmlProperties.DatastoreItem;
import org.docx4j.finders.SdtFinder;
import org.docx4j.model.datastorage.BindingHandler;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.junit.jupiter.api.Test;
import org.opendope.xpaths.Xpaths;
import org.w3c.dom.Document;

class CustomXmlTest {

	/**
	 * Every package built here reuses this one itemID, so any two of them clash when merged; the
	 * tests detect the builder's renaming by comparing merged storeItemIDs against this value.
	 */
	private static final String ITEM_ID = "{11111111-2222-3333-4444-ABCDEF555555}";

	private static Document dom(String xml) throws Exception {
		// The string is turned into UTF-8 bytes before parsing, so the parser reads back the same
		// characters whatever the platform's default encoding is.
		return XmlUtils.getNewDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Adds a custom XML data part at /customXml/item1.xml holding the given XML, with a properties
	 * part below it whose datastore item carries ITEM_ID; a control's storeItemID is matched
	 * against that itemID. The data part is returned so a caller can replace its DOM afterwards.
	 */
	private static CustomXmlDataStoragePart customXml(WordprocessingMLPackage pkg, String xml) throws Exception {
		CustomXmlDataStoragePart part = new CustomXmlDataStoragePart(new PartName("/customXml/item1.xml"));
		CustomXmlDataStorageImpl data = new CustomXmlDataStorageImpl();
		data.setDocument(dom(xml));
		part.setData(data);
		pkg.getMainDocumentPart().addTargetPart(part);
		CustomXmlDataStoragePropertiesPart props = new CustomXmlDataStoragePropertiesPart();
		DatastoreItem item = new org.docx4j.customXmlProperties.ObjectFactory().createDatastoreItem();
		item.setItemID(ITEM_ID);
		props.setJaxbElement(item);
		part.addTargetPart(props);
		return part;
	}

	/** A content control (id 7, tagged od:xpath=x1 if asked) bound to /root/name of its custom XML part. */
	private static WordprocessingMLPackage boundDoc(String name, boolean tagged) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		customXml(pkg, "<root><name>" + name + "</name></root>");
		// The sdt is parsed inside a w:body so that Docs.xml yields a Body; only its first child,
		// the sdt, is added. Its text stays 'placeholder' until BindingHandler replaces it with
		// the bound value.
		pkg.getMainDocumentPart().getContent().add(((Body) Docs.xml("<w:body><w:sdt><w:sdtPr><w:id w:val='7'/>" + (tagged ? "<w:tag w:val='od:xpath=x1'/>" : "")
				+ "<w:dataBinding w:xpath='/root/name' w:storeItemID='" + ITEM_ID + "'/></w:sdtPr>"
				+ "<w:sdtContent><w:p><w:r><w:t>placeholder</w:t></w:r></w:p></w:sdtContent></w:sdt></w:body>")).getContent().get(0));
		return pkg;
	}

	/**
	 * Returns the sdtPr of each content control in the main document, in document order; the cast
	 * expects every control found to be block-level, as all the controls built here are.
	 */
	private static List<SdtPr> sdtPrs(WordprocessingMLPackage pkg) {
		SdtFinder finder = new SdtFinder();
		new TraversalUtil(pkg.getMainDocumentPart().getContent(), finder);
		List<SdtPr> result = new ArrayList<SdtPr>();
		for (Object sdt : finder.getSdtList()) {
			result.add(((SdtBlock) sdt).getSdtPr());
		}
		return result;
	}

	@Test
	void eachControlStaysBoundToItsOwnData() throws Exception {
		WordprocessingMLPackage out = Docs.merge(new BlockRange(boundDoc("Alice", false)), new BlockRange(boundDoc("Bob", false)));

		List<SdtPr> sdtPrs = sdtPrs(out);
		// Both sources carry id 7 and ITEM_ID, so the second control must have been given a new
		// storeItemID and a new id; if the ids stayed equal, both controls would show the first
		// document's data.
		assertNotEquals(sdtPrs.get(0).getDataBinding().getStoreItemID(), sdtPrs.get(1).getDataBinding().getStoreItemID());
		assertNotEquals(sdtPrs.get(0).getId().getVal(), sdtPrs.get(1).getId().getVal());

		BindingHandler.applyBindings(out);
		// The empty middle entry is a paragraph without text that the merge puts between the two
		// ranges; each control shows the name from its own data.
		assertEquals(Arrays.asList("Alice", "", "Bob"), Docs.texts(out.getMainDocumentPart().getContent()));
	}

	/** boundDoc(name, true) with an XPaths part holding x1 = xpath, all under the same itemID. */
	private static WordprocessingMLPackage xpathsDoc(String name, String xpath) throws Exception {
		WordprocessingMLPackage pkg = boundDoc(name, true);
		XPathsPart xpaths = new XPathsPart(new PartName("/customXml/item2.xml"));
		xpaths.setJaxbElement((Xpaths) XmlUtils.unmarshalString("<xpaths xmlns='http://opendope.org/xpaths'><xpath id='x1'>"
				+ "<dataBinding xpath='" + xpath + "' storeItemID='" + ITEM_ID + "'/></xpath></xpaths>"));
		pkg.getMainDocumentPart().addTargetPart(xpaths);
		CustomXmlDataStoragePropertiesPart props = new CustomXmlDataStoragePropertiesPart(new PartName("/customXml/itemProps2.xml"));
		DatastoreItem item = new org.docx4j.customXmlProperties.ObjectFactory().createDatastoreItem();
		item.setItemID("{99999999-2222-3333-4444-555555555555}");
		props.setJaxbElement(item);
		xpaths.addTargetPart(props);
		return pkg;
	}

	/**
	 * True is passed only with the last document, which tells the builder that no further range
	 * follows. Unlike Docs.merge, the result is returned without being saved and loaded again.
	 */
	private static WordprocessingMLPackage mergeIncrementally(WordprocessingMLPackage... docs) throws Exception {
		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		for (int i = 0; i < docs.length; i++) {
			builder.addBlockRange(new BlockRange(docs[i]), i == docs.length - 1);
		}
		return builder.finish();
	}

	/** The one XPaths part's entries, as id=xpath@storeItemID. */
	private static List<String> xpathEntries(WordprocessingMLPackage out) throws Exception {
		List<XPathsPart> xpathsParts = new ArrayList<XPathsPart>();
		for (Part part : out.getParts().getParts().values()) {
			if (part instanceof XPathsPart) {
				xpathsParts.add((XPathsPart) part);
			}
		}
		assertEquals(1, xpathsParts.size());
		List<String> ids = new ArrayList<String>();
		for (Xpaths.Xpath xpath : xpathsParts.get(0).getJaxbElement().getXpath()) {
			ids.add(xpath.getId() + "=" + xpath.getDataBinding().getXpath() + "@" + xpath.getDataBinding().getStoreItemID());
		}
		return ids;
	}

	@Test
	void xpathsWithTheSameIdAreKeptApart() throws Exception {
		// different xpaths, so different data, under the same id and itemID
		WordprocessingMLPackage out = mergeIncrementally(xpathsDoc("/root/name", "/root/name"), xpathsDoc("/root/other", "/root/other"));

		List<SdtPr> sdtPrs = sdtPrs(out);
		String secondItemId = sdtPrs.get(1).getDataBinding().getStoreItemID();
		assertNotEquals(ITEM_ID, secondItemId);
		// The second range's entry gets the suffix _BR2 and is bound to its renamed data item. The
		// first entry keeps both x1 and ITEM_ID.
		assertEquals(Arrays.asList("x1=/root/name@" + ITEM_ID, "x1_BR2=/root/other@" + secondItemId), xpathEntries(out));
		assertEquals("od:xpath=x1", sdtPrs.get(0).getTag().getVal());
		assertEquals("od:xpath=x1_BR2", sdtPrs.get(1).getTag().getVal());
	}

	@Test
	void sameXpathOverDifferentDataIsKeptApart() throws Exception {
		// The third source repeats the first one's data and xpath, so the expected result keeps
		// only two entries.
		WordprocessingMLPackage out = mergeIncrementally(xpathsDoc("Alice", "/root/name"), xpathsDoc("Bob", "/root/name"), xpathsDoc("Alice", "/root/name"));

		List<SdtPr> sdtPrs = sdtPrs(out);
		String bobItemId = sdtPrs.get(1).getDataBinding().getStoreItemID();
		assertNotEquals(ITEM_ID, bobItemId);
		assertEquals(Arrays.asList("x1=/root/name@" + ITEM_ID, "x1_BR2=/root/name@" + bobItemId), xpathEntries(out));
		// The third control's tag goes back to x1 instead of gaining an _BR3 entry, so a range
		// whose data and xpath match an earlier entry reuses that entry.
		assertEquals(Arrays.asList("od:xpath=x1", "od:xpath=x1_BR2", "od:xpath=x1"),
				Arrays.asList(sdtPrs.get(0).getTag().getVal(), sdtPrs.get(1).getTag().getVal(), sdtPrs.get(2).getTag().getVal()));
	}

	/** pkg with the storeItemIDs of its content controls and XPaths entries in lower case. */
	private static WordprocessingMLPackage lowerCaseIds(WordprocessingMLPackage pkg) throws Exception {
		for (SdtPr sdtPr : sdtPrs(pkg)) {
			sdtPr.getDataBinding().setStoreItemID(ITEM_ID.toLowerCase());
		}
		for (Part part : pkg.getParts().getParts().values()) {
			if (part instanceof XPathsPart) {
				((XPathsPart) part).getJaxbElement().getXpath().get(0).getDataBinding().setStoreItemID(ITEM_ID.toLowerCase());
			}
		}
		return pkg;
	}

	@Test
	void lowerCaseStoreItemIdsAreMappedToo() throws Exception {
		// Bob's package twice: the second time only its stored mappings are applied
		WordprocessingMLPackage bob = lowerCaseIds(boundDoc("Bob", false));
		// The same package object is merged twice. Both of its copies must end up showing its own
		// data, not the first range's data.
		WordprocessingMLPackage out = Docs.merge(new BlockRange(boundDoc("Alice", false)), new BlockRange(bob), new BlockRange(bob));
		BindingHandler.applyBindings(out);
		assertEquals(Arrays.asList("Alice", "", "Bob", "", "Bob"), Docs.texts(out.getMainDocumentPart().getContent()));

		out = mergeIncrementally(lowerCaseIds(xpathsDoc("Alice", "/root/name")), lowerCaseIds(xpathsDoc("Bob", "/root/name")));
		String bobItemId = sdtPrs(out).get(1).getDataBinding().getStoreItemID();
		// The first entry keeps its lower-case storeItemID as written, while the second is mapped
		// to the second range's new item.
		assertEquals(Arrays.asList("x1=/root/name@" + ITEM_ID.toLowerCase(), "x1_BR2=/root/name@" + bobItemId), xpathEntries(out));
	}

	@Test
	void answersAreInjectedAndBoundTo() throws Exception {
		Map<QName, Document> answers = new HashMap<QName, Document>();
		// The answer is stored under the QName of its root element, which has no namespace; the
		// unclosed '<root>' below is not well-formed, so registering it must throw
		// Docx4JException.
		OpenDoPeRegistration.register(answers, new ByteArrayInputStream("<root><name>Answer</name></root>".getBytes("UTF-8")));
		assertEquals(Arrays.asList(new QName(null, "root")), new ArrayList<QName>(answers.keySet()));
		assertThrows(Docx4JException.class, () -> OpenDoPeRegistration.register(answers, new ByteArrayInputStream("<root>".getBytes("UTF-8"))));

		WordprocessingMLPackage answerPkg = WordprocessingMLPackage.createPackage();
		CustomXmlDataStoragePart answerPart = customXml(answerPkg, "<x/>");
		// The part's placeholder DOM '<x/>' is replaced by the registered answer, and the part is
		// then keyed by the same root QName as the source's data.
		answerPart.getData().setDocument(answers.get(new QName(null, "root")));
		Map<QName, CustomXmlPart> answerParts = new HashMap<QName, CustomXmlPart>();
		answerParts.put(new QName(null, "root"), answerPart);

		DocumentBuilderIncremental builder = new DocumentBuilderIncremental(answerParts);
		builder.addBlockRange(new BlockRange(boundDoc("Source", false)), true);
		// The builder is given the answer parts, so after finish, save and reload, the source
		// control's binding resolves against the answer instead of the source's own data.
		WordprocessingMLPackage out = Docs.reload(builder.finish());

		BindingHandler.applyBindings(out);
		assertEquals(Arrays.asList("Answer"), Docs.texts(out.getMainDocumentPart().getContent()));
	}
}
