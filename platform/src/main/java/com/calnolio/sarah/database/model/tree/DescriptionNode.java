/*
 * Adds a plain text description to a text document node, kept in one persistent field right after
 * the fields of TextDocumentNode. getDescription and setDescription reach it through the
 * transaction's change manager at index super._ln_getFieldCount(), and the _ln_ methods map that
 * same index to the description field, so both sides must agree. The description travels through
 * the panel data and the XML element under the key "description", and a missing value reads as an
 * empty string.
 */
package com.calnolio.sarah.database.model.tree;

import java.util.Map;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A text document node that also has a plain text description. Adds one persistent field.
 */
public abstract class DescriptionNode extends TextDocumentNode {

	private String description;

	protected DescriptionNode() {
		super();
		// New nodes start with an empty description, written through the change manager like any
		// later edit.
		setDescription("");
	}

	/** Reads the description from the "description" attribute. */
	protected DescriptionNode(@NotNull LNElement element) {
		super(element);
		// A node written without the attribute gets an empty description, so null is not stored
		// here.
		String text = element.getAttribute("description");
		setDescription(text == null ? "" : text);
	}

	protected DescriptionNode(LogConstructorElement element) {
		super(element);
	}

	protected DescriptionNode(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	public String getDescription() {
		// The description is the first field after those of the superclass, so its index is
		// super._ln_getFieldCount(); a null value reads as empty.
		String d = (String) _ln_getChangeManager(Transaction.current()).getFieldValue(this, super._ln_getFieldCount(),
				Transaction.current());
		return d == null ? "" : d;
	}

	public void setDescription(@NotNull String description) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), description, txn);
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("description", getDescription());
		return data;
	}

	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		// A missing key or a value of another type leaves the description unchanged; the
		// superclass then takes the other keys.
		if (data.get("description") instanceof String) {
			setDescription((String) data.get("description"));
		}
		super.setPanelData(data);
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		// The superclass's part is written first, then the attribute the LNElement constructor
		// reads back.
		super.fillXMLElement2(element);
		element.setAttribute("description", getDescription());
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// If the superclass has n fields, index n is the description and any index above n fails,
		// since this class adds only one field.
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return description;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			description = (String) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		if (index == super._ln_getFieldCount()) {
			return "description";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			// The description field is not swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
