package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Word 2013 and Office 2013 include the concept of paragraph identifiers ... to operate as 
 * subdocument unique identifiers within the document.
 * 
 */
public class ParaIdHandler {
	
	protected static Logger log = LoggerFactory.getLogger(SdtHandler.class);

	/**
	 * Original paraId to the id it was given. A first occurrence maps to itself, and a repeat
	 * overwrites its entry with the latest generated id.
	 */
	private final HashMap<String, String> encounteredParaIds = new HashMap<String, String>();

	public String getMapping(String key) {
		return encounteredParaIds.get(key);
	}

	private Random rand = new Random();

	/**
	 * Retries while the candidate equals an already seen original id. The result is eight hex
	 * digits, zero-padded.
	 */
	private String generateNewParaId() {
		String result;
		int myRandomNumber;

		do {
			myRandomNumber = rand.nextInt(0x79999999);
			result = String.format("%08x", myRandomNumber);
		} while (encounteredParaIds.containsKey(result));

		return result;
	}

	/**
	 * Seen ids persist across calls, so ids met in an earlier call count as duplicates in a later
	 * one.
	 */
	public void fixDuplicateIds(List objects) {

		SingleTraversalUtilVisitorCallback pVisitor = new SingleTraversalUtilVisitorCallback(
				new TraversalUtilPVisitor());

		pVisitor.walkJAXBElements(objects);

	}

	private class TraversalUtilPVisitor extends TraversalUtilVisitor<P> {

		@Override
		public void apply(P element, Object parent, List<Object> siblings) {

			if (element.getParaId() != null) {

				String paraId = element.getParaId();

				// Only second and later occurrences are renamed. The first one keeps its id.
				if (encounteredParaIds.containsKey(paraId)) {

					String newPId = generateNewParaId();

					element.setParaId(newPId);

					encounteredParaIds.put(paraId, newPId);

					if (log.isDebugEnabled())
						log.debug("w15:paraId changed from " + paraId
								+ " -> " + newPId);

				} else { // add it to the mapping for paraIds it has already seen

					encounteredParaIds.put(paraId, paraId);
					if (log.isDebugEnabled())
						log.debug("w15:paraId not changed from " + paraId);
				}

			}

		}
	}

}
