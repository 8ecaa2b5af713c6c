/*
 * Checks XmlDocument's element paths with [@name=value] conditions, that writing back keeps the
 * declared UTF-8, and that malformed conditions are refused with IllegalArgumentException.
 */
package com.belnonex.crypt.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Element paths with attribute conditions.
 */
public class XmlDocumentTest {

	@Test
	public void findElementsFiltersByAttribute() throws Exception {
		XmlDocument doc = new XmlDocument(new ByteArrayInputStream(
				"<r><g><c a=\"1\" n=\"x\"/><c a=\"2\" n=\"y\"/></g><c a=\"1\" n=\"z\"/></r>".getBytes()));
		Element root = doc.getDocument().getDocumentElement();
		// Only the c inside g has a=1 here, giving n=x; the top-level c with a=1 is not reached
		// through g/c.
		List<Element> found = doc.findElements("g/c[@a=1]", root);
		assertEquals(1, found.size());
		assertEquals("x", found.get(0).getAttribute("n"));
		// Without the g step both c elements with a=1 are found, the one inside g and the direct
		// child of r, so the first step matches at more than one depth.
		assertEquals(2, doc.findElements("c[@a=1]", root).size());
		// Conditions in a row must all hold, and no c has both a=1 and n=y.
		assertEquals(0, doc.findElements("c[@a=1][@n=y]", root).size());
	}

	@Test
	public void writesTheUtf8ItDeclares() throws Exception {
		byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r n=\"\u9375\"/>".getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmlDocument(new ByteArrayInputStream(xml)).streamTransform(out);
		String written = new String(out.toByteArray(), "UTF-8");
		assertTrue(written, written.contains("encoding=\"UTF-8\"") && written.contains("\u9375"));
	}

	@Test
	public void malformedConditionsAreRefused() {
		// Each path breaks the condition differently: cut off after @, no @, no closing bracket,
		// no = and no value.
		for (String path : new String[] { "c[@", "c[a=1]", "c[@a=1", "c[@a]", "c[@a=]" }) {
			try {
				new XmlDocument().parseAttr(path);
				fail(path);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
