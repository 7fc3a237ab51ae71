package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code for handling image copying when merging.
 * This code is not suitable for other types of parts.
 * 
 */
public class ImageCopier {

	protected static Logger log = LoggerFactory.getLogger(ImageCopier.class);

	/**
	 * This code is not suitable for handling copying other types of parts.
	 * 
	 * @param migratingPart the part to copy
	 * @param targetDoc target document
	 * @param attachmentPoint part to which the copy is attached
	 * @return an existing duplicate image part, or the newly attached copy
	 * @throws Docx4JException if things go wrong
	 */
	protected static Part manageImageCopy(
			Part migratingPart,
			WordprocessingMLPackage targetDoc,
			Part attachmentPoint) throws Docx4JException {
		
		// A relationships part is created when the attachment point has none, so the duplicate
		// scan below always has one to read.
		RelationshipsPart rp = attachmentPoint.getRelationshipsPart();
		if (rp==null) {
			rp = RelationshipsPart.createRelationshipsPartForPart(attachmentPoint);
		}

		// Is this a duplicate image?
		for (Relationship r : rp.getJaxbElement().getRelationship() ) {

			// Only internal image relationships are compared, because external targets have no
			// part to compare.
			if (!r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image") ) {
				continue;
			}
			if (r.getTargetMode() != null && r.getTargetMode().toLowerCase().equals("external")) {
				continue;
			}

			Part item = rp.getPart(r);
			// The first existing part with equal content is returned in place of a new copy, so
			// repeated images share one part.
			if (item.isContentEqual(migratingPart)) {
				// ok, this is a duplicate
				log.info("Detected duplicate image; re " + r.getTarget());
				return item;				
			}
		}
		
		
		Part newPart = null;
		// Only XML and binary image parts can be cloned. Anything else throws before a new part is
		// named or attached.
		if (migratingPart instanceof DefaultXmlPart) {
			
			newPart = CopyGeneric.cloneXmlPart( (DefaultXmlPart)migratingPart);
			
		} else if (migratingPart instanceof BinaryPartAbstractImage) {
			
			newPart = CopyGeneric.cloneBinaryPart( (BinaryPartAbstractImage)migratingPart);
			
		} else {
			throw new Docx4JException(
					"Unsupported image type " + migratingPart.getClass().getName());
		}
		
		CopyGeneric copier = new CopyGeneric();
		copier.nameAndAttachPart(newPart, targetDoc, attachmentPoint);
		
		return newPart;
	}
	

}
