/*
 * Keeps a blueprint's state in six persistent fields that are read and written through the
 * transaction's change manager, at indexes after the superclass's fields. A blueprint is made in
 * one of four ways: from a name and ready meta information, from the head revision of an
 * executable source, from a program file at a URL, or from XML. The source and URL paths read the
 * program's IDEFileHeader, store the file in the model's file store and name the blueprint after
 * the program. Apps register and unregister themselves through addInstance and removeInstance, and
 * killing the blueprint kills them first.
 */
package com.calnolio.sarah.database.apps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.ModelRoot;

import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A blueprint kept in a blueprint folder: the meta information of its program file, a description
 * and the apps made from it.
 * <p>
 * Persistent fields: the 6 fields below follow those of DefaultIdentifiable.
 */
public class DefaultBlueprint extends DefaultIdentifiable implements Blueprint, DefaultObjectGraphMember {

	/**
	 * Offsets of this class's own fields; read and write add the superclass field count to them.
	 * For example, with 4 inherited fields DESCRIPTION is field 6. OWN_FIELD_COUNT must stay one
	 * more than the highest offset, because _ln_getFieldCount and _ln_isSwappedField depend on it.
	 */
	private static final int PARENT = 0;
	private static final int META_INFORMATION = 1;
	private static final int DESCRIPTION = 2;
	private static final int INSTANCES = 3;
	private static final int SOURCE = 4;
	private static final int SOURCE_DB_UUID = 5;
	private static final int OWN_FIELD_COUNT = 6;

	/**
	 * Backing fields that only _ln_setFieldValue assigns; this class's other methods reach the
	 * values through read and write with the current transaction.
	 */
	private Folder parent;
	private BlueprintMetaInformation metaInformation;
	private MediaDocument description;
	private PersistentArrayList<PersistentApp> instances;
	/** The executable source the blueprint was made from, with the UUID of its database; null otherwise. */
	private ExecutableSource source;
	private UUID sourceDBUUID;

	/**
	 * A null description is stored as an empty MediaDocument, so getBlueprintDescription returns a
	 * document for blueprints made here. This constructor doesn't write SOURCE, so updateToHead
	 * throws for these blueprints.
	 */
	public DefaultBlueprint(@NotNull NameData name, @NotNull BlueprintMetaInformation metaInformation,
			@Nullable MediaDocument description) {
		super();
		setNameWithoutFiring(name);
		Transaction txn = Transaction.current();
		write(metaInformation, META_INFORMATION, txn);
		write(description == null ? new MediaDocument() : description, DESCRIPTION, txn);
		write(new PersistentArrayList<PersistentApp>(), INSTANCES, txn);
	}

	/** A blueprint of the head revision of the executable source. */
	public DefaultBlueprint(@NotNull ExecutableSource source, @NotNull UUID dbUUID) {
		super();
		Transaction txn = Transaction.current();
		// getCheckout(null) takes the head revision, and the source's name becomes the original
		// name of the stored model file.
		write(source, SOURCE, txn);
		write(dbUUID, SOURCE_DB_UUID, txn);
		initByProgram(source.getCheckout(null).getContent(), source.getNameAsString(), txn);
	}

	/** A blueprint of the program file loaded from the URL. */
	public DefaultBlueprint(@NotNull String url) {
		super();
		byte[] content;
		// A failing load is rethrown unchecked with the URL in the message.
		try (InputStream in = new URL(url).openStream()) {
			content = in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException("can't load the program file from " + url, e);
		}
		initByProgram(content, url.substring(url.lastIndexOf('/') + 1), Transaction.current());
	}

	/**
	 * Shared ending of the source and URL constructors. The program is stored first, so a file
	 * whose header can't be read fails before the name or any own field is set. After that, the
	 * name comes from the header's program name, the description starts empty and the instance
	 * list starts empty.
	 */
	private void initByProgram(byte[] content, String originalName, Transaction txn) {
		BlueprintMetaInformation meta;
		try {
			meta = storeProgramFile(content, originalName);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		setNameWithoutFiring(meta.getPersistentIDEHeader().getProgramName());
		write(meta, META_INFORMATION, txn);
		write(new MediaDocument(), DESCRIPTION, txn);
		write(new PersistentArrayList<PersistentApp>(), INSTANCES, txn);
	}

	/**
	 * Reads the header of a program file: the IDEFileHeader element in the form
	 * {@link PersistentIDEFileHeader#getLNXMLElement(String)} writes it.
	 */
	@NotNull
	private static PersistentIDEFileHeader readProgramHeader(@NotNull InputStream in) throws IOException {
		XMLReader reader;
		try {
			// The XMLReader constructor is caught for UncheckedIOException, and its cause is
			// rethrown so callers get the plain IOException this method declares.
			reader = new XMLReader(in);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
		// Scans the elements in document order and returns at the first IDEFileHeader; any later
		// one is ignored. Reaching the end without a header ends in the IOException below.
		while (reader.hasMore()) {
			LNElement next = reader.getNext();
			if (next.getName().equals("IDEFileHeader")) {
				try {
					return PersistentIDEFileHeader.fromXMLElement(next);
				} catch (IllegalArgumentException e) {
					throw new IOException("the program file's header can't be read", e);
				}
			}
		}
		throw new IOException("the program file has no IDEFileHeader");
	}

	/** Stores the program file in the model's file store for this blueprint. */
	@NotNull
	private BlueprintMetaInformation storeProgramFile(byte[] content, String originalName) throws IOException {
		// The header is read from the bytes before anything is written, so an unreadable program
		// leaves no temporary file and no model file behind.
		PersistentIDEFileHeader header = readProgramHeader(new ByteArrayInputStream(content));
		// createModelFile takes a File, so the bytes go through a temporary file. The finally
		// block deletes it whether or not the model file is created. The model file is tied to
		// this blueprint's object ID.
		File temp = File.createTempFile("blueprint", null);
		try {
			Files.write(temp.toPath(), content);
			ModelFile file = ModelRoot.current().getModelFileManager().createModelFile(temp, originalName, getObjectID());
			return new BlueprintMetaInformation(header, file.getModelFileName());
		} finally {
			temp.delete();
		}
	}

	/** Takes the program file stored under the name in the model's file store as the blueprint's new program. */
	public void updateToNewFile(@NotNull String modelFileName) throws IOException {
		PersistentIDEFileHeader header;
		// The file must already be in the file store. Its header is read and the stream is closed
		// before the meta information is replaced, so a file without a readable header leaves the
		// blueprint unchanged.
		try (InputStream in = JdkIoBridge.asJdkInputStream(ModelRoot.current().getModelFileManager().readModelFile(modelFileName))) {
			header = readProgramHeader(in);
		}
		setBlueprintMetaInformation(new BlueprintMetaInformation(header, modelFileName));
	}

	/**
	 * Takes the head revision of the executable source as the new program.
	 *
	 * @throws IllegalStateException if the blueprint wasn't made from an executable source
	 */
	public void updateToHead() {
		// The name, URL and XML constructors never write SOURCE; this check turns a missing source
		// into an IllegalStateException.
		ExecutableSource executableSource = (ExecutableSource) read(SOURCE, Transaction.current());
		if (executableSource == null) {
			throw new IllegalStateException("the blueprint " + getNameAsString() + " has no executable source");
		}
		try {
			// The head program is stored as a new model file, and the meta information then points
			// to it. Nothing here removes the previous program file, and IOExceptions are rethrown
			// unchecked.
			setBlueprintMetaInformation(storeProgramFile(executableSource.getCheckout(null).getContent(), executableSource.getNameAsString()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The version the program was made for (the header's "fwhVersion"); NIL if the header has none. */
	@NotNull
	public Text getSoftwareVersion() {
		// Any value that isn't a Text, including no value at all, gives Text.NIL.
		Object version = getIDEFileHeader().getOptionalData("fwhVersion");
		return version instanceof Text ? (Text) version : Text.NIL;
	}

	/** Reads the element written by {@link #fillXMLElement(LNElement)}. */
	public DefaultBlueprint(@NotNull LNElement element) {
		// The object ID and name come from super(element). The BlueprintMetaInformation child is
		// required, while a missing Description child gives an empty document. The instance list
		// starts empty because PersistentApp registers itself through addInstance when it is read,
		// and the source fields are not read from XML.
		super(element);
		Transaction txn = Transaction.current();
		LNElement meta = element.getChild("BlueprintMetaInformation");
		if (meta == null) {
			throw new IllegalArgumentException("blueprint " + getNameAsString() + " without BlueprintMetaInformation");
		}
		write(BlueprintMetaInformation.fromXMLElement(meta), META_INFORMATION, txn);
		LNElement descriptionElement = element.getChild("Description");
		write(descriptionElement == null ? new MediaDocument() : MediaDocument.fromString(descriptionElement.getText(), true),
				DESCRIPTION, txn);
		write(new PersistentArrayList<PersistentApp>(), INSTANCES, txn);
	}

	public DefaultBlueprint(LogConstructorElement element) {
		super(element);
	}

	public DefaultBlueprint(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Both helpers shift the offset by the superclass field count, so the constants above never
	 * address inherited fields.
	 */
	private Object read(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	/** Adds the blueprint's attributes and parts to the element (the object ID and name are already there). */
	public void fillXMLElement(@NotNull LNElement element) {
		element.setAttribute("class", getClass().getName());
		element.addChild(getBlueprintMetaInformation().getLNXMLElement("BlueprintMetaInformation"));
		MediaDocument doc = getBlueprintDescription();
		// An empty description is left out; the XML constructor turns a missing Description back
		// into an empty document.
		if (!doc.isEmpty()) {
			element.addChild(new LNElement("Description").setText(doc.getText()));
		}
	}

	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		// The two-argument overload with true puts the object ID and name in the element first,
		// and fillXMLElement then adds the class, the meta information and the description.
		LNElement element = getLNXMLElement(tagName, true);
		fillXMLElement(element);
		return element;
	}

	@NotNull
	public PersistentIDEFileHeader getIDEFileHeader() {
		return getBlueprintMetaInformation().getPersistentIDEHeader();
	}

	@NotNull
	@Override
	public BlueprintMetaInformation getBlueprintMetaInformation() {
		return (BlueprintMetaInformation) read(META_INFORMATION, Transaction.current());
	}

	/** Replaces the program file's meta information, e.g. when a new version of the program was uploaded. */
	public void setBlueprintMetaInformation(@NotNull BlueprintMetaInformation metaInformation) {
		// The old meta information is replaced, and a model edit event is then scheduled so that
		// listeners learn of the change.
		write(metaInformation, META_INFORMATION, Transaction.current());
		scheduleModelEditEvent();
	}

	/** Whether the model file is the program file of the blueprint. */
	public boolean checkModelFile(@NotNull ModelFile modelFile) {
		// Compares by model file name only.
		return modelFile.getModelFileName().equals(getBlueprintMetaInformation().getProgramFileName());
	}

	@NotNull
	@Override
	public MediaDocument getBlueprintDescription() {
		return (MediaDocument) read(DESCRIPTION, Transaction.current());
	}

	public void setBlueprintDescription(@Nullable MediaDocument description) {
		// Null is stored as an empty document, as in the first constructor.
		write(description == null ? new MediaDocument() : description, DESCRIPTION, Transaction.current());
		scheduleModelEditEvent();
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		// A new HashMap on each call, so callers may change it freely. The program ID goes in as
		// its string value; the other header values go in as they are.
		Map<String, Object> data = new HashMap<>();
		PersistentIDEFileHeader header = getIDEFileHeader();
		data.put("programID", header.getProgramID().stringValue());
		data.put("programName", header.getProgramName());
		data.put("programType", header.getProgramType());
		data.put("licenseType", header.getLicenseType());
		data.put("description", getBlueprintDescription());
		return data;
	}

	@SuppressWarnings("unchecked")
	private List<PersistentApp> instances() {
		return (List<PersistentApp>) read(INSTANCES, Transaction.current());
	}

	@NotNull
	@Override
	public Iterator<PersistentApp> getAllInstances() {
		// The list is copied before it is wrapped, so the iterator can't change the persistent
		// list and isn't disturbed when apps are added or removed during iteration.
		return Collections.unmodifiableList(new ArrayList<>(instances())).iterator();
	}

	@Override
	public void addInstance(@NotNull PersistentApp app) {
		List<PersistentApp> list = instances();
		// Each app is kept at most once, so a repeated registration adds nothing.
		if (!list.contains(app)) {
			list.add(app);
		}
	}

	@Override
	public void removeInstance(@NotNull PersistentApp app) {
		// Removing an app that isn't listed leaves the list as it is.
		instances().remove(app);
	}

	// >>> folder element >>>

	@Override
	public Symbol getSymbol() {
		return Symbol.APPS;
	}

	@Nullable
	@Override
	public Folder getParent() {
		return (Folder) read(PARENT, Transaction.current());
	}

	@Override
	public void setParent(@Nullable Folder newParent) {
		// Returns early when the parent is unchanged, so the same folder never gets addChild
		// twice. Otherwise the blueprint leaves the old folder before the field is written and
		// joins the new folder after it. Null only detaches the blueprint.
		Folder old = getParent();
		if (old == newParent) {
			return;
		}
		if (old != null) {
			old.removeChild(this);
		}
		write(newParent, PARENT, Transaction.current());
		if (newParent != null) {
			newParent.addChild(this);
		}
	}

	/**
	 * The node carries the program type and the deployment classes of the program file, by which
	 * the choosers of the apps tree (AppsTreeSelectionField) pick the blueprints that fit.
	 */
	@Override
	public TreeDataNode createTreeDataNode() {
		TreeDataNode node = Blueprint.super.createTreeDataNode();
		PersistentIDEFileHeader header = getIDEFileHeader();
		node.setUserObject("programType", header.getProgramType());
		// The deployment classes are stored under the class name of AppDeploymentClass as the key.
		node.setUserObject(AppDeploymentClass.class.getName(), header.getDeploymentClasses());
		return node;
	}

	/** A blueprint has no children in the folder tree. */
	@NotNull
	@Override
	public List<FolderElement> getChildren() {
		return Collections.emptyList();
	}

	/** The apps of the blueprint are killed with it. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Iterates over a copy because PersistentApp.doKill calls removeInstance on this
		// blueprint, which changes the list. After that the blueprint leaves its folder, and only
		// then does the superclass kill run.
		for (PersistentApp app : new ArrayList<>(instances())) {
			app.kill();
		}
		Folder parent = getParent();
		if (parent != null) {
			parent.removeChild(this);
		}
		super.doKill(hints);
	}

	// >>> persistence >>>

	@Override
	public int _ln_getFieldCount() {
		// Adds the six own fields to the inherited count.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes below the inherited count go to the superclass, and the rest use the same
		// offsets as read and write. For example, with base 4 and index 7 the result is INSTANCES.
		// An index past the own fields throws.
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case PARENT: return parent;
			case META_INFORMATION: return metaInformation;
			case DESCRIPTION: return description;
			case INSTANCES: return instances;
			case SOURCE: return source;
			case SOURCE_DB_UUID: return sourceDBUUID;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Splits indexes the same way as _ln_getFieldValue. Each own case casts the value to its
		// field's type, so a value of the wrong type fails with a ClassCastException.
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case PARENT: parent = (Folder) value; return;
			case META_INFORMATION: metaInformation = (BlueprintMetaInformation) value; return;
			case DESCRIPTION: description = (MediaDocument) value; return;
			case INSTANCES: instances = (PersistentArrayList<PersistentApp>) value; return;
			case SOURCE: source = (ExecutableSource) value; return;
			case SOURCE_DB_UUID: sourceDBUUID = (UUID) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		switch (index - base) {
			case PARENT: return "parent";
			case META_INFORMATION: return "metaInformation";
			case DESCRIPTION: return "description";
			case INSTANCES: return "instances";
			case SOURCE: return "source";
			case SOURCE_DB_UUID: return "sourceDBUUID";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// None of the own fields is swapped; an index past them throws.
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
