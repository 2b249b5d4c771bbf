package com.calnolio.summa.database.model.script;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.dom.DOMPreferencesStore;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a node that runs a script file: the node it belongs to, the uploaded script
 * file with its checksum and last update, the parameter values stored for it and, for an owner that keeps
 * none of its own, its description.
 */
public abstract class AbstractScriptNodeConfig extends DefaultPersistentObject {

	private long ownerOID;
	private String project;
	@Nullable
	private ModelFile modelFile;
	@Nullable
	private String checkSum;
	private long lastUpdate;
	@Nullable
	private String lastUpdateUser;
	private long lastUpdateUserOID;
	private DOMPreferencesStore preferencesStore;
	@Nullable
	private PersistentMediaDocument description;

	protected AbstractScriptNodeConfig(long ownerOID, @NotNull String project) {
		this.ownerOID = ownerOID;
		this.project = project;
		this.preferencesStore = new DOMPreferencesStore();
	}

	/** Reads the configuration written by fillLNXMLElement. */
	protected AbstractScriptNodeConfig(@NotNull LNElement element, long ownerOID) {
		this(ownerOID, XMLUtil.getString(element, "project", "script"));
		checkSum = XMLUtil.getStringOrNull(element, "checkSum");
		lastUpdate = XMLUtil.getLong(element, "lastUpdate", 0);
		lastUpdateUser = XMLUtil.getStringOrNull(element, "lastUpdateUser");
		lastUpdateUserOID = XMLUtil.getLong(element, "lastUpdateUserOID", 0);
		LNElement fileElement = element.getChild("ModelFile");
		if (fileElement != null) {
			modelFile = new ModelFile(fileElement);
		}
		LNElement storeElement = element.getChild("PreferencesStore");
		if (storeElement != null) {
			preferencesStore.initByXMLElement(storeElement);
		}
		description = PersistentMediaDocument.fromXMLElement(element, "DescriptionDocument", null, ownerOID);
	}

	/** Takes the script from a file on the server, with the given parameter values. */
	protected AbstractScriptNodeConfig(@NotNull File scriptFile, @NotNull List<DOMUserDefinedParameter> userParameters,
			@NotNull String project, long ownerOID) {
		this(ownerOID, project);
		modelFile = ModelRoot.current().getModelFileManager().createModelFile(scriptFile, scriptFile.getName(), ownerOID);
		lastUpdate = System.currentTimeMillis();
		preferencesStore.addAllUserParameter(userParameters);
	}

	protected AbstractScriptNodeConfig(LogConstructorElement element) {
		super(element);
	}

	protected AbstractScriptNodeConfig(InstanceConstructorElement element) {
		super(element);
	}

	protected abstract ScriptVariableHandler createScriptVariableHandler();

	protected abstract DOMSectionConfig createDOMSectionConfig();

	public long getOwnerOID() {
		return ownerOID;
	}

	@NotNull
	public String getProject() {
		return project;
	}

	@NotNull
	public DOMPreferencesStore getPreferencesStore() {
		return preferencesStore;
	}

	/** The script file; an empty script (never uploaded) gets the empty document of its kind as its first. */
	@NotNull
	public ModelFile getModelFile() {
		if (modelFile == null) {
			File file = writeEmptyScript();
			modelFile = ModelRoot.current().getModelFileManager().createModelFile(file, file.getName(), ownerOID);
			file.delete();
		}
		return modelFile;
	}

	public boolean hasModelFile() {
		return modelFile != null;
	}

	/** True if the given file is this configuration's script file. */
	public boolean checkScriptFile(@Nullable ModelFile file) {
		return modelFile != null && file != null && modelFile.getModelFileName().equals(file.getModelFileName());
	}

	@NotNull
	public RByteTunnel readScriptFile() {
		return getModelFile().readModelFile();
	}

	/** The key the script runs under: the name of its stored file. */
	@NotNull
	public String getScriptKey() {
		return getModelFile().getModelFileName();
	}

	/** The encoded checksum of the uploaded script; null before the first upload. */
	@Nullable
	public String getCheckSum() {
		return checkSum;
	}

	/**
	 * The key the client downloads the script with. A node whose script was never uploaded (an empty
	 * script) offers an empty document of its kind, which its designer opens and saves as its first.
	 */
	@NotNull
	public String createDownloadKey() {
		if (modelFile != null) {
			return modelFile.createDownloadKey();
		}
		File file = writeEmptyScript();
		return SessionManager.<LNFCSession>currentSession().getDownloadManager().createDownload(file, file.getName(), true);
	}

	/** Writes the empty document of the script's kind into a new temporary file. */
	@NotNull
	private File writeEmptyScript() {
		DOMSectionConfig sectionConfig = createDOMSectionConfig();
		try {
			File file = File.createTempFile("empty", "." + sectionConfig.getFileExtension(), SarahPathes.getInstance().getTempDir());
			try (OutputStream out = new FileOutputStream(file)) {
				sectionConfig.createDOMXMLStreamHandler().write(sectionConfig.createEmptyDocument().getXMLElement(), out);
			}
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException("can't write the empty script of " + ownerOID, e);
		}
	}

	/** The stored parameter values, as the script's parameters. */
	@NotNull
	public List<DOMParameter> getParameterList() {
		List<DOMUserDefinedParameter> stored = preferencesStore.getParameterList();
		if (stored.isEmpty()) {
			return new ArrayList<>();
		}
		ScriptVariableHandler handler = modelFile == null ? null : createScriptVariableHandler();
		List<DOMParameter> result = new ArrayList<>(stored.size());
		for (DOMUserDefinedParameter parameter : stored) {
			result.add(parameter.getDOMParameter(handler));
		}
		return result;
	}

	/** The server's licence must be in place for the script to run; without one it is refused. */
	public boolean getLicenseKeyValidationResult() {
		return LicenseController.isLicenseAvailable();
	}

	/** The modules of the server's licence; none without a licence. */
	@NotNull
	public Set<String> getValidatedLicenseKeys() {
		if (!LicenseController.isLicenseAvailable()) {
			return Collections.emptySet();
		}
		Set<String> keys = new TreeSet<>();
		LicenseController.getInstance().getLicense().getLicenseModules().forEach(module -> keys.add(module.name()));
		return keys;
	}

	public void fillPanelData(@NotNull Map<String, Object> panelData) {
		panelData.put("checkSum", checkSum);
		panelData.put("lastUpdate", lastUpdate);
		panelData.put("lastUpdateUser", lastUpdateUser);
		panelData.put("lastUpdateUserOID", lastUpdateUserOID);
		panelData.put("userDefinedParameterList", getParameterList());
		// the script's Informationen: the oldest version that holds the script, and its password protection
		AbstractDOMRootNode root = readScriptRoot();
		panelData.put("leastAvailableVersion", root.getLeastAvailableVersion());
		panelData.put("passwordConfiguration", root.getViewPassword().getConfiguration());
	}

	/** The script document the server holds: the uploaded file's, or the empty document of its kind. */
	@NotNull
	private AbstractDOMRootNode readScriptRoot() {
		DOMSectionConfig sectionConfig = createDOMSectionConfig();
		if (modelFile == null) {
			return sectionConfig.createEmptyDocument();
		}
		try {
			return (AbstractDOMRootNode) DOMImportExportHandler.createHandlerForDOMExecution().loadWithoutLicenseChecking(
					modelFile.readModelFile(), sectionConfig.createDOMXMLStreamHandler(), modelFile.getModelFileName());
		} catch (IOException e) {
			throw new UncheckedIOException("can't read the script of " + ownerOID, e);
		}
	}

	/** The base holds nothing the panel edits; subclasses take the parameter values. */
	public void setPanelData(@NotNull Map<String, Object> panelData) {
	}

	/** The description of an owner that keeps none of its own (a script node). */
	@NotNull
	public MediaDocument getDescription() {
		return PersistentMediaDocument.toMediaDocument(description);
	}

	/** A null document keeps the description. */
	public void setDescription(@Nullable MediaDocument document) {
		description = PersistentMediaDocument.updateBy(description, document, ownerOID);
	}

	/**
	 * Takes the uploaded script file (if the container carries one), its checksum and the last
	 * update. Returns the name for the node: the uploaded file's name without its extension.
	 */
	public String updateBy(@NotNull ETLProcessContainer container, boolean updateName) {
		if (container.getScriptFileUploadKey() != null) {
			ModelFile newFile = ModelRoot.current().getModelFileManager().createModelFile(container.getScriptFileUploadKey(), ownerOID);
			deleteModelFile();
			modelFile = newFile;
		}
		checkSum = container.getCheckSum() == null ? null : container.getCheckSum().encode();
		lastUpdate = container.getLastUpdate();
		lastUpdateUser = container.getLastUpdateUser();
		lastUpdateUserOID = container.getLastUpdateUserOID();
		if (modelFile == null) {
			return null;
		}
		String name = modelFile.getOriginalName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Takes a copy of the other configuration's script file and its update data. */
	public void updateBy(@NotNull AbstractScriptNodeConfig other) {
		deleteModelFile();
		modelFile = other.modelFile == null ? null
				: ModelRoot.current().getModelFileManager().createCopy(other.modelFile, ownerOID);
		project = other.project;
		checkSum = other.checkSum;
		lastUpdate = other.lastUpdate;
		lastUpdateUser = other.lastUpdateUser;
		lastUpdateUserOID = other.lastUpdateUserOID;
		description = PersistentMediaDocument.createCopy(other.description, ownerOID);
	}

	/** Deletes the script file along with the node. */
	public void doKill() {
		deleteModelFile();
		description = PersistentMediaDocument.delete(description);
	}

	private void deleteModelFile() {
		if (modelFile != null) {
			ModelRoot.current().getModelFileManager().deleteModelFile(modelFile);
			modelFile = null;
		}
	}

	public void fillLNXMLElement(@NotNull LNElement element) {
		element.setAttribute("project", project);
		element.setAttribute("checkSum", checkSum);
		element.setAttribute("lastUpdate", XMLUtil.toString(lastUpdate));
		element.setAttribute("lastUpdateUser", lastUpdateUser);
		element.setAttribute("lastUpdateUserOID", XMLUtil.toString(lastUpdateUserOID));
		if (modelFile != null) {
			element.addChild(modelFile.getXMLElement("ModelFile"));
		}
		LNElement storeElement = new LNElement("PreferencesStore");
		preferencesStore.fillXMLElement(storeElement);
		element.addChild(storeElement);
		PersistentMediaDocument.fillXMLElement(element, description, "DescriptionDocument");
	}

	private static final String[] FIELD_NAMES = {"ownerOID", "project", "modelFile", "checkSum", "lastUpdate",
			"lastUpdateUser", "lastUpdateUserOID", "preferencesStore", "description"};

	@Override
	public int _ln_getFieldCount() {
		return FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return ownerOID;
			case 1: return project;
			case 2: return modelFile;
			case 3: return checkSum;
			case 4: return lastUpdate;
			case 5: return lastUpdateUser;
			case 6: return lastUpdateUserOID;
			case 7: return preferencesStore;
			case 8: return description;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: ownerOID = (Long) value; return;
			case 1: project = (String) value; return;
			case 2: modelFile = (ModelFile) value; return;
			case 3: checkSum = (String) value; return;
			case 4: lastUpdate = (Long) value; return;
			case 5: lastUpdateUser = (String) value; return;
			case 6: lastUpdateUserOID = (Long) value; return;
			case 7: preferencesStore = (DOMPreferencesStore) value; return;
			case 8: description = (PersistentMediaDocument) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 0 || index >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return FIELD_NAMES[index];
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 0 || index >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}
}
