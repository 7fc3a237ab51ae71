/*
 * Gathers the properties of content controls found in a list of content, and keeps their ids
 * distinct across every call made on one handler. handleSdt walks the content with SdtPrFinder and
 * checks each found id against the ids recorded so far. It then appends all the found properties
 * to the caller's list.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.model.datastorage.OpenDoPEHandler;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtRow;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdtHandler {

    protected static Logger log = LoggerFactory.getLogger(SdtHandler.class);

    /**
     * Lives as long as the handler does, so an id seen in an earlier call also counts as a
     * duplicate in later calls.
     */
    private HashMap<BigInteger, SdtPr>encounteredSdtIds = new HashMap<BigInteger, SdtPr>();

    // Collects the sdtPr of content controls in paragraphs; an id already
    // encountered is replaced with a new one.
    void handleSdt(List<SdtPr> sdtPrList, List<Object>paragraphs) throws InvalidFormatException {
        SdtPrFinder sdtPrFinder = new SdtPrFinder();
        new TraversalUtil(paragraphs, sdtPrFinder);

        // Example: ids 5, 7, 5 in one call record 5 and 7 and renumber the third. Properties
        // without an id are neither recorded nor changed, but they are still appended below.
        for (SdtPr sdtPr : sdtPrFinder.sdtPrList) {
            if (sdtPr.getId()==null || sdtPr.getId().getVal()==null) {
                continue;
            }
            BigInteger thisId = sdtPr.getId().getVal();
            if (encounteredSdtIds.containsKey(thisId)) {
                sdtPr.setId();
            } else {
                encounteredSdtIds.put(thisId, sdtPr);
            }
        }


        sdtPrList.addAll(sdtPrFinder.sdtPrList);
    }

    /**
     * Block, run, row and cell content controls all go through the same lookup; one whose sdtPr is
     * null adds nothing.
     */
    static class SdtPrFinder extends TraversalUtil.CallbackImpl {
        List<SdtPr> sdtPrList = new ArrayList<SdtPr>();

        @Override
        public List<Object> apply(Object o) {

            SdtPr sdtPr;
            if (o instanceof SdtBlock
                    || o instanceof SdtRun ) {
                sdtPr = OpenDoPEHandler.getSdtPr(o);
                if (sdtPr!=null) {
                    sdtPrList.add(sdtPr);
                }
            } else if (o instanceof CTSdtRow
                    || o instanceof CTSdtCell) {
                sdtPr = OpenDoPEHandler.getSdtPr(o);
                if (sdtPr!=null) {
                    sdtPrList.add(sdtPr);
                }
            }

            return null;
        }
    }


}
