/*
 * Walks a docx4j content tree and records each w:altChunk it meets, together with the parent the
 * chunk reports when it is found.
 */
package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.CTAltChunk;

/* 
 * 
 * Collects the w:altChunk elements in a JAXB content tree,
 * together with their parents.
 * 
 */
public class AltChunkFinder extends TraversalUtil.CallbackImpl {

	@Override
	public List<Object> apply(Object o) {
		
		if (o instanceof CTAltChunk) {					
			altChunks.add(new LocatedChunk( (CTAltChunk)o )); 
		}

		// The return value is not used to report matches; they build up in altChunks across the
		// traversal.
		return null;
	}

	
	private List<LocatedChunk> altChunks = new ArrayList<LocatedChunk>();
	
	public List<LocatedChunk> getAltChunks() {
		return altChunks;
	}

	public static class LocatedChunk {				
		
		LocatedChunk(CTAltChunk chunk) {
			setAltChunk(chunk);
			// The parent is read once, here, so it is still known after the chunk has been swapped
			// out of its parent's content.
			parent = chunk.getParent();			
		}
		
		Object parent;
		
		private CTAltChunk altChunk;
		public CTAltChunk getAltChunk() {
			return altChunk;
		}
		public void setAltChunk(CTAltChunk altChunk) {
			this.altChunk = altChunk;
		}		
		
	}

	
}
