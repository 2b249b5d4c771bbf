/*
 * Keeps a persistent model's root script folder and offers search, script-node iteration and XML
 * export and import over it. The folder sits in field slot 3, after three inherited slots, and
 * getters and import reach it through readField and writeField, which use the current
 * Transaction's change manager rather than the plain Java field. Export writes the folder as a
 * "ScriptRoot" child stamped with version "1.0", and import accepts only that version. Import then
 * scans each script for HTTP file sources or HTTP transformers and reports matches as info
 * messages, but only for data from major version 101 loaded by newer software.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.connections.FileBasedConnectionElement;
import com.calnolio.common.dom.script.elements.connections.HTTPConnectionElement;
import com.calnolio.common.dom.script.elements.connections.CalnoLioHTTPConnectionElement;
import com.calnolio.common.dom.script.elements.providers.text.CSVFileProviderElement;
import com.calnolio.common.dom.script.elements.tasks.TaskFolderRootElement;
import com.calnolio.common.dom.script.elements.transformers.csv.CSVTransformerElement;
import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.spi.VersionService;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.SoftwareVersion;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.update.UpdateInfoMessageUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * @model
 */
public class ScriptModel extends DefaultIdentifiable implements Searchable, DefaultObjectGraphMember {

    /**
     * Backing Java field for slot 3; _ln_getFieldValue and _ln_setFieldValue read and set it,
     * while model code goes through readField inside a transaction.
     */
    private ScriptFolder scriptRootFolder;

    /**
     * @constructor
     */
    public ScriptModel(long objectID) {
        // New instances carry the fixed name "ScriptModel"; this constructor sets no root folder,
        // and importXML with a null reader is the path here that creates an empty one.
        super(objectID, Name.valueOf("ScriptModel"));
    }

    /**
     * Reads the root through the current transaction's change manager, not from scriptRootFolder
     * directly; the cast assumes slot 3 holds a ScriptFolder.
     */
    public ScriptFolder getScriptRoot() {
        Transaction txn = Transaction.current();
        return (ScriptFolder) readField(rootFieldIndex, txn);
    }

    /**
     * The search structure is rooted at the folder returned by getScriptRoot in the current
     * transaction.
     */
    public Identifiable search(SearchContext context) {
        return SearchUtil.search(context, new SearchElementStructureManager(getScriptRoot()));
    }

    public Iterator<ScriptNode> getScriptNodeIterator() {
        Transaction txn = Transaction.current();
        Iterator<FolderElement> treeIterator = IteratorUtil.getTreeIterator(new FolderElementIteratorTree(
                (ScriptFolder) readField(rootFieldIndex, txn)
        ));
        // keep only the script nodes of the folder tree
        return new IteratorUtil.TypeFilterIterator<ScriptNode, FolderElement>(treeIterator) {
            @Override
            public ScriptNode filter(FolderElement element) {
                // Anything that is not a ScriptNode, such as a nested ScriptFolder, is mapped to
                // null here.
                return element instanceof ScriptNode ? (ScriptNode) element : null;
            }
        };
    }

    /*****************************************************************************
     * XML-Import / Export
     ****************************************************************************/
    /**
     * VersionID for the exported xml.
     */
    private static String versionId = "1.0";

    /**
     * The version stamped here is the only one importXML accepts, so changing versionId changes
     * which files can be read back.
     */
    public void exportXML(XMLFileWriter xmlWriter) {
        Transaction txn = Transaction.current();
        // set the versionID for actual export...
        xmlWriter.setVersionID(versionId);

        // write data
        {
            LNElement rootElement = xmlWriter.getLNRootElement();

            // The child name "ScriptRoot" must match the name importXML looks up, or an exported
            // file cannot be imported again.
            rootElement.addChild(
                    ((ScriptFolder) readField(rootFieldIndex, txn)).getLNXMLElement("ScriptRoot")
            );
        }
    }

    public void importXML(XMLFileReader xmlReader) {
        // There are three cases. A null reader creates an empty root named Name.NIL with the blue
        // folder symbol and row format. A reader with version "1.0" rebuilds the root from its
        // "ScriptRoot" child. Any other version throws. The root must be written before its symbol
        // and format are set, because both setters act on the folder read back from slot 3.
        Transaction txn = Transaction.current();
        // check versionID of import file
        if (xmlReader == null) {
            // Set RootFolder
            writeField(new ScriptFolder(Name.NIL), rootFieldIndex, txn);
            ((ScriptFolder) readField(rootFieldIndex, txn)).setSymbol(Symbol.FOLDER_BLUE_16);
            ((ScriptFolder) readField(rootFieldIndex, txn)).setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
        } else if (xmlReader.getVersionID().equals(versionId)) {
            // get Rootelement of LNXMLElement
            LNElement lnRootElement = xmlReader.getRootLNElement();

            // Use constructors to set fields from LNXMLElement
            writeField(new ScriptFolder(lnRootElement.getChild("ScriptRoot")), rootFieldIndex, txn);

            // Runs after the new root is written, because the legacy scan collects its script
            // nodes from the root through readField.
            importLegacyScripts(lnRootElement);
        } else {
            // A file stamped "1.1", for example, ends here, before any field has been written.
            throw new IllegalArgumentException("unsupported versionID = " + xmlReader.getVersionID());
        }
    }

    /**
     * Checks the legacy scripts for files located on an HTTP-server and creates a suitable message for the UI
     */
    private void importLegacyScripts(LNElement scriptModel) {
        // A file whose softwareVersion has major 101, loaded by software of major 102, is scanned.
        // A file from 102, or one from 101 loaded by 101, returns at once.
        if (!(SoftwareVersion.fromPersistent(XMLUtil.getString(scriptModel, "softwareVersion")).getMajorVersion() == 101
                && VersionService.getSoftwareVersion().getMajorVersion() > 101)) {

            return;
        }

        Transaction txn = Transaction.current();
        try {
            // Only ScriptNode elements of the root's tree pass the class filter, and each one's
            // stored script file is parsed in turn.
            Iterator<ScriptNode> scriptNodes = new IteratorUtil.ClassFilterIterator<>(
                    ((ScriptFolder) readField(rootFieldIndex, txn)).getTreeIterator(),
                    ScriptNode.class
            );
            while (scriptNodes.hasNext()) {
                ScriptNode scriptNode = scriptNodes.next();
                // Each script file is loaded with its node's script key and without license
                // checks, and only its TaskFolderRootElement child is kept; the cast assumes the
                // child has that type.
                TaskFolderRootElement domRoot = (TaskFolderRootElement) DOMImportExportHandler.createHandlerForDOMExecution()
                        .loadWithoutLicenseChecking(scriptNode.readScriptFile(), new ScriptXMLStreamHandler(), scriptNode.getScriptKey())
                        .getChildByClassType(TaskFolderRootElement.class);

                // Each helper consumes the iterator it is given, so each call gets a fresh tree
                // iterator. When an HTTP file source is found, short-circuiting skips the
                // transformer check.
                if (!hasHttpFileSource(domRoot.getTreeIterator()) && !hasHttpTransformer(domRoot.getTreeIterator())) {
                    continue;
                }

                // One info message per matching script, built from the global text "%1%2%3" with
                // the script name, a semicolon and the object ID in that order.
                XMLRestoreContext.current().addInfoMessage(UpdateInfoMessageUtil.UpdateInfoMessageType.SCRIPT,
                        UIText.textGlobal("%1%2%3")
                                .param("%1", scriptNode.getNameData())
                                .param("%2", Text.safeValueOf(";"))
                                .param("%3", scriptNode.getObjectID()).build());
            }
        } catch (IOException e) {
            // An IOException while reading any script file aborts the whole scan as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        Transaction txn = Transaction.current();
        // The whole model's write permissions are those of its root folder, read in the current
        // transaction.
        return ((ScriptFolder) readField(rootFieldIndex, txn)).getWriteAccessPermissions();
    }

    /**
     * Leaves the list unchanged, so this class adds no rejecting reasons of its own.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        // Nothing to do
    }

    /**
     * Iterates over the given <b>iterator</b> to find existing provider-elements for files located on an HTTP-server.
     *
     * @param iterator the iterator to iterate over the dom tree.
     * @return <b>true</b> if located elements were found, <b>false</b> otherwise.
     */
    private boolean hasHttpFileSource(@NotNull Iterator<AbstractDOMNode> iterator) {
        // The scan stops at the first CSV file provider whose source is HTTP or CalnoLioHTTP. The
        // iterator is left partly consumed.
        while (iterator.hasNext()) {
            AbstractDOMNode node = iterator.next();

            if (node instanceof CSVFileProviderElement) {
                // The provider container's file source type decides; only HTTP and CalnoLioHTTP
                // connection types count, and other FileBasedConnectionElement kinds are passed
                // over.
                FileBasedConnectionElement file = ((CSVFileProviderElement) node).getTextFileProviderContainer().getFileSourceType();

                if (file instanceof HTTPConnectionElement || file instanceof CalnoLioHTTPConnectionElement) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Iterates over the given <b>iterator</b> to find existing transformer-elements for files located on an HTTP-server.
     *
     * @param iterator the iterator to iterate over the dom tree.
     * @return <b>true</b> if located elements were found, <b>false</b> otherwise.
     */
    private boolean hasHttpTransformer(@NotNull Iterator<AbstractDOMNode> iterator) {
        while (iterator.hasNext()) {
            AbstractDOMNode node = iterator.next();

            if (node instanceof CSVTransformerElement) {
                // Each CSV transformer decides through its own hasHttpTarget. The first match ends
                // the scan and leaves the iterator partly consumed.
                if (((CSVTransformerElement) node).hasHttpTarget()) {
                    return true;
                }
            }
        }

        return false;
    }

    /*****************************************************************************
     * template data
     ****************************************************************************/
    private static int rootFieldIndex = 0;

    private static int secondFieldIndex = 1;

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices below 3 belong to the superclass, 3 maps to scriptRootFolder, and 4 or more
        // throws. The setter, name and swap lookups below use the same layout.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return scriptRootFolder;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                this.scriptRootFolder = (ScriptFolder) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // Three inherited fields plus scriptRootFolder give 4. This count, the switch cases and
        // the +3 offsets in readField and writeField must change together.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "scriptRootFolder";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                // The root folder is not a swapped field, so it is held in the object itself and
                // not read through readSwapField.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object readField(int fieldIndex, Transaction txn) {
        // Adds 3 to the model-level index, so rootFieldIndex 0 addresses overall slot 3, the slot
        // _ln_getFieldValue maps to scriptRootFolder.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 3, txn);
    }

    private void writeField(Object value, int fieldIndex, Transaction txn) {
        // Writes use the same change manager and the same +3 offset as readField.
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 3, value, txn);
    }

    private Object readSwapField(int fieldIndex, Transaction txn) {
        // Swap data is addressed by offsetting with the superclass field count, not with the fixed
        // 3 that readField adds.
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * @constructor special constructor
     */
    public ScriptModel(LogConstructorElement constructor) {
        // Delegates fully to the superclass; no field of this class is set here.
        super(constructor);
    }

    /**
     * @constructor special constructor
     */
    public ScriptModel(InstanceConstructorElement constructor) {
        // Delegates fully to the superclass; no field of this class is set here.
        super(constructor);
    }
}
