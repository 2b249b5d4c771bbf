/*
 * Keeps a rich text document on a taskable tree node in one persistent slot after TaskableNode's,
 * with the same change-manager access and _ln_ index mapping. The document travels three ways: to
 * XML, where fillXMLElement2 writes it as encoded binary in a TextDocument child and the element
 * constructor reads it back; through panel data under the key mediaDocument; and through copying,
 * where newInstance makes an empty node and configureNode gives it this node's document. A copy
 * flag in the copy context drops these nodes from a copy.
 */
package com.calnolio.sarah.database.model.tree;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartExternalizer;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import java.util.Map;

import jvm.ui_svg.resources.ResourceSwingIcon16;

import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A node that holds a text document. Adds one persistent field to TaskableNode: the document.
 */
public class TextDocumentNode extends TaskableNode {

	/** Copy flag: text documents are left out of the copy. */
	public static final String SKIP_COPY_TEXTDOCUMENTNODE = "skipCopyTextDocumentNode";

	/**
	 * Raw slot at index super._ln_getFieldCount(); with n fields in Node that is n + 1, because
	 * TaskableNode's handler takes n.
	 */
	private MediaDocument document;

	public TextDocumentNode() {
		super();
		// A node built this way starts with an empty document rather than none.
		setDocument(new MediaDocument());
	}

	/** Reads the node written by fillXMLElement2 (the document in a "TextDocument" child). */
	public TextDocumentNode(@NotNull LNElement element) {
		super(element);
		// A missing child, null text or empty text all give an empty document; otherwise the text
		// is decoded to bytes and the document is rebuilt from them.
		LNElement doc = element.getChild("TextDocument");
		try {
			setDocument(doc == null || doc.getText() == null || doc.getText().isEmpty() ? new MediaDocument()
					: MediaPartExternalizer.fromByteArray(Binary.TYPE.decode(doc.getText()).getBytes()));
		} catch (ln.base_encode.DecodingException e) {
			// Text that cannot be decoded fails construction instead of yielding an empty
			// document.
			throw new IllegalArgumentException("invalid text document", e);
		}
	}

	/**
	 * These constructors set no document; getDocument covers the null slot.
	 */
	public TextDocumentNode(LogConstructorElement element) {
		super(element);
	}

	public TextDocumentNode(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.TEXT_DOCUMENT;
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.PROPERTIES_16;
	}

	@NotNull
	public MediaDocument getDocument() {
		// A null slot yields a fresh empty document on each call, and it is not stored, so edits
		// to it are lost unless it is passed to setDocument.
		MediaDocument d = (MediaDocument) _ln_getChangeManager(Transaction.current()).getFieldValue(this,
				super._ln_getFieldCount(), Transaction.current());
		return d == null ? new MediaDocument() : d;
	}

	public void setDocument(@NotNull MediaDocument document) {
		Transaction txn = Transaction.current();
		// Written through the current transaction, like every other access to this slot.
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), document, txn);
	}

	/** Besides the node's values, the document under "mediaDocument", the key the sections of text documents (e.g. a dashboard's Beschreibung) read. */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("mediaDocument", getDocument());
		return data;
	}

	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		// Only a MediaDocument value replaces the document; a missing key or a value of another
		// type leaves it unchanged. The document is set before the parent's values are applied.
		if (data.get("mediaDocument") instanceof MediaDocument) {
			setDocument((MediaDocument) data.get("mediaDocument"));
		}
		super.setPanelData(data);
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create("com.calnolio.sarah.client.sections.textdocument.TextDocumentDPSection");
	}

	@Override
	protected boolean isSkippedWhenCopied(@NotNull CopyContext context) {
		// The node is skipped only when the copy context carries SKIP_COPY_TEXTDOCUMENTNODE.
		return context.containsCopyFlag(SKIP_COPY_TEXTDOCUMENTNODE);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// The copy starts with an empty document; configureNode then gives it this node's one.
		return new TextDocumentNode();
	}

	/**
	 * Runs on the copy made by newInstance, so the cast holds; the copy gets what getDocument
	 * returns, which is an empty document if this node has none.
	 */
	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		((TextDocumentNode) copy).setDocument(getDocument());
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		// Inverse of the element constructor: document to bytes, bytes to encoded binary text.
		element.addChild(new LNElement("TextDocument").setText(Binary.valueOf(MediaPartExternalizer.toByteArray(getDocument())).encode()));
	}

	/**
	 * Sets the icon of an element written by an older version (whose version attribute differs
	 * from the current one) to the given icon.
	 */
	@NotNull
	protected static LNElement legacyUpdateIcon(@NotNull LNElement element, @NotNull String versionAttribute,
			@NotNull String currentVersion, @NotNull ResourceSwingIcon16 icon) {
		// A missing version attribute also counts as older, since equals(null) is false. E.g. with
		// currentVersion "2" and the attribute "1" or absent, iconID is overwritten; with "2" the
		// element comes back untouched.
		if (!currentVersion.equals(element.getAttribute(versionAttribute))) {
			element.setAttribute("iconID", XMLUtil.toString(icon.getSymbol().getIconID()));
		}
		return element;
	}

	@Override
	public int _ln_getFieldCount() {
		// With n fields in Node this returns n + 2.
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes below the parent's count go to TaskableNode, which resolves index n itself; n +
		// 1 is the document.
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return document;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			document = (MediaDocument) value;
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
			return "document";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			// The document slot is never swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
