/*
 * Copies a source part's tree of related parts into a WordprocessingMLPackage in two steps. start
 * walks the part's relationships depth-first and returns one flat list that mixes relationships
 * parts with the parts they target. addParts then replays that list in order, and each
 * non-relationships part is owned by the relationships part that came most recently before it.
 * Because the enclosing relationships part is appended again after each subtree, ownership passes
 * back to the parent for the siblings that follow. The instance fields rpStack,
 * sourceRelationshipsPart and modifiedRPs carry state between calls, so addParts must receive the
 * list in the order start built it.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ActiveXControlXmlPart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeCopy {
	
	protected static Logger log = LoggerFactory.getLogger(TreeCopy.class);
		
	/**
	 * Returns an empty list when inputPart has no relationships part.
	 */
	public List<Part> start(Part inputPart) throws Docx4JException {
		
		// returned List is ordered:
		// 1. rootRP
		// 2. first child
		// 3. first child's rp (skip to next if none), then its descendants
		// 4. second child ..
		
		List<Part> alterations = new ArrayList<Part>();				
		
		RelationshipsPart thisRP = inputPart.getRelationshipsPart();
		
		if (thisRP!=null) {
			alterations.add(thisRP);
			// thisRP stays on rpStack while its targets are walked, so the peek at the end of
			// addTree finds it and relists it, giving ownership back before the next target.
			rpStack.push(thisRP);
			
			log.info("recurse ------- ");
			// Each target is followed at once by its own subtree, so a child's descendants come
			// before the next sibling.
			for (Relationship r : thisRP.getJaxbElement().getRelationship() ) {
				if (r.getTargetMode()!=null
						&& r.getTargetMode().equals("External")) {
					// no part for these.
					continue;
				}

				Part p = thisRP.getPart(r);
				alterations.add( p );
				// addTree returns at once on a null relationships part, so targets without
				// relationships add nothing further.
				addTree(alterations, p.getRelationshipsPart());
			}
			rpStack.pop();			
		}
		
		
		return alterations;
	}
	
	/**
	 * Chain of relationships parts being walked; the top is the part whose targets are being
	 * listed.
	 */
	private LinkedList<RelationshipsPart> rpStack = new LinkedList<RelationshipsPart>();
	
	/**
	 * Set by addParts to the clone of the latest relationships part in the list; the following
	 * parts are owned by it, and their relationship is looked up in it.
	 */
	private RelationshipsPart sourceRelationshipsPart;
	
	
	/**
	 * Get all parts which are descendants of rp, 
	 * and populate list.  
	 * 
	 * Adds rp, then its internal targets,
	 * then recursively each target's descendants,
	 * then the enclosing rp again.
	 * 
	 * Note that a part can be listed more than once.
	 * 
	 * @param list
	 * @param rp
	 * @throws Docx4JException
	 */
	private void addTree(List<Part> list, RelationshipsPart rp) throws Docx4JException {

		if (rp==null) return;
		
		list.add(rp);
		rpStack.push(rp);
		
		
		// List parts referenced in the relationship part with an internal target mode
		for (Relationship r : rp.getJaxbElement().getRelationship() ) {

			if (r.getTargetMode()!=null
					&& r.getTargetMode().equals("External")) {
				// no rp for these.
				log.debug(r.getTarget() + " is external");
				continue;
			}
			
			// Listing every sibling before any nested relationships part means addParts assigns
			// each of them to rp.
			list.add(rp.getPart(r));
			log.debug("added part : " + rp.getPart(r).getPartName().getName());
		}
		
		
		// Second pass descends into each target's own relationships part, after all siblings are
		// listed.
		for (Relationship r : rp.getJaxbElement().getRelationship() ) {			
			
			if (r.getTargetMode()!=null
					&& r.getTargetMode().equals("External")) {
				// no rp for these.
				log.debug(r.getTarget() + " is external");
				continue;
			}
			
			log.debug("add tree: " + r.getTarget());
			
			Part nextSourcePart = rp.getPart(r);
			RelationshipsPart nextRP = nextSourcePart.getRelationshipsPart();

			if (nextRP!=null) addTree(list, nextRP);
		}
		rpStack.pop();
		// After the pop, the top of the stack is the enclosing relationships part, which this
		// listing makes the owner again.
		list.add(rpStack.peek());
	}
	
	/*
	 * list note: can contain *Part as well
	 * as (RelationshipsPart) *.rels
	 * 
	 */
	
	private HashMap<PartName, RelationshipsPart> modifiedRPs = new HashMap<PartName, RelationshipsPart>();	

	/**
	 * partNameMap may be null; renames are then not recorded, and relationships parts attach to
	 * their source part's original name.
	 */
	public void addParts(WordprocessingMLPackage targetPkg, List<Part> additions, Map<PartName, PartName> partNameMap) throws Docx4JException, JAXBException {
		
		if (additions.isEmpty()) {
			return;
		}
		
		for (Part part : additions) {
			
			// Add the parts, and any relationships parts
			log.info("Adding part: " + part.getPartName());	
			
			// Add the RP
			if(part.getContentType().equals("application/vnd.openxmlformats-package.relationships+xml")) {

				// A relationships part can appear several times in the list; caching the clone by
				// part name means every later appearance reuses it, so targets rewritten on it are
				// kept.
				RelationshipsPart newRP = modifiedRPs.get(part.getPartName());
				if (newRP==null) {
					newRP = (RelationshipsPart)CopyGeneric.cloneJaxbXmlPart((RelationshipsPart)part);
					modifiedRPs.put(part.getPartName(), newRP); 
				}
				
				sourceRelationshipsPart = newRP;
				
				// attach the cloned rp to its (possibly renamed) source part
				PartName parentPartName = ((RelationshipsPart)part).getSourceP().getPartName();
				// If the source part was renamed, earlier in this loop or in the caller's map, it
				// is looked up under its new name.
				if (partNameMap!=null && partNameMap.get(parentPartName)!=null ) {
					parentPartName = partNameMap.get(parentPartName);
				}
				// The source part must already be in targetPkg; for the first relationships part,
				// that is inputPart's copy.
				Part parentPart = targetPkg.getParts().get( parentPartName );
				parentPart.setRelationships(newRP);
				newRP.setSourceP(parentPart);
				continue;
			}
			
			// Otherwise, assume its not a relationships part

			// Create a similar part			
			Part newPart = null;
			if (part instanceof JaxbXmlPart ) {
				newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)part);
			} else if (part instanceof JaxbDmlPart ) {
				newPart = CopyGeneric.cloneJaxbDmlPart((JaxbDmlPart)part);
			} else if (part instanceof BinaryPart) {
				newPart = CopyGeneric.cloneBinaryPart((BinaryPart)part);
			} else if (part instanceof CustomXmlDataStoragePart) {
				newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)part);
			} else if (part instanceof CustomXmlDataStoragePropertiesPart) {
					newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)part);
			} else if (part instanceof DefaultXmlPart) {
				newPart = CopyGeneric.cloneXmlPart((XmlPart)part);
			} else if (part instanceof ActiveXControlXmlPart) {
				newPart = CopyGeneric.cloneXmlPart((XmlPart)part);
			} else if (part instanceof VbaDataPart) {
				newPart = CopyGeneric.cloneXmlPart((XmlPart)part);
			} else {
				// Parts of any other type are logged and not added to the target package.
				log.error("TODO: Handle " + part.getPartName().getName());
				continue;
			}
			
			// The most recently added rp owns this part
			newPart.setOwningRelationshipPart(sourceRelationshipsPart);	
			
			// Get the relationship 
			Relationship sourceRelationship = RelUtils.getRel(sourceRelationshipsPart, part.getPartName());
			// The lookup uses the part's original name, so it has to happen before any renaming
			// below.
			if (sourceRelationship==null) {
				log.error("Couldn't get sourceRelationship for part " + part.getPartName() );
				log.error(XmlUtils.marshaltoString(sourceRelationshipsPart.getJaxbElement(), true, Context.jcRelationships));
				throw new Docx4JException("Couldn't get sourceRelationship for part " + part.getPartName() );
			}
			newPart.setSourceRelationship(sourceRelationship);
			
			// Set the new partName, if necessary
			PartName currentPartName = newPart.getPartName();
			// A name already taken in the target package makes the copy get a new name.
			if (targetPkg.getParts().get(currentPartName ) != null) {
				
				log.debug("Detected duplicate partname: " 
						+ currentPartName.toString()
						+ " .. renaming" );
				
				String existingName = currentPartName.getName();
				
				PartName newPartName  = null;
				// Example: "/word/media/image1.png" gives prefix "/word/media/image" and suffix
				// ".png", so the first name tried is "/word/media/image.png", then
				// "/word/media/image2.png".
				if (existingName.indexOf(".")>0) {
					newPartName = 
						getNewPartName(existingName.substring(0, existingName.indexOf(".")-1), 
								"." + newPart.getPartName().getExtension(),
								targetPkg.getParts().getParts() );
				} else {
					newPartName = 
						getNewPartName(existingName, 
								".",  
								targetPkg.getParts().getParts() );
				}
				// Recording the rename lets a later relationships part of this part attach to the
				// renamed copy.
				if (partNameMap!=null) {
					partNameMap.put(currentPartName, newPartName);
				}
				
				// set the new part name
				PartUtils.setPartName(newPart, newPartName);
				
				// update the relationship target
				URI tobeRelativized = newPartName.getURI();
				// The new target is made relative to the owning part's URI; when that is the
				// package root, the leading slash is then stripped.
				URI relativizeAgainst = newPart.getOwningRelationshipPart().getSourceURI();
				String result  = URIHelper.relativizeURI(relativizeAgainst, tobeRelativized).toString();
				
				if ( relativizeAgainst.getPath().equals("/")
						&& result.startsWith("/") ) {
					result = result.substring(1);
				}
				// sourceRelationship belongs to the cached clone, so the rewritten target stays in
				// effect for that relationships part.
				sourceRelationship.setTarget(result);
				
			}	
			
			// Finally, add the part
			targetPkg.getParts().put(newPart);

			newPart.setPackage(targetPkg);
			// Registers the part's content type in the target package.
			ContentTypeUtils.addContentType(targetPkg, newPart );

			log.debug("added " + newPart.getPartName().getName());
			
		}
		
	}
	
	/**
	 * Returns the first name not in parts: with i=1 it tries prefix+suffix, then
	 * prefix+"2"+suffix, prefix+"3"+suffix and so on.
	 */
	static PartName getNewPartName(String prefix, String suffix, HashMap<PartName, Part> parts) throws InvalidFormatException {
		int i=1;
		PartName proposed = null;		
		do {
			if (i>1) {
				proposed = new PartName(prefix + i + suffix);
			} else {
				proposed = new PartName(prefix + suffix );				
			}
			i++;			
		} while (parts.get(proposed) != null);			
		return proposed;		
	}	

}
