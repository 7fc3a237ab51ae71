package com.seltario.merge;

import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class RelUtils {

    /**
     * Get the relationships part relationship for the given part.
     * 
     * If there are multiple relationships, return the first one.
     * External relationships are skipped.
     * 
     * return null if none.
     * 
     * @param rp
     * @param partName
     */
    public static Relationship getRel(RelationshipsPart rp, PartName partName) {
        // The scan follows the relationship list order, so the first internal match wins. A null
        // TargetMode counts as internal, and the "External" comparison is case-sensitive.
        for (Relationship rel : rp.getJaxbElement().getRelationship() ) {
            if (rel.getTargetMode() != null && rel.getTargetMode().equals("External") ) {
                continue;
            }
            if (rp.isTarget(partName, rel) ) {
                return rel;
            }
        }
        return null;
    }

}
