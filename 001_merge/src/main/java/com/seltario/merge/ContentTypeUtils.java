package com.seltario.merge;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;

public class ContentTypeUtils {

	/**
	 * Declares the part's content type in the package's content type manager, for a part put
	 * straight into the package's parts, so the saved docx carries it.
	 */
	public static void addContentType(WordprocessingMLPackage pkg, Part part) {
		pkg.getContentTypeManager().addOverrideContentType(part.getPartName().getURI(), part.getContentType());
	}
}
