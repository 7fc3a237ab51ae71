/*
 * Clones docx4j package parts and attaches the copies to a new WordprocessingMLPackage. Each
 * static clone method picks the concrete part class by instanceof checks and builds a fresh part
 * under the source's part name. It then copies the content as raw bytes, a deep-copied JAXB tree
 * or a deep-cloned DOM, and sets the part name once more through PartUtils. copyDescendants hands
 * a whole subtree to TreeCopy together with partNameMap, and that map is whatever the latest
 * nameAndAttachPart call stored, or null before any such call.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class CopyGeneric {

	protected static Logger log = LoggerFactory.getLogger(CopyGeneric.class);
	
	/**
	 * Map of part names from PartUtils.renamePart, replaced on every nameAndAttachPart call and
	 * passed unchanged to TreeCopy.addParts by copyDescendants.
	 */
	Map<PartName, PartName> partNameMap = null;
    
	/**
	 * TreeCopy.start collects the parts below sourceParent and addParts adds them to newDoc. Any
	 * exception, checked or runtime, is rethrown as InvalidFormatException, so callers deal with a
	 * single exception type.
	 */
	void copyDescendants(Part sourceParent, WordprocessingMLPackage newDoc) throws InvalidFormatException {
		
        try {

            TreeCopy treeCopy = new TreeCopy();
            List<Part> children = treeCopy.start(sourceParent);
            
                    
    		treeCopy.addParts(newDoc, children, partNameMap);
        
        } catch (Exception e) {
        	throw new InvalidFormatException("error copying subtree", e);
        }

    }

	/**
	 * Names the clone through PartUtils.renamePart against the attachment point's relationships,
	 * keeps the returned name map in partNameMap, and only then attaches the part, so attachPart
	 * works with the part under its assigned name.
	 */
	Relationship nameAndAttachPart(Part clonedPart,
			WordprocessingMLPackage newDoc, Part attachmentPoint)
			throws InvalidFormatException {

		log.debug("nameAndAttachPart " + clonedPart.getPartName().getName());

		RelationshipsPart rp = attachmentPoint.getRelationshipsPart();
		
		partNameMap = PartUtils.renamePart(rp, clonedPart, newDoc);
		Relationship rel = PartUtils.attachPart(newDoc, attachmentPoint, clonedPart);

		return rel;
	}

	/**
	 * Copies a binary part. Listed image, metafile and font subclasses are rebuilt through their
	 * PartName constructors, while other classes keep the source content type and relationship
	 * type. If any construction throws, the catch block falls back to a plain BinaryPart with the
	 * same name and types.
	 */
	protected static BinaryPart cloneBinaryPart(BinaryPart inputPart) {

		log.debug("Cloning " + inputPart.getClass().getName());
		
		BinaryPart newPart = null;

		PartName existingName = inputPart.getPartName();

		try {

			if (inputPart instanceof AlternativeFormatInputPart) {
				newPart = new AlternativeFormatInputPart(existingName);
				newPart.setContentType(new ContentType(inputPart.getContentType()));
			} else if (inputPart instanceof ImageEpsPart ) {
				newPart = new ImageEpsPart( existingName);
			} else if (inputPart instanceof ImageGifPart ) {
				newPart = new ImageGifPart( existingName);
			} else if (inputPart instanceof ImageJpegPart ) {
				newPart = new ImageJpegPart( existingName);
			} else if (inputPart instanceof ImagePngPart ) {
				newPart = new ImagePngPart( existingName);
			} else if (inputPart instanceof ImageTiffPart ) {
				newPart = new ImageTiffPart( existingName);
			} else if (inputPart instanceof ObfuscatedFontPart ) {
				newPart = new ObfuscatedFontPart( existingName);
			} else if (inputPart instanceof MetafileEmfPart ) {
				newPart = new MetafileEmfPart(existingName);
			} else if (inputPart instanceof MetafileWmfPart ) {
				newPart = new MetafileWmfPart( existingName);
			} else if (inputPart instanceof ImageBmpPart ) {
				newPart = new ImageBmpPart( existingName);
			} else if (inputPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart")) {
				newPart = new BinaryPart(existingName);
				newPart.setContentType(new ContentType(inputPart.getContentType()));
				newPart.setRelationshipType(inputPart.getRelationshipType());				
			} else {
				// Reflective creation through the no-argument constructor leaves the part unnamed;
				// the name is applied after the bytes are copied.
				newPart = (BinaryPart) inputPart.getClass().newInstance();
				newPart.setContentType(new ContentType(inputPart.getContentType()));
				newPart.setRelationshipType(inputPart.getRelationshipType());
			}
			
		} catch (Exception e) {
			log.error("Can't construct " + inputPart.getClass().getName());
			log.warn(e.getMessage());
			log.info("trying to recover from that..");
			try {
				newPart = new BinaryPart(existingName);
				newPart.setContentType(new ContentType(inputPart.getContentType()));
				newPart.setRelationshipType(inputPart.getRelationshipType());	
				log.info("ok, fell back to new binary part ..");
			} catch (InvalidFormatException e1) {
				log.error(e1.getMessage(), e1);
			}
		}

		// The array is sized from limit(), and get(bytes) copies that many bytes from the buffer's
		// current position, which moves the source buffer's position forward.
		ByteBuffer bb = inputPart.getBuffer();
		byte[] bytes = new byte[bb.limit()]; // size it
		bb.get(bytes);
		newPart.setBinaryData(bytes);

		log.debug("have new  " + newPart.getClass().getName());
		
		try {
			// Re-applies the source name through PartUtils, which also names the parts created
			// reflectively without one.
			PartUtils.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}

		return newPart;
	}

	/**
	 * Copies a JAXB-backed part. OpenDoPE and cover-page parts are rebuilt with their names, and
	 * StandardisedAnswersPart is matched by class name and built through its PartName constructor
	 * found by reflection. Every other class is created through its no-argument constructor.
	 */
	protected static JaxbXmlPart cloneJaxbXmlPart(JaxbXmlPart inputPart) {

		log.debug("Cloning " + inputPart.getClass().getName());
		
		JaxbXmlPart newPart = null;

		PartName existingName = inputPart.getPartName();

		try {
			if (inputPart instanceof ComponentsPart) {
				newPart = new ComponentsPart(	existingName);
			} else if (inputPart instanceof ConditionsPart) {
				newPart = new ConditionsPart(	existingName);			
			} else if (inputPart instanceof QuestionsPart) {
				newPart = new QuestionsPart(	existingName);			
			} else if (inputPart instanceof XPathsPart) {
				newPart = new XPathsPart(	existingName);			
			} else if (inputPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart")) {
				
				Class sapClass = Class.forName("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart");
				
			     Constructor ctor = sapClass.getConstructor( new Class[] { existingName.getClass() });
			     newPart = (JaxbXmlPart)ctor.newInstance( new Object[] { existingName });
				
			} else if (inputPart instanceof DocPropsCoverPagePart) {
				newPart = new DocPropsCoverPagePart(	existingName);			
			} else if (inputPart instanceof RelationshipsPart) {
				// Unlike the branch below, relationships parts do not get the source relationship
				// type copied.
				newPart = (JaxbXmlPart) inputPart.getClass().newInstance();
			} else {
				newPart = (JaxbXmlPart) inputPart.getClass().newInstance();
				newPart.setRelationshipType(inputPart.getRelationshipType());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		
		// Relationships, custom XML properties and theme parts are deep-copied with fixed docx4j
		// JAXB contexts; every other part goes through cloneSetJaxbElement, which looks up the
		// part's own context.
		if (inputPart instanceof RelationshipsPart) {
			newPart.setJaxbElement( XmlUtils.deepCopy(
					inputPart.getJaxbElement(), Context.jcRelationships) );
		} 
		else if (inputPart instanceof CustomXmlDataStoragePropertiesPart) {
			newPart.setJaxbElement( XmlUtils.deepCopy(
					inputPart.getJaxbElement(), Context.jcCustomXmlProperties) );
		}
		else if (inputPart instanceof ThemePart) {
			// The theme clone gets its JAXB context before the element is set, so the clone
			// carries the same context used for the copy.
			newPart.setJAXBContext( org.docx4j.jaxb.Context.jcThemePart);
			newPart.setJaxbElement( XmlUtils.deepCopy(
					inputPart.getJaxbElement(), Context.jcThemePart) );
		} else {
			
			cloneSetJaxbElement(inputPart, newPart);
		}
		
		log.debug("have new  " + newPart.getClass().getName());
		
		try {
			PartUtils.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			log.error(e.getMessage(), e );
		}

		return newPart;
	}
	

	/**
	 * Deep-copies the JAXB tree with the context returned by a public getJAXBContext method,
	 * inherited ones included; if several methods share that name, the last one found is used.
	 * Without such a method it uses XmlUtils' default deep copy, and it then carries the mc choice
	 * namespaces over to the clone.
	 */
	private static void cloneSetJaxbElement(JaxbXmlPart inputPart, JaxbXmlPart newPart) {
		
		// Does the class have a getJAXBContext method?
		Method[] methods = inputPart.getClass().getMethods();
		
		Method getJAXBContextMethod = null;
		for (int i=0; i<methods.length; i++){
			if (methods[i].getName().equals("getJAXBContext")) {
				getJAXBContextMethod=methods[i];
			}
		}
		if (getJAXBContextMethod==null) { 
			newPart.setJaxbElement( XmlUtils.deepCopy(
					inputPart.getJaxbElement()) );
		} else {
			try {
				JAXBContext jaxbContext = (JAXBContext)getJAXBContextMethod.invoke(inputPart); 

				newPart.setJaxbElement( XmlUtils.deepCopy(
						inputPart.getJaxbElement(), jaxbContext) );
				
			} catch (Exception e) {
				log.error(e.getMessage(), e );
			} 
		}
		
		/*
		 * Transfer McChoice namespaces, if present.
		 */
		if (inputPart.getMcChoiceNamespaces().length()>0) {
			String mcChoiceNamespaces = inputPart.getMcChoiceNamespaces();
			// Prefixes are separated by spaces: "w14 wp14" adds w14 and then wp14 to the new part.
			StringTokenizer st = new StringTokenizer(mcChoiceNamespaces," ");
			while (st.hasMoreTokens()) {
				String prefix = st.nextToken();
				newPart.addMcChoiceNamespace(prefix);
			}
		}
		
	}
	
	
	/**
	 * DrawingML parts: a Chart is rebuilt under its name, other classes are made reflectively with
	 * the relationship type copied, and the content is always copied through cloneSetJaxbElement.
	 */
	protected static JaxbDmlPart cloneJaxbDmlPart(JaxbDmlPart inputPart) {

		log.debug("Cloning " + inputPart.getClass().getName());
		
		JaxbDmlPart newPart = null;

		PartName existingName = inputPart.getPartName();

		try {
			if (inputPart instanceof Chart) {
				newPart = new Chart(	existingName);						
			} else {
				newPart = (JaxbDmlPart) inputPart.getClass().newInstance();
				newPart.setRelationshipType(inputPart.getRelationshipType());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		cloneSetJaxbElement(inputPart, newPart);
		
		log.debug("have new  " + newPart.getClass().getName());
		
		try {
			PartUtils.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}		

		return newPart;
	}


	/**
	 * Generic XML parts: a DefaultXmlPart keeps its name and content type, other classes are made
	 * reflectively, and both get the source relationship type. The DOM is cloned deeply, so
	 * editing the copy leaves the source document untouched.
	 */
	protected static XmlPart cloneXmlPart(XmlPart inputPart) throws InvalidFormatException {

		log.debug("Cloning " + inputPart.getClass().getName());
		
		XmlPart newPart = null;

		try {

			if (inputPart instanceof DefaultXmlPart) {
				PartName existingName = inputPart.getPartName();
				newPart = new DefaultXmlPart(	existingName);
				newPart.setContentType(new ContentType(inputPart.getContentType()));
			} else {
				newPart = (XmlPart) inputPart.getClass().newInstance();
			}
			newPart.setRelationshipType(inputPart.getRelationshipType());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Document newDoc;
		try {
			// cloneNode(true) copies the whole node tree; if the source document can't be read,
			// the error becomes InvalidFormatException.
			newDoc = (Document)inputPart.getDocument().cloneNode(true);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException("Can't clone document", e1);
		}
		newPart.setDocument(newDoc);
		
		try {
			PartUtils.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}		

		return newPart;
	}

	/**
	 * Builds a new custom XML data part under the source name, backed by a fresh
	 * CustomXmlDataStorageImpl that holds a deep clone of the source data's DOM.
	 */
	protected static CustomXmlDataStoragePart cloneCustomXmlDataStoragePart(CustomXmlDataStoragePart inputPart) throws InvalidFormatException {

		log.debug("Cloning " + inputPart.getClass().getName());
		PartName existingName = inputPart.getPartName();
		CustomXmlDataStoragePart newPart = new CustomXmlDataStoragePart(existingName);
		
		CustomXmlDataStorage dataStorage = new CustomXmlDataStorageImpl();
		
		Document newDoc;
		try {
			newDoc = (Document)inputPart.getData().getDocument().cloneNode(true);
			dataStorage.setDocument(newDoc);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException("Can't clone document", e1);
		}
		newPart.setData(dataStorage);
		
		try {
			PartUtils.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}		

		return newPart;
	}
	
}
