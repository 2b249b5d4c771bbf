/*
 * Represents a help project as a persistent tree node. It stores an export file name, third-party
 * licence settings, uploaded CSS files with media queries, HTML and index template files, and a
 * PDF template configuration. Its state lives in nine persistent slots placed after the eleven
 * slots of the super class, and ordinary code reads and writes them through the transaction's
 * change manager via readField and writeField. The UI exchanges state as a string-keyed map
 * through getPanelData and setPanelData; the set helpers compare incoming file containers with
 * stored model files and then delete, keep or create files. XML export and import, copying and
 * killing each walk these same fields.
 */
package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class HelpProjectNode extends TaskableNode implements Attributable, DefaultObjectGraphMember {
	
	/**
	 * Single data-panel section class name, handed to DPSectionJavaClassNameInfo.create in
	 * getDPSectionJavaClassNames.
	 */
	private static String[] dpSectionClassNames = new String[] { "com.calnolio.adam.client.sections.help.HelpProjectNodeDPSection" };
	
	/**
	 * Backing fields for absolute persistent slots 11 to 19. Only the _ln_ accessors touch them
	 * directly; other code reaches them through readField and writeField so each access passes the
	 * change manager.
	 */
	private String helpFileName;
	private boolean generateThirdPartyLicences;
	private HelpTopicRootNode thirdPartyLicencesTopic;
	private HelpTopicNode thirdPartyLicencesSummaryTopic;
	private String thirdPartyLicencesVersion;
	private PersistentList<ModelCssFile> cssFiles;
	private ModelFile htmlTemplateFile;
	private ModelFile indexTemplateFile;
	private PersistentHelpProjectPdfTemplateConfig pdfTemplateConfig;

	/**
	 * Slot numbers relative to this class. readField and writeField add 11, so versionFieldIndex 4
	 * maps to absolute slot 15, which _ln_getFieldValue answers through case 4 with
	 * thirdPartyLicencesVersion.
	 */
	private static int helpFileNameFieldIndex = 0;
	private static int generateFieldIndex = 1;
	private static int thirdPartyTopicFieldIndex = 2;
	private static int summaryTopicFieldIndex = 3;
	private static int versionFieldIndex = 4;
	private static int cssFilesFieldIndex = 5;
	private static int htmlTemplateFieldIndex = 6;
	private static int indexTemplateFieldIndex = 7;
	private static int pdfTemplateConfigFieldIndex = 8;
	private static int spareFieldIndex = 9;

	/** Creates an empty help project node.
	 */
	public HelpProjectNode() {
		// The CSS list and PDF config are later changed in place by add, clear and update, so both
		// must exist from construction on.
		cssFiles = new PersistentArrayList();
		pdfTemplateConfig = new PersistentHelpProjectPdfTemplateConfig();
		setSymbol(Symbol.HELP_16);
		setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
	}

	/**
	 * Creates a help project node from the given XML element.
	 * @param elem The XML element
	 */
	public HelpProjectNode(LNElement elem) {
		super(elem);
		// Created before loadFromXml runs, because loading appends to the CSS list and initialises
		// the PDF config instead of replacing them.
		cssFiles = new PersistentArrayList();
		pdfTemplateConfig = new PersistentHelpProjectPdfTemplateConfig();
		loadFromXml(elem);
	}
	
	@Override
	public NodeID getNodeID() {
		return NodeIDs.HELP_PROJECT;
	}
	
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		// Adds to the map from the super class; the keys written here must match the ones
		// setPanelData reads back.
		Transaction tx = Transaction.current();
		Map<String, Object> data = super.getPanelData();
		data.put("helpFileName", (String) readField(helpFileNameFieldIndex, tx));
		data.put("generateThirdPartyLicences", ((Boolean) readField(generateFieldIndex, tx)).booleanValue());
		// Each topic is read twice, once for the null check and once to build its view. A missing
		// topic gives a null entry under the key rather than an absent key.
		data.put("thirdPartyLicencesTopic", ((HelpTopicRootNode) readField(thirdPartyTopicFieldIndex, tx)) == null ? null : ((HelpTopicRootNode) readField(thirdPartyTopicFieldIndex, tx)).createIdentifiableView());
		data.put("thirdPartyLicencesSummaryTopic", ((HelpTopicNode) readField(summaryTopicFieldIndex, tx)) == null ? null : ((HelpTopicNode) readField(summaryTopicFieldIndex, tx)).createIdentifiableView());
		data.put("thirdPartyLicencesVersion", (String) readField(versionFieldIndex, tx));
		data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.HELP_PROJECT).getTypeName());
		data.put("oid", this.getObjectID());
		// Files are sent as containers of model file name, original name, media query and size;
		// the setters compare such containers to recognise files that are still stored.
		data.put("cssListFile", buildCssFileContainers());
		data.put("HTMLTemplateFile", buildHtmlTemplateContainer());
		data.put("IndexTemplateFile", buildIndexTemplateContainer());
		data.put("HelpProjectPDFTemplateConfig", pdfTemplateConfig.createContainer());
		return data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setPanelData(Map<String, Object> data) {
		Transaction tx = Transaction.current();
    	super.setPanelData(data);
        // The map must hold a non-null Boolean under generateThirdPartyLicences; otherwise the
        // unboxing below throws after the super fields and the file name are already written.
        writeField((String) data.get("helpFileName"), helpFileNameFieldIndex, tx);
        writeField(((Boolean) data.get("generateThirdPartyLicences")).booleanValue(), generateFieldIndex, tx);
        // Turning generation off clears topic, summary and version, so isValidFor and the XML
        // export find no leftover licence settings.
        if ((Boolean) readField(generateFieldIndex, tx)) {
        	writeField((HelpTopicRootNode) data.get("thirdPartyLicencesTopic"), thirdPartyTopicFieldIndex, tx);
        	writeField((HelpTopicNode) data.get("thirdPartyLicencesSummaryTopic"), summaryTopicFieldIndex, tx);
        	writeField((String) data.get("thirdPartyLicencesVersion"), versionFieldIndex, tx);
        } else {
        	writeField(null, thirdPartyTopicFieldIndex, tx);
        	writeField(null, summaryTopicFieldIndex, tx);
        	writeField(null, versionFieldIndex, tx);
        }
        
        // CSS files and templates are reconciled rather than replaced. Files still listed are
        // kept, files no longer listed are deleted, and entries with only an upload key become new
        // model files.
        setCssFiles((List<HelpProjectFileContainer>) data.get("cssListFile"));

        setHtmlTemplate((HelpProjectFileContainer) data.get("HTMLTemplateFile"));
        setIndexTemplate((HelpProjectFileContainer) data.get("IndexTemplateFile"));
        // The PDF config stays the same persistent instance; only its content is updated from the
        // container.
        PdfTemplateConfigContainer hasInputListeners = (PdfTemplateConfigContainer) data.get("HelpProjectPDFTemplateConfig");
        pdfTemplateConfig.update(hasInputListeners);

	}
	
	/**
	 * Builds a new container each call, in the same form getPanelData sends.
	 */
	public PdfTemplateConfigContainer getPdfTemplateConfig() {
		return pdfTemplateConfig.createContainer();
	}

	/**
	 * Uses the workspace of the tree this node belongs to.
	 */
	@Override
	public long getWorkspaceOID() {
		return this.getTree().getWorkspaceOID();
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return null;
	}

	@Override
	protected void addToIndex() {

		// Super class indexing runs first, then this node is registered in the help project class
		// index.
		super.addToIndex();

		SummaIndexManager.current().getHelpProjectNodeClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		// Mirrors addToIndex by removing the node from the same class index after the super class
		// cleanup.
		super.removeFromIndex();

		SummaIndexManager.current().getHelpProjectNodeClassIndex().remove(this);
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// Only help topic root nodes can be added as children.
		return AddableChildrenConfig.of(NodeIDs.HELP_TOPIC_ROOT);
	}

	@Override
	protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node newNode) {
		// Copies the plain fields into the fresh node from newInstance; topic, summary and version
		// are not written here.
		Transaction tx = Transaction.current();
		HelpProjectNode copy = (HelpProjectNode) newNode;
		copy.writeField((String) readField(helpFileNameFieldIndex, tx), helpFileNameFieldIndex, tx);
		copy.writeField(((Boolean) readField(generateFieldIndex, tx)).booleanValue(), generateFieldIndex, tx);
		// Template files are duplicated through the model file manager with the copy's object ID,
		// so the copy holds its own model file instead of this node's.
		if (readField(htmlTemplateFieldIndex, tx) != null) {
			copy.writeField(ModelRoot.current().getModelFileManager().createCopy((ModelFile) readField(htmlTemplateFieldIndex, tx), copy.getObjectID()), htmlTemplateFieldIndex, tx);
		}
		if (readField(indexTemplateFieldIndex, tx) != null) {
			copy.writeField(ModelRoot.current().getModelFileManager().createCopy((ModelFile) readField(indexTemplateFieldIndex, tx), copy.getObjectID()), indexTemplateFieldIndex, tx);
		}
		// Iterates a snapshot of the persistent list; each CSS file is copied and paired with the
		// same media query.
		for (ModelCssFile cssFile : new ArrayList<ModelCssFile>((List<ModelCssFile>) cssFiles)) {
			ModelFile file = cssFile.getModelFile();
			ModelFile copyFile = ModelRoot.current().getModelFileManager().createCopy(file, copy.getObjectID());
			ModelCssFile copyCssFile = new ModelCssFile(copyFile, cssFile.getMediaQuery());
			copy.cssFiles.add(copyCssFile);
		}
		// Copies the PDF settings into the copy's own config instance rather than sharing this
		// one.
		copy.pdfTemplateConfig.update(pdfTemplateConfig);
	}

	@Override
	protected HierarchyElement newInstance(CopyContext copyContext) {
		// Uses the no-argument constructor, so the new node already has an empty CSS list and PDF
		// config for configureNode to fill.
		return new HelpProjectNode();
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
	}
	
	@Override
	protected String getAdditionalUserActionListControllerJavaClassName() {
		return "com.calnolio.adam.client.tree.HelpAdditionalUserActionListController";
	}

	/**
	 * Package-private accessor for the stored help file name; null on a node whose name was never
	 * written.
	 */
	String getExportFileName() {
		Transaction tx = Transaction.current();
		return (String) readField(helpFileNameFieldIndex, tx);
	}

	/**
	 * Runs its checks in order and returns false at the first failure: generation enabled, topic
	 * set, summary set, version set, version equal to the argument. Example: generation on, both
	 * topics set, stored version "A" and argument "B" pass every check except the last.
	 */
	public boolean isValidFor(String version) {
		Transaction tx = Transaction.current();
		if (!(Boolean) readField(generateFieldIndex, tx)) {
			// no generation
			return false;
		}
		if ((HelpTopicRootNode) readField(thirdPartyTopicFieldIndex, tx) == null) {
			// no topic
			return false;
		}
		if ((HelpTopicNode) readField(summaryTopicFieldIndex, tx) == null) {
			// no summary
			return false;
		}
		if ((String) readField(versionFieldIndex, tx) == null) {
			// no version
			return false;
		}
		// Null was excluded just above, so equals is called on a non-null string.
		if (!((String) readField(versionFieldIndex, tx)).equals(version)) {
			// wrong version
			return false;
		}
		return true;
	}

	public HelpTopicRootNode getThirdPartyLicencesTopicNode() {
		Transaction tx = Transaction.current();
		return (HelpTopicRootNode) readField(thirdPartyTopicFieldIndex, tx);
	}

	public HelpTopicNode getThirdPartyLicencesSummaryNode() {
		Transaction tx = Transaction.current();
		return (HelpTopicNode) readField(summaryTopicFieldIndex, tx);
	}

	public boolean isGenerateThirdPartyLicences() {
		Transaction tx = Transaction.current();
		return (Boolean) readField(generateFieldIndex, tx);
	}

	/**
	 * Writes only the flag; unlike setPanelData it leaves topic, summary and version as they are.
	 */
	public void setGenerateThirdPartyLicences(boolean generateThirdPartyLicences) {
		Transaction tx = Transaction.current();
		writeField(generateThirdPartyLicences, generateFieldIndex, tx);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// After the super class kill, the owned model files are deleted through the null branches
		// of the setters, and fireListenerKilled is called on the PDF config.
		super.doKill(hints);

		setIndexTemplate(null); // the template is a model file, so we need to kill it, too
		setHtmlTemplate((HelpProjectFileContainer) null);
		setCssFiles((List<HelpProjectFileContainer>) null);
		pdfTemplateConfig.fireListenerKilled();
	}
	
	private List<HelpProjectFileContainer> buildCssFileContainers() {
		// Builds one container per CSS file, in list order, including its media query.
		List<HelpProjectFileContainer> containers = new ArrayList<HelpProjectFileContainer>();
		for (ModelCssFile cssFile: cssFiles) {
			containers.add(new HelpProjectFileContainer(cssFile.getModelFile().getModelFileName(), cssFile.getModelFile().getOriginalName(), cssFile.getMediaQuery(), cssFile.getModelFile().getOriginalFileSize()));
		}
		return containers;
	}
	
	private HelpProjectFileContainer buildHtmlTemplateContainer() {
		// Returns null when no HTML template is stored. A null container passed back to
		// setHtmlTemplate takes its delete branch.
		Transaction tx = Transaction.current();
		if (readField(htmlTemplateFieldIndex, tx) != null) {
			return new HelpProjectFileContainer(((ModelFile) readField(htmlTemplateFieldIndex, tx)).getModelFileName(), ((ModelFile) readField(htmlTemplateFieldIndex, tx)).getOriginalName(), ((ModelFile) readField(htmlTemplateFieldIndex, tx)).getOriginalFileSize());
		}
		return null;
	}
	
	private void setHtmlTemplate(HelpProjectFileContainer helpProjectFileContainer) {
		// A null container deletes the stored file and clears the slot. A container that differs
		// from the stored file's name, original name and size also deletes it and clears the slot.
		// Afterwards, a container with no model file name but an upload key becomes a new model
		// file owned by this node. An equal container leaves the stored file untouched.
		Transaction tx = Transaction.current();
		if (helpProjectFileContainer == null) {
			ModelRoot.current().getModelFileManager().deleteModelFile((ModelFile) readField(htmlTemplateFieldIndex, tx));
			writeField(null, htmlTemplateFieldIndex, tx);
			return;
		}
		if (readField(htmlTemplateFieldIndex, tx) != null) {
			HelpProjectFileContainer currentContainer = new HelpProjectFileContainer(((ModelFile) readField(htmlTemplateFieldIndex, tx)).getModelFileName(),
					((ModelFile) readField(htmlTemplateFieldIndex, tx)).getOriginalName(),
					((ModelFile) readField(htmlTemplateFieldIndex, tx)).getOriginalFileSize());
			// Example: a stored template and a container holding a new upload key but no model
			// file name are unequal, so the old file is deleted and the upload below replaces it.
			if (!currentContainer.equals(helpProjectFileContainer)) {
				ModelRoot.current().getModelFileManager().deleteModelFile((ModelFile) readField(htmlTemplateFieldIndex, tx));
				writeField(null, htmlTemplateFieldIndex, tx);
			}
		}
		// A container that has a model file name refers to an existing file, so no new file is
		// created.
		if (helpProjectFileContainer.getModelFileName() == null && helpProjectFileContainer.getUploadKey() != null) {
			ModelFile modelFile = ModelRoot.current().getModelFileManager().createModelFile(helpProjectFileContainer.getUploadKey(), this.getObjectID());
			writeField(modelFile, htmlTemplateFieldIndex, tx);
		}
	}

	private void setIndexTemplate(HelpProjectFileContainer helpProjectFileContainer) {
		// Same reconciliation as setHtmlTemplate, applied to the index template slot.
		Transaction tx = Transaction.current();
		if (helpProjectFileContainer == null) {
			ModelRoot.current().getModelFileManager().deleteModelFile((ModelFile) readField(indexTemplateFieldIndex, tx));
			writeField(null, indexTemplateFieldIndex, tx);
			return;
		}
		if (readField(indexTemplateFieldIndex, tx) != null) {
			HelpProjectFileContainer currentContainer = new HelpProjectFileContainer(((ModelFile) readField(indexTemplateFieldIndex, tx)).getModelFileName(),
					((ModelFile) readField(indexTemplateFieldIndex, tx)).getOriginalName(),
					((ModelFile) readField(indexTemplateFieldIndex, tx)).getOriginalFileSize());
			if (!currentContainer.equals(helpProjectFileContainer)) {
				ModelRoot.current().getModelFileManager().deleteModelFile((ModelFile) readField(indexTemplateFieldIndex, tx));
				writeField(null, indexTemplateFieldIndex, tx);
			}
		}
		if (helpProjectFileContainer.getModelFileName() == null && helpProjectFileContainer.getUploadKey() != null) {
			ModelFile modelFile = ModelRoot.current().getModelFileManager().createModelFile(helpProjectFileContainer.getUploadKey(), this.getObjectID());
			writeField(modelFile, indexTemplateFieldIndex, tx);
		}
	}

	/**
	 * Counterpart of buildHtmlTemplateContainer for the index template slot.
	 */
	private HelpProjectFileContainer buildIndexTemplateContainer() {
		Transaction tx = Transaction.current();
		if (readField(indexTemplateFieldIndex, tx) != null) {
			return new HelpProjectFileContainer(((ModelFile) readField(indexTemplateFieldIndex, tx)).getModelFileName(), ((ModelFile) readField(indexTemplateFieldIndex, tx)).getOriginalName(), ((ModelFile) readField(indexTemplateFieldIndex, tx)).getOriginalFileSize());
		}
		return null;
	}
	
	/**
	 * Reconciles the stored CSS files with the panel's containers in two passes. The first pass
	 * deletes unlisted files and sets listed ones aside; the second rebuilds the list in the order
	 * of the incoming containers.
	 */
	@SuppressWarnings("unchecked")
	private void setCssFiles(List<HelpProjectFileContainer> cssFileContainers) {
		// list is null -> remove all css files
		if (cssFileContainers == null) {
			for (ModelCssFile cssFile: new ArrayList<ModelCssFile>((List<ModelCssFile>) cssFiles)) {
				ModelFile file = cssFile.getModelFile();
				ModelRoot.current().getModelFileManager().deleteModelFile(file);
			}
			cssFiles.clear();
			return;
		}
		// Keyed by model file name so the second pass can find each kept file from its container.
		Map<String, ModelCssFile> modelCssFileMap = new HashMap<String, ModelCssFile>();
		// delete files that are no longer listed, keep the others for reuse
		for (ModelCssFile cssFile: new ArrayList<ModelCssFile>((List<ModelCssFile>) cssFiles)) {
			ModelFile file = cssFile.getModelFile();
			// Each stored file is compared as a container of name, original name and size. A match
			// goes into the map; a miss has its model file deleted.
			HelpProjectFileContainer container = new HelpProjectFileContainer(file.getModelFileName(), file.getOriginalName(), file.getOriginalFileSize());
			if (!cssFileContainers.contains(container)) {
				// delete
				ModelRoot.current().getModelFileManager().deleteModelFile(file);
			} else {
				modelCssFileMap.put(file.getModelFileName(), cssFile);
			}
			// Every entry is removed whichever branch ran, which empties the list for the rebuild
			// below.
			cssFiles.remove(cssFile);
		}
		assert cssFiles.isEmpty();
		// add new uploads and re-add kept files with their media query
		for (HelpProjectFileContainer container: cssFileContainers) {
			ModelCssFile cssFile = null;
			if (container.getModelFileName() == null && container.getUploadKey() != null) {
				// new file, add
				// create ModelCssFile from container
				ModelFile file = ModelRoot.current().getModelFileManager().createModelFile(container.getUploadKey(), this.getObjectID());
				cssFile = new ModelCssFile(file, container.getMediaQuery());
			} else {
				// A container with a model file name must match a file kept in the first pass.
				// Otherwise, or for a second container with the same name, remove returns null and
				// setMediaQuery throws.
				cssFile = modelCssFileMap.remove(container.getModelFileName());
				cssFile.setMediaQuery(container.getMediaQuery());
			}
			cssFiles.add(cssFile);
		}
		assert modelCssFileMap.isEmpty();
	}

	/**
	 * Fills the XML element for this HelpProjectNode
	 * @param elem The XML element
	 */
	@Override
	protected void fillXMLElement2(LNElement elem) {
		// Writes the scalar fields as attributes. Topic references go out as object IDs and only
		// when generation is on, mirroring what loadFromXml reads back.
		Transaction tx = Transaction.current();
		elem.setAttribute("fileName", XMLUtil.toString((String) readField(helpFileNameFieldIndex, tx)));
		elem.setAttribute("generateThirdPartyLicences", XMLUtil.toString(((Boolean) readField(generateFieldIndex, tx)).booleanValue()));
		if ((Boolean) readField(generateFieldIndex, tx)) {
			if ((HelpTopicRootNode) readField(thirdPartyTopicFieldIndex, tx) != null) {
				elem.setAttribute("thirdPartyLicencesTopicNode", XMLUtil.toString(((HelpTopicRootNode) readField(thirdPartyTopicFieldIndex, tx)).getObjectID()));
			}
			if ((HelpTopicNode) readField(summaryTopicFieldIndex, tx) != null) {
				elem.setAttribute("thirdPartyLicensesSummaryNode", XMLUtil.toString(((HelpTopicNode) readField(summaryTopicFieldIndex, tx)).getObjectID()));
			}
			elem.setAttribute("thirdPartyLicencesCalnoLioVersion", XMLUtil.toString((String) readField(versionFieldIndex, tx)));
		}
		// Writes the CSS files as ModelCssFile children in list order, then the index and HTML
		// templates under their own element names, then the PDF config.
		for (ModelCssFile cssFile: cssFiles) {
			elem.addChild(cssFile.createLNXMLElement("ModelCssFile"));
		}
		if (readField(indexTemplateFieldIndex, tx) != null) {
			elem.addChild(((ModelFile) readField(indexTemplateFieldIndex, tx)).getXMLElement("IndexTemplateModelFile"));
		}
		if (readField(htmlTemplateFieldIndex, tx) != null) {
			elem.addChild(((ModelFile) readField(htmlTemplateFieldIndex, tx)).getXMLElement("HTMLTemplateModelFile"));
		}
		elem.addChild(pdfTemplateConfig.createXMLElement());
	}

	/**
	 * Loads the HelpProjectNode from the XML element
	 * @param elem The XML element
	 */
	private void loadFromXml(LNElement elem) {
		Transaction tx = Transaction.current();
		writeField(XMLUtil.getString(elem, "fileName"), helpFileNameFieldIndex, tx);
		writeField(XMLUtil.getBoolean(elem, "generateThirdPartyLicences", false), generateFieldIndex, tx);
		// Version and topic references are read only when the flag is true; otherwise those slots
		// stay unset.
		if ((Boolean) readField(generateFieldIndex, tx)) {
			writeField(XMLUtil.getString(elem, "thirdPartyLicencesCalnoLioVersion"), versionFieldIndex, tx);
			if (XMLUtil.containsAttribute(elem, "thirdPartyLicencesTopicNode")) {
				// The topic lookup is deferred to the global import finalizer, so the node with
				// that object ID is looked up later rather than while this element is read. The
				// lambda uses the transaction that is current when it runs.
				XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
					final Transaction tx1 = Transaction.current();
					writeField(
							(HelpTopicRootNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
									XMLUtil.getLong(elem, "thirdPartyLicencesTopicNode")),
							thirdPartyTopicFieldIndex, tx1);
				});
			}
			if (XMLUtil.containsAttribute(elem, "thirdPartyLicensesSummaryNode")) {
				// Same deferral for the summary topic, written into its own slot.
				XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
					final Transaction tx1 = Transaction.current();
					writeField(
							(HelpTopicNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
									XMLUtil.getLong(elem, "thirdPartyLicensesSummaryNode")),
							summaryTopicFieldIndex, tx1);
				});
			}
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<LNElement> list = (List<LNElement>) (List) elem.getChildren("ModelCssFile");
		for (LNElement e: list) {
			// Each child element becomes a ModelCssFile appended in document order to the list the
			// constructor created.
			cssFiles.add(new ModelCssFile(e));
		}
		LNElement templateElement = elem.getChild("IndexTemplateModelFile");
		if (templateElement != null) {
			writeField(new ModelFile(templateElement), indexTemplateFieldIndex, tx);
		}
		templateElement = elem.getChild("HTMLTemplateModelFile");
		if (templateElement != null) {
			writeField(new ModelFile(templateElement), htmlTemplateFieldIndex, tx);
		}
		// Without this child element, the PDF config keeps the state the constructor gave it.
		templateElement = elem.getChild("HelpProjectPdfTemplateConfig");
		if (templateElement != null) {
			pdfTemplateConfig.initByXMLElement(templateElement);
		}
	}

	// persistent field access; the fields of this class follow the 11 fields of the super class

	@Override
	public Object _ln_getFieldValue(int index) {
		// Absolute slots below 11 belong to the super class. Slots 11 to 19 map to the nine fields
		// here through index minus 11, and slot 20 or higher throws.
		if (index < 11) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 11) {
			case 0:
				return helpFileName;
			case 1:
				return generateThirdPartyLicences;
			case 2:
				return thirdPartyLicencesTopic;
			case 3:
				return thirdPartyLicencesSummaryTopic;
			case 4:
				return thirdPartyLicencesVersion;
			case 5:
				return cssFiles;
			case 6:
				return htmlTemplateFile;
			case 7:
				return indexTemplateFile;
			case 8:
				return pdfTemplateConfig;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Same slot layout as _ln_getFieldValue. Each value is cast to its field's type, so a
		// value of another type throws ClassCastException, and a null for the flag throws on
		// unboxing.
		if (index < 11) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 11) {
			case 0:
				helpFileName = (String) value;
				return;
			case 1:
				generateThirdPartyLicences = (Boolean) value;
				return;
			case 2:
				thirdPartyLicencesTopic = (HelpTopicRootNode) value;
				return;
			case 3:
				thirdPartyLicencesSummaryTopic = (HelpTopicNode) value;
				return;
			case 4:
				thirdPartyLicencesVersion = (String) value;
				return;
			case 5:
				cssFiles = (PersistentList) value;
				return;
			case 6:
				htmlTemplateFile = (ModelFile) value;
				return;
			case 7:
				indexTemplateFile = (ModelFile) value;
				return;
			case 8:
				pdfTemplateConfig = (PersistentHelpProjectPdfTemplateConfig) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount() {
		// The super class's 11 slots plus the nine declared here.
		return 20;
	}

	@Override
	public String _ln_getFieldName(int index) {
		// For the first five fields, the names match the XML attribute names used by
		// fillXMLElement2 and loadFromXml.
		if (index < 11) {
			return super._ln_getFieldName(index);
		}
		switch (index - 11) {
			case 0:
				return "fileName";
			case 1:
				return "generateThirdPartyLicences";
			case 2:
				return "thirdPartyLicencesTopicNode";
			case 3:
				return "thirdPartyLicensesSummaryNode";
			case 4:
				return "thirdPartyLicencesCalnoLioVersion";
			case 5:
				return "cssFiles";
			case 6:
				return "htmlTemplateFile";
			case 7:
				return "indexTemplateFile";
			case 8:
				return "helpProjectPdfTemplateConfig";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// None of the nine fields here is swapped; slot 20 or higher throws, as in the other
		// accessors.
		if (index < 11) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 11) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int fieldIndex, Transaction tx) {
		// Turns the relative index into the absolute slot by adding 11 and reads through the
		// transaction's change manager instead of the raw field.
		return _ln_getChangeManager(tx).getFieldValue(this, fieldIndex + 11, tx);
	}

	private void writeField(Object value, int fieldIndex, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, fieldIndex + 11, value, tx);
	}

	// swap data access, the index is relative to the field count of the super class
	private Object readSwapField(int fieldIndex, Transaction tx) {
		// The offset is the super class's field count from _ln_getFieldCount rather than the
		// constant 11 that readField adds.
		return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int fieldIndex, Transaction tx) {
		// The value is cast to Data before it is handed to the transaction, so any other type
		// throws ClassCastException.
		tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Passes the element to the super constructor only; unlike the other two constructors it
	 * creates no CSS list or PDF config and sets no icon.
	 */
	public HelpProjectNode(LogConstructorElement element) {
		super(element);
	}

	public HelpProjectNode(InstanceConstructorElement element) {
		super(element);
	}

}
