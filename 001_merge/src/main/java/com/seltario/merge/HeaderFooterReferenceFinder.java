/*
 * Collects the HeaderReference and FooterReference objects reached while TraversalUtil walks a
 * WordprocessingML object tree. getChildren decides where the walk goes: paragraphs are entered
 * only through their section properties, section properties through their header/footer
 * references, and content controls through reflection. apply records each match in one of two
 * lists and leaves the tree unchanged. The lists fill as a side effect, so read them once the
 * traversal ends.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterReferenceFinder extends TraversalUtil.CallbackImpl {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterReferenceFinder.class);		

	/**
	 * Filled only by apply; package-visible so callers can read both lists after the walk.
	 */
	List<HeaderReference> headers;
	List<FooterReference> footers;
	
	public HeaderFooterReferenceFinder() {
		headers = new ArrayList<HeaderReference>();
		footers = new ArrayList<FooterReference>();
	}
	
	@Override
	public List<Object> apply(Object o) {
				
		if (o instanceof HeaderReference) {
			headers.add( ((HeaderReference)o) );
		} else if (o instanceof FooterReference) {
			footers.add( ((FooterReference)o) );
		} 
			
		return null; // no change
		
	}

	
	@Override
    public List<Object> getChildren(Object o) {
		
		if (o instanceof Text) {
			return null;			
		} else if (o instanceof List) {
			return (List<Object>)o;
		} else if (o instanceof P) {
			P p = (P)o;
			// Only a paragraph carrying a section break can hold references, so its sectPr is
			// wrapped as the sole child and the paragraph's runs are skipped.
			if (p.getPPr()!=null && p.getPPr().getSectPr()!=null) {
				List<Object> artificialList = new ArrayList<Object>();
				artificialList.add(p.getPPr().getSectPr());
				return artificialList;
			} else {
				return null;
			}
		} else if (o instanceof SectPr) {
			
			List<Object> artificialList = new ArrayList<Object>();
			// This list mixes header and footer references; making them children lets apply sort
			// each one.
			artificialList.addAll( ((SectPr)o).getEGHdrFtrReferences() );
			return artificialList;
			
		} else if (o instanceof SdtBlock) {
			
			try {
				
				Method m = o.getClass().getMethod("getSdtContent");
				Object ca = m.invoke(o);
				
				Method getContent;
				// The declared return type of getSdtContent decides which content getter to call,
				// so one code path serves either content type.
				if (m.getReturnType().getName().contains("ContentAccessor")){
					getContent = ca.getClass().getMethod("getContent");
				} else {
					getContent = ca.getClass().getMethod("getEGContentBlockContent");					
				}
				return (List<Object>)getContent.invoke(ca);
				
			} catch (Exception e) {
				// After a reflection failure, execution falls through to the generic List search
				// below.
				e.printStackTrace();
			}		
				
		} else if (o instanceof SdtContentBlock) {
			return ((SdtContentBlock)o).getEGContentBlockContent();
		} else if (o instanceof SdtRun) {
			// SdtRun
			try {
				Method m = o.getClass().getMethod("getSdtContent");
				Object ca = m.invoke(o);
				
				Method getContent;
				if (m.getReturnType().getName().contains("ContentAccessor")){
					getContent = ca.getClass().getMethod("getContent");
				} else {
					getContent = ca.getClass().getMethod("getParagraphContent");					
				}
				return (List<Object>)getContent.invoke(ca);
				
			} catch (Exception e) {
				e.printStackTrace();
			}					
		} else if (o instanceof Body) {
			
			return ((Body)o).getEGBlockLevelElts();
			
		} 
				
		
		try {
		
			// The JVM fixes no order for getDeclaredMethods, so if a class declares several
			// List-returning methods, which one is followed is not fixed.
			Method[] methods = o.getClass().getDeclaredMethods();

			for (int i = 0; i < methods.length; i++) {
				
				Method m = methods[i];
				
				if (m.getReturnType().getName().equals("java.util.List")) {

					return (List<Object>)m.invoke(o);
										
				} 
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		
		// Reached when no List getter succeeds; the node is treated as a leaf.
		log.debug(".. no list member in " + o.getClass().getName() );
		return null;
    }
	
	
}
