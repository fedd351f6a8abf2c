/*
 * Tests XMLHelper with a small schema whose root holds int-typed v elements in the urn:t
 * namespace: construction with and without a schema, parse errors, parsing from several threads
 * through one instance, prefixed XPath queries, validation, serialisation and date formatting.
 */
package com.torvetix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.torvetix.utils.XMLHelper.XsdValidationException;

public class XMLHelperTest {
	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
			+ " targetNamespace='urn:t' elementFormDefault='qualified'>"
			+ "<xs:element name='root'><xs:complexType><xs:sequence>"
			+ "<xs:element name='v' type='xs:int' maxOccurs='unbounded'/>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";
	private static final String XML = "<root xmlns='urn:t'><v>5</v><v>7</v></root>";

	@Test
	public void constructors() {
		new XMLHelper(XSD);
		new XMLHelper();
	}

	@Test(expected = IllegalArgumentException.class)
	public void textThatIsNoSchemaThrows() {
		// Well-formed XML that is not a schema is rejected at construction.
		new XMLHelper("<notaschema/>");
	}

	@Test(expected = ParseException.class)
	public void malformedXmlThrows() throws ParseException {
		// The v element is never closed.
		new XMLHelper().getDocument("<root><v></root>");
	}

	@Test
	public void concurrentParses() throws Exception {
		final XMLHelper helper = new XMLHelper();
		final StringBuilder xml = new StringBuilder("<root>");
		// No whitespace between elements, so the root has exactly 2000 child nodes.
		for (int i = 0; i < 2000; i++) {
			xml.append("<v>").append(i).append("</v>");
		}
		xml.append("</root>");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Integer>> counts = new ArrayList<Future<Integer>>();
		// Forty tasks on four threads share one helper; each must see the whole document.
		for (int i = 0; i < 40; i++) {
			counts.add(pool.submit(new Callable<Integer>() {
				public Integer call() throws ParseException {
					return helper.getDocument(xml.toString()).getDocumentElement().getChildNodes().getLength();
				}
			}));
		}
		for (Future<Integer> count : counts) {
			assertEquals(Integer.valueOf(2000), count.get());
		}
		pool.shutdown();
	}

	@Test
	public void xPathWithShorthand() throws ParseException {
		XMLHelper helper = new XMLHelper();
		// The elements of XML sit in the default namespace urn:t, so XPath reaches them only
		// through this prefix.
		helper.addXPathShorthand("t", "urn:t");
		Document doc = helper.getDocument(XML);
		// Both settings of the flag must give the same results.
		for (boolean threadCompile : new boolean[] { true, false }) {
			// XPath positions start at 1, so v[2] is the second value, 7.
			assertEquals("7", helper.xPathString("/t:root/t:v[2]", doc, threadCompile));
			List<String> values = new ArrayList<String>();
			for (Node node : helper.xPathNodes("//t:v", doc, threadCompile)) {
				values.add(node.getTextContent());
			}
			assertEquals("[5, 7]", values.toString());
		}
	}

	@Test
	public void validate() throws Exception {
		XMLHelper helper = new XMLHelper(XSD);
		helper.validate(helper.getDocument(XML));
		try {
			helper.validate(helper.getDocument("<root xmlns='urn:t'><v>x</v></root>"));
			// Reached only if validation lets a non-integer v through.
			throw new AssertionError("invalid document passed");
		} catch (XsdValidationException expected) {
		}
	}

	@Test
	public void toXmlString() throws ParseException {
		XMLHelper helper = new XMLHelper();
		helper.addXPathShorthand("t", "urn:t");
		String text = helper.toXmlString(helper.getDocument(XML));
		// Parsing the serialised text again and querying it shows the round trip keeps the
		// content.
		assertEquals("7", helper.xPathString("/t:root/t:v[2]", helper.getDocument(text)));

		Document doc = helper.newDocument();
		doc.appendChild(doc.createElement("a")).setTextContent("b");
		assertTrue(helper.toXmlString(doc).contains("<a>b</a>"));
	}

	@Test
	public void toXmlDateTime() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			// Epoch zero read in GMT+02:00 is 02:00 local time, written with milliseconds and the
			// offset.
			assertEquals("1970-01-01T02:00:00.000+02:00", new XMLHelper().toXmlDateTime(new Date(0)));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
