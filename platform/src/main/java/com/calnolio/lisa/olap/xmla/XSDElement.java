package com.calnolio.lisa.olap.xmla;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * An element of an XML schema (xsd:...) describing the rows of a response.
 */
public class XSDElement extends LNElement {

	/**
	 * Reads a value written in an XML schema type, comparable with values of the same type.
	 */
	@FunctionalInterface
	public interface XSDDataConverter {
		Comparable<?> convert(String value) throws ParseException;
	}

	/**
	 * The converters by schema type name (e.g. "xsd:int"); unknown types have none.
	 */
	public static final Map<String, XSDDataConverter> xsdConverterMap;

	static {
		Map<String, XSDDataConverter> converters = new HashMap<>();
		XSDDataConverter text = value -> value;
		XSDDataConverter integer = value -> parse(value, Long::valueOf);
		XSDDataConverter decimal = value -> parse(value, Double::valueOf);
		converters.put("xsd:string", text);
		converters.put("uuid", text);
		for (String type : new String[]{"xsd:int", "xsd:integer", "xsd:long", "xsd:short", "xsd:byte",
				"xsd:unsignedInt", "xsd:unsignedLong", "xsd:unsignedShort", "xsd:unsignedByte"}) {
			converters.put(type, integer);
		}
		converters.put("xsd:double", decimal);
		converters.put("xsd:float", decimal);
		converters.put("xsd:decimal", decimal);
		converters.put("xsd:boolean", value -> Boolean.valueOf("1".equals(value.trim()) || Boolean.parseBoolean(value.trim())));
		converters.put("xsd:dateTime", value -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(value.trim()));
		xsdConverterMap = Collections.unmodifiableMap(converters);
	}

	private static Comparable<?> parse(String value, java.util.function.Function<String, Comparable<?>> parser) throws ParseException {
		try {
			return parser.apply(value.trim());
		} catch (NumberFormatException e) {
			throw new ParseException(value, 0);
		}
	}

	/**
	 * An xsd:element.
	 */
	public XSDElement() {
		this("element");
	}

	/**
	 * An xsd element of the given kind, e.g. "sequence".
	 */
	public XSDElement(@NotNull String tag) {
		super(tag, XMLAConstants.XSD_NAMESPACE);
	}

	/**
	 * An xsd:element of a column: name (also as SQL field) and type.
	 */
	public XSDElement(@NotNull String name, @NotNull String type) {
		this();
		addName(name, true);
		addType(type);
	}

	/**
	 * An xsd:element of a column that may be missing (minOccurs 0) if optional.
	 */
	public XSDElement(@NotNull String name, @NotNull String type, boolean optional) {
		this(name, type);
		if (optional) {
			addMinOccurs("0");
		}
	}

	/**
	 * Names the element; with the SQL field the rowset column is named as well.
	 */
	public XSDElement addName(@NotNull String name, boolean sqlField) {
		setAttribute("name", name);
		if (sqlField) {
			setAttribute(XMLAConstants.SQL_NAMESPACE.getPrefix() + ":field", name);
		}
		return this;
	}

	/**
	 * Names the element and the SQL field of its column.
	 */
	public XSDElement addName(@NotNull String name) {
		return addName(name, true);
	}

	public XSDElement addType(@NotNull String type) {
		setAttribute("type", type);
		return this;
	}

	public XSDElement addMinOccurs(@NotNull String minOccurs) {
		setAttribute("minOccurs", minOccurs);
		return this;
	}

	public XSDElement addMaxOccurs(@NotNull String maxOccurs) {
		setAttribute("maxOccurs", maxOccurs);
		return this;
	}

	public XSDElement addValue(@NotNull String value) {
		setAttribute("value", value);
		return this;
	}

	public XSDElement addBase(@NotNull String base) {
		setAttribute("base", base);
		return this;
	}

	/**
	 * The attributes of the schema of a rowset response.
	 */
	public XSDElement addRowsetSchemaAttributes() {
		return addSchemaAttributes(XMLAConstants.XMLA_ROWSET_NAMESPACE.getURI());
	}

	/**
	 * The attributes of the schema of a multidimensional dataset response.
	 */
	public XSDElement addDatasetSchemaAttributes() {
		return addSchemaAttributes(XMLAConstants.XMLA_DATASET_NAMESPACE.getURI());
	}

	private XSDElement addSchemaAttributes(String targetNamespace) {
		setAttribute("targetNamespace", targetNamespace);
		setAttribute("elementFormDefault", "qualified");
		addNamespaceDeclaration(XMLAConstants.XSD_NAMESPACE.getPrefix(), XMLAConstants.XSD_NAMESPACE.getURI());
		addNamespaceDeclaration(XMLAConstants.SQL_NAMESPACE.getPrefix(), XMLAConstants.SQL_NAMESPACE.getURI());
		return this;
	}
}
