package com.torvetix.utils;

import com.google.common.base.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torvetix.base.GuruMeditationFailure;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XPath objects and compiled expressions are held per thread. The DocumentBuilder, the factories,
 * the schema and the namespace context are shared by every caller of one instance; parses through
 * the DocumentBuilder take turns.
 */
public final class XMLHelper {

	/**
	 * This checked exception carries SAX failures raised while validating against the schema.
	 */
	public static class XsdValidationException extends Exception {
		public static final long serialVersionUID = 1L;

		/**
		 * @param message
		 */
		public XsdValidationException(String message) {
			super(message);
		}

		public XsdValidationException(Exception e) {
			super(e);
		}
	}

	/**
	 * A NamespaceContext implementation which naively holds the namepace
	 * prefixes in a map, so they can easily be registered and used.
	 * 
	 */
	public static class MappedNamespaceContext implements NamespaceContext {
		/**
		 * Adding a prefix a second time replaces its earlier URI.
		 */
		private final Map<String, String> prefixes = Maps.newHashMap();

		/**
		 * Register a namespace prefix.
		 * 
		 * @param prefix
		 *            The namespace
		 */
		public void addMapping(String prefix, String namespaceURI) {
			Preconditions.checkNotNull(prefix);
			Preconditions.checkNotNull(namespaceURI);
			prefixes.put(prefix, namespaceURI);
		}

		/**
		 * Gets the namespace URI previously added to the context.
		 * 
		 * @param prefix
		 *            The namespace as added by add()
		 */
		public String getNamespaceURI(String prefix) {
			// The NamespaceContext contract requires a null prefix to be rejected with
			// IllegalArgumentException. An unregistered prefix maps to "", meaning no namespace.
			Preconditions.checkArgument(prefix != null);
			if (prefixes.containsKey(prefix)) {
				return prefixes.get(prefix);
			} else {
				return "";
			}
		}

		/**
		 * Only prefix-to-URI lookup is supported; reverse lookups throw.
		 */
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}

		public Iterator getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
	}

	private final DocumentBuilder docBuilder;
	private final DatatypeFactory dtFactory;
	private final TransformerFactory transFactory = TransformerFactory
			.newInstance();
	private final XPathFactory xPathFactory = XPathFactory.newInstance();
	/**
	 * Every XPath created by newXPath uses this single context, so shorthands are shared by all
	 * threads.
	 */
	private final MappedNamespaceContext nsContext = new MappedNamespaceContext();
	/**
	 * XPath objects are not thread-safe, so each thread lazily gets its own.
	 */
	private final ThreadLocal<XPath> xPathPool = new ThreadLocal<XPath>() {
		@Override
		protected XPath initialValue() {
			return newXPath();
		}
	};
	/**
	 * Compiled expressions are cached per thread and keyed by the expression text. They are never
	 * evicted, so the cache grows with each distinct expression.
	 */
	private final ThreadLocal<Map<String, XPathExpression>> threadLocalCompiled = new ThreadLocal<Map<String, XPathExpression>>() {
		@Override
		protected Map<String, XPathExpression> initialValue() {
			return Maps.newHashMap();
		}
	};
	private final Schema schema;

	/**
	 * Create a new XML Helper with a pre-set XML Schema
	 * 
	 * @param schemaText
	 *            the Schema to use. If null, no Schema is used.
	 * @throws IllegalArgumentException
	 *             invalid schemaText
	 * @throws GuruMeditationFailure
	 *             unexpected exception
	 */
	public XMLHelper(@Nullable String schemaText) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			// Namespace awareness is needed for prefixed XPath shorthands and for XSD validation
			// to match element namespaces.
			docFactory.setNamespaceAware(true);
			// do not resolve external entities or DTDs of parsed documents
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature is specific to Xerces. A parser that does not support it makes
			// setFeature throw, and the catch below wraps that in GuruMeditationFailure.
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = docFactory.newDocumentBuilder();
			dtFactory = DatatypeFactory.newInstance();

			SchemaFactory schemaFactory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			if (schemaText == null) {
				// The no-argument schema validates against schemas referenced by the document's
				// own schema-location hints.
				schema = schemaFactory.newSchema();
			} else {
				// getDocument uses docBuilder, so docBuilder must be assigned before this line.
				Document schemaDoc = getDocument(schemaText);
				Source schemaSource = new DOMSource(schemaDoc);
				schema = schemaFactory.newSchema(schemaSource);
			}
		} catch (Exception e) {
			// Only a SAXException, as thrown by newSchema for a schema it rejects, becomes
			// IllegalArgumentException. Every other failure is wrapped.
			if (e instanceof SAXException) {
				throw new IllegalArgumentException(
						"schemaText not valid: " + e.getMessage());
			} else {
				throw new GuruMeditationFailure(e);
			}
		}
	}

	/**
	 * XML Helper without pre-set schema
	 */
	public XMLHelper() {
		this(null);
	}

	/**
	 * Create a new shorthand for a namespace prefix for XPath expressions.
	 * 
	 * @param prefix
	 *            The prefix to use in XPath expressions, without colon.
	 * @param nameSpace
	 *            The namespace.
	 */
	public void addXPathShorthand(String prefix, String nameSpace) {
		Preconditions.checkNotNull(prefix);
		Preconditions.checkNotNull(nameSpace);
		nsContext.addMapping(prefix, nameSpace);
	}

	/**
	 * Create a new (empty, unattached) document.
	 * 
	 * @return A new empty Document.
	 */
	public Document newDocument() {
		return docBuilder.newDocument();
	}

	/**
	 * Parse an XML string and create a proper DOM document.
	 * 
	 * @param xml
	 *            The XML to parse.
	 * @return The parsed document (unschemed).
	 * @throws java.text.ParseException
	 *             If the xml String can't be parsed.
	 * @throws GuruMeditationFailure
	 *             if an unexpected exception (IO) occurins
	 */
	public Document getDocument(String xml) throws ParseException {
		Preconditions.checkNotNull(xml);

		InputStream stream = null;
		try {
			// The bytes are always UTF-8, so the parser is told so, whatever encoding an XML
			// declaration names.
			stream = stringToStream(xml);
			InputSource source = new InputSource(stream);
			source.setEncoding("UTF-8");
			synchronized (docBuilder) {
				return docBuilder.parse(source);
			}
		} catch (SAXException e) {
			// The error offset is always -1, and the message is the whole input text.
			throw new ParseException(xml, -1);
		} catch (IOException ex) {
			throw new GuruMeditationFailure(ex);
		} finally {
			close(stream);
		}

	}

	public DatatypeFactory getDatatypeFactory() {
		return dtFactory;
	}

	public Schema getSchema() {
		return schema;
	}

	public XPath newXPath() {
		XPath xPath = xPathFactory.newXPath();
		// Shorthands added later through addXPathShorthand apply through this shared context.
		xPath.setNamespaceContext(nsContext);
		return xPath;
	}

	/**
	 * Get a Validator for this Schema.
	 * <p>
	 * Be aware that Validators are not thread safe.
	 * 
	 * @return A Validator.
	 */
	public Validator newValidator() {
		// Each call builds a new Validator, which the caller owns.
		return schema.newValidator();
	}

	public Transformer newTransformer() {
		try {
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			return transformer;
		} catch (TransformerConfigurationException ex) {
			throw new GuruMeditationFailure(ex);
		}
	}

	/**
	 * Validate a Source against the Schema.
	 * 
	 * @param source
	 *            the Source
	 * @throws XsdValidationException
	 *             Thrown if the document doesn't comply to the Schema.
	 */
	public void validate(Source source) throws XsdValidationException {
		Preconditions.checkNotNull(source);

		// A fresh Validator per call keeps concurrent validations apart, because Validators are
		// not thread-safe.
		Validator validator = schema.newValidator();
		try {
			validator.validate(source);
		} catch (SAXException e) {
			throw new XsdValidationException(e);
		} catch (IOException ex) {
			throw new GuruMeditationFailure(ex);
		}
	}

	/**
	 * Validate a the Node against the Schema.
	 * 
	 * @param node
	 *            The Node
	 * @throws XsdValidationException
	 *             Thrown if the document doesn't comply to the Schema
	 */
	public void validate(Node node) throws XsdValidationException {
		Source source = new DOMSource(node);
		validate(source);
	}

	/**
	 * Convert a java Date object into the XSD string representation. (
	 * {@code xs:dateTime})
	 * 
	 * @param date
	 *            the Date
	 * @return a string in the format xs:dateTime
	 */
	public String toXmlDateTime(Date date) {
		Preconditions.checkNotNull(date);

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		// The calendar uses the default time zone, so the output includes milliseconds and that
		// zone's offset.
		XMLGregorianCalendar xmlCal = dtFactory.newXMLGregorianCalendar(cal);
		return xmlCal.toXMLFormat();
	}

	/**
	 * Transform a (DOM-)Source to a formatted String.
	 * 
	 * @param source
	 *            The Source to parse.
	 * @return The formatted String.
	 */
	public String toXmlString(Source source) {
		Preconditions.checkNotNull(source);
		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);
		// A new Transformer per call, because Transformers must not be shared across threads.
		Transformer transformer = newTransformer();
		try {
			transformer.transform(source, result);
		} catch (TransformerException ex) {
			throw new GuruMeditationFailure(ex);
		}
		return writer.toString();
	}

	/**
	 * Transform a (DOM-)Node into a formatted String.
	 * 
	 * @param node
	 *            the Source to parse.
	 * @return The formatted String.
	 */
	public String toXmlString(Node node) {
		Preconditions.checkNotNull(node);
		Source source = new DOMSource(node);
		return toXmlString(source);
	}

	/**
	 * Executes the given XPath expression and converts the result into a
	 * String. If the result cannot be converted, an exception is thrown.
	 * 
	 * @param expr
	 *            the expression to execute.
	 * @param node
	 *            the XML node.
	 * @param threadCompile
	 *            If true, the expr will be precompiled and cached in
	 *            thread-local memory to improve performance for frequent calls.
	 * @return a string object.
	 */
	public String xPathString(String expr, Node node, boolean threadCompile) {
		Preconditions.checkNotNull(expr);
		Preconditions.checkNotNull(node);

		try {
			if (threadCompile) {
				XPathExpression compiled = compiledThreadLocal(expr);
				return compiled.evaluate(node);
			} else {
				XPath xPath = xPathPool.get();
				// Evaluated as a string, a node-set yields the string value of its first node, and
				// "" when it is empty.
				return xPath.evaluate(expr, node);
			}
		} catch (XPathExpressionException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public String xPathString(String expr, Node node) {
		return xPathString(expr, node, false);
	}

	/**
	 * Executes the given XPath expression and extracts all result nodes from
	 * the result.
	 * 
	 * @param expr
	 *            the expression to execute.
	 * @param node
	 *            the XML node.
	 * @param threadCompile
	 *            If true, the expr will be precompiled and cached in
	 *            thread-local memory to improve performance for frequent calls.
	 * @return any result nodes from the expression
	 * @throws IllegalArgumentException
	 */
	public Iterable<Node> xPathNodes(String expr, Node node,
			boolean threadCompile) {
		Preconditions.checkNotNull(expr);
		Preconditions.checkNotNull(node);

		NodeList responses;
		try {
			if (threadCompile) {
				XPathExpression compiled = compiledThreadLocal(expr);
				// An expression that does not yield a node-set makes evaluate throw, and that
				// surfaces as IllegalArgumentException.
				responses = (NodeList) compiled.evaluate(node,
						XPathConstants.NODESET);
			} else {
				XPath xPath = xPathPool.get();
				responses = (NodeList) xPath.evaluate(expr, node,
						XPathConstants.NODESET);
			}
		} catch (XPathExpressionException ex) {
			throw new IllegalArgumentException(ex);
		}

		// The nodes are copied in the order the NodeList returns them, so the result does not hold
		// the NodeList.
		Collection<Node> nodes = new ArrayList<Node>(responses.getLength());
		for (int i = 0; i < responses.getLength(); ++i) {
			nodes.add(responses.item(i));
		}
		return nodes;
	}

	public Iterable<Node> xPathNodes(String expr, Node node) {
		return xPathNodes(expr, node, false);
	}

	/*
	 * HELPER METHODS
	 */

	/**
	 * Get a compiled XPath expression. The expression is compiled, stored and
	 * reused in the frame of the Thread.
	 * 
	 * @param expr
	 *            The expression to compile.
	 * @return The compiled XPath expression.
	 */
	private XPathExpression compiledThreadLocal(String expr) {
		// The map belongs to the current thread only, so no locking is needed.
		Map<String, XPathExpression> allCompiled = threadLocalCompiled.get();
		XPathExpression compiled = allCompiled.get(expr);
		if (compiled == null) {
			XPath xPath = xPathPool.get();
			try {
				compiled = xPath.compile(expr);
			} catch (XPathExpressionException ex) {
				throw new IllegalArgumentException(ex);
			}
			// Only expressions that compiled are cached; an invalid one fails again on every call.
			allCompiled.put(expr, compiled);
		}
		return compiled;
	}

	private InputStream stringToStream(String string) {
		Preconditions.checkNotNull(string);
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			return new ByteArrayInputStream(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new GuruMeditationFailure(ex);
		}
	}

	/**
	 * Flush and close failures are ignored. The shown callers pass only in-memory streams.
	 */
	private void close(@Nullable Closeable input) {
		if (input == null) {
			return;
		}

		if (input instanceof Flushable) {
			try {
				((Flushable) input).flush();
			} catch (IOException e) {
				// do nothing
			}
		}
		try {
			input.close();
		} catch (IOException e) {
			// do nothing
		}
	}

}
