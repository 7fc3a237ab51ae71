package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.customXmlProperties.DatastoreItem;
import org.docx4j.customXmlProperties.ObjectFactory;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.JaxbCustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.docx4j.wml.CTDataBinding;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.opendope.components.Components;
import org.opendope.conditions.Condition;
import org.opendope.conditions.Conditions;
import org.opendope.questions.Question;
import org.opendope.xpaths.Xpaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Migrate custom xml parts from old to new document, 
 * remapping IDs where there is a collision.
 * 
 */
public class CustomXmlPartHandler {
	
	protected static Logger log = LoggerFactory.getLogger(CustomXmlPartHandler.class); 	
	/**
	 * One handler serves one target package. The maps and part fields below accumulate across
	 * copyCustomXml calls.
	 */
	private WordprocessingMLPackage newDoc;	
	
	/**
	 * Keyed by root element QName. May be null, in which case nothing is injected.
	 */
	private Map<QName, CustomXmlPart> answerDomDocs;
	// Map the IDs of the CustomXmlDataStoragePart in answerDomDocs 
	// to what we used in our newDoc for its CxD part.
	// There is only one entry in the map for each QName.
	private Map<QName, String> answersToCxpItemId = new HashMap<QName, String>();
	
	private Map<String, Xpaths.Xpath> xpathsMap = null;
	public void setXpathsMap(Map<String, Xpaths.Xpath> xpathsMap) {
		this.xpathsMap = xpathsMap;
	}
	
	private Map<String, Condition> conditionsMap = null;
	public void setConditionsMap(Map<String, Condition> conditionsMap) {
		this.conditionsMap = conditionsMap;
	}	
	
	/**
	 * A key into xpathsMap whose xpath gives the context for relative xpaths. It is used only when
	 * xpathsMap is also set.
	 */
	private String xPathContextId = null;
	public void setxPathContextId(String xPathContextId) {
		this.xPathContextId = xPathContextId;
	}
	
	
	protected CustomXmlPartHandler(WordprocessingMLPackage newDoc, Map<QName, CustomXmlPart> answerDomDocs) {
		this.newDoc = newDoc;	
		this.answerDomDocs = answerDomDocs;
		
		// Runs before any copyCustomXml call, so injected answer parts take precedence over
		// incoming parts with the same root QName.
		attachAnswerDomDocs();
		
	}
	
	private void attachAnswerDomDocs() {
		// Inject any custom xml parts corresponding to an answersXml
		// This may be needed to back answers which are not yet in the doc  
		
		if (answerDomDocs!=null) {
			for ( Map.Entry<QName, CustomXmlPart> entry:answerDomDocs.entrySet() ) {
				log.debug("attaching " + entry.getKey() );
				try {
					
					Document doc=null;
					if (entry.getValue() instanceof CustomXmlDataStoragePart) {
						doc = ((CustomXmlDataStoragePart)entry.getValue()).getData().getDocument();
						
						CustomXmlDataStoragePart customXmlDataStoragePart = injectCustomXmlDataStoragePart(
								newDoc.getMainDocumentPart(),
								doc);
						
						// Null when the source part's properties part can't be reached. In that
						// case addProperties makes a fresh id.
						String suggested = getExistingItemId(entry.getValue());
						
						// Add properties
						String itemId = addProperties(customXmlDataStoragePart, suggested); // nb mutates customXmlDataStoragePart 
						answersToCxpItemId.put(entry.getKey(), itemId);
						
						customXmlDataStorageParts.put(itemId, customXmlDataStoragePart);
						// The package's own map is keyed by the lower-case itemId, while
						// customXmlDataStorageParts uses the upper-case form.
						newDoc.getCustomXmlDataStorageParts().put(itemId.toLowerCase(), customXmlDataStoragePart);
						
					} else {
						throw new RuntimeException("TODO: handle " + entry.getValue().getClass().getName());
					}
				} catch (Docx4JException e) {
					// A failure for one entry is logged, and the remaining entries are still
					// attached.
					log.error(e.getMessage(), e);
				}
			}
			
		}
	}
	
	/**
	 * Returns the upper-cased itemId from the part's properties part. Returns null when the part
	 * is not a data storage part, or when that properties part can't be reached.
	 */
	private String getExistingItemId(CustomXmlPart cxp) {

		if (cxp instanceof CustomXmlDataStoragePart
				|| cxp instanceof JaxbCustomXmlDataStoragePart) {

			// ok
		} else {
			
			return null;
		}

		Part migratingPart = (Part)cxp;
		
		// Each custom xml part has a corresponding
		// customXmlPropertiesParts
		if (migratingPart.getRelationshipsPart() == null) {
			log.warn(migratingPart.getPartName().getName()
					+ " has no rels, so skipping.");
			return null;
		}

		Relationship r = migratingPart
				.getRelationshipsPart()
				.getRelationshipByType(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
		if (r == null) {
			log.warn(migratingPart.getPartName().getName()
					+ " has no customXmlProps part");
			return null;
		}

		CustomXmlDataStoragePropertiesPart customXmlProps = (CustomXmlDataStoragePropertiesPart) migratingPart
				.getRelationshipsPart().getPart(r);
		if (customXmlProps ==null) {
			log.error(migratingPart.getPartName().getName() + "'s CustomXmlDataStoragePropertiesPart target seems to be missing?");
			return null;
		}
		
		return customXmlProps.getItemId().toUpperCase();
	}
	/**
	 * Inject a CustomXmlDataStoragePart into the given part (generally
	 * getMainDocumentPart).  The DOM document is the one
	 * in answerDomDocs.
	 * 
	 * @param parent
	 * @param d
	 */
	private CustomXmlDataStoragePart injectCustomXmlDataStoragePart(	Part parent, 
			Document d) throws Docx4JException {
		
		CustomXmlDataStoragePart customXmlDataStoragePart = new CustomXmlDataStoragePart();
		CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
		data.setDocument(d);
		customXmlDataStoragePart.setData(data);

		// A name clash with an existing part gives the new part another name rather than replacing
		// the existing one.
		parent.addTargetPart(customXmlDataStoragePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);	
		return customXmlDataStoragePart;
	}
	
	/**
	 * @param cxp
	 * @param suggested - if specified, use this itemId
	 * 
	 * @return chosen itemId, same as suggested unless suggested is null
	 * 
	 * @throws InvalidFormatException
	 */
	private String addProperties(CustomXmlDataStoragePart cxp, String suggested) throws InvalidFormatException {
		// The properties part hangs off cxp, not off the main document. A new id is a random
		// upper-case UUID inside braces, 38 characters in all.
		CustomXmlDataStoragePropertiesPart part = new CustomXmlDataStoragePropertiesPart();

		ObjectFactory of = new ObjectFactory();
		DatastoreItem dsi= of.createDatastoreItem();	
		part.setJaxbElement(dsi);
		
		cxp.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
		if (suggested==null) {
			String newItemId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			dsi.setItemID(newItemId);
			return newItemId;
		} else {
			dsi.setItemID(suggested);
			return suggested;
		}
	}
	
	
	/*
	 * Handle incoming OpenDoPE customXml parts
	 */
	// keyed by source package hash, to avoid multiple copies (since this is called for each sdt) 
	private Map<String, HashMap<String, String>> customXmlPartsTracker = new HashMap<String, HashMap<String, String>>();		

	// The keys for this map are the `newItemId`s used in the output doc,
	// NOT the original customXml parts ids
	private HashMap<String, CustomXmlDataStoragePart> customXmlDataStorageParts = new HashMap<String, CustomXmlDataStoragePart>();
	
	/**
	 * These refer to the new doc's parts. They are found by identifyExistingOpenDoPEParts, or set
	 * from the first source that supplies one.
	 */
	private XPathsPart xPathsPart;
	private ConditionsPart conditionsPart;
	private QuestionsPart questionsPart;
	private ComponentsPart componentsPart;
	private JaxbCustomXmlDataStoragePart<?> standardisedAnswersPart;
	
	private DocPropsCoverPagePart docPropsCoverPagePart3x;
	private CustomXmlDataStoragePart docPropsCoverPagePart2x;

	private CustomXmlDataStoragePart bibliographyPropsPart260;
	private JaxbCustomXmlDataStoragePart<?> bibliographyPropsPart270;	

	private void identifyExistingOpenDoPEParts() {
		
		Relationships rels = newDoc.getMainDocumentPart()
  		  		    .getRelationshipsPart().getJaxbElement();
	    for(Relationship rel:rels.getRelationship() ) {

	        Part existingPart  = newDoc.getMainDocumentPart().getRelationshipsPart().getPart(rel); 
	        
		    if (existingPart instanceof XPathsPart) {
		    	xPathsPart = (XPathsPart)existingPart;
		    	log.debug("identified/using existing XPathsPart");
		    	
		    } else if (existingPart instanceof ConditionsPart) {
		    	conditionsPart = (ConditionsPart)existingPart;	
		    	log.debug("identified/using existing ConditionsPart");

		    } else if (existingPart instanceof QuestionsPart) {
		    	questionsPart = (QuestionsPart)existingPart;
		    	
		    } else if (existingPart instanceof ComponentsPart) {
		    	componentsPart = (ComponentsPart)existingPart;
		    }
	    }
	    
	    if (xPathsPart==null) {
	    	log.debug("No XPaths part yet");
	    } else {
	    	log.debug(xPathsPart.getXML());
	    }

	}

	/**
	 * Set per copyCustomXml call, and only when the new doc already holds a part of the same kind;
	 * migrateOpenDoPEParts merges them.
	 */
	private XPathsPart migratingXPathsPart = null;
	private ConditionsPart migratingConditionsPart = null;
	private QuestionsPart migratingQuestionsPart = null;
	private ComponentsPart migratingComponentsPart = null;
	private JaxbCustomXmlDataStoragePart<?> migratingStandardisedAnswersPart = null;

	/**
	 * Copy custom xml parts from the old doc to the new, 
	 * and any OpenDoPE parts to the new doc.
	 * 
	 * Also, this is called for each binding block, ie
	 * when there are multiple source docs, and the
	 * source documents have the same ds:itemid lists, 
	 * which we therefore only partially map.
	 * 
	 * To deal with that, we keep a HashMap of mappings
	 * per source doc, so their mapping can be applied
	 * to the sdtPrList each time. 
	 * 
	 * @param blockRange
	 * 		Its underlying package is the old docx with the custom xml parts
	 * @param sdtPrList
	 * 		List of SdtPr that were copied from the text parts of the new doc.
	 * 		The doc object of these is the old doc.   
	 * 		Each time customXml is copied, we need to perform any resulting 
	 * 		ID mapping on the SDTs, since the SdtPr and its SdtRun are
	 * 		copied into the target doc.
	 * @throws InvalidFormatException 
	 * 
	 */
	void copyCustomXml(BlockRange blockRange, List<SdtPr> sdtPrList) throws InvalidFormatException {
		
		// This only sets a field when a matching part is found, so parts recorded by earlier calls
		// are kept.
		identifyExistingOpenDoPEParts();
		
		log.debug("Handling incoming customXml parts");
		WordprocessingMLPackage oldDoc = blockRange.getUnderlyingPkg();
		// Every time a doc is handled, change these and 
		// migrateOpenDoPEParts() to map our custom xml part ids
		migratingXPathsPart = null;
		migratingConditionsPart = null;
		migratingQuestionsPart = null;
		migratingComponentsPart = null;
		migratingStandardisedAnswersPart = null;
		
		// Have we already copied this?
		HashMap<String, String> cxmlPartIdMappings 
			= customXmlPartsTracker.get("" + oldDoc.hashCode());
		// A package seen before was fully handled on its first call, so only its stored itemId
		// mappings are applied to these sdts. No parts are copied and no OpenDoPE parts are merged
		// again.
		if (cxmlPartIdMappings !=null) {
			for(SdtPr sdtPr : sdtPrList) {
				CTDataBinding dataBinding = sdtPr.getDataBinding();
				if (dataBinding!=null) {
					// Keys are the upper-cased source itemIds from the first call, so the id is
					// upper-cased to look it up. Ids with no entry are left unchanged.
					String key = dataBinding.getStoreItemID().toUpperCase();
					String newItemId = cxmlPartIdMappings.get(key);
					if (newItemId!=null) {
						dataBinding.setStoreItemID(newItemId);
					}
				}
			}
			return;
		}
		cxmlPartIdMappings = new HashMap<String, String>();
		// The XPaths entries that earlier documents brought; the remapping at the end leaves them be.
		int earlierXpaths = xPathsPart==null ? 0 : xPathsPart.getJaxbElement().getXpath().size();
		// Registered before the loop fills it, so later calls for this package see every mapping
		// added below.
		customXmlPartsTracker.put("" + oldDoc.hashCode(), cxmlPartIdMappings);
		
		Relationships rels = oldDoc.getMainDocumentPart()
				.getRelationshipsPart().getJaxbElement();
		
		for(Relationship rel:rels.getRelationship() ) {

			Part migratingPart 
					= oldDoc.getMainDocumentPart().getRelationshipsPart().getPart(rel);
			
			if (!(migratingPart instanceof CustomXmlDataStoragePart) 
					&& !(migratingPart instanceof JaxbCustomXmlDataStoragePart)) {
				continue;
			}
			
			if (migratingPart instanceof CustomXmlDataStoragePart) {
				
				// Handle well defined 
				if (handleWellDefinedCXP(migratingPart)) {
					continue;
				}				
				
			}
			
			// So we should add this
			if (migratingPart.getRelationshipsPart()==null) {
				log.warn(migratingPart.getPartName().getName() + " has no rels, so skipping.");
				continue;
			}
			
			// Each custom xml part has a corresponding
			// customXmlPropertiesParts
			Relationship r = migratingPart.getRelationshipsPart().getRelationshipByType(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
			if (r==null) {
				log.warn(migratingPart.getPartName().getName() + " has no customXmlProps part");
				continue;
			}	
			
			// Cater for two OpenDoPE custom xml parts in sources
			if (xPathsPart!=null && migratingPart instanceof XPathsPart) {
				migratingXPathsPart = (XPathsPart)migratingPart;
				continue;
			} else if (conditionsPart!=null && migratingPart instanceof ConditionsPart) {
				migratingConditionsPart = (ConditionsPart)migratingPart;					
				continue;
			} else if (questionsPart!=null && migratingPart instanceof QuestionsPart) {
				migratingQuestionsPart = (QuestionsPart)migratingPart;				
				continue;
			} else if (componentsPart!=null && migratingPart instanceof ComponentsPart) {
				migratingComponentsPart = (ComponentsPart)migratingPart;		
				continue;
			} else if (standardisedAnswersPart!=null && 
							migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart") ) {
				migratingStandardisedAnswersPart = (JaxbCustomXmlDataStoragePart<?>)migratingPart;		
				continue;			
			} else if (docPropsCoverPagePart3x !=null && migratingPart instanceof DocPropsCoverPagePart) {
				log.debug("Dropping a subsequent DocPropsCoverPagePart");				
				continue;
			} else if (bibliographyPropsPart270 !=null && 
					migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BibliographyPart")) {
				log.debug("Dropping a subsequent BibliographyPart");				
				continue;
			}
			
			log.debug("Encountered " + migratingPart.getPartName().toString() 
					+ "; is " + migratingPart.getClass().getName());
			
			CustomXmlDataStoragePropertiesPart customXmlProps = (CustomXmlDataStoragePropertiesPart) migratingPart
					.getRelationshipsPart().getPart(r);
			
			if (customXmlProps ==null) {
				log.error(migratingPart.getPartName().getName() + "'s CustomXmlDataStoragePropertiesPart target seems to be missing?");
				continue;
			}
			
			String itemId = customXmlProps.getItemId().toUpperCase();
			log.info("Identified/registered ds:itemId " + itemId);

			// Only a warning; processing of this part continues.
			if (customXmlDataStorageParts.containsKey(itemId)) {
				log.warn(".. already have " + migratingPart.getClass().getName());
			}
			Part newPart = null;
			CopyGeneric copier = null;
			if (migratingPart instanceof JaxbCustomXmlDataStoragePart) {
				
				log.debug("Attaching JaxbCustomXmlDataStoragePart" + migratingPart.getClass().getName());
				
				// new doc plumbing
				newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)migratingPart);
				copier = new CopyGeneric();
				copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());																							
			}
				
			// The first source's copy becomes the new doc's part of that kind. That makes the
			// merging branches above apply to later sources.
			if (migratingPart instanceof org.docx4j.openpackaging.parts.opendope.XPathsPart) {
				xPathsPart = (XPathsPart)newPart;	
			} else if (migratingPart instanceof org.docx4j.openpackaging.parts.opendope.ConditionsPart) {
				conditionsPart = (ConditionsPart)newPart;					
			} else if (migratingPart instanceof org.docx4j.openpackaging.parts.opendope.QuestionsPart) {
				questionsPart = (QuestionsPart)newPart;
				
			} else if (migratingPart instanceof org.docx4j.openpackaging.parts.opendope.ComponentsPart) {
				componentsPart = (ComponentsPart)newPart;		
				
			} else if (migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart") ) {
				standardisedAnswersPart = (JaxbCustomXmlDataStoragePart<?>)newPart;			
				
			} else if (migratingPart instanceof DocPropsCoverPagePart) {
				docPropsCoverPagePart3x = (DocPropsCoverPagePart)newPart;
				
			} else if (migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BibliographyPart")) {
				bibliographyPropsPart270 = (JaxbCustomXmlDataStoragePart<?>)newPart;
				
			} else if (migratingPart instanceof CustomXmlDataStoragePart) {
				
				CustomXmlDataStoragePart thisCxdPart = (CustomXmlDataStoragePart)migratingPart;

				String namespace = null;
				String localname = null;
				QName qname = null;
				try {
					namespace = thisCxdPart.getData().getDocument().getDocumentElement().getNamespaceURI();
					localname = thisCxdPart.getData().getDocument().getDocumentElement().getLocalName();
					qname = new QName(namespace, localname);
				} catch (Docx4JException e) {
					log.error(e.getMessage(), e);
				}

				
				// Ok, have we already injected custom xml parts for answersXmls?
				// If so, have we already done so for this one?
				if (answerDomDocs!=null && answerDomDocs.containsKey(qname)) {
					
					log.debug("Already have CustomXmlDataStoragePart in answerDomDocs, local name " 
									+ localname
									+ ", so ignoring this one.");
					
					String newItemId = answersToCxpItemId.get(qname);
					
					log.info(qname + " --> " + newItemId);
					// Both ids are upper case here, so a plain equals is enough.
					if (itemId.equals(newItemId)) {
						log.debug(" itemId unchanged ");
					} else {
						cxmlPartIdMappings.put(itemId, newItemId);
						
						// Rewrite sdt's itemid		
						for(SdtPr sdtPr : sdtPrList) {
							CTDataBinding dataBinding = sdtPr.getDataBinding();
							if (dataBinding!=null) {
								if (dataBinding.getStoreItemID().equalsIgnoreCase(itemId)) {
									dataBinding.setStoreItemID(newItemId);
								}										
							}
						}
					}
					continue;
				} 

				
				// Is it same as previous doc's CustomXmlDataStoragePart?
				if (customXmlDataStorageParts.containsKey(itemId)) {
					log.info("Already encountered CustomXmlDataStoragePart from a previous document, local name " + localname);
					
					try {
						Document thisDocument = thisCxdPart.getData().getDocument();
						Document otherDocument = (customXmlDataStorageParts.get(itemId)).getData().getDocument();
						
						if (XmlUtils.w3CDomNodeToString(thisDocument).equals(
							XmlUtils.w3CDomNodeToString(otherDocument))) {
							log.info(".. and its identical .. ignoring");
							continue;
							
						} else {
							log.info(".. but it is different, so..");							
						}
				
					} catch (Docx4JException e) {
						log.error(e.getMessage(), e);
					}
				}
				
				
				log.info("Attaching CustomXmlDataStoragePart,  " + qname );
				
				// new doc plumbing
				newPart = CopyGeneric.cloneCustomXmlDataStoragePart(thisCxdPart);
				copier = new CopyGeneric();
				copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());									
				
				
				// This itemId is already used in the new doc, but the content differs. The copy
				// gets a fresh braced, upper-case UUID, and sdts bound to the old id are
				// redirected to it.
				if ( customXmlDataStorageParts.containsKey(itemId)) {
					log.info("Detected customxml part with duplicate GUID "+itemId+"; remapping..");
					
					
					String newItemId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
					// This edits the source's properties part. It runs before copyDescendants at
					// the end of the loop, so any copy made there is taken after the change.
					customXmlProps.getJaxbElement().setItemID(newItemId);
					
					log.info("Mapping ds:itemId from " + itemId + " -> " + newItemId);
					cxmlPartIdMappings.put(itemId, newItemId);
					
					// Rewrite this sdt's itemid		
					for(SdtPr sdtPr : sdtPrList) {
						CTDataBinding dataBinding = sdtPr.getDataBinding();
						if (dataBinding!=null) {
							if (dataBinding.getStoreItemID().equalsIgnoreCase(itemId)) {
								dataBinding.setStoreItemID(newItemId);
							}										
						}
					}
				
					// From here on the part is registered under its new id.
					itemId = newItemId;
				} else {
					log.debug(itemId + " usable as-is; no need to map");
				}
				// Reg CustomXmlDataStoragePart
				customXmlDataStorageParts.put(itemId , (CustomXmlDataStoragePart)newPart);
				newDoc.getCustomXmlDataStorageParts().put(itemId.toLowerCase(), (CustomXmlDataStoragePart)newPart);
				
			} else {
				log.warn("What to do with " + migratingPart.getClass().getName());	
			}
			
			copier.copyDescendants(migratingPart, newDoc);
			
		}
		
		// Now we have all the custom XML parts in the new doc,
		// copy the OpenDoPE parts-specific info across
		// plus we will have remapped the itemIds
		// so we need to map them  
		migrateOpenDoPEParts(cxmlPartIdMappings, blockRange.docNumber, sdtPrList);
		
		
		/*
		remap xpaths.
		This caters for the xpaths this call added to the XPaths part (for the
		first document, all of them) which still point to an itemId that has
		since been remapped. Earlier documents' entries keep their itemIds.
		*/
		if (xPathsPart!=null) {
			List<Xpaths.Xpath> xpaths = xPathsPart.getJaxbElement().getXpath();
			for (org.opendope.xpaths.Xpaths.Xpath xpath : xpaths.subList(earlierXpaths, xpaths.size()) ) {
				
				// Mapping keys are upper-case itemIds, hence the upper-casing here.
				String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase() );
				if (newItemId!=null) {
					xpath.getDataBinding().setStoreItemID(newItemId);
				}
			}
		}

		
	}
	
	private boolean xPathIsSame(Xpaths.Xpath xp1, Xpaths.Xpath xp2) {
		
		log.debug(xp1.getDataBinding().getXpath());
		log.debug(xp2.getDataBinding().getXpath() );
		
		// Both the store itemId and the xpath text must match exactly, case included.
		return xp1.getDataBinding().getStoreItemID().equals(xp2.getDataBinding().getStoreItemID() )
			&& xp1.getDataBinding().getXpath().equals(xp2.getDataBinding().getXpath()) ;
	}

	/**
	 * Whether the xpath starts at the document root.
	 * 
	 * @param xpath
	 * @return
	 */
	private boolean isAbsolute(Xpaths.Xpath xpath) {
		// Anything not starting with a slash, including a function call, is treated as relative.
		return xpath.getDataBinding().getXpath().startsWith("/");
	}

	private boolean isFunction(Xpaths.Xpath xpath) {
		// XPath 1.0 core functions
		
		String xp = xpath.getDataBinding().getXpath();
		// Only the start of the expression is checked. The xpath counts as a function only when it
		// begins with one of these names followed by a bracket.
		return xp.startsWith("last(") 
				|| xp.startsWith("position(") 
				|| xp.startsWith("count(") 
				
				|| xp.startsWith("local-name(") 
				|| xp.startsWith("namespace-uri(") 
				|| xp.startsWith("name(") 
				
				|| xp.startsWith("string(") 
				|| xp.startsWith("concat(") 
				|| xp.startsWith("starts-with(") 
				|| xp.startsWith("contains(") 
				|| xp.startsWith("substring-before(") 
				|| xp.startsWith("substring-after(") 
				|| xp.startsWith("substring(") 
				|| xp.startsWith("string-length(") 
				|| xp.startsWith("normalize-space(") 
				|| xp.startsWith("translate(") 
				
				|| xp.startsWith("not(") 
				|| xp.startsWith("true(") 
				|| xp.startsWith("false(") 
				
				|| xp.startsWith("lang(") 
				;
		
		
	}

	/**
	 * Prefixes the context onto the first argument only. With context /answers/,
	 * string-length(orgName) becomes string-length(/answers/orgName), and concat(a, b) becomes
	 * concat(/answers/a, b). Assumes a character follows the first bracket.
	 */
	private String handleXPathFunction(String xPathContext, Xpaths.Xpath xpath) {
		
		// eg string(/orgName) 
		// or string-length(orgName)  		
		String asIs = xpath.getDataBinding().getXpath();

		// where is the open bracket
		int pos = asIs.indexOf("(");
		
		// argument is already absolute, so leave it
		if (asIs.charAt(pos+1) == '/') {	
			return asIs;
		}
		return asIs.substring(0, pos+1)
				+ xPathContext 
				+ asIs.substring(pos+1);
		
	}
	
	/*
	 * Copy the migrating parts as necessary, and fix ID mappings
	 * to point to the new docs custom xml parts
	 */
	private void migrateOpenDoPEParts(HashMap<String, String> cxmlPartIdMappings, int docNumber, List<SdtPr> sdtPrList) {


		// When the question-based approach introduces XPaths,
		// it only stores the fragment corresponding to the questions
		// to which the user has provided answers.
		// Normally, the context for XPaths in such fragments
		// is / (the DOM document).  But in the context of
		// per-question fragments, it is more convenient to
		// put the relevant top level element in the xpath.
		
		// So let's get the context from the xpathsMap
		String xPathContext = null;
		if (xPathContextId!=null && xpathsMap!=null) {
			// find xpath for this one
			Xpaths.Xpath context = xpathsMap.get(xPathContextId);
			
			if (context==null) {
				if (xPathContextId.equals("/")) {
					log.error("This should not happen.  Please report.");
					(new Throwable()).printStackTrace();
				} else { 				
					// A context id that is missing from xpathsMap stops the merge.
					throw new RuntimeException("Couldn't find xpath mapping for " + xPathContextId);
				}
			} else {
				xPathContext = context.getDataBinding().getXpath();
				// Ensures a trailing slash so the context can be prepended directly. For example,
				// /answers becomes /answers/.
				if (!xPathContext.endsWith("/")) {
					xPathContext += "/";
				}
			}
		} else {
			// Without a context id or xpathsMap, relative xpaths are made absolute from the
			// document root.
			xPathContext = "/";
		}
		log.debug("Using xPathContext " + xPathContext);
		
		
		Map<String, String> xpathIdMap = new HashMap<String, String>();
		if (migratingXPathsPart==null) {
			log.debug("migratingXPathsPart == null");
		} else {
			
			// Deep copy, so the source package's xpaths are not altered and the new doc gets its
			// own objects.
			Xpaths migratingXPaths = XmlUtils.deepCopy( migratingXPathsPart.getJaxbElement() );
			for (Xpaths.Xpath xpath : migratingXPaths.getXpath() ) {
				
				if (!isAbsolute(xpath)) {
					if (isFunction(xpath) ) {
						// eg string(/orgName)
						//  or string-length(orgName)
						log.debug("relativise " + xpath.getDataBinding().getXpath());
						xpath.getDataBinding().setXpath(handleXPathFunction(xPathContext, xpath));
						log.debug("result " + xpath.getDataBinding().getXpath());
						
					} else {
						
						String asIs = xpath.getDataBinding().getXpath();
						
						// Relative path: the context is prepended. For example, orgName with
						// context /answers/ becomes /answers/orgName.
						xpath.getDataBinding().setXpath( xPathContext + asIs);
						log.debug("contextualized binding");
					}
				}
				


				Xpaths.Xpath existingXP = null;
				try {
					// Any exception is treated as not found. xPathsPart is non-null here, because
					// migratingXPathsPart is only set when the new doc already has an XPaths part.
					existingXP = XPathsPart.getXPathById(xPathsPart.getJaxbElement(), xpath.getId());
				} catch (Exception e) {
					// doesn't matter
				} 
				// map itemid (keys are upper case) to new one, before comparing with an existing xpath
				String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase() );
				if (newItemId!=null) {
					log.debug("mapped itemid to " + newItemId );
					xpath.getDataBinding().setStoreItemID(newItemId);
				}
				if (existingXP ==null) {
					log.debug("Copying xpath: " + xpath.getId());
					
					xPathsPart.getJaxbElement().getXpath().add( xpath);	
					if (xpathsMap!=null) {
						xpathsMap.put(xpath.getId(), xpath);
					}
				} else {
					// An identical xpath (same mapped itemId and xpath text) is reused under its existing id.
					if (xPathIsSame(xpath, existingXP) ) {
						log.debug("Already have identical xpath " + xpath.getId() + " .. ignoring");
					} else {					
						log.debug("Adding xpath " + xpath.getId());
						
						// Same id but different content, so the incoming xpath is renamed with the
						// block range number. For example, id x1 from docNumber 3 becomes x1_BR3,
						// and sdt tags are rewritten below via xpathIdMap.
						xpathIdMap.put(xpath.getId(), xpath.getId() + "_BR" + docNumber);
						xpath.setId( xpath.getId() + "_BR" + docNumber );
						
						xPathsPart.getJaxbElement().getXpath().add( xpath);
						if (xpathsMap!=null) {
							xpathsMap.put(xpath.getId(), xpath);
						}
					}
				}
			}
				
			
			// Now, for all incoming sdt's, change the binding, if mapped
			for(SdtPr sdtPr : sdtPrList) {
				
				Tag tag = sdtPr.getTag();		
				if (tag==null) {
					log.debug("No tag present on sdt " + sdtPr.getId());
					continue;
				}
				
				HashMap<String, String>map = QueryString.parseQueryString(tag.getVal(), true);
					
				String bindingId = map.get("od:xpath");
				if (bindingId!=null) {
					String newId = xpathIdMap.get(bindingId);
					if (newId==null) {
						newId = bindingId;
						
					} else {
						// Rewrite sdt's tag		
						map.put("od:xpath", newId);
						tag.setVal(QueryString.create(map));
					}
					
					// Rewrite sdt's data binding		
					if (sdtPr.getDataBinding()!=null
							&& xpathsMap !=null
							&& xpathsMap.get(newId)!=null) {
						// The sdt binding takes the xpath text stored in xpathsMap, which holds
						// the contextualised form for xpaths added above.
						sdtPr.getDataBinding().setXpath(xpathsMap.get(newId).getDataBinding().getXpath());
					}
				}
				
				String repeatId = map.get("od:repeat");
				if (repeatId!=null) {
					String newId = xpathIdMap.get(repeatId);
					if (newId==null) {
						// No change
					} else {
						// Rewrite sdt's tag		
						map.put("od:repeat", newId);
						tag.setVal(QueryString.create(map));
					}
					
				}
				
			}
		}
		
		
		// Similarly for conditions
		Map<String, String> conditionIdMap = new HashMap<String, String>();
		if (migratingConditionsPart==null) {
			log.debug("migratingConditionsPart == null");
		} else {
			
			// Populate conditionIdMap 
			Conditions migratingConditions = XmlUtils.deepCopy(migratingConditionsPart.getJaxbElement());
			// The whole map is built before any condition is renamed, so mapIds can resolve
			// references to conditions that come later in the list.
			for (Condition condition : migratingConditions.getCondition() ) {
				conditionIdMap.put(condition.getId(), condition.getId() + "_BR" + docNumber);
			}
			
			for (Condition condition : migratingConditions.getCondition() ) {
				
				// Unlike xpaths, every incoming condition is renamed with the _BR suffix, even if
				// an identical one already exists.
				condition.setId( condition.getId() + "_BR" + docNumber );
				
				log.debug("adding condition " + condition.getId());
				conditionsPart.getJaxbElement().getCondition().add( condition);
				if (conditionsMap!=null) {
					conditionsMap.put(condition.getId(), condition);								
				}
				
				condition.mapIds(xpathIdMap, conditionIdMap);
			}
				
			// Now, for all incoming sdt's, change the condition, if mapped
			for(SdtPr sdtPr : sdtPrList) {
				
				Tag tag = sdtPr.getTag();		
				if (tag==null) {
					log.debug("No tag present on sdt " + sdtPr.getId());
					continue;
				}
				
				HashMap<String, String>map = QueryString.parseQueryString(tag.getVal(), true);
					
				String bindingId = map.get("od:condition");
				if (bindingId!=null) {
					String newId = conditionIdMap.get(bindingId);
					if (newId==null) {
						// An sdt naming a condition that is not in this source's conditions part
						// keeps its tag.
						log.error("condition " + bindingId + " is not mapped!");
					} else {
						// Rewrite sdt's tag		
						map.put("od:condition", newId);
						tag.setVal(QueryString.create(map));
					}
				}
				
				
			}
		}
		
		if (migratingQuestionsPart!=null) {
			for (Question question : 
				migratingQuestionsPart.getJaxbElement().getQuestions().getQuestion() ) {
				
				Question existingQ =null;
				try {
					existingQ = QuestionsPart.getQuestionById(
						questionsPart.getJaxbElement(), question.getId());
				} catch (Exception e) {
					// doesn't matter
				} 
				if (existingQ ==null) {
					log.warn("Copying question " + question.getId());
					// The source's Question object itself is added, not a copy. Questions are
					// matched by id only and never renamed.
					questionsPart.getJaxbElement().getQuestions().getQuestion().add(question);
				} else {
					log.warn("Already have question " + question.getId() + " .. ignoring");
				}				
			}
		}
		
		if (migratingComponentsPart!=null) {
			for (Components.Component component : migratingComponentsPart.getJaxbElement().getComponent()) {
				
				Components.Component existingC =null;
				try {
					existingC = ComponentsPart.getComponentById(
							componentsPart.getJaxbElement(), component.getId() );
				} catch (Exception e) {
					// doesn't matter
				} 
				// Components are likewise matched by id only and added without copying.
				if (existingC ==null) {
					log.debug("Copying component " + component.getId());
					componentsPart.getJaxbElement().getComponent().add(component);
				} else {
					log.warn("Already have component " + component.getId() + " .. ignoring");
				}				
			}
		}
		
		// A later source's standardised answers are not merged into the first.
		if (migratingStandardisedAnswersPart!=null) {
			log.debug("Dropping a subsequent StandardisedAnswersPart");
		}

			
		
	}
	
	/**
	 * Returns true when the part is one of the kinds below, whether it was kept or dropped.
	 * Returns false for any other part, or when its XML can't be read. A kind matches on its
	 * default namespace or on its root local name alone. Only the first cover page part and the
	 * first bibliography part are copied; the other kinds are always dropped.
	 */
	private boolean handleWellDefinedCXP(Part migratingPart) {
		
		try {
			Document document = ((CustomXmlDataStoragePart)migratingPart).getData().getDocument();
			
			String localName = document.getDocumentElement().getLocalName();
			log.debug(localName);
			if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/coverPageProps")
					|| localName.equals("CoverPageProperties")) {
				
				// All we need to do is migrate from old to new doc
				// (dropping any subsequently incoming versions of the part)
				
				if (docPropsCoverPagePart2x!=null) {
					log.debug("Dropping a subsequent CoverPageProperties Custom XML Part");
				} else {					
					Part newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)migratingPart);
					CopyGeneric copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());																							
					copier.copyDescendants(migratingPart, newDoc);					
					docPropsCoverPagePart2x = (CustomXmlDataStoragePart)newPart;		
				}
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.openxmlformats.org/officeDocument/2006/bibliography")
					|| localName.equals("Sources")) {					
				
				if (bibliographyPropsPart260!=null) {
					log.debug("Dropping a subsequent bibliography Custom XML Part");
				} else {					
					Part newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)migratingPart);
					CopyGeneric copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());																							
					copier.copyDescendants(migratingPart, newDoc);					
					bibliographyPropsPart260 = (CustomXmlDataStoragePart)newPart;		
				}
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/contentType")
					|| localName.equals("contentTypeSchema")) {
				
				log.debug("Dropping contentTypeSchema Custom XML Part");
				
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/customDocumentInformationPanel")
					|| localName.equals("customPropertyEditors")) {
				
				log.debug("Dropping customPropertyEditors Custom XML Part");
			
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/customXsn")
					|| localName.equals("customXsn")) {
				
				log.debug("Dropping customXsn Custom XML Part");
				
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/longProperties")
					|| localName.equals("longProperties")) {
				
				log.debug("Dropping longProperties Custom XML Part");
				
				
			} else {
				return false;
			}
			
			return true;
			
		} catch (Docx4JException e) {
			e.printStackTrace();
			return false;
		}

	}

	

}
