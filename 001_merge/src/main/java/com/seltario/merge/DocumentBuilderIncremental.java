/*
 * Builds one merged package a range at a time. The constructor creates the target package with its
 * font and custom XML handlers, each addBlockRange call appends one block range in call order, and
 * finish finishes off the package and returns it. The job start event is published on the first
 * addBlockRange call, start and finished events wrap each range, and finish publishes the job
 * finished event.
 */
package com.seltario.merge;

import com.seltario.merge.move.SourceMover;

import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlPart;

/**
 * For use when appending block ranges.
 * 
 */
public class DocumentBuilderIncremental extends DocumentBuilder {

    public DocumentBuilderIncremental() {
        this(null);
    }

    public DocumentBuilderIncremental(Map<QName, CustomXmlPart> answerDomDocs) {
        // Without an explicit flag, document defaults are removed.
        this(answerDomDocs, true); // default
    }    

    public DocumentBuilderIncremental(boolean mustRemoveDocDefaults) {
        this(null, mustRemoveDocDefaults);
    }

    public DocumentBuilderIncremental(Map<QName, CustomXmlPart> answerDomDocs, boolean mustRemoveDocDefaults) {

        this.mustRemoveDocDefaults = mustRemoveDocDefaults;

        // If createPackage fails, the error is only logged and construction goes on to create the
        // handlers.
        try {
            newDoc = createPackage();
        } catch (InvalidFormatException e) {
            log.error(e.getMessage(), e);
        }

        fontHandler = new FontHandler(newDoc);
        customXmlPartHandler = new CustomXmlPartHandler(newDoc, answerDomDocs);
    }

	
	
	/**
	 * pos is the 1-based number of the next range; the third addBlockRange call stamps docNumber 3
	 * on its range.
	 */
	private boolean isFirst = true;    
    private int pos = 1;
    
    public void addBlockRange(BlockRange blockRange, boolean lastDocument) throws InvalidFormatException {

        
        
        // Only the first call publishes the job-level start event and copies the starting parts,
        // taken from that first range's underlying package; later calls publish only the per-range
        // start.
        if (isFirst) {
            
            new MergeDocxStartEvent(jobIdentifier)
                .publish();
                        
            new MergeDocxStartEvent(jobIdentifier, blockRange)
                .publish();
            
            copyStartingParts(blockRange.getUnderlyingPkg() );
            
            isFirst = false;
            
        } else {
            new MergeDocxStartEvent(jobIdentifier, blockRange)
                .publish();
        }
        
        log.info("\n\n source document " + pos);
        blockRange.docNumber = pos;
        appendDocument(blockRange, lastDocument);
        pos++;
        
        new MergeDocxEventFinished(jobIdentifier, blockRange)
            .publish() ; 
        
    }
    
    public WordprocessingMLPackage finish() {
    
        
        // When mustMoveSources is set, SourceMover.resolve runs over the finished main document
        // body before the package is returned.
        if (mustMoveSources) {
            SourceMover.resolve(newDoc.getMainDocumentPart().getJaxbElement());
        }        
        
        new MergeDocxEventFinished(jobIdentifier)
            .publish() ; 
    
        return newDoc;
        
    }
    
    /**
     * Returns the target as built so far, without moving sources and without publishing the
     * finished event.
     */
    public WordprocessingMLPackage getPkgInProgress() {
        return newDoc;
    }

    
}
