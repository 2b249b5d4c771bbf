/*
 * An immutable pair of name and type. It is compared by both parts, and it can write itself as a
 * "Restrictions" element of the XMLA rowset namespace, which has "Name" and "Type" child elements.
 */
package com.calnolio.lisa.olap.xmla;

import java.util.Objects;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A restriction a discover request type accepts: its name and XML schema type.
 */
public final class Restriction {

	@NotNull
	private final String name;
	@NotNull
	private final String type;

	public Restriction(@NotNull String name, @NotNull String type) {
		this.name = name;
		this.type = type;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public String getType() {
		return type;
	}

	/**
	 * The restriction as listed in the schema rowsets rowset.
	 */
	@NotNull
	public LNElement getRestrictionElement() {
		// A new element tree is built on each call, so a caller may attach or change it without
		// affecting other callers.
		LNElement element = new LNElement("Restrictions", XMLAConstants.XMLA_ROWSET_NAMESPACE);
		element.addChild(new LNElement("Name", XMLAConstants.XMLA_ROWSET_NAMESPACE).setText(name));
		element.addChild(new LNElement("Type", XMLAConstants.XMLA_ROWSET_NAMESPACE).setText(type));
		return element;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both name and type match; hashCode uses the same two fields, so equal
		// restrictions always have equal hashes.
		return o instanceof Restriction && name.equals(((Restriction) o).name) && type.equals(((Restriction) o).type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}

	@Override
	public String toString() {
		// For example, a restriction named "CUBE_NAME" of type "string" gives "CUBE_NAME:string".
		return name + ":" + type;
	}
}
