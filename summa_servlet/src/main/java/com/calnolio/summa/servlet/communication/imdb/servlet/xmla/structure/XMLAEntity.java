package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure;

import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;

/**
 * This class represents an entity in an XMLStructure that is readable by MDX-Excel.
 */
public abstract class XMLAEntity implements MDXResultCapable
{
	/**
	 * Returns the root tag for the XMLASchema.
	 * 
	 * @return returns the root tag for the XMLASchema
	 */

	public static XSDElement getRootElement()
	{
		// Builds a new tree on every call, so callers can attach or change it without affecting
		// other schemas.
		XSDElement root = new XSDElement();
		root.addName("root", false);
		XSDElement rootType = new XSDElement("complexType");

		// Allows zero or more rows, so an empty result still matches the schema.
		XSDElement sequence = new XSDElement("sequence");
		sequence.addMinOccurs("0");
		sequence.addMaxOccurs("unbounded");

		XSDElement elem = new XSDElement();
		// Each row element refers to the type named "row".
		elem.addName("row", false);
		elem.addType("row");
		sequence.addChild(elem);

		rootType.addChild(sequence);

		root.addChild(rootType);
		return root;
	}

	/**
	 * Gets the UUID definition.
	 * 
	 * @return the UUID definition
	 */
	public static XSDElement getUUIDDefinition()
	{
		XSDElement uuidTag = new XSDElement("simpleType");
		uuidTag.addName("uuid", false);
		XSDElement restriction = new XSDElement("restriction");
		restriction.addBase("xsd:string");

		XSDElement pattern = new XSDElement("pattern");
		// Groups of 8-4-4-4-12 characters joined by hyphens, 36 in all. Any ASCII letter or digit
		// is accepted, not only hex digits.
		pattern.addValue("[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}");
		restriction.addChild(pattern);

		uuidTag.addChild(restriction);

		return uuidTag;
	}
}
