/*
 * A traversal callback that records footnote and endnote references by id. Both kinds of reference
 * share the CTFtnEdnRef type, and only the wrapping element's local name tells them apart. The
 * walk therefore keeps the JAXBElement wrapper for these references and unwraps all other elements
 * before calling apply and descending. A repeated id replaces the earlier entry in its map.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTFtnEdnRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect footnote reference and endnote reference 
 * in a Map, keyed by ID.
 *
 */
public class FootnoteEndnoteRefFinder extends TraversalUtil.CallbackImpl {

	protected static Logger log = LoggerFactory.getLogger(FootnoteEndnoteRefFinder.class);

	Map<BigInteger, CTFtnEdnRef> footnoteRefs = new HashMap<BigInteger, CTFtnEdnRef>();
	Map<BigInteger, CTFtnEdnRef> endnoteRefs  = new HashMap<BigInteger, CTFtnEdnRef>();
	
	@Override
	public void walkJAXBElements(Object parent) {
		List children = getChildren(parent);
		if (children != null) {
			for (Object o : children) {
				if (o instanceof JAXBElement) {
					Object o2 = XmlUtils.unwrap(o);
					
					if (o2 instanceof CTFtnEdnRef) {
						// keep the wrapper, so apply can tell footnote from endnote
					} else {
						o = o2;
					}
				}
				
				// Every child reaches apply, and traversal then descends into it if shouldTraverse
				// allows.
				apply(o);
				if (shouldTraverse(o)) {
					walkJAXBElements(o);
				}
			}
		}
	}

	@Override
	public List<Object> apply(Object o) {

		// A bare CTFtnEdnRef has no element name to tell the two kinds apart, so it is logged and
		// not recorded.
		if (o instanceof CTFtnEdnRef) {
			log.warn("Can't determine whether a footnoteReference or an endnoteReference");
		} else if (XmlUtils.unwrap(o) instanceof CTFtnEdnRef) {
			CTFtnEdnRef ftnEdnRef = (CTFtnEdnRef)XmlUtils.unwrap(o);
			
			if (o instanceof JAXBElement ) {
				JAXBElement<?> jAXBElement = (JAXBElement)o;
				// footnoteReference goes to footnoteRefs and endnoteReference to endnoteRefs; any
				// other element name is only logged.
				if (jAXBElement.getName().getLocalPart().equals("footnoteReference")) {
					footnoteRefs.put(ftnEdnRef.getId(), ftnEdnRef);
					
				} else if (jAXBElement.getName().getLocalPart().equals("endnoteReference")) {
					endnoteRefs.put(ftnEdnRef.getId(), ftnEdnRef);
					
				} else {
					log.error( jAXBElement.getName().getLocalPart() );
				}
			} else {
				log.error("Unexpected raw " + o.getClass().getName());
			}
			
		} 
		// Returns null because results are kept in the two maps, not in the return value.
		return null;
	}
	
}
