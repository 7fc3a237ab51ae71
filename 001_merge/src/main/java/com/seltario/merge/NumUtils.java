/*
 * Merges the numbering definitions of one source into a single target numbering part and works out
 * how numIds must change. identifyNumMappings first decides, per abstractNum and by its nsid,
 * whether an earlier target definition is reused or the source one is appended, copying picture
 * bullets as needed. It then appends or reuses each w:num and returns the old-to-new numIds. The
 * maps on the instance persist across calls, so later sources are matched against what earlier
 * ones added. renumberInStyles and Renumberer apply that mapping to numPr in styles and
 * paragraphs.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTLongHexNumber;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumUtils {

	protected static Logger log = LoggerFactory.getLogger(NumUtils.class);

	/**
	 * Target numbering that receives imported abstractNums, nums and picture bullets; it must be
	 * set through setGlobal before identifyNumMappings runs, since new ids are derived from its
	 * list sizes.
	 */
	private org.docx4j.wml.Numbering global; // our target
	
	/**
	 * New abstractNumId to definition, filled only by importAbstractNum; the num loop uses it to
	 * reach the nsid of the definition a num now points to, including a reused earlier one.
	 */
	Map<BigInteger, Numbering.AbstractNum> globalAbstractNum = new HashMap<BigInteger, Numbering.AbstractNum>();
	/**
	 * nsid value to imported definition, filled only by importAbstractNum after any nsid change,
	 * so later sources can find an earlier definition with the same nsid.
	 */
	Map<String, org.docx4j.wml.Numbering.AbstractNum> globalAbstractNumByNsid = new HashMap<String, org.docx4j.wml.Numbering.AbstractNum>();
	Map<BigInteger, Numbering.Num> globalNum = new HashMap<BigInteger, Numbering.Num>();

	/**
	 * nsid to the first identity num added for it; a later identity num whose definition has that
	 * nsid gets this num's numId instead of a new entry, so both continue one list.
	 */
	Map<String, org.docx4j.wml.Numbering.Num> identityNum = new HashMap<String, org.docx4j.wml.Numbering.Num>();

	public void setGlobal(org.docx4j.wml.Numbering global) {
		this.global = global;
	}

	/**
	 * Moves thisBR's objects into global and edits them in place (ids, nsids, picture bullet ids),
	 * so the source numbering is altered. AbstractNums go first because each w:num is retargeted
	 * through the abstractNum mapping they build. A null handler behaves like
	 * USE_EARLIER_IFF_SAME.
	 */
	protected Map<BigInteger, BigInteger> identifyNumMappings(Numbering thisBR, WordprocessingMLPackage oldDoc, BlockRange.NumberingHandler numberingHandler) {

		Map<BigInteger, BigInteger> abstractNumMapping = new HashMap<BigInteger, BigInteger>();
		Map<BigInteger, BigInteger> numMapping = new HashMap<BigInteger, BigInteger>();

		Map<BigInteger, BigInteger> picBulletMapping = new HashMap<BigInteger, BigInteger>();

		// Process the AbstractNums
		for (Numbering.AbstractNum an : thisBR
				.getAbstractNum()) {

			// Without an nsid there is nothing to match on, so the definition is appended with a
			// fresh random nsid whatever the handler.
			if (an.getNsid()==null) {

				log.debug("No NSID on abstract num, so fallback to ADD_NEW_LIST");

				importAbstractNum(abstractNumMapping, an, true);
				log.debug("Importing with new nsid " + an.getAbstractNumId());

				handlePicBullet(thisBR, an,
						picBulletMapping);

			} else if (numberingHandler == null
					|| numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME)) {
				org.docx4j.wml.Numbering.AbstractNum earlier = globalAbstractNumByNsid
						.get(an.getNsid().getVal());

				if (earlier == null) {
					log.debug("Importing abstractNum; keeping nsid");

					importAbstractNum(abstractNumMapping, an, false);
					handlePicBullet(thisBR, an, picBulletMapping);

				} else {
					// isSame compares both under one abstractNumId, so a match means equal
					// content; the source id then maps to the earlier id and the source definition
					// is not added to global.
					if (isSame(an, earlier)) {
						log.debug("Reusing earlier numbering definition with same nsid");
						abstractNumMapping.put(an.getAbstractNumId(), earlier
								.getAbstractNumId());
					} else {

						importAbstractNum(abstractNumMapping, an, true);
						log.debug("Importing abstractNum with new nsid " + an.getAbstractNumId() );

						handlePicBullet(thisBR, an, picBulletMapping);
					}
				}

			} else if (numberingHandler.equals(BlockRange.NumberingHandler.ADD_NEW_LIST)) {

				// Appended even when an earlier definition shares the nsid; the new random nsid
				// keeps it apart from that definition in later matching.
				importAbstractNum(abstractNumMapping, an, true);
				log.debug("Importing with new nsid " + an.getAbstractNumId());

				handlePicBullet(thisBR, an, picBulletMapping);

			} else if (numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER)) {
				// Here any earlier definition with the same nsid is reused, whatever its content.
				org.docx4j.wml.Numbering.AbstractNum earlier = globalAbstractNumByNsid
						.get(an.getNsid().getVal());

				if (earlier == null) {
					log.debug("Nothing earlier, so keep this .. Importing abstractNum keeping nsid");

					importAbstractNum(abstractNumMapping, an, false);
					handlePicBullet(thisBR, an, picBulletMapping);

				} else {

					log.debug("Use earlier (identity mapping)");
					abstractNumMapping.put(an.getAbstractNumId(), earlier
							.getAbstractNumId());
				}
			}

		}

		// handle each w:num in the numbering part
		for (Numbering.Num num : thisBR.getNum()) {

			// The abstractNum loop has mapped the source ids, so this gives the target id the num
			// should point to, either an imported or a reused definition.
			BigInteger newAbstractNumId = abstractNumMapping.get(num
					.getAbstractNumId().getVal());

			Numbering.AbstractNum an = globalAbstractNum.get(newAbstractNumId);
			String nsid = an.getNsid().getVal();

			BigInteger oldId = num.getNumId();

			// Identity means no level overrides and an abstractNumId present, so the num adds
			// nothing to its definition.
			boolean isIdentity = isIdentity(num);

			log.debug("isIdentity? " + isIdentity);

			if (isIdentity) {
				log.debug("Checking for existing identity num");
				org.docx4j.wml.Numbering.Num existingIdentity = identityNum
						.get(nsid);
				// Example: the first source adds an identity num 3 for nsid N and records it; a
				// second source's identity num on N is mapped to 3 and nothing is added.
				if (existingIdentity != null) {
					BigInteger newId = existingIdentity.getNumId();
					numMapping.put(oldId, newId);
					log.debug(".. got one; mapping " + oldId + " -> " + newId);
					continue;
				} else {
					log.debug(".. none found");
				}
			}

			// Otherwise, numbering is adjusted and added to the global numbering
			// this is standard procedure

			// Renumber
			BigInteger newId = BigInteger
					.valueOf(global.getNum().size() + 1);
			// New numIds count from 1: with 4 nums in global this one becomes 5. Deriving it from
			// the list size assumes global's numIds run 1..n.
			num.setNumId(newId);

			numMapping.put(oldId, newId);

			if (newAbstractNumId != null) {
				num.getAbstractNumId().setVal(newAbstractNumId);
			}

			log.debug(".. adding numId " + newId);
			// The source num object itself goes into global, not a copy.
			global.getNum().add(num);

			// Recorded only after adding, so the next identity num with this nsid finds a numId
			// already present in global.
			if (isIdentity) {
				identityNum.put(nsid, num);
			}
		}

		return numMapping;
	}

	/**
	 * Example: a num with one lvlOverride returns false even if it points at a shared definition,
	 * as does one lacking an abstractNumId.
	 */
	private boolean isIdentity(Numbering.Num num) {

		if (num.getLvlOverride().size()>0) return false;

		Numbering.Num.AbstractNumId abstractNumId = num.getAbstractNumId();
		if (abstractNumId==null) {
			return false;
		}

		// Otherwise ..
		return true;

	}

	/**
	 * Appends the source definition to global and records old-to-new id; with changeNsid it also
	 * gets a random nsid, creating the nsid element if absent.
	 */
	private void importAbstractNum(
			Map<BigInteger, BigInteger> abstractNumMapping, Numbering.AbstractNum an, boolean changeNsid) {
		BigInteger oldId = an.getAbstractNumId();
		// AbstractNumIds count from 0: with 2 definitions in global the new one gets 2.
		BigInteger newId = BigInteger.valueOf(global.getAbstractNum().size());
		an.setAbstractNumId(newId);
		abstractNumMapping.put(oldId, newId);
		globalAbstractNum.put(newId, an);
		global.getAbstractNum().add(an);

		if (changeNsid) {
			if (an.getNsid() == null) {
				CTLongHexNumber nsid = Context.getWmlObjectFactory()
						.createCTLongHexNumber();
				an.setNsid(nsid);			
			}
			// Random value from 0 to 2^24-1, written as eight hex digits, zero-padded.
			an.getNsid().setVal(String.format("%08x", Math.round(Math.random()
					* (Math.pow(2, 24) - 1))));
		}

		// Registered under its final nsid, so a randomized definition is not found by the source's
		// original nsid.
		globalAbstractNumByNsid.put(an.getNsid().getVal(), an);
	}

	/**
	 * Copies the picture bullets used by an's levels from thisBR into global and points the levels
	 * at the copies. picBulletMapping lives for one identifyNumMappings call, so levels sharing a
	 * bullet within that call share one copy.
	 */
	private void handlePicBullet(Numbering thisBR, Numbering.AbstractNum an, Map<BigInteger, BigInteger> picBulletMapping) {
		// PicBullet
		for (Lvl lvl : an.getLvl()) {
			if (lvl.getLvlPicBulletId() != null) {
				BigInteger oldId = lvl.getLvlPicBulletId().getVal();
				if (picBulletMapping
						.get(oldId) == null) {

					Numbering.NumPicBullet numPicBullet = getNumPicBullet(
							thisBR.getNumPicBullet(),
							oldId);
					// A level naming a bullet thisBR lacks is logged and keeps its old id.
					if (numPicBullet == null) {
						log.error(
								"Missing NumPicBullet id "
										+ oldId);
						log.error(XmlUtils
								.marshaltoString(thisBR, true,
										true));
					} else {
						// map it
						BigInteger newId = getNextAvailablePicBulletId();
						log.debug(oldId + " --> "
								+ newId);

						// clone
						Numbering.NumPicBullet clone = org.docx4j.XmlUtils
								.deepCopy(numPicBullet);
						// The deep copy leaves thisBR's bullet untouched; only the copy carries
						// the new id.
						clone.setNumPicBulletId(newId);

						global.getNumPicBullet()
								.add(clone);

						log.debug( "Adding  " + clone.getNumPicBulletId() );
						if (log.isDebugEnabled()) {
							log.debug(XmlUtils
									.marshaltoString(clone, true, true));
						}

						lvl.getLvlPicBulletId().setVal(
								newId);
						picBulletMapping.put(
								oldId, newId);
					}
				} else {
					log.debug(oldId + " already mapped --> "
							+ picBulletMapping.get(oldId));
					lvl.getLvlPicBulletId().setVal(
							picBulletMapping.get(oldId));
				}
			}
		}
	}

	private Numbering.NumPicBullet getNumPicBullet(List<Numbering.NumPicBullet> numPicBulletsList, BigInteger id) {
		for (Numbering.NumPicBullet numPicBullet : numPicBulletsList) {
			if (numPicBullet.getNumPicBulletId().equals(id)) {
				return numPicBullet;
			}
		}

		return null;
	}


	/**
	 * Returns the lowest positive id not used in global: with ids 1, 2 and 4 present it returns 3.
	 * Each call rescans global, so the copy must be added before the next call.
	 */
	private BigInteger getNextAvailablePicBulletId() {

		int i = 0;
		BigInteger bigI;

		do {
			i++;
			bigI = BigInteger.valueOf(i);
		} while (isPicBulletIdOccupied(bigI));

		return bigI;
	}

	public boolean isPicBulletIdOccupied(BigInteger bigI) {

		for (Numbering.NumPicBullet numPicBullet : global
				.getNumPicBullet()) {
			if (numPicBullet.getNumPicBulletId().equals(bigI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two nulls are equal, and one null is unequal. Otherwise both sides are marshalled under the
	 * same dummy root and compared as strings, so nsid takes part in the comparison. current is
	 * marshalled under existing's abstractNumId, since renumbering changes that id.
	 */
	public static boolean isSame(Numbering.AbstractNum existing, Numbering.AbstractNum current) {

		if (existing==null && current==null) return true;
		if (existing==null && current!=null) return false;
		if (existing!=null && current==null) return false;

		String existingString = org.docx4j.XmlUtils
				.marshaltoString(existing, true, true, Context.jc, 
						"foo", "bar", // dummy namespace and root name 
						org.docx4j.wml.Numbering.AbstractNum.class);

		BigInteger currentId = current.getAbstractNumId();
		current.setAbstractNumId(existing.getAbstractNumId());
		String currentString = org.docx4j.XmlUtils
				.marshaltoString(current, true, true, Context.jc, 
						"foo", "bar", // dummy namespace and root name 
						org.docx4j.wml.Numbering.AbstractNum.class);
		// Restores current's own id so the comparison leaves it as it was.
		current.setAbstractNumId(currentId);

		boolean result = existingString.equals(currentString);
		log.debug("isSame? " + result);
		return result; 
	}

	/**
	 * Rewrites numIds in style paragraph properties through numMapping; ids without an entry stay.
	 * A null mapping skips the whole pass.
	 */
	void renumberInStyles(Styles existingStylesPart,
			Map<BigInteger, BigInteger> numMapping) {

		log.debug("renumberInStyles");
		
		if (numMapping==null) {
			log.debug("no NDP, so not attempting to renumber.");
			return;
		}

		// Renumber numId's in pPrs
		for (Style s : existingStylesPart.getStyle()) {
			if (s.getPPr() != null) {
				log.debug("In style  " + s.getStyleId());
				
				PPrBase.NumPr numPr = s.getPPr().getNumPr();
				if (numPr!=null) {

					PPrBase.NumPr.NumId numId = numPr.getNumId();
					
					if (numId==null) {
						log.info("Style " +  s.getStyleId() + " defines w:numPr without w:numId");
						continue;
					}
					
					BigInteger newId = numMapping.get(numId.getVal());
					if (newId != null) {
						numId.setVal(newId);
					}
				}
			}

		}
	}
	
	/**
	 * Rewrites level pStyle values through styleMapping, keeping names that have no entry.
	 */
	void renameStylesInNumberingPart(org.docx4j.wml.Numbering clonedNumbering, Map<String, String> styleMapping) {

		for (Numbering.AbstractNum anum : clonedNumbering.getAbstractNum() ) {
			for (org.docx4j.wml.Lvl lvl : anum.getLvl() ) {
				if (lvl.getPStyle()!=null) {
					String newStyle = styleMapping.get(
							lvl.getPStyle().getVal());
					if (newStyle != null) {
						lvl.getPStyle().setVal(newStyle);
					}			
				}
			}
		}		
	}

	/**
	 * Handle
	 *    <w:p><w:pPr><w:numPr>
	 *    
	 * If there is no numPr, do nothing
	 * If there is a numId with a mapping to a new num id, apply it
	 *
	 */
	public static class Renumberer extends TraversalUtil.CallbackImpl {

		/**
		 * Old-to-new numId mapping; it must be assigned before traversal, as apply reads it for
		 * each numbered paragraph.
		 */
		Map<BigInteger, BigInteger> numMapping;

		@Override
		public List<Object> apply(Object o) {

			if (o instanceof P) {

				P p = (P) o;

				if (p.getPPr() == null) {
					// no ppr, so no numPr
					return null;
				}

				PPrBase.NumPr numPr = p.getPPr().getNumPr();
				if (numPr != null) {

					PPrBase.NumPr.NumId numId = numPr.getNumId();
					if (numId == null) {
						log.warn("w:numPr without w:numId");
						return null;
					}

					// Ids missing from the mapping are left as they are.
					BigInteger newId = numMapping.get(numId.getVal());
					if (newId != null) {
						numId.setVal(newId);
					}
				}
			}
			return null;
		}		
	}
}
