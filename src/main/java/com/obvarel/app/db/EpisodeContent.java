/*
 * SAX handler that collects the text of nine named elements into public string fields: culture,
 * and two each of scene, dialogue, translation and review. startElement records the current
 * element's local name, characters appends text only while a name is set, and endElement clears
 * it, so text between elements is dropped. The fields keep accumulating if one handler is reused
 * across documents.
 */
package com.obvarel.app.db;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpisodeContent extends DefaultHandler {
	private String tagName = null;// 当前解析的元素标签
	public String culture = "";
	public String scene1 = "";
	public String dialogue1 = "";
	public String translation1 = "";
	public String review1 = "";
	public String scene2 = "";
	public String dialogue2 = "";
	public String review2 = "";
	public String translation2 = "";

	public EpisodeContent() {

	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// characters may be called several times for one element, so each field is appended to
		// rather than replaced.
		if (tagName != null) {
			String data = new String(ch, start, length);
			// Text under any other element name is ignored.
			if (tagName.equals("culture")) {
				culture += data;
			} else if (tagName.equals("scene1")) {
				scene1 += data;
			} else if (tagName.equals("dialogue1")) {
				dialogue1 += data;
			} else if (tagName.equals("review1")) {
				review1 += data;
			} else if (tagName.equals("scene2")) {
				scene2 += data;
			} else if (tagName.equals("dialogue2")) {
				dialogue2 += data;
			} else if (tagName.equals("review2")) {
				review2 += data;
			} else if (tagName.equals("translation1")) {
				translation1 += data;
			} else if (tagName.equals("translation2")) {
				translation2 += data;
			}
		}
	}

	public void startElement(String namespaceURI, String localName, // 遇到开始标签的时候，调用这个方法
			String qName,
			Attributes atts) throws SAXException {
		tagName = localName;
	}

	public void endElement(String uri, String localName, String name) // 遇到结束标签的时候，调用这个方法
			throws SAXException {
		// Cleared on every end tag, so in nested markup, text that follows a closed child is not
		// added to the parent.
		tagName = null;
	}

}
