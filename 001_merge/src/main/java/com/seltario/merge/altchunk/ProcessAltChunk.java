/*
 * Merges the docx content embedded through w:altChunk parts into the main document of a package.
 * process runs processIncremental, which gives the source document to a DocumentBuilderIncremental
 * as its first block range. With continuous sections on, it first inserts sectPr paragraphs before
 * the chunks. It then swaps each docx or XML altChunk for an empty tagged content control and
 * appends that chunk's body, wrapped in a content control carrying the same counter value, as a
 * further block range. When no chunk is found the source package itself comes back, and that
 * identity is what lets process skip SourceMover.resolve. The instance settings must be set before
 * process is called.
 */
package com.seltario.merge.altchunk;

import com.seltario.merge.BlockRange;
import com.seltario.merge.DocumentBuilderIncremental;
import com.seltario.merge.move.SourceMover;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.ArrayListWml;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.opendope.conditions.Condition;
import org.opendope.xpaths.Xpaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessAltChunk {

	protected static Logger log = LoggerFactory.getLogger(ProcessAltChunk.class);
	
	
	/**
	 * Holds the package whose altChunks are merged; it is also compared by identity with the
	 * result to detect that nothing was processed.
	 */
	private WordprocessingMLPackage srcPackage;	
	public ProcessAltChunk(WordprocessingMLPackage srcPackage) {
		this.srcPackage = srcPackage;
	}
	
	/**
	 * Passed to every chunk's BlockRange; the default keeps earlier styles.
	 */
	private BlockRange.StyleHandler styleHandler = BlockRange.StyleHandler.USE_EARLIER;
	public void setStyleHandler(BlockRange.StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	/**
	 * Handed to the DocumentBuilderIncremental constructor in processIncremental.
	 */
	boolean mustRemoveDocDefaults = true;
	public void setMustRemoveDocDefaults(boolean mustRemoveDocDefaults) {
		this.mustRemoveDocDefaults = mustRemoveDocDefaults;
	}
	

	/**
	 * When true and debug logging is on, the interim and resolved packages are saved to temp
	 * files. A chunk that can't be read is saved whatever the log level.
	 */
	public static boolean DEBUG_TO_FILE = false;
	
	public void setUseContinuousSections(boolean useContinuousSections) {
		this.useContinuousSections = useContinuousSections;
	}
	/**
	 * When true, sectPr paragraphs go before the chunks, each chunk's last sectPr becomes
	 * continuous, and so does the result's body sectPr.
	 */
	private boolean useContinuousSections = false;
	
	/**
	 * Same as calling process() on a new instance with USE_EARLIER and no OpenDoPE maps.
	 */
	@Deprecated
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage) throws Docx4JException {
		
		
		ProcessAltChunk processor = new ProcessAltChunk(srcPackage);
		processor.styleHandler = BlockRange.StyleHandler.USE_EARLIER; 
		
		return processor.process(null, null, null, null);
		
		
	}
	
	public WordprocessingMLPackage process() throws Docx4JException {
		
		return process(null, null, null, null);
		
	}
	
	
	/**
	 * Forwards with USE_EARLIER as the style handler.
	 */
	@Deprecated
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage,
					Map<QName, CustomXmlPart> answerDomDocs,
					Map<String, Xpaths.Xpath> xpathsMap,
					Map<String, Condition> conditionsMap,
					Map<String, String> altChunkXPathContexts)
					throws Docx4JException {
		
		return process(srcPackage,
				answerDomDocs,
				BlockRange.StyleHandler.USE_EARLIER, 
				xpathsMap,
				conditionsMap,
				altChunkXPathContexts);
	}
	
	@Deprecated
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage, 
				Map<String, Xpaths.Xpath> xpathsMap, Map<String, Condition> conditionsMap) throws Docx4JException {
		
		
		ProcessAltChunk processor = new ProcessAltChunk(srcPackage);
		processor.styleHandler = BlockRange.StyleHandler.USE_EARLIER; 
		
		return processor.process(null, xpathsMap, conditionsMap, null);
	}
	

	
	@Deprecated
	@SuppressWarnings("deprecation")
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage, BlockRange.StyleHandler styleHandler) throws Docx4JException {
		
				
		return process(srcPackage, 
				null,
				styleHandler, 
				null,
				null,
				null);
		
	}
	
	/**
	 * Checks only the frames captured in the given throwable, and matches any class whose fully
	 * qualified name contains the text.
	 */
	private static boolean stacktraceContains(Throwable t, String classname) {
		StackTraceElement[] elements = t.getStackTrace();
		for( int i=0; i<elements.length; i++ ) {
		   if (elements[i].getClassName().contains(classname)) {
			   return true;
		   }
		}
		return false;		
	}
	
	@Deprecated
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage,
					Map<QName, CustomXmlPart> answerDomDocs, 
					BlockRange.StyleHandler styleHandler,
					Map<String, Xpaths.Xpath> xpathsMap, 
					Map<String, Condition> conditionsMap, 
					Map<String, String> altChunkXPathContexts) throws Docx4JException {
		
		ProcessAltChunk processor = new ProcessAltChunk(srcPackage);
		processor.styleHandler = styleHandler; 
		
		return processor.process(answerDomDocs,
				xpathsMap,
				conditionsMap,
				altChunkXPathContexts);
	}
	
	/**
	 * A null context map is swapped for an empty one, so every later context lookup gives null.
	 * The other maps are passed through to the builder's custom XML part handler.
	 */
	public WordprocessingMLPackage process(
					Map<QName, CustomXmlPart> answerDomDocs, 
					Map<String, Xpaths.Xpath> xpathsMap, 
					Map<String, Condition> conditionsMap, 
					Map<String, String> altChunkXPathContexts) throws Docx4JException {

		if (altChunkXPathContexts==null) {
			// Callers from OpenDoPEHandler are expected to supply the contexts
			if (stacktraceContains( new java.lang.Throwable(), "OpenDoPEHandler")) {
				log.warn("Only docx4j 6.1.0 (or later) is supported for OpenDoPE component processing in Enterprise 6.1.0 or later");
			}
			altChunkXPathContexts = new HashMap<String, String>();
		}
			
			
			
		WordprocessingMLPackage resultPkg = processIncremental(answerDomDocs, xpathsMap, conditionsMap,altChunkXPathContexts); 
		
		// processIncremental returns srcPackage itself when it finds no altChunks, so reference
		// equality means no merge happened.
		if (resultPkg==srcPackage) {
			log.warn("No altChunks processed.");
		} else {
			if (log.isDebugEnabled()){
				if (DEBUG_TO_FILE) {
					try {
						File temp = File.createTempFile("MergeAltChunks_Interim_", Long.toString(System.nanoTime()));
						resultPkg.save(temp);
						log.info("\n\n Interim docx saved at "+temp.getAbsolutePath());
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}					
				} else {
					log.info("Verify content is present in extra content controls at end of docx");
					log.debug(resultPkg.getMainDocumentPart().getXML());				
				}
			}
		}
		if (resultPkg==srcPackage) {
			
		} else {
			
			log.info("\n\nStep 2: Invoking SourceMover.resolve, to move content into position");
			// Runs on the merged Document object and only when a new package was built.
			SourceMover.resolve(resultPkg.getMainDocumentPart().getJaxbElement());
			
			if (log.isDebugEnabled()) {
				if (DEBUG_TO_FILE) {
					try {
						File temp = File.createTempFile("MergeAltChunks_Resolved_", Long.toString(System.nanoTime()));
						resultPkg.save(temp);
						log.info("\n\n Resolved docx saved at "+temp.getAbsolutePath());
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}					
				} else {
					try{
						log.debug(resultPkg.getMainDocumentPart().getXML());
					} catch (RuntimeException re) {
						Throwable t = re.getCause();
						log.error(t.getMessage(), t);
					}
				}
			}
		}
		
		return resultPkg;
	}
	
	private WordprocessingMLPackage processIncremental(
					Map<QName, CustomXmlPart> answerDomDocs, 
					Map<String, Xpaths.Xpath> xpathsMap, 
					Map<String, Condition> conditionsMap,
					Map<String, String> altChunkXPathContexts) throws Docx4JException {

		
		// Stays srcPackage unless at least one altChunk is found and finish builds a new package.
		WordprocessingMLPackage resultPkg = srcPackage;
		
		DocumentBuilderIncremental dbi = new DocumentBuilderIncremental(answerDomDocs, mustRemoveDocDefaults);
		dbi.getCustomXmlPartHandler().setConditionsMap(conditionsMap);
		dbi.getCustomXmlPartHandler().setXpathsMap(xpathsMap);
		
		// Add the base doc as-is
		BlockRange source = new BlockRange(srcPackage);
		// The base document is added whole and with no section break, so its content, altChunks
		// included, becomes the start of the package in progress.
		source.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
		dbi.addBlockRange(source, false);
		dbi.setOpenDoPEAnswers(answerDomDocs);
		
		// These are the relationships of the package in progress, so the relIds on its altChunks
		// resolve here and not in the source's part.
		RelationshipsPart rp = dbi.getPkgInProgress().getMainDocumentPart().getRelationshipsPart();
		
		if (useContinuousSections) {
			// A deep copy of the source body's sectPr, so associations built from it don't share
			// that object with the source.
			SectPr lastSectPr = XmlUtils.deepCopy( srcPackage.getMainDocumentPart().getContents().getBody().getSectPr());		
			SectPrAssociater associater = new SectPrAssociater(lastSectPr);
			new TraversalUtil(dbi.getPkgInProgress().getMainDocumentPart().getContent(), associater); 
			List<SectPrAssociater.Association> associations = associater.getAssociations();
			
			log.debug(associations.size() + " associations" );
			
			for (SectPrAssociater.Association association : associations) {
				CTAltChunk altChunk = association.getAltChunk();
				
				String relId = altChunk.getId();
				
				AlternativeFormatInputPart afip = (AlternativeFormatInputPart)rp.getPart(relId);

				// Only main-document docx or application/xml chunks get a section paragraph;
				// createSources applies the same filter.
				if (!afip.getContentType().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml")
						&& !afip.getContentType().equals("application/xml") ) {
					
					log.debug("Skipping AFIP " + afip.getContentType());
					continue;
				}
				
				// The chunk's parent may be a ContentAccessor or an ArrayListWml; any other parent
				// is logged and skipped.
				List list = null;
				if (altChunk.getParent() instanceof ContentAccessor) {
					ContentAccessor ca = (ContentAccessor)altChunk.getParent();
					list = ca.getContent();
				} else if (altChunk.getParent() instanceof ArrayListWml ) {
					list = (ArrayListWml)altChunk.getParent();
				}
				
				if (list==null) {
					log.error("Handle " +  altChunk.getParent().getClass().getName() );
					continue;
				}

				log.debug("list is "+list.getClass().getName());				
				// Entries are unwrapped before comparing, so a chunk held in a JAXBElement is
				// still found; -1 means it is not in the list.
				int idx = getObjectIndexInList(list, altChunk);
				
				if (idx<0) {
					log.error("altChunk wrapped in JAXBElement?");
					continue;
				} else if (idx==0) {
					
					// At index 0 there is no preceding element, so a new paragraph holding the
					// association's sectPr goes first and the altChunk moves to index 1.
					P p = new P();
					PPr ppr = new PPr();
					p.setPPr(ppr);
					ppr.setSectPr(association.getSectPr() );
					list.add(0, p);
						
				} else {
					Object o = list.get(idx-1);
					// A preceding paragraph that already has a sectPr ends the section itself, so
					// no second one is added.
					if ( (o instanceof P)  
							&& ((P)o).getPPr()!=null
							&& ((P)o).getPPr().getSectPr()!=null) {
						log.info("Reusing existing sectPr before altChunk");
						continue;
					}
					
					P p = new P();
					PPr ppr = new PPr();
					p.setPPr(ppr);
					ppr.setSectPr(association.getSectPr() );
					// Inserting at idx puts the paragraph directly before the chunk, e.g. [p0, p1,
					// altChunk] with idx 2 becomes [p0, p1, newP, altChunk].
					list.add(idx, p);					
					
				}
				
				
			}
			

			
		}
		
		
		// The search runs after any sectPr paragraphs are inserted and over the package in
		// progress, whose relIds match rp.
		AltChunkFinder altChunkFinder = new AltChunkFinder();		
		new TraversalUtil(dbi.getPkgInProgress().getMainDocumentPart().getContent(), altChunkFinder); 
		
		log.info("Step 1: Processing "  +  altChunkFinder.getAltChunks().size() +  " altChunks");
		
		if (altChunkFinder.getAltChunks().size()>0) {
			
			// Add each AlternativeFormatInputPart
			createSources(dbi, altChunkFinder.getAltChunks(), rp, styleHandler, altChunkXPathContexts);
			
			// An empty range from the source, flagged true and added after all chunk ranges, is
			// the last call before finish builds the result.
			BlockRange emptyBR = new BlockRange(srcPackage, 0, 0);
			emptyBR.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
			dbi.addBlockRange(emptyBR, true);
			
						
			resultPkg = dbi.finish();
			
			if (useContinuousSections) {
				// The body sectPr of the result is changed in place; if there is none, a warning
				// is logged and nothing else happens.
				SectPr lastSectPr = resultPkg.getMainDocumentPart().getContents().getBody().getSectPr();
				if (lastSectPr == null) {
					log.warn("Expected doc-level sectPr, but none found");
				} else {
					SectPr.Type continuousType = new SectPr.Type();
					continuousType.setVal("continuous");
					
					lastSectPr.setType(continuousType);
				}				
				
			}
			
			
			
			return resultPkg;
		} else {
			log.info("No altChunks found");			
			return resultPkg;
		}
	}
	
	/**
	 * Linear scan returning the first entry whose unwrapped value equals o, or -1.
	 */
	private int getObjectIndexInList(List list, Object o) {

		for (int i=0; i<list.size(); i++) {
			Object li = list.get(i);
			if (XmlUtils.unwrap(li).equals(o)) {
				return i;
			}
		}
		return -1;
	}

	private void createSources(DocumentBuilderIncremental dbi, 
					List<AltChunkFinder.LocatedChunk> locatedChunks,
					RelationshipsPart rp, 
					BlockRange.StyleHandler styleHandler,
					Map<String, String> altChunkXPathContexts) throws Docx4JException {

		// Counts only chunks that are handled, so skipped types leave no gaps, e.g. chunks [docx,
		// html, docx] get 1 and 2.
		int counter = 0;
		
		for(AltChunkFinder.LocatedChunk locatedChunk : locatedChunks) {				
			
			CTAltChunk altChunk = locatedChunk.getAltChunk();
			
			// Maintain reference to the AFIP
			String relId = altChunk.getId();

			// Get that AlternativeFormatInputPart using the relationships part	
			AlternativeFormatInputPart afip = (AlternativeFormatInputPart)rp.getPart(relId);				
			
			if (!afip.getContentType().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml") 
					&& !afip.getContentType().equals("application/xml") ) {
				log.info("TODO: How to handle altChunk: " + afip.getContentType());
				continue;
			}

			// Otherwise this chunk will be handled as a WordML alternative chunk
			// .. add a content control placeholder, so we can move content as necessary	
			log.info(".. handling docx w:altChunk " + relId + " with context "+ altChunkXPathContexts.get(relId) );
			
			counter++;
			// The placeholder goes into the main document before the chunk is loaded, so a load
			// failure below leaves it in place when the exception is thrown.
			makeAltChunkRefCC(counter,  locatedChunk,   altChunk);
			
			// Load the chunk's bytes as a free standing package
			log.info("converting AFIP " + relId + " to BlockRange ");
				
			ByteBuffer buf = afip.getBuffer();
			// clear sets position 0 and limit to capacity, so the read starts at the buffer's
			// start whatever was read before.
			buf.clear();
			
			byte[] bytes = new byte[buf.capacity()]; 
			buf.get(bytes, 0, bytes.length);		
			// Anything that loads as a package of another kind fails this cast.
			WordprocessingMLPackage afipPkg = (WordprocessingMLPackage)
					OpcPackage.load( new ByteArrayInputStream(bytes) );
			
			MainDocumentPart mdp = afipPkg.getMainDocumentPart();
			Document afipDoc = null;
			
			Exception exception = null;				
			// A failure is held so it can be rethrown below as a Docx4JException; a null Document
			// is treated as a failure too.
			try {
				afipDoc = mdp.getContents();
			} catch (Exception e) {
				exception = e;
			}
			
			if (exception!=null || afipDoc==null) {
				
				// The unreadable chunk is saved only when DEBUG_TO_FILE is set, and before the
				// exception is thrown.
				if (DEBUG_TO_FILE) {
					try {
						File temp = File.createTempFile("bad_chunk_", Long.toString(System.nanoTime()));
						afipPkg.save(temp);
						log.info("\n\n Bad chunk docx saved at "+temp.getAbsolutePath());
					} catch (IOException ioe) {
						log.error(ioe.getMessage(), ioe);
					}					
				}				
				log.error("Can't read chunk contents; please check docx4j can open that chunk as a free standing docx");
				if (exception!=null) {
					if (exception instanceof Docx4JException) {
						throw (Docx4JException)exception;
					} else {
						throw new Docx4JException("Problem with chunk contents", exception);
					}
				} else {
					throw new Docx4JException("Problem with chunk contents" );
				}
			} 
			
			
				// With continuous sections, the chunk's last sectPr (if it has one) becomes
				// continuous and loses its page size; otherwise the body sectPr is dropped, so the
				// chunk adds no section of its own.
				if (useContinuousSections) {
					// getLastSectPr returns the live object, so the edits below change the chunk
					// document itself.
					SectPr lastInChunk = getLastSectPr(afipDoc.getBody());
					if (lastInChunk!=null) {
						SectPr.Type continuousType = new SectPr.Type();
						continuousType.setVal("continuous");
						lastInChunk.setType(continuousType);

						lastInChunk.setPgSz(null);
					}
				} else {
					afipDoc.getBody().setSectPr(null);
				}
				
				// The whole chunk body is wrapped in one content control keyed by the counter, the
				// same number as in its placeholder tag, and then becomes the body's only content.
				SdtBlock block = BlockRange.encapsulate(""+counter, afipDoc.getBody().getContent(), false );					
				afipDoc.getBody().getContent().clear();
				afipDoc.getBody().getContent().add(block);
				
				BlockRange afipBR = new BlockRange(afipPkg);
				
				if (useContinuousSections) {
					afipBR.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
				} else {
					afipBR.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
				}
				
				afipBR.setStyleHandler(styleHandler);
				
				// The lookup key must be the original relId because altChunkXPathContexts is keyed
				// by the source's relIds.
				String oldRelId = dbi.getAltChunkRelIdMapping().get(relId); // dbi gives key names based on original rp
				String context = altChunkXPathContexts.get(oldRelId);
				if (context==null) {
					log.debug("xPathContext==null for " + oldRelId + "; either its just a plain AltChunk, or a root level OpenDoPE component"); 
					// The handler is shared across chunks, so it is reset to null explicitly, or
					// the previous chunk's context would carry over.
					dbi.getCustomXmlPartHandler().setxPathContextId(null);
				} else {
					dbi.getCustomXmlPartHandler().setxPathContextId(context);
				}
								
				// Chunks are appended in the order AltChunkFinder found them, each after the
				// ranges already added.
				dbi.addBlockRange(afipBR, false);				
				log.info(".. done converting AFIP " + relId + " to BlockRange ");
			
		}

	}

	
	/**
	 * Uses the parent recorded by AltChunkFinder. It tries indexOf first, then a scan of unwrapped
	 * entries, and replaces the entry in place so the list size is unchanged. If the chunk isn't
	 * found only an error is logged, and createSources still appends the chunk's content.
	 */
	protected void makeAltChunkRefCC(int counter, AltChunkFinder.LocatedChunk locatedChunk, CTAltChunk altChunk) {
		// Replace the altChunk with our content control placeholder
		
		log.info("replacing altChunk "+counter+ " with placeholder content control");
		log.debug("altChunk parent is " + locatedChunk.parent.getClass().getName() );				
		
		if (locatedChunk.parent instanceof ContentAccessor) {
			ContentAccessor parent = (ContentAccessor)locatedChunk.parent;
			int index = parent.getContent().indexOf(altChunk);
			if (index==-1) {
				
				// Are they wrapped in JAXBElements?
				
				log.info("altChunk parent seems to be a JAXBElement");
				
				int pos = 0;
				for (Object areYouMyJAXBElement : parent.getContent() ) {
					Object unwrapped = XmlUtils.unwrap(areYouMyJAXBElement);
					if (unwrapped.equals(altChunk)) {
						index=pos;
						break;
					}
					pos++;
				}
			} 
			if (index==-1) {
				log.error("Index not found!");
				return;
			}
			log.warn("replacing at index " + index);
			// set replaces the entry, so a JAXBElement wrapper is dropped together with the chunk.
			parent.getContent().set(index, getAltChunkRef(counter) );
			
		} else if (locatedChunk.parent instanceof ArrayList) {

			// Any ArrayList parent is handled with the same two-step search as the ContentAccessor
			// branch.
			ArrayList parent = (ArrayList)locatedChunk.parent;			
			int index = parent.indexOf(altChunk);
			if (index==-1) {
				
				// Are they wrapped in JAXBElements?
				log.info("altChunk parent seems to be a JAXBElement");
				for (int pos=0; pos<parent.size(); pos++) {
					Object areYouMyJAXBElement = parent.get(pos);						
					
					Object unwrapped = XmlUtils.unwrap(areYouMyJAXBElement);
					if (unwrapped.equals(altChunk)) {
						index=pos;
						break;
					}
				}
			} 
			if (index==-1) {
				log.error("Index not found!");
				return;
			}
			log.warn("replacing at index " + index);
			parent.set(index, getAltChunkRef(counter) );
		
		} else {
			
			// Other parent types are only logged, and the altChunk stays in the document.
			log.warn("TODO: altChunk parent is " + locatedChunk.parent.getClass().getName() );
			
			
		}
		
	}	

	/**
	 * Builds an empty block content control tagged with the counter, e.g. counter 2 gives tag
	 * MergeDocx:BlockRangeIDREF=2.
	 */
	private SdtBlock getAltChunkRef(int counter) {
		
		SdtPr sdtPr = Context.getWmlObjectFactory().createSdtPr();
		Tag tag = Context.getWmlObjectFactory().createTag();
		tag.setVal("MergeDocx:BlockRangeIDREF="+counter); 
		sdtPr.setTag(tag);
		
		SdtBlock sdt = Context.getWmlObjectFactory().createSdtBlock();
		sdt.setSdtPr(sdtPr);
		SdtContentBlock content = Context.getWmlObjectFactory().createSdtContentBlock();		
		sdt.setSdtContent(content);

		if (log.isDebugEnabled()) {			
			log.debug( XmlUtils.marshaltoString(sdt,true, true) );
		}
		
		return sdt;
		
	}

	/**
	 * Looks for the sectPr in the pPr of the last block-level element, if there is one and it is
	 * a paragraph, then the body's own sectPr, else returns null.
	 */
	protected SectPr getLastSectPr(Body body) {
		
		// An empty list leaves last null, so the check falls through to the body's own sectPr.
		List<Object> all = body.getEGBlockLevelElts(); 
		// (Either w:p or w:tbl) (0 or more) and zero or one sectPr 
		
		Object last = all.isEmpty() ? null : all.get((all.size()-1));
		
		if ( (last instanceof P)  
				&& ((P)last).getPPr()!=null 
				&& ((P)last).getPPr().getSectPr()!=null) {
			log.debug("altChunk last P contains sectPr");
			return ((P)last).getPPr().getSectPr();
			
		} else if (body.getSectPr()!=null) {
			log.debug("altChunk contains body level sectPr");
			return body.getSectPr();
		} else {
			log.debug("altChunk no last sectPr");
			return null;
		}
	}
	
	
	
	
	
}
