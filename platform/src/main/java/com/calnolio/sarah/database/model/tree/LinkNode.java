/*
 * Lets one node appear at a second place of a tree: the link keeps a reference to its owner in one
 * persistent field after those of Node and takes the owner's name when created. The constructor
 * refuses owners whose isLinkNodeTarget returns false, and Node.getLinks finds the links of a node
 * by scanning all identifiables for those whose owner is that node. In XML the owner is written as
 * its object ID in "ownerOID" and looked up through the IdentifiableManager when read, so the
 * owner must already be known to that manager.
 */
package com.calnolio.sarah.database.model.tree;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node that stands for another node (its owner) at a second place of a tree.
 */
public class LinkNode extends Node {

	/**
	 * Used by the _ln_ methods; getOwner and setOwner use the change manager instead.
	 */
	private Node owner;

	public LinkNode(@NotNull Node owner) {
		super();
		// Node returns true here by default; node types that override isLinkNodeTarget can refuse
		// links.
		if (!owner.isLinkNodeTarget()) {
			throw new IllegalArgumentException("no link may stand for " + owner);
		}
		setOwner(owner);
		// Takes the owner's name at creation without firing name events.
		setNameWithoutFiring(owner.getNameData());
	}

	/** Reads the link; the owner is found by the object ID in "ownerOID". */
	public LinkNode(@NotNull LNElement element) {
		super(element);
		// A link written without the attribute stays without owner.
		if (XMLUtil.containsAttribute(element, "ownerOID")) {
			setOwner((Node) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(element, "ownerOID")));
		}
	}

	public LinkNode(LogConstructorElement element) {
		super(element);
	}

	public LinkNode(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.LINK;
	}

	/** The node the link stands for. */
	@Nullable
	public Node getOwner() {
		// Null for a link read without "ownerOID" or after setOwner(null).
		return (Node) _ln_getChangeManager(Transaction.current()).getFieldValue(this, super._ln_getFieldCount(), Transaction.current());
	}

	public void setOwner(@Nullable Node owner) {
		Transaction txn = Transaction.current();
		// Stored at the first index after Node's fields, the one _ln_getFieldValue maps to owner.
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), owner, txn);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// A copy is a new link to the same owner, not a copy of the owner; the constructor checks
		// the owner again and takes its name.
		Node target = getOwner();
		if (target == null) {
			throw new IllegalStateException("link without owner can't be copied");
		}
		return new LinkNode(target);
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		Node target = getOwner();
		if (target != null) {
			// The object ID is what the LNElement constructor resolves back to the owner.
			element.setAttribute("ownerOID", XMLUtil.toString(target.getObjectID()));
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Subclasses' own fields start after the owner.
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// With n fields in Node, index n is the owner and any higher index fails.
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return owner;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			owner = (Node) value;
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
			return "owner";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			// The owner field is not swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
