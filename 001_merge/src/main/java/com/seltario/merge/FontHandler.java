/*
 * Builds the target document's font table from the source tables. init clones the first source
 * table, attaches the clone to the main document part and records its fonts by name.
 * mergeFontTables then adds only fonts whose names are not yet recorded, so the first font seen
 * for a name is kept. For every font added, its embedded font parts are attached to the target
 * table and its relationship ids are rewritten. init must run before mergeFontTables, which reads
 * the map and table that init sets.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.FontRel;
import org.docx4j.wml.Fonts;

/**
 * Merge the font tables of source documents into the target document
 */
public class FontHandler {

	
	Map<String, Fonts.Font> toFontsMap ;
    WordprocessingMLPackage newDoc;
    FontTablePart targetFontTable;
	
	public FontHandler(WordprocessingMLPackage newDoc) {
		this.newDoc = newDoc;
	}
	
	/**
	 * The target font table starts as a clone of this source's table, and the clone's fonts seed
	 * the by-name map and take the ids of their embeddings' new relationships. Throws if the table
	 * is null.
	 */
	public void init(FontTablePart fromFontTablePart) throws InvalidFormatException {
		
		if (fromFontTablePart==null) {
			throw new InvalidFormatException("FontTablePart was null");
		}
		targetFontTable = (FontTablePart)CopyGeneric.cloneJaxbXmlPart(fromFontTablePart);
		newDoc.getMainDocumentPart().addTargetPart(targetFontTable);
		
		toFontsMap = new HashMap<String, Fonts.Font>();
		// The cloned fonts still carry the source relationship ids, so their embeddings are looked
		// up through the source table's relationships.
		for (Fonts.Font font : targetFontTable.getJaxbElement().getFont() ) {
			toFontsMap.put(font.getName(), font);
			handleEmbeddings(fromFontTablePart, font);
		}
	}
	
	protected void mergeFontTables(FontTablePart fromFontTablePart) throws InvalidFormatException {
		for (Fonts.Font font : fromFontTablePart.getJaxbElement().getFont() ) {
			if (toFontsMap.get(font.getName())==null) {
				// The source's Font object itself is added, not a copy, so the id rewrite in
				// handleEmbedding also changes that font in the source table's tree.
				targetFontTable.getJaxbElement().getFont().add(font);
				toFontsMap.put(font.getName(), font);
				handleEmbeddings(fromFontTablePart, font);
			}
		}
	}

	private void handleEmbeddings(FontTablePart fromFontTablePart, Fonts.Font font) throws InvalidFormatException {
		handleEmbedding(fromFontTablePart, font.getEmbedBold());
		handleEmbedding(fromFontTablePart, font.getEmbedBoldItalic());
		handleEmbedding(fromFontTablePart, font.getEmbedItalic());
		handleEmbedding(fromFontTablePart, font.getEmbedRegular());
	}
	/**
	 * A null FontRel means no embedding for that style. Otherwise the part is found by id in the
	 * source table's relationships, attached to the target table with RENAME_IF_NAME_EXISTS, and
	 * the new relationship id is written back into the FontRel.
	 */
	private void handleEmbedding(FontTablePart fromFontTablePart, FontRel fontRel) throws InvalidFormatException {
		
		if (fontRel ==null) {
			return;
		}
		ObfuscatedFontPart fontPart =
				(ObfuscatedFontPart)fromFontTablePart.getRelationshipsPart().getPart(fontRel.getId());
		fontPart.getBuffer();
		
        Relationship r = targetFontTable.addTargetPart(fontPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );
        
        fontRel.setId(r.getId());
	}
	
	
}
