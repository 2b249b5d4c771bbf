/*
 * Keeps an uploaded Excel template as a tree node, along with one persisted constraint for each
 * placeholder found in it that says how that placeholder is filled. Creating the node from a file
 * or uploading a new one swaps the attached model file. Uploading also parses the workbook with
 * ExcelReportingParser and a validator, then rebuilds the constraint list from the placeholders
 * found, keeping settings of constraints whose keys already existed. The panel reads and writes
 * constraints as an ExcelReportingPlaceholderMap. Report generation parses the stored workbook
 * again with a builder fed by such a map and writes a temporary file for download. XML export
 * writes one ConstraintElement per constraint, and on import a finalizer resolves
 * fixed-identifiable constraints once the whole import has run.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.excel.columnrowhandler.ColumnRowHandlerManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.changeevent.util.parameter.FileLengthParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.FileNameParameter;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.DownloadableModelFileOwner;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.util.ModelFileManager;
import com.calnolio.sarah.database.model.util.UploadableModelFileOwner;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.CalnoLioClientSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.locking.LockOwner;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelCellCoordinate;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as a persistent listener so that constraints pointing at identifiables can register those
 * objects and react in subjectKilled when one is removed.
 */
public class ExcelReportNode extends TaskableNode implements PersistentListener, DownloadableModelFileOwner, UploadableModelFileOwner, MediaDocumentProvider {

    /**
     * Both IDs are compared with or written to the excelReportNodeVersionID attribute; only a
     * match with the legacy ID triggers the description mapping in loadFromXML.
     */
    private static String LEGACY_VERSION_ID = "1.0";
    private static String CURRENT_VERSION_ID = "2.0";

    /**
     * Passed to DPSectionJavaClassNameInfo.create by getDPSectionJavaClassNames.
     */
    public static String[] DP_SECTIONS = {"com.calnolio.summa.client.sections.excel.reporting.ExcelReportNodeDPSection"};

    /**
     * Holds the constraints in placeholder order. syncConstraints rebuilds it from scratch, and
     * createPlaceholderMap and fillXMLElement2 emit entries in this order.
     */
    private PersistentList<PersistentConstraint> constraintList;

    /**
     * Null only after doKill. getModelFile throws in that case, while several methods here read
     * the field directly and assume it is set.
     */
    private ModelFile modelFile;

    /**
     * May be null. doSearch checks for that, and the PersistentMediaDocument helpers receive it as
     * is.
     */
    private PersistentMediaDocument persistentMediaDocument;

    /**
     * The list is created before loadFromXML because that method adds the constraints read from
     * XML to it.
     */
    public ExcelReportNode(LNElement xmlElem) {
        super(xmlElem);
        constraintList = new PersistentArrayList<>();
        loadFromXML(xmlElem);
    }

    /**
     * The map is sorted by type before the constraints are loaded, so the new node's constraint
     * order follows the sorted placeholders. The list is empty here, so the reuse step in
     * syncConstraints just keeps that order.
     */
    public ExcelReportNode(File excelFile, String fileNameNameNode, ExcelReportingPlaceholderMap placeholderMap) {
        constraintList = new PersistentArrayList<>();
        setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        ModelFileManager mfManager = ModelRoot.current().getModelFileManager();
        placeholderMap.sortByType();
        ModelFile modelFile = mfManager.createModelFile(excelFile, fileNameNameNode, getObjectID());
        replaceModelFile(modelFile);
        loadConstraintsFromMap(placeholderMap);
        String fileName = getModelFile().getOriginalName();
        // The node name is the original file name cut at its last dot, for example "Sales.Q1.xlsx"
        // becomes "Sales.Q1". The name must therefore contain a dot, or substring gets an end
        // index of -1.
        setNameWithoutFiring(Name.valueOf(fileName.substring(0, fileName.lastIndexOf('.'))));
    }

    /**
     * Used by newInstance for copies; configureNode then supplies the model file, the description
     * and the constraints.
     */
    public ExcelReportNode() {
        constraintList = new PersistentArrayList<>();
        setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
    }

    /**
     * Unlike the other constructors, these two pass the element to the superclass and set up no
     * fields of their own.
     */
    public ExcelReportNode(LogConstructorElement element) {
        super(element);
    }

    public ExcelReportNode(InstanceConstructorElement element) {
        super(element);
    }

    public NodeID getNodeID() {
        return NodeIDs.EXCEL_REPORT;
    }

    /**
     * replaceModelFile deletes the previous file before validation runs. A file with parse errors
     * throws IllegalUserActionException from validateModelFile after the swap, and the access's
     * rollback brings the previous file back.
     */
    public void uploadFile(String newFileName) {
        ModelFile modelFile = ModelRoot.current().getModelFileManager().createModelFile(newFileName, getObjectID());
        replaceModelFile(modelFile);
        // The event records the new file's original name and size. It is created before
        // validation, so a file that fails validation still reaches this call before the
        // exception.
        ChangeEventService.get().create(this, this,
                1018,
                new FileNameParameter(getModelFile().getOriginalName()),
                new FileLengthParameter(getModelFile().getOriginalFileSize()));
        validateModelFile();
        // Reached only when validateModelFile did not throw.
        scheduleModelEditEvent();
    }

    @NotNull
    public String createDownloadKey() {
        return getModelFile().createDownloadKey();
    }

    /**
     * Checks the report file name (node name plus extension) against the upload rules for the
     * LNExcelReporting context. If the name is rejected, the exception leaves the method before
     * any key is created.
     */
    public String createDownloadKeyForClientExecution() throws IllegalUserActionException {
        CalnoLioClientSession session = (CalnoLioClientSession) SessionManager.currentSession();
        String fileName = getReportFileNameWithExtension();
        // check whether file is alllowed to create download
        session.getUploadManager().validateUpload(fileName, FileContextType.LNExcelReporting);

        return ModelRoot.current().getModelFileManager().createDownloadKey(getModelFile());
    }

    /**
     * Any ExcelException from parsing or building the report becomes an
     * IllegalUserActionException, so the caller gets a user-facing error instead of a checked
     * exception. The return value is the key from the session's download manager for the temporary
     * report file.
     */
    public final String createAndDownloadReport(ExcelReportingPlaceholderMap placeholderMap, Map<ExcelReportingPlaceholderKey, Object> contextValues) {

        try {
            final File resultfile = generateAndGetReportFile(placeholderMap, contextValues);
            LNFCSession session = (LNFCSession) SessionManager.currentSession();
            return session.getDownloadManager().createDownload(resultfile, resultfile.getName(), true);
        } catch (ExcelException e) {
            throw new IllegalUserActionException(LNException.getMessageDataFrom(e), "ExcelNodeDownloadloadError");
        }
    }

    @NotNull
    public Map<String, Object> getPanelData() {

        Transaction txn = Transaction.current();
        Map<String, Object> data = super.getPanelData();
        String extension = FileUtil.getFileNameExtension(modelFile.getOriginalName());

        // The extension is returned with its leading dot, so "Report.xlsx" gives ".xlsx", which is
        // stored as "xlsx". An empty extension stays empty.
        extension = extension.isEmpty() ? extension : extension.substring(1);

        data.put("fileNameExtensionOfExcelReport", extension);
        data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.EXCEL_REPORT).getTypeName());
        data.put("oid", getObjectID());
        // Built fresh from the constraint list. setPanelData reads the edited map back under the
        // same key.
        data.put("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP", createPlaceholderMap());
        data.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(persistentMediaDocument));
        return data;
    }


    public void setPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();
        super.setPanelData(data);
        // Called with reuse off, so the constraint list takes the order and constraints of the map
        // sent by the panel exactly.
        syncConstraints((ExcelReportingPlaceholderMap) data.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP"), false);
        persistentMediaDocument = PersistentMediaDocument.updateBy(persistentMediaDocument, (MediaDocument) data.get("descriptionMediaDocument"), getObjectID());
        scheduleModelEditEvent();
    }

    @NotNull
    public Symbol getOriginSymbol() {

        Transaction txn = Transaction.current();
        // The lock owner may be null when the node is not locked. The symbol is then created with
        // the file-lock flag false.
        LockOwner lo = Transaction.current().getIMDB().getLockManager().getLockOwner(this);

        String fileName = modelFile.getOriginalName();
        boolean isFileLock = false;

        if (lo != null) {
            if (lo.isFileLockOwner()) {
                isFileLock = true;
            }
        }

        return Symbol.createFileSymbol(fileName, isFileLock);
    }

    /**
     * Each constraint decides what to register; only fixed-identifiable constraints register
     * anything, namely their identifiable.
     */
    public void register(ListenerRegistrationHelper h) {
        for (PersistentConstraint pc : constraintList) {
            pc.register(h);
        }
    }

    public void subjectKilled(PersistentListenerSubject subject) {

        // The loop works on a copy because matching entries are removed from and appended to
        // constraintList during iteration.
        List<PersistentConstraint> copy = new ArrayList<>(constraintList);

        for (PersistentConstraint pc : copy) {
            PersistentPlaceholderKey keyPH = pc.getKey();
            if (pc.hasPersistentListenerSubject(subject)) {
                // The replacement gets the default constraint for the key's type and is appended
                // at the end, so order shifts: for [A, B, C] with B's identifiable killed, the
                // list becomes [A, C, B'].
                PersistentConstraint pc_new = PersistentConstraint.createConstraint(keyPH,
                        ExcelReportingPlaceholderConstraint.getDefaultConstraint(keyPH.createContainer()));
                constraintList.remove(pc);
                constraintList.add(pc_new);
            }
        }
        // Fired even when no constraint referred to the killed subject.
        fireListenerModified();
    }

    public boolean checkModelFile(ModelFile mF) {
        Transaction txn = Transaction.current();
        // Matches by internal model file name, not by the original upload name.
        return modelFile.getModelFileName().equals(mF.getModelFileName());
    }

    @Override
    public MediaDocument getMediaDocument() {
        return PersistentMediaDocument.toMediaDocument(persistentMediaDocument);
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        return new ExcelReportNode();
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(DP_SECTIONS);
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.of(com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
    }

    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node duplicate) {
        Transaction txn = Transaction.current();
        ExcelReportNode excelReportNode = (ExcelReportNode) duplicate;
        // The copy gets its own model file registered under the duplicate's object ID. The
        // duplicate's field is still null from the default constructor, so replaceModelFile
        // deletes nothing there.
        ModelFile modelFileCopy = ModelRoot.current().getModelFileManager().createCopy(getModelFile(), excelReportNode.getObjectID());
        excelReportNode.replaceModelFile(modelFileCopy);
        excelReportNode.persistentMediaDocument = PersistentMediaDocument.createCopy(persistentMediaDocument, excelReportNode.getObjectID());
        // Adds the same PersistentConstraint objects, not copies, to the duplicate's list; then
        // signals a listener change for the duplicate.
        excelReportNode.constraintList.addAll(constraintList);
        excelReportNode.fireListenerModified();
    }

    protected boolean doSearch(SearchContext searchCtx) {

        Transaction txn = Transaction.current();
        // The description document is searched first, and the superclass search runs only when it
        // has no match.
        return (persistentMediaDocument != null && persistentMediaDocument.search(searchCtx)) || super.doSearch(searchCtx);
    }

    protected void doKill(Set<OptionalStructureChangeHint> removedNodesAndContainer) {
        Transaction txn = Transaction.current();
        // The superclass kill runs before the description document and the model file are removed.
        // replaceModelFile(null) deletes the file and records an undo that restores the field.
        super.doKill(removedNodesAndContainer);
        persistentMediaDocument = PersistentMediaDocument.delete(persistentMediaDocument);
        replaceModelFile(null);
    }

    /**
     * Each constraint adds its key and its constraint to the map in list order, giving the panel
     * and report generation the same view of the placeholders.
     */
    protected ExcelReportingPlaceholderMap createPlaceholderMap() {
        ExcelReportingPlaceholderMap placeholderMap = new ExcelReportingPlaceholderMap();
        for (PersistentConstraint pc : constraintList) {
            ExcelReportingPlaceholderConstraint constraint = pc.toPlaceholderConstraint();
            ExcelReportingPlaceholderKey key = pc.getKey().createContainer();
            placeholderMap.add(key);
            placeholderMap.setConstraint(key, constraint);
        }
        return placeholderMap;
    }

    /**
     * Opens the stored template, lets the parser feed each placeholder to the builder while
     * filling sheetDescMap, builds the result, and writes it to a new temporary file. IOExceptions
     * from writing are wrapped as ExcelException.
     */
    protected File generateAndGetReportFile(ExcelReportingPlaceholderMap placeholderMap, Map<ExcelReportingPlaceholderKey, Object> contextValues)
            throws ExcelException {

        ExcelWorkbook workbook = openWorkbook();
        ColumnRowHandlerManager columnRowHandlerManager = new ColumnRowHandlerManager();
        ExcelReportingParser parser = new ExcelReportingParser();
        Map<String, Set<ExcelCellCoordinate>> sheetDescMap = new HashMap<>();
        ExcelReportingBuilder builder = new ExcelReportingBuilder(placeholderMap, contextValues);
        parser.parse(workbook, builder, sheetDescMap);
        // re-size the sheets and
        // re-parse, to move existing values (e.g formulars) to correct cells
        if (builder.modifySheetSizes(workbook, columnRowHandlerManager)) {
            // The first builder is thrown away, and a fresh builder parses the resized workbook.
            // sheetDescMap is reused and filled again by the second parse.
            builder = new ExcelReportingBuilder(placeholderMap, contextValues);
            parser.parse(workbook, builder, sheetDescMap);
        }
        builder.build(columnRowHandlerManager);
        // For a template with the Excel 2003 extension, the workbook is marked to recalculate
        // formulas when opened.
        if (getReportFileExtension().equalsIgnoreCase(ExcelVersion.EXCEL_2003.getCompleteFileExtension())) {
            workbook.setForceFormulaRecalculation(true);
        }
        try {
            // The temporary file uses the prefix "Report" and the template's own extension, so the
            // output format matches the uploaded file.
            File tempFile = FileSupport.newTempFile(SarahPathes.getInstance().getTempDir(), "Report", getReportFileExtension());
            ExcelHandler.get().writeExcelReport(workbook, JREExcelUtil.getFileURI(tempFile), sheetDescMap);
            return tempFile;
        } catch (IOException e) {
            throw new ExcelException(e);
        }
    }

    protected void validateName(NameData newName) {
        IdentifiableUtil.validateNamePresence(newName);
    }

    private ExcelWorkbook openWorkbook() throws ExcelException {
        Transaction txn = Transaction.current();
        // try-with-resources closes the read stream once createWorkbook returns; read failures
        // surface as ExcelException.
        try (final RByteTunnel fileURI = ModelRoot.current().getModelFileManager().readModelFile(modelFile)) {
            return ExcelHandler.get().createWorkbook(fileURI, modelFile.getModelFileName());
        } catch (IOException e) {
            throw new ExcelException(e);
        }
    }

    /**
     * Parses the current model file with a validator that collects placeholders into an empty map.
     * Constraints are reloaded only when no errors were found. Any errors, including a single
     * ExcelException from opening the workbook, become one IllegalUserActionException, while
     * IOExceptions become IllegalStateException.
     */
    private void validateModelFile() {
        Transaction txn = Transaction.current();
        List<Throwable> errors;
        try (final RByteTunnel fileURI = ModelRoot.current().getModelFileManager().readModelFile(modelFile)) {
            final ExcelWorkbook workbook = ExcelHandler.get().createWorkbook(fileURI, modelFile.getModelFileName());
            ExcelReportingParser parser = new ExcelReportingParser();
            ExcelReportingValidator validator = new ExcelReportingValidator(new ExcelReportingPlaceholderMap());
            parser.parse(workbook, validator, new HashMap<>());
            errors = new ArrayList<>(validator.validate());
            if (errors.size() == 0) {
                loadConstraintsFromMap(validator.getPlaceholderMap());
            }
        } catch (ExcelException e) {
            errors = Collections.<Throwable>singletonList(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (errors.size() > 0) {
            // The title embeds the file's original name as %1, and JREExcelUtil then joins it with
            // all collected errors into one message block.
            UIText title = (UIText) UIText.textDE("Beim Einlesen der Datei '%1' sind folgende Fehler aufgetreten:").
                    param("%1", Text.safeValueOf(modelFile.getOriginalName())).build();
            UITextBlock err = JREExcelUtil.getMessage(title, errors);
            throw new IllegalUserActionException(err, "ExcelNodeValidationError");
        }
    }

    /**
     * Before syncing, any placeholder whose key matches an existing constraint gets that
     * constraint written into the map, replacing the one detected from the file. Settings made for
     * a placeholder therefore survive uploading a new version of the template.
     */
    private void loadConstraintsFromMap(ExcelReportingPlaceholderMap map) {

        for (ExcelReportingPlaceholderKey phkey : map.getPlaceholders()) {
            final PersistentPlaceholderKey ppKey = new PersistentPlaceholderKey(phkey);
            for (PersistentConstraint constraint : constraintList) {
                if (constraint.getKey().equals(ppKey)) {
                    map.setConstraint(phkey, constraint.toPlaceholderConstraint());
                }
            }
        }
        syncConstraints(map, true);
    }

    /**
     * With reuse on, the order is built from keys still present, in current list order, followed
     * by new keys in map order: list [A, B] and map [C, A] give [A, C], and B is dropped. With
     * reuse off, the map order is used as is. In both cases the list is cleared and every
     * constraint is created anew from the map.
     */
    private void syncConstraints(ExcelReportingPlaceholderMap map, boolean reuseExistingPlaceholders) {
        List<ExcelReportingPlaceholderKey> placeholders = map.getPlaceholders();
        if (reuseExistingPlaceholders) {
            List<ExcelReportingPlaceholderKey> existingKeys = new ArrayList<>();
            for (PersistentConstraint pc : constraintList) {
                ExcelReportingPlaceholderKey key = pc.getKey().createContainer();
                if (placeholders.contains(key)) {
                    existingKeys.add(key);
                }
            }
            for (ExcelReportingPlaceholderKey key : placeholders) {
                if (!existingKeys.contains(key)) {
                    existingKeys.add(key);
                }
            }
            placeholders = existingKeys;
        }
        constraintList.clear();
        for (ExcelReportingPlaceholderKey key : placeholders) {
            PersistentPlaceholderKey persistentKey = new PersistentPlaceholderKey(key);
            constraintList.add(PersistentConstraint.createConstraint(persistentKey, map.getConstraint(key)));
        }
        fireListenerModified();
    }

    /**
     * The old file is deleted right away, and the undo only restores the field, so a rollback puts
     * the previous reference back. newModelFile may be null, as doKill passes it.
     */
    private void replaceModelFile(ModelFile newModelFile) {
        Transaction txn = Transaction.current();
        if (modelFile != null) {
            ModelRoot.current().getModelFileManager().deleteModelFile(modelFile);
            ModelFile former = modelFile;
            txn.addUndo(() -> modelFile = former);
        }
        modelFile = newModelFile;
    }

    private ModelFile getModelFile() {
        Transaction txn = Transaction.current();
        if (modelFile == null) {
            throw new IllegalStateException("snh"); // must have an attached model file!
        }
        return modelFile;
    }

    /**
     * Casts every constraint with the given key to the fixed-identifiable type, so it may only be
     * called for keys read as such. The import finalizer is the only caller and registers only
     * those keys.
     */
    private void setConstraintIdentifiable(PersistentPlaceholderKey pphk, Identifiable identifiable) {
        Transaction txn = Transaction.current();
        for (PersistentConstraint constraint : constraintList) {
            if (constraint.getKey().equals(pphk)) {
                PersistentFixedIdentifiableConstraint c = (PersistentFixedIdentifiableConstraint) constraint;
                c.identifiable = identifiable;
            }
        }
    }

    private String getReportFileExtension() {

        Transaction txn = Transaction.current();
        // Returns the extension with its leading dot, passing ".xlsx" as the default.
        return FileUtil.getFileNameExtension(modelFile.getOriginalName(), ".xlsx");
    }

    private String getReportFileNameWithExtension() {
        String name = getGlobalName().stringValue();
        String extension = getReportFileExtension();
        // The comparison is case-sensitive: "Sales" becomes "Sales.xlsx" and "Sales.xlsx" stays as
        // is, but "Sales.XLSX" with ".xlsx" becomes "Sales.XLSX.xlsx".
        if (name.endsWith(extension)) {
            return name;
        } else {
            return name + extension;
        }
    }

    protected void fillXMLElement2(LNElement xmlElem) {
        Transaction txn = Transaction.current();
        PersistentMediaDocument.fillXMLElement(xmlElem, persistentMediaDocument, "DescriptionDocument");
        // Always writes the current version ID, so a legacy model loaded and saved again is no
        // longer mapped on the next import.
        xmlElem.setAttribute("excelReportNodeVersionID", XMLUtil.toString(CURRENT_VERSION_ID));
        xmlElem.addChild(modelFile.getXMLElement("ModelFile"));
        // Each ConstraintElement pairs the key XML with the constraint XML; loadFromXML reads them
        // back under the same tag names.
        for (PersistentConstraint pc : constraintList) {
            PersistentPlaceholderKey key = pc.getKey();
            LNElement constraintElem = new LNElement("ConstraintElement");
            constraintElem.addChild(key.getXMLElement("PlaceholderKey"));
            constraintElem.addChild(pc.toXMLElement("PlaceholderConstraint"));
            xmlElem.addChild(constraintElem);
        }
    }

    private void loadFromXML(LNElement xmlElem) {
        Transaction txn = Transaction.current();
        // An imported node with an empty global name gets the name "unnamed", which also keeps
        // validateName's presence check satisfied.
        if (getNameData().getGlobalName().stringValue().isEmpty()) {
            setNameWithoutFiring(Name.safeValueOf("unnamed"));
        }
        persistentMediaDocument = PersistentMediaDocument.fromXMLElement(xmlElem, "DescriptionDocument", "description", getObjectID());
        // On a freshly constructed node the field is still null, so nothing is deleted here.
        replaceModelFile(new ModelFile(xmlElem.getChild("ModelFile")));
        TreeMap<Integer, PersistentPlaceholderKey> indexedKeys = new TreeMap<>();
        FixedIdentifiableConstraintXMLImportFinalizer finalizer = null;
        for (LNElement constraintElem : xmlElem.getChildren("ConstraintElement")) {
            PersistentPlaceholderKey key = new PersistentPlaceholderKey(constraintElem.getChild("PlaceholderKey"));
            PersistentConstraint pc = PersistentConstraint.readConstraint(key, constraintElem.getChild("PlaceholderConstraint"));
            constraintList.add(pc);
            // Fixed-identifiable constraints are created without an identifiable. One finalizer
            // per node, created lazily, collects their keys and stored object IDs and fills them
            // in later.
            if (pc instanceof PersistentFixedIdentifiableConstraint) {
                // the identifiable is resolved after the whole import has finished
                if (finalizer == null) {
                    finalizer = new FixedIdentifiableConstraintXMLImportFinalizer(getObjectID());
                }
                finalizer.addContainer(key.createContainer(),
                        PersistentFixedIdentifiableConstraint.readIdentifiableOID(constraintElem.getChild("PlaceholderConstraint")),
                        key.getType());
            }
            // An optional "index" attribute gives the constraint's position, keyed by index in a
            // TreeMap so firstKey yields ascending order.
            LNElement constraintXml = constraintElem.getChild("PlaceholderConstraint");
            if (XMLUtil.containsAttribute(constraintXml, "index")) {
                indexedKeys.put(XMLUtil.getInteger(constraintXml, "index"), key);
            }
        }
        // restore the stored order of the constraints
        if (!indexedKeys.isEmpty()) {
            List<PersistentConstraint> sortedConstraints = new ArrayList<>();
            while (!indexedKeys.isEmpty()) {
                PersistentPlaceholderKey key = indexedKeys.remove(indexedKeys.firstKey());
                for (PersistentConstraint pc : constraintList) {
                    if (pc.getKey().equals(key)) {
                        sortedConstraints.add(pc);
                    }
                }
            }
            constraintList.clear();
            constraintList.addAll(sortedConstraints);
        }
        // map legacy descriptions of special placeholders to the current ones
        if (Util.equals(XMLUtil.getString(xmlElem, "excelReportNodeVersionID"), LEGACY_VERSION_ID)) {
            Map<String, String> legacyDescriptions = new HashMap<>();
            legacyDescriptions.put("buchungskreis", "Organisationselement");
            legacyDescriptions.put("gesellschaft", "Organisationselement");
            legacyDescriptions.put("company", "organisation element");
            legacyDescriptions.put("bk", "OE");
            legacyDescriptions.put("accounting area", "FinancialArea");
            legacyDescriptions.put("accountingarea", "FinancialArea");
            legacyDescriptions.put("aa", "FA");
            constraintList.stream().forEach(pc -> {
                if (pc instanceof PersistentSpecialConstraint) {
                    PersistentSpecialConstraint specialConstraint = (PersistentSpecialConstraint) pc;
                    String newDescription = legacyDescriptions.get(specialConstraint.description.toLowerCase());
                    if (newDescription != null) {
                        specialConstraint.description = newDescription;
                    }
                }
            });
        }
    }

    /**
     * Persisted base of the four constraint kinds. constraintType is written to XML and picks the
     * subclass in readConstraint, and the key identifies the placeholder the constraint belongs
     * to.
     */
    @Persistent
    public static abstract class PersistentConstraint extends DefaultPersistentObject {

        protected static byte TYPE_SPECIAL = 1;
        protected static byte TYPE_FIXED_IDENTIFIABLE = 2;
        protected static byte TYPE_CHOOSABLE_PERIOD = 3;
        protected static byte TYPE_FIXED_PERIOD = 4;

        private byte constraintType;

        private PersistentPlaceholderKey key;

        /**
         * Maps each shared constraint view class to its persistent subclass; any other class
         * raises ClassCastException.
         */
        private static PersistentConstraint createConstraint(PersistentPlaceholderKey ppKey, ExcelReportingPlaceholderConstraint constraint) {
            PersistentConstraint pc;

            if (constraint instanceof ExcelReportingPlaceholderConstraint.Special) {
                final ExcelReportingPlaceholderConstraint.Special c = (ExcelReportingPlaceholderConstraint.Special) constraint;
                pc = new PersistentSpecialConstraint(ppKey, c);
            } else if (constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView) {
                final ExcelReportingPlaceholderConstraint.FixedIdentifiableView c =
                        (ExcelReportingPlaceholderConstraint.FixedIdentifiableView) constraint;
                pc = new PersistentFixedIdentifiableConstraint(ppKey, c);
            } else if (constraint instanceof ExcelReportingPlaceholderConstraint.ChoosablePeriod) {
                final ExcelReportingPlaceholderConstraint.ChoosablePeriod c =
                        (ExcelReportingPlaceholderConstraint.ChoosablePeriod) constraint;
                pc = new PersistentChoosablePeriodConstraint(ppKey, c);
            } else if (constraint instanceof ExcelReportingPlaceholderConstraint.FixedPeriod) {
                final ExcelReportingPlaceholderConstraint.FixedPeriod c =
                        (ExcelReportingPlaceholderConstraint.FixedPeriod) constraint;
                pc = new PersistentFixedPeriodConstraint(ppKey, c);
            } else {
                throw new ClassCastException();
            }
            return pc;
        }

        /**
         * The case literals 1 to 4 match the TYPE_ constants. Type 2 is created without an
         * identifiable because the finalizer resolves it after the import, and an unknown type
         * raises a RuntimeException.
         */
        private static PersistentConstraint readConstraint(PersistentPlaceholderKey ppKey, LNElement element) {

            byte constraintType = XMLUtil.getByte(element, "constraintType");

            switch (constraintType) {
                case 1: {
                    return new PersistentSpecialConstraint(ppKey, element);
                }
                case 2: {
                    return new PersistentFixedIdentifiableConstraint(ppKey);
                }
                case 3: {
                    return new PersistentChoosablePeriodConstraint(ppKey, element);
                }
                case 4: {
                    return new PersistentFixedPeriodConstraint(ppKey, element);
                }
            }
            throw new RuntimeException();
        }

        protected PersistentConstraint(PersistentPlaceholderKey ppKey, byte constraintType) {
            Transaction txn = Transaction.current();
            this.key = ppKey;
            this.constraintType = constraintType;
        }

        abstract void writeAttributes(LNElement xmlElem);

        abstract ExcelReportingPlaceholderConstraint toPlaceholderConstraint();

        /**
         * The type attribute comes first, then the subclass adds its own attributes to the same
         * element.
         */
        private LNElement toXMLElement(String tagName) {
            LNElement element = new LNElement(tagName);
            element.setAttribute("constraintType", XMLUtil.toString(constraintType));
            writeAttributes(element);
            return element;
        }

        private PersistentPlaceholderKey getKey() {
            Transaction txn = Transaction.current();
            return key;
        }

        /**
         * By default a constraint registers nothing and matches no subject; only the
         * fixed-identifiable subclass overrides both.
         */
        protected void register(ListenerRegistrationHelper h) {
        }

        protected boolean hasPersistentListenerSubject(PersistentListenerSubject subject) {
            return false;
        }

    }

    /**
     * Points a placeholder at one identifiable. The identifiable is registered for listener
     * callbacks so that subjectKilled can replace this constraint with a default one.
     */
    public static class PersistentFixedIdentifiableConstraint extends ExcelReportNode.PersistentConstraint {

        private Identifiable identifiable;

        /**
         * The stored ID goes through the currency facade's legacy mapping when that mapping is
         * available, and a nonzero result wins. Otherwise one specific ID is replaced by another,
         * and any other ID is returned unchanged.
         */
        private static long readIdentifiableOID(LNElement xmlElem) {
            long objectID = XMLRestoreContext.getObjectID(xmlElem, "identifiableOID");
            if (SummaRoot.current().getCurrencyFacade().isLegacyCurrencyOIDMappingAvailable()) {
                long displayOID = SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(objectID);
                if (displayOID != 0L) {
                    return displayOID;
                }
            }
            // replaced object ID of older models
            if (objectID == 1357L) {
                return 1320L;
            }
            return objectID;
        }

        protected PersistentFixedIdentifiableConstraint(PersistentPlaceholderKey ppKey,
                                                        ExcelReportingPlaceholderConstraint.FixedIdentifiableView constraintView) {
            super(ppKey, TYPE_FIXED_IDENTIFIABLE);
            Transaction txn = Transaction.current();
            IdentifiableManager identifiableManager = IdentifiableManager.current();
            // The identifiable is looked up by the object ID carried in the view.
            this.identifiable = identifiableManager.getIdentifiableThrowRuntimeException(constraintView.getIdentifiableView().getObjectID());
        }

        protected PersistentFixedIdentifiableConstraint(PersistentPlaceholderKey ppKey) {
            super(ppKey, TYPE_FIXED_IDENTIFIABLE);
        }

        void writeAttributes(LNElement xmlElem) {
            Transaction txn = Transaction.current();
            // Requires the identifiable to be set; after an import, that holds only once the
            // finalizer has run.
            xmlElem.setAttribute("identifiableOID", XMLUtil.toString(identifiable.getObjectID()));
        }

        ExcelReportingPlaceholderConstraint toPlaceholderConstraint() {
            Transaction txn = Transaction.current();
            return ExcelReportingPlaceholderConstraint.createFixedIdentifiableView(identifiable.createIdentifiableView());
        }

        @Override
        protected void register(ListenerRegistrationHelper h) {
            Transaction txn = Transaction.current();
            h.register(identifiable);
        }

        @Override
        protected boolean hasPersistentListenerSubject(PersistentListenerSubject subject) {
            Transaction txn = Transaction.current();
            // Matches when the killed subject equals this constraint's identifiable, which makes
            // subjectKilled swap this constraint for a default one.
            return Util.equals(subject, identifiable);
        }
    }

    /**
     * Holds a stored identifiable object ID together with the placeholder key type until the
     * import finalizer runs.
     */
    private static class Container {

        final long objectID;
        final byte type;

        public Container(long objectID, byte type) {
            this.type = type;
            this.objectID = objectID;
        }

        public long getObjectID() {
            return objectID;
        }
    }

    /**
     * Runs after the whole XML import, when every referenced object exists, and sets the
     * identifiable of each collected fixed-identifiable constraint on the node.
     */
    private static class FixedIdentifiableConstraintXMLImportFinalizer implements XMLImportFinalizer.Finalizer {

        private final Map<ExcelReportingPlaceholderKey, Container> containers;
        private final long nodeObjectID;

        /**
         * Registers itself with the global import finalizer as soon as it is constructed.
         */
        private FixedIdentifiableConstraintXMLImportFinalizer(long nodeObjectID) {
            containers = new HashMap<>();
            this.nodeObjectID = nodeObjectID;
            XMLImportFinalizer gxmlif = XMLImportFinalizer.getGlobalXMLImportFinalizer();
            gxmlif.addFinalizer(this);
        }

        /**
         * Entries are keyed by placeholder key, so a later constraint with an equal key replaces
         * the earlier entry.
         */
        private void addContainer(ExcelReportingPlaceholderKey key, final long identifiableOID, byte placeHolderKey_type) {
            Container container;
            container = new Container(identifiableOID, placeHolderKey_type);
            containers.put(key, container);
        }

        @Override
        public void execute() {
            IdentifiableManager identifiableManager = IdentifiableManager.current();
            ExcelReportNode excelReportNode = (ExcelReportNode) identifiableManager.getIdentifiableThrowRuntimeException(nodeObjectID);
            for (Map.Entry<ExcelReportingPlaceholderKey, Container> entry : containers.entrySet()) {
                ExcelReportingPlaceholderKey erphk = entry.getKey();
                final Container containert = entry.getValue();
                long objectID = containert.getObjectID();
                // For organisation element keys, an OID that resolves to a
                // QuoteDependentReferenceTarget or a FinancialUnitSubTotal is replaced by the
                // object ID of that object's first reference. The constraint then points at the
                // referenced object.
                if (erphk.getType() == ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT) {
                    Identifiable identifiable = identifiableManager.getIdentifiableThrowRuntimeException(objectID);
                    if (identifiable instanceof QuoteDependentReferenceTarget) {
                        objectID = ((OrganisationElementReference) ((QuoteDependentReferenceTarget) identifiable).getReferences().get(0)).getObjectID();
                    } else if (identifiable instanceof FinancialUnitSubTotal) {
                        objectID = ((FinancialUnitSubTotal) identifiable).getReferences().get(0).getObjectID();
                    }
                }
                Identifiable identifiable = identifiableManager.getIdentifiableThrowRuntimeException(objectID);
                excelReportNode.setConstraintIdentifiable(new PersistentPlaceholderKey(erphk), identifiable);
            }
            // Fired once after all entries have been set, not once per constraint.
            excelReportNode.fireListenerModified();
        }
    }

    /**
     * Stores a type byte and a description. The description may be rewritten by the legacy mapping
     * in the enclosing loadFromXML.
     */
    public static class PersistentSpecialConstraint extends ExcelReportNode.PersistentConstraint {

        private byte type;

        private String description;

        protected PersistentSpecialConstraint(PersistentPlaceholderKey ppKey, ExcelReportingPlaceholderConstraint.Special constraint) {
            super(ppKey, TYPE_SPECIAL);
            Transaction txn = Transaction.current();
            this.type = constraint.getType();
            this.description = constraint.getDescription();
        }

        protected PersistentSpecialConstraint(PersistentPlaceholderKey ppKey, LNElement element) {
            super(ppKey, TYPE_SPECIAL);
            loadFromXML(element);
        }

        private void loadFromXML(LNElement element) {
            Transaction txn = Transaction.current();
            this.type = XMLUtil.getByte(element, "type");
            this.description = XMLUtil.getString(element, "description");
        }

        void writeAttributes(LNElement xmlElem) {
            Transaction txn = Transaction.current();
            xmlElem.setAttribute("type", XMLUtil.toString(type));
            xmlElem.setAttribute("description", XMLUtil.toString(description));
        }

        ExcelReportingPlaceholderConstraint toPlaceholderConstraint() {
            Transaction txn = Transaction.current();
            return new ExcelReportingPlaceholderConstraint.Special(type, description);
        }
    }

    /**
     * Stores the periodicity in its persistent string form and converts it back when the shared
     * constraint is built.
     */
    public static class PersistentChoosablePeriodConstraint extends ExcelReportNode.PersistentConstraint {

        private String description;
        private String persistentPeriodicity;
        private int periodCount;

        protected PersistentChoosablePeriodConstraint(PersistentPlaceholderKey ppKey,
                                                      ExcelReportingPlaceholderConstraint.ChoosablePeriod constraint) {
            super(ppKey, TYPE_CHOOSABLE_PERIOD);
            Transaction txn = Transaction.current();
            this.description = constraint.getDescription();
            this.persistentPeriodicity = constraint.getPeriodicity().makePersistent();
            this.periodCount = constraint.getPeriodCount();
        }

        protected PersistentChoosablePeriodConstraint(PersistentPlaceholderKey ppKey, LNElement element) {
            super(ppKey, TYPE_CHOOSABLE_PERIOD);
            loadFromXML(element);
        }

        private void loadFromXML(LNElement element) {
            Transaction txn = Transaction.current();
            description = XMLUtil.getString(element, "description");
            persistentPeriodicity = XMLUtil.getString(element, "periodicity", null);
            // Models without a periodicity attribute fall back to monthly periodicity.
            if (this.persistentPeriodicity == null) {
                this.persistentPeriodicity = Month.periodicity.makePersistent();
            }
            // The mere presence of "singlePeriod" means one period, whatever its value; otherwise
            // "periodCount" must be present.
            if (XMLUtil.containsAttribute(element, "singlePeriod")) {
                periodCount = 1;
            } else {
                periodCount = XMLUtil.getInteger(element, "periodCount");
            }
        }

        void writeAttributes(LNElement xmlElem) {
            Transaction txn = Transaction.current();
            xmlElem.setAttribute("description", XMLUtil.toString(description));
            // Always writes periodCount, never singlePeriod, so re-exported models use only the
            // newer attribute.
            xmlElem.setAttribute("periodCount", XMLUtil.toString(periodCount));
            xmlElem.setAttribute("periodicity", XMLUtil.toString(persistentPeriodicity));
        }

        ExcelReportingPlaceholderConstraint toPlaceholderConstraint() {
            Transaction txn = Transaction.current();
            Periodicity periodicity = new Periodicity(persistentPeriodicity);
            // The stored periodicity is passed through the period model's validate before use, and
            // the result replaces it.
            periodicity = ModelRoot.current().getPeriodModel().validate(periodicity);
            return ExcelReportingPlaceholderConstraint.createChoosablePeriodConstraint(description, periodicity, periodCount);
        }
    }

    public static class PersistentFixedPeriodConstraint extends ExcelReportNode.PersistentConstraint {

        private String monthRange;
        private String periodicity;

        protected PersistentFixedPeriodConstraint(PersistentPlaceholderKey ppKey,
                                                  ExcelReportingPlaceholderConstraint.FixedPeriod constraint) {
            super(ppKey, TYPE_FIXED_PERIOD);
            Transaction txn = Transaction.current();
            this.monthRange = constraint.getMonthRange().makePersistent();
            this.periodicity = constraint.getPeriodicity().makePersistent();
        }

        protected PersistentFixedPeriodConstraint(PersistentPlaceholderKey ppKey, LNElement element) {
            super(ppKey, TYPE_FIXED_PERIOD);
            loadFromXML(element);
        }

        /**
         * Reads each value from an objectRepresentation attribute of a child element when that
         * child exists, and from a plain attribute otherwise. writeAttributes only produces the
         * attribute form.
         */
        private void loadFromXML(LNElement element) {
            Transaction txn = Transaction.current();
            LNElement xmlElemMonthRange = element.getChild("MonthRange");
            if (xmlElemMonthRange != null) {
                monthRange = XMLUtil.getString(xmlElemMonthRange, "objectRepresentation");
            } else {
                monthRange = XMLUtil.getString(element, "monthRange");
            }
            LNElement xmlElemPeriodicity = element.getChild("Periodicity");
            if (xmlElemPeriodicity != null) {
                periodicity = XMLUtil.getString(xmlElemPeriodicity, "objectRepresentation");
            } else {
                periodicity = XMLUtil.getString(element, "periodicity");
            }
        }

        void writeAttributes(LNElement xmlElem) {
            Transaction txn = Transaction.current();
            xmlElem.setAttribute("monthRange", monthRange);
            xmlElem.setAttribute("periodicity", periodicity);
        }

        ExcelReportingPlaceholderConstraint toPlaceholderConstraint() {
            Transaction txn = Transaction.current();
            // The stored string must describe a month range, because the period created from it is
            // cast to MonthRange.
            MonthRange monthRange = (MonthRange) PeriodFactory.createPeriod(this.monthRange);
            return ExcelReportingPlaceholderConstraint.createFixedPeriodConstraint(monthRange, new Periodicity(periodicity));
        }
    }
}
