/*
 * Parses an XML stream into a DOM document and stores it in the caller's map under the namespace
 * and local name of its root element.
 */
package com.seltario.merge;

import java.io.InputStream;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.w3c.dom.Document;

public class OpenDoPeRegistration {
	

	/**
	 * A document whose root QName is already a key replaces the earlier entry; any parsing or
	 * builder failure is rethrown as Docx4JException with the cause attached.
	 */
	public static void register(Map<QName, Document> answerDomDocs, InputStream is) throws Docx4JException {
		
		try {
			DocumentBuilderFactory dbf = XmlUtils.getDocumentBuilderFactory(); 
	        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
	        Document doc = documentBuilder.parse(is);
	        
	        String namespace = doc.getDocumentElement().getNamespaceURI();
	        String localname = doc.getDocumentElement().getLocalName();
	        
	        QName qname = new QName(namespace, localname);
	        answerDomDocs.put(qname, doc);
			
		} catch (Exception e) {
			throw new Docx4JException("Problems parsing InputStream as DOM document", e);
		}
		
		
	}




}
