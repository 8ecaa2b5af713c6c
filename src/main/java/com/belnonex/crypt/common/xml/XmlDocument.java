/*
 * Wraps a DOM Document that is either parsed from a file or stream or set directly, writes it back
 * out as UTF-8 XML, and looks up elements by slash-separated paths. findElement and findElements
 * walk a path one step at a time, using parseElementName and parseAttr to split each step into a
 * tag name and attribute equality conditions. The doc field is the shared state, so the writers
 * work on whatever document was last parsed or set.
 */
package com.belnonex.crypt.common.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlDocument {
	protected Document doc;
	
	public XmlDocument() {}
	
	public XmlDocument(File f) throws IOException {
		this(new FileInputStream(f));
	}
	
	/**
	 * Turns off resolution of external general and parameter entities before parsing, and closes
	 * the stream in every case, failure included; any parse or configuration error surfaces as an
	 * IOException carrying only the original message.
	 */
	public XmlDocument(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			this.doc = builder.parse(in);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Creates or truncates the file, writes through streamTransform and closes the stream even
	 * when writing fails; errors from close are ignored.
	 */
	public void fileTransform(File f) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			streamTransform(out);
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Serialises from the root element in UTF-8, the encoding the declaration states; the writer is
	 * not flushed or closed here.
	 */
	public void streamTransform(OutputStream out) throws IOException {
		try {
			DOMSource src = new DOMSource(doc.getDocumentElement());
			StreamResult rslt = new StreamResult(new OutputStreamWriter(out, "UTF-8"));

			// A transformer made without a stylesheet copies its source unchanged, so the output
			// is the root element's subtree as it stands.
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.transform(src, rslt);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public Document getDocument() {
		return this.doc;
	}
	
	public void setDocument(Document doc) {
		this.doc = doc;
	}
	
	/**
	 * Returns the first match in the order findElements collects them, or null when nothing
	 * matches.
	 */
	public Element findElement(String path, Element src) {
		List<Element> l = findElements(path, src);
		if (l.size() > 0) {
			return l.get(0);
		}
		return null;
	}
	
	public List<Element> findElements(String path, Element src) {
		List<Element> targetList = new ArrayList<Element>();
		targetList.add(src);
		StringTokenizer elToken = new StringTokenizer(path, "/");
		while (elToken.hasMoreTokens()) {
			String elPath = elToken.nextToken();
			String elName = parseElementName(elPath);
			Map<String, String> attr = parseAttr(elPath);
			
			Iterator<Element> iterator = targetList.iterator();
			List<Element> findList = new ArrayList<Element>(); 
			while (iterator.hasNext()) {
				Element work = iterator.next();
				NodeList l = work.getElementsByTagName(elName);
				for (int i = 0; i < l.getLength(); i++) {
					Element work2 = (Element) l.item(i);
					Set<String> keys = attr.keySet();
					Iterator<String> attrIterator = keys.iterator();
					boolean isAttrUnMatch = false;
					while (attrIterator.hasNext()) {
						String key = attrIterator.next();
						String val = attr.get(key);
						// getAttribute gives an empty string for a missing attribute, which never
						// equals a value parseAttr accepts, since it rejects empty values.
						if (!val.equals(work2.getAttribute(key))) {
							isAttrUnMatch = true;
							break;
						}
					}
					if (!isAttrUnMatch) {
						findList.add(work2);
					}
				}
			}
			targetList = findList;
		}
		return targetList;
	}

	public String parseElementName(String target) {
		int idx = target.indexOf("[");
		if (idx == -1) {
			return target;
		} else {
			return target.substring(0, idx);
		}
	}
	
	// Parses attribute conditions written as [@key=value] after the element name
	public Map<String, String> parseAttr(String target) {
		Map<String, String> ret = new HashMap<String, String>();
		String attrString = target;
		int idx;
		int startIdx = 0;
		int endIdx;
		// Traced on "item[@id=5][@type=x]": "[" is at 4, startIdx becomes 6 and "]" is at 10,
		// giving "id=5"; the scan resumes at 10, finds "[" at 11 and yields "type=x". A repeated
		// key keeps its last value.
		while ((idx = attrString.indexOf("[", startIdx)) != -1) {
			if (idx + 2 > attrString.length() - 1) {
				throw new IllegalArgumentException("XML\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd(" + target + ")");
			}
			if (attrString.charAt(idx + 1) != '@') {
				throw new IllegalArgumentException("XML\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd(" + target + ")");
			}
			startIdx = idx + 2;
			endIdx = attrString.indexOf("]", idx + 1);
			if (endIdx == -1 || endIdx > attrString.length() - 1) {
				throw new IllegalArgumentException("XML\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd(" + target + ")");
			}
			String work = target.substring(startIdx, endIdx);
			// The split is at the first "=", so "a=b=c" gives key "a" and value "b=c".
			idx = work.indexOf("=");
			if (idx == -1 || idx >= (work.length() - 1)) {
				throw new IllegalArgumentException("XML\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd(" + target + ")");
			}
			String key = work.substring(0, idx);
			String val = work.substring(idx + 1);
			ret.put(key, val);
			startIdx = endIdx;
		}
		return ret;
	}
}
