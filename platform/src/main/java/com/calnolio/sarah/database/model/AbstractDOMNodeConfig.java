package com.calnolio.sarah.database.model;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.section.DOMSectionConfig;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The configuration of a node that holds a document model (DOM) edited in a DOM section: the
 * node it belongs to and the kind of document. Subclasses say which section edits it.
 */
public abstract class AbstractDOMNodeConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private Long ownerOID;
	private String domType;

	protected AbstractDOMNodeConfig(long ownerOID, @NotNull String domType) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, ownerOID, txn);
		_ln_getChangeManager(txn).setFieldValue(this, 1, domType, txn);
	}

	/** Reads the configuration written by getLNXMLElement. */
	protected AbstractDOMNodeConfig(@NotNull LNElement element, long ownerOID) {
		this(ownerOID, XMLUtil.getString(element, "domType", ""));
	}

	protected AbstractDOMNodeConfig(LogConstructorElement element) {
		super(element);
	}

	protected AbstractDOMNodeConfig(InstanceConstructorElement element) {
		super(element);
	}

	/** The configuration of the section that edits the document. */
	@NotNull
	protected abstract DOMSectionConfig createDOMSectionConfig();

	/** Brings the document's root node up to date with the configuration. */
	protected abstract void doUpdateRootNode(AbstractDOMRootNode rootNode);

	/** Refuses the use of the document where the licence lacks its module. */
	protected abstract void checkLicense();

	@NotNull
	public DOMSectionConfig getDOMSectionConfig() {
		checkLicense();
		return createDOMSectionConfig();
	}

	public void updateRootNode(@NotNull AbstractDOMRootNode rootNode) {
		checkLicense();
		doUpdateRootNode(rootNode);
	}

	public long getOwnerOID() {
		return (Long) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	@NotNull
	public String getDOMType() {
		return (String) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 1, Transaction.current());
	}

	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		return new LNElement(tagName).setAttribute("domType", getDOMType());
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return ownerOID;
			case 1: return domType;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: ownerOID = (Long) value; return;
			case 1: domType = (String) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0: return "ownerOID";
			case 1: return "domType";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0 || index == 1) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
