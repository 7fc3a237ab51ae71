/*
 * Copies the images behind numbering picture bullets from a source package into a target package
 * and repoints each bullet's VML image reference. copyPictures walks the bullets' VML shapes and
 * uses findImageData to locate the image element. It resolves that element's relationship id
 * against the source numbering part, has ImageCopier copy the image for newNumberingPart, and
 * writes the new relationship id back into the bullet.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberingPictureBulletHandler {

    protected static Logger log = LoggerFactory.getLogger(NumberingPictureBulletHandler.class);


    /**
     * numPicBulletsList is changed in place; oldDoc needs a numbering part whose relationships
     * hold each referenced image id. Bullets without w:pict, and shapes without image data or
     * without an id, are skipped.
     */
    protected static void copyPictures(WordprocessingMLPackage oldDoc,
		    				 List<Numbering.NumPicBullet> numPicBulletsList,
                               WordprocessingMLPackage targetDoc, Part newNumberingPart ) throws Docx4JException {

        for (Numbering.NumPicBullet numPicBullet : numPicBulletsList) {

            if (numPicBullet.getPict()==null) {
                continue;
            }

            List<Object> pictContent = numPicBullet.getPict().getAnyAndAny();
            // eg org.docx4j.vml.CTShape

            for (Object o : pictContent) {

                // Unwrapping turns a JAXBElement into its value so the instanceof check sees the
                // shape.
                Object o2 = XmlUtils.unwrap(o);
                if (o2 instanceof CTShape) {
                    // two options - the shape has an ImageData child, or it doesn't

                    CTShape shape = (CTShape)o2;

                    CTImageData imageData = findImageData(shape);

                    if (imageData==null) {
                        log.debug("No ImageData");
                    } else {

                    	if (imageData.getId()!=null) {
                    		
                            String relId = imageData.getId();
                            // The cast expects the relationship target to be an image part.
                            BinaryPartAbstractImage oldPart = 
                            		(BinaryPartAbstractImage)oldDoc.getMainDocumentPart().getNumberingDefinitionsPart()
                            					.getRelationshipsPart().getPart(relId);

                            // The old id refers to the source relationships, so it is replaced by
                            // the id of the relationship leading to the returned part.
                            Part imagePart = ImageCopier.manageImageCopy(oldPart,
                              targetDoc, newNumberingPart);

                            // Update rel
                            imageData.setId( imagePart.getSourceRelationship().getId() );

                            break; // the shape is expected to have only one ImageData child
                    	}
                    }

                }

            }

        }


    }

    /**
     * Returns the first CTImageData among the shape's child content, or null. The child list is
     * reached by reflection: getPathOrFormulasOrHandles first, and getAny only if that method does
     * not exist. A failed invocation is logged and leaves the list null, which ends in null.
     */
    private static CTImageData findImageData(CTShape shape) {

        List<Object> list = null;

        // Do this via reflection, since the API is different in docx4j 2.6.0

            try {
                Method m = shape.getClass().getMethod("getPathOrFormulasOrHandles");

                try {
                    list = (List<Object>)m.invoke(shape);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

            } catch (NoSuchMethodException e) {

                log.warn("Trying 2.6.0 specific method.");

                try {
                    Method m = shape.getClass().getMethod("getAny");
                    list = (List<Object>)m.invoke(shape);

                } catch (Exception e2) {
                    log.error("2.6.0 specific method 'getAny' failed", e2);
                }

            }

        if (list==null) {
            if (log.isDebugEnabled()) {
                log.debug("Shape had no any: " + XmlUtils.marshaltoString(shape,  true, true) );
            }
            return null;
        }
        // Children are unwrapped before the type check; other child types are logged and passed
        // over.
        for( Object o : list ) {
            Object o2 = XmlUtils.unwrap(o);
            if (o2 instanceof CTImageData) {
                log.debug("found CTImageData");
                return (CTImageData)o2;
            } else {
                log.debug("Encountered " + o2.getClass().getName());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Shape had no CTImageData: " + XmlUtils.marshaltoString(shape,  true, true) );
        }
        return null;
    }

}
