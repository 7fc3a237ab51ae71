/*
 * Helpers for placing a cloned part into a target package. renamePart gives the part a fresh name
 * when the target already holds one with the same name. attachPart links it from an existing part
 * and registers it with the package and its content types. getNewPartName proposes numbered names
 * until one is free in a relationships part.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartUtils {

	protected static Logger log = LoggerFactory.getLogger(PartUtils.class);

	public static void setPartName(Part part, PartName newName) {
		part.setPartName(newName);
	}

	/**
	 * Returns an empty map when the name is free, otherwise a single entry from the old name to
	 * the new one.
	 */
	protected static Map<PartName, PartName> renamePart(RelationshipsPart rp, Part clonedPart, WordprocessingMLPackage targetPkg) throws InvalidFormatException {
		// Deal with duplicate partnames

		Map<PartName, PartName> partNameMap = new HashMap<org.docx4j.openpackaging.parts.PartName, org.docx4j.openpackaging.parts.PartName>();

		PartName currentPartName = clonedPart.getPartName();
		String existingName = currentPartName.getName();

		log.debug("Checking whether exists already: " + existingName);
		if (targetPkg.getParts().get(currentPartName)!=null) {
			log.debug("..yes");
			log.debug("Detected duplicate partname: " + currentPartName.toString() );

			// Rename the cloned part, not the existing one

			PartName newPartName = null;

			// A name with a dot keeps its extension as the suffix; a name without one gets a bare
			// "." suffix.
			if (existingName.indexOf(".")>0) {
				newPartName = TreeCopy.getNewPartName(existingName.substring(0, existingName.indexOf(".")-1), 
					"." + clonedPart.getPartName().getExtension(), targetPkg.getParts().getParts());
			} else {
				newPartName = TreeCopy.getNewPartName(existingName, 
						".", targetPkg.getParts().getParts());
			}

			partNameMap.put(currentPartName, newPartName);


			setPartName(clonedPart, newPartName);

			log.debug( existingName + "  renamed to " +newPartName );
		}
		return partNameMap;
	}

	/**
	 * Adds a relationship from attachmentPoint to clonedPart, points the part at that
	 * relationships part and at newDoc, files it in the package's part map and registers its
	 * content type; the relationship is returned.
	 */
	protected static  Relationship attachPart(WordprocessingMLPackage newDoc, Part attachmentPoint, Part clonedPart) throws InvalidFormatException {

	    log.info("attaching " + clonedPart.getPartName().getName());
	    RelationshipsPart rp = attachmentPoint.getRelationshipsPart();

	    Relationship rel = attachmentPoint.addTargetPart(clonedPart);
	    clonedPart.setOwningRelationshipPart(rp);
	    clonedPart.setPackage(newDoc);

	    // The following line presupposes that PartName is unique
	    // - not necessarily true - see renamePart method
	    newDoc.getParts().getParts()
		    .put(clonedPart.getPartName(), clonedPart);

	    ContentTypeUtils.addContentType(newDoc, clonedPart);

	    log.debug("attached " + clonedPart.getPartName().getName());

	    return rel;
	}

	/**
	 * Tries prefix+suffix first, then inserts 2, 3 and so on before the suffix until
	 * RelUtils.getRel finds nothing in rp: with prefix "/word/media/image", suffix ".png",
	 * image.png taken and image2.png free, the result is "/word/media/image2.png".
	 */
	static PartName getNewPartName(String prefix, String suffix,
			RelationshipsPart rp) throws InvalidFormatException {

		PartName proposed = null;
		int i = 1;
		do {
			if (i > 1) {
				proposed = new PartName(prefix + i + suffix);
			} else {
				proposed = new PartName(prefix + suffix);
			}
			i++;
		} while (RelUtils.getRel(rp, proposed) != null);
		return proposed;
	}
}
