package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a document body and gives each paragraph or character style used inside a table its own
 * copy of that style. The copy is the style's basedOn chain flattened into a single style.
 */
public class TableStyleRespector {

	protected static Logger log = LoggerFactory.getLogger(TableStyleRespector.class);

	
	/**
	 *   For each paragraph style (pStyle) used in a table,
	 *   create an equivalent style which can be applied in the table.
	 * 
	 * Where the default paragraph style is used in a table, jc (on the p)
	 * and sz (on the r) from the new pStyle are applied directly,
	 * unless the table style defines them.
	 *
	 */
	public static class StyleRenamer extends TraversalUtil.CallbackImpl  {

		/**
		 * When true, only paragraphs using defaultParagraphStyle are restyled. Character styles on
		 * runs in tables are still renamed either way.
		 */
		boolean handleDefaultPStyleOnly = false;
		String defaultParagraphStyle;
		
		/**
		 * Innermost enclosing table is at the head, so peek() gives the table nearest the current
		 * paragraph or run.
		 */
		private LinkedList<Tbl> tblStack = new LinkedList<Tbl>();
		
		private Map<String, Style> allStyles = null;
		private Styles augmentedStyles;
		
		/**
		 * Must be called before traversal, since it also creates cellPStyles, which getCellStyle
		 * reads without a null check. With duplicate style ids, the last one wins.
		 */
		public void setIncomingStyles(Styles incomingStyles) {
			allStyles = new HashMap<String, Style>();
			cellPStyles = new HashMap<String, Style>();
			for (Style s : incomingStyles.getStyle() ) {
				allStyles.put(s.getStyleId(), s);
			}
		}
		public void setOutgoingStyles(Styles augmentedStyles) {
			this.augmentedStyles = augmentedStyles;
		}
		
		// cellPStyles keeps track of any style that is used in a cell,
		// or has previously been used in a cell.
		// Note that NOT everything in here is in the outgoing styles document.
		private HashMap<String,Style> cellPStyles= null;
						
		private String mergeJobStyleCrumb = "BR";
		
		public void setMergeJobStyleCrumb(String mergeJobStyleCrumb) {
			this.mergeJobStyleCrumb = mergeJobStyleCrumb;
		}
		
		public int docNumber;
		
		private Style newDefaultPStyleInTable = null;
		
		public Style getNewDefaultPStyleInTable() {
			return newDefaultPStyleInTable;
		}
		
				
		/**
		 * Must be set before traversal, since getCellStyle iterates it. Newly built styles are
		 * added to it, so a set shared across calls lets later documents reuse earlier styles.
		 */
		private Set<Style> earlierStyleDefs=null;
		
		public Set<Style> getEarlierStyleDefs() {
			return earlierStyleDefs;
		}
		public void setEarlierStyleDefs(Set<Style> earlierStyleDefs) {
			this.earlierStyleDefs = earlierStyleDefs;
		}
		

		// earlierMatchingStyles is just for performance
		private HashMap<String,String> earlierMatchingStyles = new HashMap<String,String>();
			
		/**
		 * Modify styles, for use in a given table.
		 * 
		 * @return the id of the style to use in the table
		 */	
		private String getCellStyle(String styleVal, String type) {
						
			if (log.isDebugEnabled()) {
				if (styleVal==null) {
					log.warn("null styleVal");
				} else if (styleVal.equals(defaultParagraphStyle)) {
					log.debug("currently processing defaultParagraphStyle: " + styleVal);
				} else {
					log.debug(styleVal);					
				}
			}
			// For example, "Normal" with crumb "BR" and docNumber 3 gives "Normal-TBL-BR-3".
			// Including docNumber keeps ids from different documents apart.
			String resultStyleID = styleVal +  "-TBL-" 
					+ mergeJobStyleCrumb  // description of job, eg BR
					+ "-" + docNumber;
			
			if (log.isDebugEnabled())
				log.debug( "Should we create {}?",resultStyleID);

			// Check if we already created it
			if (cellPStyles.get(resultStyleID)!=null) {
				log.debug(".. is cached");
				return resultStyleID;
			}
			
			
			// ..OK, so it is new to us
			
			// .. perhaps it is same as one created earlier
			String earlier = earlierMatchingStyles.get(resultStyleID);
			if (earlier!=null) {
				if (log.isDebugEnabled())
					log.debug(".. same as  " + earlier );
				return earlier;
			}
			
			// .. build the style
			
			// Go from styleVal, back to the top of the "basedOn" hierarchy
			List<Style> hierarchy = new ArrayList<Style>();
			String currentStyle = styleVal;
			
			// Collects styleVal first, then each basedOn ancestor. The walk stops at the first id
			// missing from allStyles or at a style with no basedOn.
			do 
			{
				Style thisStyle = allStyles.get(currentStyle);
				if (thisStyle==null) {
					// this is not in the document. 
					// we'll assume it is a paragraph style defined elsewhere
					log.warn("Nothing in allStyles for " + currentStyle );
					currentStyle = null;
				} else {
					hierarchy.add(thisStyle);	
					if (thisStyle.getBasedOn()!=null) {
						currentStyle = thisStyle.getBasedOn().getVal();
					} else {
						currentStyle = null; // no more basedOn's
					}
				}
			} while (currentStyle!=null);
			
			Style tblPStyle = Context.getWmlObjectFactory().createStyle();
			
			tblPStyle.setType(type);
			// Root ancestor is applied first, so properties of more derived styles are applied
			// later and override it.
			for (int i=hierarchy.size()-1; i>=0; i--) {
				// apply preceding one first
				Style styleToApply = hierarchy.get(i);
				if (log.isDebugEnabled())
					log.debug("Applying: " + XmlUtils.marshaltoString(styleToApply, true, true));
				StyleUtil.apply(styleToApply, tblPStyle);
			}
			
			// See whether we already have one equivalent to this
			
			for (Style ds : earlierStyleDefs) {	
				
				if( ds != null ) {
					if (looksSame(ds, tblPStyle)) {
						
						if (styleVal.equals(defaultParagraphStyle)) {
							newDefaultPStyleInTable = ds;
						}
						if (log.isDebugEnabled())
							log.debug("found earlier {} ", ds.getStyleId() );
						
						earlierMatchingStyles.put(resultStyleID, ds.getStyleId());
						// Keyed by the reused id, because that id is what the paragraph gets and
						// what getCurrentPStyle looks up.
						cellPStyles.put(ds.getStyleId(), ds);
						return ds.getStyleId();
					}
				}
			}
			
			// .. no, so create it
			
			earlierStyleDefs.add(tblPStyle);
			if (log.isInfoEnabled() && earlierStyleDefs.size()>10) {
				log.info(earlierStyleDefs.size() + " styles in tables; this could affect performance.");
			}
				// record name
				Style.Name name = Context.getWmlObjectFactory().createStyleName();
				name.setVal(resultStyleID);
				tblPStyle.setName(name);
				tblPStyle.setStyleId(resultStyleID);

				// Only newly built styles go into the outgoing styles. A match reuses a definition
				// that is already there.
				augmentedStyles.getStyle().add(tblPStyle);
				
				// add it to cellPStyles so we keep track of it (if any other
				// paragraph has the same style, we want to be consistent above)
			cellPStyles.put(resultStyleID, tblPStyle);
			if (log.isDebugEnabled()) {
				log.debug("added {} to cellPStyles ", resultStyleID );
			}
			if (styleVal.equals(defaultParagraphStyle)) {
				newDefaultPStyleInTable = tblPStyle;
			} else if (log.isDebugEnabled()) {
				log.debug("style {} is not default P style {}", styleVal, defaultParagraphStyle );
			}
			
			log.debug("Result: " + XmlUtils.marshaltoString(tblPStyle, true, true));
			
			return resultStyleID;
		}
		
		private String currentPStyleVal = null;
		private Style pStyle = null;
		/**
		 * Looked up once per paragraph and cached. walkJAXBElements clears the cache after each
		 * paragraph. Returns null when currentPStyleVal is not in cellPStyles.
		 */
		private Style getCurrentPStyle() {
			if (pStyle!=null) {
				return pStyle;
			}
			pStyle = cellPStyles.get(currentPStyleVal);
			if (pStyle == null) {
				log.warn("pStyle not set!");
				if (currentPStyleVal==null ) {
					log.debug(" because no " + currentPStyleVal);
				} else {
					log.debug(" for currentPStyleVal " + currentPStyleVal);
				}
			}
			
			return pStyle;
		}		
		/**
		 * Set while handling a paragraph and read by the runs inside it; reset after that
		 * paragraph's children are walked.
		 */
		private boolean isDefaultPStyle = false;
		
		@Override
		public List<Object> apply(Object o) {

			if (o instanceof org.docx4j.wml.P) {
				
				P p = (P)o;
				
				// Make sure there is a pStyle element to work with
				if (p.getPPr()==null) {
					// Every paragraph visited, in a table or not, ends up with a pPr and a pStyle
					// element.
					p.setPPr(Context.getWmlObjectFactory().createPPr() );
				}
				if (p.getPPr().getPStyle()==null) {
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle() );						
				}
				currentPStyleVal = p.getPPr().getPStyle().getVal();
				if (currentPStyleVal==null) {
					// The default style is implied where no style is set explicitly.
					// It is up to us to decide which style.
					currentPStyleVal = defaultParagraphStyle;
					
					// set the style explicitly in the doc - so we can change it easily below
					p.getPPr().getPStyle().setVal(currentPStyleVal);
				} 
				
				// Non-empty only while walking the descendants of a table.
				if (tblStack.size()>0) {
										
					if (currentPStyleVal.equals(defaultParagraphStyle)) {
						log.debug("currentPStyleVal.equals(defaultParagraphStyle)");
						
						isDefaultPStyle = true;
							
						// modify style
						currentPStyleVal = getCellStyle(currentPStyleVal, "paragraph");
						
						// set the paragraph style
						p.getPPr().getPStyle().setVal(currentPStyleVal);

						boolean mustApplyJcToP = false;
						Jc jc = null;
						if (p.getPPr().getJc()!=null) {
							// direct formatting wins
							log.debug("p jc already set; nothing to do");
						} else {
							// is it set in the pStyle?
							Style pStyle = getCurrentPStyle();
							if (pStyle.getPPr()!=null
									&& pStyle.getPPr().getJc()!=null
									&& pStyle.getPPr().getJc().getVal()!=null) {
								
								jc = pStyle.getPPr().getJc();
								
								mustApplyJcToP = true;
							}
						}

						// jc is copied onto the paragraph only if the nearest table's style has no
						// jc of its own, or that style can't be found.
						if (mustApplyJcToP) {
								// not needed if the table style sets jc
								Tbl tbl = tblStack.peek();
								TblPr tblPr = tbl.getTblPr();

								if (tblPr == null || tblPr.getTblStyle() == null
										|| tblPr.getTblStyle().getVal() == null) {
									mustApplyJcToP = true;
								} else {
									String tblStyleVal = tblPr.getTblStyle()
											.getVal();
									Style tblStyle = allStyles
											.get(tblStyleVal);
									if (tblStyle == null) {
										log.debug("Can't find table style {} !", tblStyleVal);
										mustApplyJcToP = true;
									} else if ( tblStyle.getPPr()==null
											|| tblStyle.getPPr().getJc() == null) {
										mustApplyJcToP = true;
									} else {
										mustApplyJcToP = false;
									}								
								} 
								if (mustApplyJcToP) {
									log.debug("mustApplyJcToP = true");
									p.getPPr().setJc(jc);
								}
						}
										
						
					} else if (!handleDefaultPStyleOnly) {
										
						// modify style
						String newCurrentPStyleVal = getCellStyle(currentPStyleVal, "paragraph");
						
						// set the paragraph style
						p.getPPr().getPStyle().setVal(newCurrentPStyleVal);
					}
				}
			}
			
			if (o instanceof org.docx4j.wml.R) {
				
				R r = (R)o;
				
				// Every run visited gets an rPr, even outside tables.
				if (r.getRPr()==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr() );
				}
				RStyle rstyle = r.getRPr().getRStyle();
				if (rstyle!=null && tblStack.size()>0) {
					String stylename = rstyle.getVal();
					// we should modify every rStyle in all Tbls
							
					// modify style
					rstyle.setVal(getCellStyle(stylename, "character"));
				}
					
				
				if (tblStack.size()>0) {
										
					// Direct sz is copied only in paragraphs that used the default style.
					if (!isDefaultPStyle) {
						log.debug("No match between {} and {}", currentPStyleVal, defaultParagraphStyle);
					} else {
					
						Style pStyle = getCurrentPStyle();
						boolean mustApplySzToR = false;
						HpsMeasure sz = null;
						
						// direct formatting wins; otherwise, is it set in the pStyle?
						if ((r.getRPr().getSz()==null
								|| r.getRPr().getSz().getVal()==null)
								&& (pStyle.getRPr()!=null)
								&& (pStyle.getRPr().getSz()!=null)
								&& (pStyle.getRPr().getSz().getVal()!=null)) {
							sz = pStyle.getRPr().getSz();									
							mustApplySzToR = true;
							log.debug("Will apply sz directly");
						}

						if (mustApplySzToR) {
							// not needed if the table style sets sz
							Tbl tbl = tblStack.peek();
							TblPr tblPr = tbl.getTblPr();

							if (tblPr == null || tblPr.getTblStyle() == null
									|| tblPr.getTblStyle().getVal() == null) {
								mustApplySzToR = true;
							} else {
								String tblStyleVal = tblPr.getTblStyle()
										.getVal();
								Style tblStyle = allStyles
										.get(tblStyleVal);
								if (tblStyle == null) {
									log.debug("Can't find table style {} !", tblStyleVal);
									mustApplySzToR = true;
								} else if ( tblStyle.getRPr()==null
										|| tblStyle.getRPr().getSz() == null) {
									mustApplySzToR = true;
								} else {
									mustApplySzToR = false;
								}								
							} 
							if (mustApplySzToR) {
								r.getRPr().setSz(sz);
							}										
						}
									
					}					
				}
			}
			// walkJAXBElements ignores the return value.
			return null;
		}
		
		@Override
		public boolean shouldTraverse(Object o) {
			if (o instanceof org.docx4j.wml.P) {
				if (handleDefaultPStyleOnly) {
					// .. we need to traverse down till we get to the paragraph...
					return true;
				} else {
					return true;
				}
			} 
			// Always true, so the walk reaches runs nested inside tables and paragraphs.
			return true; // otherwise we wouldn't apply() to R's inside a table
		}

		/**
		 * Walk through the object tree, offering each node to the apply() method,
		 * and then recursing down any nested object structures.
		 * 
		 * @param parent the root object
		 */	
		@Override
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);
			if (children != null) {

				for (Object o : children) {

					// Unwrapping JAXBElement wrappers lets the instanceof checks see the wml
					// types.
					o = XmlUtils.unwrap(o);

					apply(o);

					if (o instanceof org.docx4j.wml.Tbl) {
						tblStack.push((org.docx4j.wml.Tbl)o);
					}
										
					if (shouldTraverse(o)) {
						
						walkJAXBElements(o);
					}
					
					// reset per-paragraph state
					if (o instanceof org.docx4j.wml.P) {
						pStyle=null;
						isDefaultPStyle = false;
					}
					if (o instanceof org.docx4j.wml.Tbl) {
						tblStack.pop();
					}

				}
			}
		}
		
		
		/**
		 * @param existing
		 * @param current
		 * @return whether the new style is the same as the old one 
		 * (this will happen where a table has e.g. 10 rows, and each of 
		 * those rows has 10 cells)
		 *  
		 */
		public static boolean looksSame(Style existing, Style current) {
	
			log.debug(existing.getStyleId() +  " - checking whether same..");
			
			if (existing.getBasedOn()!= null || current.getBasedOn()!=null) {
				if (existing.getBasedOn()==null && current.getBasedOn()!=null) {
					if (!current.getBasedOn().getVal().equals("DocDefaults")) {
						log.debug(".. different basedOn 2 " + current.getBasedOn());
						return false;
					}
				} else if (existing.getBasedOn()!=null && current.getBasedOn()==null) {
					log.debug(".. different basedOn 3");						
					return false;
				} else if (!existing.getBasedOn().getVal().equals(current.getBasedOn().getVal()) ) {
					log.debug(".. different basedOn 4");						
					return false;
				}
			}
			
			if ( existing.getType()!=null
					&& current.getType()!=null ) {
				if (!existing.getType().equals(current.getType())) {
					log.debug(".. different type");						
					return false;
				}

				if (existing.getType().equals("paragraph") ) {
					// Compare pPr
					boolean samePPr = StyleUtil.areEqual(existing.getPPr(), current.getPPr());
					if (!samePPr) {
						log.debug(".. different paragraph component");						
						return false;
					} else {
						log.debug("paragraph component is same..");	
					}
				}
				// Compare rPr
				boolean sameRPr = StyleUtil.areEqual(existing.getRPr(), current.getRPr());
				if (!sameRPr) {
					log.debug(".. different character component");						
					return false;
				} else {
					log.debug("character component is same..");
				}
				log.debug( "same..");
				return true;
			} else {
				log.warn("style missing type");
				return false;
			}
					
		}		
		

		
	}
	
	
	
}
