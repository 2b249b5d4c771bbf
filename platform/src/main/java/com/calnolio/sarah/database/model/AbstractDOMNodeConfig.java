package com.calnolio.sarah.database.model;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.container.dom.PersistentDOMNodeUpdateContainer;

import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a node that holds a document model (DOM) edited in a DOM section: the
 * node it belongs to and the kind of document. Subclasses say which section edits it.
 */
public abstract class AbstractDOMNodeConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private Long ownerOID;
	private String domType;
	/** The uploaded document file, its checksum and last update; null before the first upload. */
	private ModelFile modelFile;
	private String checkSum;
	private Long lastUpdate;
	private String lastUpdateUser;

	private static final String[] FIELD_NAMES = {"ownerOID", "domType", "modelFile", "checkSum", "lastUpdate", "lastUpdateUser"};

	protected AbstractDOMNodeConfig(long ownerOID, @NotNull String domType) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, ownerOID, txn);
		_ln_getChangeManager(txn).setFieldValue(this, 1, domType, txn);
	}

	/** Reads the configuration written by getLNXMLElement or fillLNXMLElement. */
	protected AbstractDOMNodeConfig(@NotNull LNElement element, long ownerOID) {
		this(ownerOID, XMLUtil.getString(element, "domType", ""));
		Transaction txn = Transaction.current();
		LNElement fileElement = element.getChild("DOMFile");
		if (fileElement != null) {
			write(new ModelFile(fileElement), 2, txn);
		}
		write(XMLUtil.getStringOrNull(element, "domCheckSum"), 3, txn);
		write(XMLUtil.getLong(element, "domLastUpdate", 0), 4, txn);
		write(XMLUtil.getStringOrNull(element, "domLastUpdateUser"), 5, txn);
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
		LNElement element = new LNElement(tagName);
		fillLNXMLElement(element);
		return element;
	}

	/** Writes the configuration into the given element (as attributes and a "DOMFile" child). */
	public void fillLNXMLElement(@NotNull LNElement element) {
		Transaction txn = Transaction.current();
		element.setAttribute("domType", getDOMType());
		element.setAttribute("domCheckSum", (String) read(3, txn));
		element.setAttribute("domLastUpdate", XMLUtil.toString(getLastUpdate()));
		element.setAttribute("domLastUpdateUser", (String) read(5, txn));
		ModelFile file = getModelFile();
		if (file != null) {
			element.addChild(file.getXMLElement("DOMFile"));
		}
	}

	/** The uploaded document file; null before the first upload. */
	@Nullable
	public ModelFile getModelFile() {
		return (ModelFile) read(2, Transaction.current());
	}

	/** The encoded checksum of the uploaded document; null before the first upload. */
	@Nullable
	public String getCheckSum() {
		return (String) read(3, Transaction.current());
	}

	public long getLastUpdate() {
		Long value = (Long) read(4, Transaction.current());
		return value == null ? 0 : value;
	}

	/** Takes the uploaded document (where a key is given) and the checksum and update data of the container. */
	public void updateBy(@Nullable String uploadKey, @NotNull PersistentDOMNodeUpdateContainer container) {
		Transaction txn = Transaction.current();
		if (uploadKey != null) {
			ModelFile newFile = ModelRoot.current().getModelFileManager().createModelFile(uploadKey, getOwnerOID());
			deleteModelFile();
			write(newFile, 2, txn);
		}
		write(container.getCheckSum() == null ? null : container.getCheckSum().encode(), 3, txn);
		write(container.getLastUpdate(), 4, txn);
		write(container.getLastUpdateUser(), 5, txn);
	}

	/**
	 * The key the client downloads the document with. Before the first upload an empty document of
	 * its kind is offered, which its section opens and saves as its first.
	 */
	@NotNull
	public String createDownloadKey() throws FileNotFoundException {
		ModelFile file = getModelFile();
		if (file != null) {
			return file.createDownloadKey();
		}
		DOMSectionConfig sectionConfig = createDOMSectionConfig();
		try {
			File empty = File.createTempFile("empty", "." + sectionConfig.getFileExtension(), SarahPathes.getInstance().getTempDir());
			try (OutputStream out = new FileOutputStream(empty)) {
				sectionConfig.createDOMXMLStreamHandler().write(sectionConfig.createEmptyDocument().getXMLElement(), out);
			}
			return SessionManager.<LNFCSession>currentSession().getDownloadManager().createDownload(empty, empty.getName(), true);
		} catch (IOException e) {
			throw new UncheckedIOException("can't write the empty document of " + getOwnerOID(), e);
		}
	}

	/** What is known of the document: its kind, file and last update. */
	@NotNull
	public MediaDocument getMediaDocument() {
		MediaDocument document = new MediaDocument();
		document.newParagraph().addContent(new com.calnolio.lisa.doc.html.TextContent(
				UIText.textDE("Dokumenttyp: %1").param("%1", Text.safeValueOf(getDOMType())).build()));
		ModelFile file = getModelFile();
		if (file != null) {
			document.newParagraph().addContent(new com.calnolio.lisa.doc.html.TextContent(
					UIText.textDE("Datei: %1").param("%1", Text.safeValueOf(file.getOriginalName())).build()));
		}
		if (getLastUpdate() != 0) {
			String user = (String) read(5, Transaction.current());
			document.newParagraph().addContent(new com.calnolio.lisa.doc.html.TextContent(
					UIText.textDE("Zuletzt geändert: %1 (%2)")
							.param("%1", TimeUtil.legacyLongToUTC(getLastUpdate()).toLocalDateTime())
							.param("%2", Text.safeValueOf(user == null ? "-" : user)).build()));
		}
		return document;
	}

	/** Deletes the document file along with the node. */
	public void doKill() {
		deleteModelFile();
	}

	private void deleteModelFile() {
		ModelFile file = getModelFile();
		if (file != null) {
			ModelRoot.current().getModelFileManager().deleteModelFile(file);
			write(null, 2, Transaction.current());
		}
	}

	private Object read(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return ownerOID;
			case 1: return domType;
			case 2: return modelFile;
			case 3: return checkSum;
			case 4: return lastUpdate;
			case 5: return lastUpdateUser;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: ownerOID = (Long) value; return;
			case 1: domType = (String) value; return;
			case 2: modelFile = (ModelFile) value; return;
			case 3: checkSum = (String) value; return;
			case 4: lastUpdate = (Long) value; return;
			case 5: lastUpdateUser = (String) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index >= 0 && index < FIELD_NAMES.length) {
			return FIELD_NAMES[index];
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index >= 0 && index < FIELD_NAMES.length) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
