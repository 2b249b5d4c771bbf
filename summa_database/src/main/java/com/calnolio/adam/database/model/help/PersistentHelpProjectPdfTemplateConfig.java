package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.tree.FileNode2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public final class PersistentHelpProjectPdfTemplateConfig extends DefaultPersistentObject implements PersistentListener, DefaultObjectGraphMember {
    
    /**
     * Other methods do not read these fields directly; they go through readField and writeField
     * with the index constants below.
     */
    private boolean useCoverSheet;
    private boolean useCopyrightSheet;
    private boolean useEndSheet;
    
    /**
     * For each sheet kind, template key to file node; in XML each entry is stored as the key plus
     * the node's object ID.
     */
    private PersistentHashMap<String, FileNode2> coverSheetTemplates;
    private PersistentHashMap<String, FileNode2> copyrightSheetTemplates;
    private PersistentHashMap<String, FileNode2> endSheetTemplates;

    // Field indices of the persistent fields
    private static int useCoverSheetIndex = 0;
    /**
     * These indices must match the case labels in the _ln_ accessors below, and indexCount must
     * match _ln_getFieldCount.
     */
    private static int useCopyrightSheetIndex = 1;
    private static int useEndSheetIndex = 2;
    private static int coverSheetTemplatesIndex = 3;
    private static int copyrightSheetTemplatesIndex = 4;
    private static int endSheetTemplatesIndex = 5;
    private static int indexCount = 6;
    
    /**
     * Starts with three empty template maps; no flag is written here.
     */
    public PersistentHelpProjectPdfTemplateConfig() {
        coverSheetTemplates = new PersistentHashMap<>();
        copyrightSheetTemplates = new PersistentHashMap<>();
        endSheetTemplates = new PersistentHashMap<>();
    }
    
    /**
     * Builds the transport form from the three flags as read in the current transaction and, for
     * each map, a fresh map of tree data nodes made by toTreeDataNodes.
     */
    PdfTemplateConfigContainer createContainer() {
        final Transaction transaction = Transaction.current();
        
        return new PdfTemplateConfigContainer(
                (Boolean) readField(useCoverSheetIndex, transaction),
                (Boolean) readField(useCopyrightSheetIndex, transaction),
                (Boolean) readField(useEndSheetIndex, transaction),
                toTreeDataNodes(coverSheetTemplates),
                toTreeDataNodes(copyrightSheetTemplates),
                toTreeDataNodes(endSheetTemplates));
    }

    
    // Read xml
    
    public void initByXMLElement(LNElement element) {
        // Templates are not resolved during this call: readTemplates only queues one finalizer per
        // template element, so the maps stay as they were until the global XML import finalizer
        // runs, and entries already present are kept. The flags are written at once.
        final Transaction trx = Transaction.current();

        // Read file nodes from xml
        readTemplates(element, coverSheetTemplates, "coverSheetTemplate");
        readTemplates(element, copyrightSheetTemplates, "copyrightSheetTemplate");
        readTemplates(element, endSheetTemplates, "endSheetTemplate");
        
        // Read booleans from xml
        writeField(readBoolean("useCoverSheet", element), useCoverSheetIndex, trx);
        writeField(readBoolean("useCopyrightSheet", element), useCopyrightSheetIndex, trx);
        writeField(readBoolean("useEndSheet", element), useEndSheetIndex, trx);
        
        // Inform listeners
        fireListenerModified();
    }

    /**
     * Merges another config into this one. The flags are overwritten, but the maps are combined
     * with putAll, so a key present only here keeps its node and a key in both takes the other
     * config's node: cover maps {a→X} here and {b→Y} there end up as {a→X, b→Y}.
     */
    public void update(final @NotNull PersistentHelpProjectPdfTemplateConfig pdfTemplateConfig) {
        final Transaction trx = Transaction.current();

        // Copy use booleans 
        writeField((Boolean) pdfTemplateConfig.readField(useCoverSheetIndex, trx), useCoverSheetIndex, trx);
        writeField((Boolean) pdfTemplateConfig.readField(useCopyrightSheetIndex, trx), useCopyrightSheetIndex, trx);
        writeField((Boolean) pdfTemplateConfig.readField(useEndSheetIndex, trx), useEndSheetIndex, trx);
        
        // copy templates
        coverSheetTemplates.putAll(pdfTemplateConfig.coverSheetTemplates);
        copyrightSheetTemplates.putAll(pdfTemplateConfig.copyrightSheetTemplates);
        endSheetTemplates.putAll(pdfTemplateConfig.endSheetTemplates);

        fireListenerModified();
    }

    /**
     * Replaces rather than merges. A null container resets every flag to false and empties every
     * map; otherwise each map is cleared and refilled by fillTemplates. Listeners are informed in
     * both cases.
     */
    public void update(final @Nullable PdfTemplateConfigContainer pdfTemplateConfigContainer) {
        final Transaction trx = Transaction.current();

        if (pdfTemplateConfigContainer == null) {
            writeField(false, useCoverSheetIndex, trx);
            writeField(false, useCopyrightSheetIndex, trx);
            writeField(false, useEndSheetIndex, trx);
            
            coverSheetTemplates.clear();
            copyrightSheetTemplates.clear();
            endSheetTemplates.clear();
        } else {
            // Copy use booleans 
            writeField(pdfTemplateConfigContainer.isUseCoverSheet(), useCoverSheetIndex, trx);
            writeField(pdfTemplateConfigContainer.isUseCopyrightSheet(), useCopyrightSheetIndex, trx);
            writeField(pdfTemplateConfigContainer.isUseEndSheet(), useEndSheetIndex, trx);
            
            // Copy templates
            fillTemplates(coverSheetTemplates, pdfTemplateConfigContainer.getCoverSheetTemplates());
            fillTemplates(copyrightSheetTemplates, pdfTemplateConfigContainer.getCopyrightSheetTemplates());
            fillTemplates(endSheetTemplates, pdfTemplateConfigContainer.getEndSheetTemplates());
        }

        fireListenerModified();
    }
    
    
    // Write XML
    LNElement createXMLElement() {
        // Template children come first, in map iteration order, followed by the three flag
        // elements; readTemplates and readBoolean look children up by name.
        final Transaction trx = Transaction.current();

        // Create base element
        final LNElement element = new LNElement("HelpProjectPdfTemplateConfig");
        
        // Add templates
        for (final Map.Entry<String, FileNode2> templateEntry : coverSheetTemplates.entrySet()) {
            element.addChild(toTemplateElement(templateEntry, "coverSheetTemplate"));
        }
        
        for (final Map.Entry<String, FileNode2> templateEntry : copyrightSheetTemplates.entrySet()) {
            element.addChild(toTemplateElement(templateEntry, "copyrightSheetTemplate"));
        }
        
        for (final Map.Entry<String, FileNode2> templateEntry : endSheetTemplates.entrySet()) {
            element.addChild(toTemplateElement(templateEntry, "endSheetTemplate"));
        }
        
        // The use flags are always written, selected or not
        element.addChild(new LNElement("useCoverSheet").setAttribute("selected", "" + (Boolean) readField(useCoverSheetIndex, trx)));
        element.addChild(new LNElement("useCopyrightSheet").setAttribute("selected", "" + (Boolean) readField(useCopyrightSheetIndex, trx)));
        element.addChild(new LNElement("useEndSheet").setAttribute("selected", "" + (Boolean) readField(useEndSheetIndex, trx)));
        
        return element;        
    }
    
    /**
     * Clears the target first, so it ends up holding only the container's entries. Each non-null
     * tree data node is resolved by its object ID through the IdentifiableManager and cast to
     * FileNode2. An entry whose value is null is dropped, so for {a→n1, b→null} only key a ends up
     * in the target.
     */
    private void fillTemplates(final Map<String, FileNode2> target, final Map<String, TreeDataNode> templateMap) {
        target.clear();
        
        for (final Map.Entry<String, TreeDataNode> templateEntry : templateMap.entrySet()) {
            final TreeDataNode treeDataNode = templateEntry.getValue();
                    
            if(treeDataNode != null) {
                final FileNode2 templateFileNode = (FileNode2) IdentifiableManager.current().getIdentifiableThrowRuntimeException(treeDataNode.getObjectID());
                target.put(templateEntry.getKey(), templateFileNode);
            }
        }
    }
    
    /**
     * Returns a new HashMap that is separate from the persistent map, with one tree data node per
     * template created by the file node itself; an empty source gives an empty map.
     */
    private @NotNull Map<String, TreeDataNode> toTreeDataNodes(final Map<String, FileNode2> sourceMap) {
        final Map<String, TreeDataNode> treeDataNodes = new HashMap<>();
        
        for (final Map.Entry<String, FileNode2> templateEntry : sourceMap.entrySet()) {
            treeDataNodes.put(templateEntry.getKey(), templateEntry.getValue().createTreeDataNode());
        }

        return treeDataNodes;
    }
    
    /**
     * Writes one entry as an element with a key attribute and a fileOID attribute holding the
     * node's object ID; readTemplates reads the same two attribute names back.
     */
    private @NotNull LNElement toTemplateElement(final Map.Entry<String, FileNode2> templateEntry, final String elementName) {
        // Create base element
        final LNElement templateElement = new LNElement(elementName);
        
        // Write key + fileID
        templateElement.setAttribute("key", XMLUtil.toString(templateEntry.getKey()));
        templateElement.setAttribute("fileOID", XMLUtil.toString(templateEntry.getValue().getObjectID()));
        
        return templateElement;
    }
    
    /**
     * For each child with the given name, queues a finalizer that reads the key, which is null
     * when the attribute is absent, and the fileOID, looks the node up by that ID and puts it into
     * nodeMap.
     */
    void readTemplates(final LNElement element, final Map<String, FileNode2> nodeMap, final String findElement) {
        final List<LNElement> templateElements = element.getChildren(findElement);
        
        for (final LNElement templateElement : templateElements) {
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
                final String key = XMLUtil.getString(templateElement, "key", null);
                final long fileOID = XMLUtil.getLong(templateElement, "fileOID");
                nodeMap.put(key, (FileNode2) IdentifiableManager.current().getIdentifiableThrowRuntimeException(fileOID));
            });
        }        
    }

    /**
     * Returns true only when the named child exists and its selected attribute parses as true.
     * Boolean.parseBoolean ignores case and yields false for null or any other text, so
     * selected="yes" reads as false.
     */
    private boolean readBoolean(final String elementName, final LNElement element) {
        final LNElement childElement = element.getChild(elementName);
        
        // If the child does not exist the boolean was false in the export -> Therefore return false
        if (childElement == null) {
            return false;
        }
        
        return Boolean.parseBoolean(childElement.getAttribute("selected"));
    }
    
    
    // PersistentListener

    @Override
    public void register(@NotNull ListenerRegistrationHelper helper) {
        // Every file node in any of the three maps is handed to the helper; a node used in several
        // maps or under several keys is passed more than once.
        helper.registerAll(coverSheetTemplates.values());
        helper.registerAll(copyrightSheetTemplates.values());
        helper.registerAll(endSheetTemplates.values());
    }

    @Override
    public void subjectKilled(@NotNull final PersistentListenerSubject subject) {
        // The cast matches register, which hands over only FileNode2 values. Removing through
        // values() deletes every entry, under any key and in each map, whose value equals the
        // killed node: for {a→X, b→X, c→Y}, killing X leaves {c→Y}.
        FileNode2 fileNode = (FileNode2)subject;

        // Update template maps
        coverSheetTemplates.values().removeAll(Collections.singleton(fileNode));
        copyrightSheetTemplates.values().removeAll(Collections.singleton(fileNode));
        endSheetTemplates.values().removeAll(Collections.singleton(fileNode));       
    }
       
    
    
    // Persistence accessors

    public Object _ln_getFieldValue(int index) {
        // The case numbers map to the same fields as the static index constants; a new field means
        // extending this switch, the three other index switches and _ln_getFieldCount together.
        switch (index) {
            case 0:
                return useCoverSheet;
            case 1:
                return useCopyrightSheet;
            case 2:
                return useEndSheet;
            case 3:
                return coverSheetTemplates;
            case 4:
                return copyrightSheetTemplates;
            case 5:
                return endSheetTemplates;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Map values are cast to the raw PersistentHashMap, so key and value types are not checked
     * here; at indices 0 to 2 a null value fails on unboxing.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                useCoverSheet = (Boolean) value;
                return;
            case 1:
                useCopyrightSheet = (Boolean) value;
                return;
            case 2:
                useEndSheet = (Boolean) value;
                return;
            case 3:
                coverSheetTemplates = (PersistentHashMap) value;
                return;
            case 4:
                copyrightSheetTemplates = (PersistentHashMap) value;
                return;
            case 5:
                endSheetTemplates = (PersistentHashMap) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 6;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "useCoverSheet";
            case 1:
                return "useCopyrightSheet";
            case 2:
                return "useEndSheet";
            case 3:
                return "coverSheetTemplates";
            case 4:
                return "copyrightSheetTemplates";
            case 5:
                return "endSheetTemplates";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * No field is swapped, so none of these indices is meant for readSwapField or writeSwapField.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Own fields start at offset 0
    private Object readField(int index, Transaction trx) {
        // Asks the change manager of the given transaction for the value at this index instead of
        // reading the Java field.
        return _ln_getChangeManager(trx).getFieldValue(this, index + 0, trx);
    }

    private void writeField(Object value, int index, Transaction trx) {
        _ln_getChangeManager(trx).setFieldValue(this, index + 0, value, trx);
    }

    /**
     * Swap positions are numbered after the superclass's field count.
     */
    private Object readSwapField(int index, Transaction trx) {
        return trx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction trx) {
        trx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Delegates wholly to the superclass and, unlike the no-argument constructor, creates no
     * template maps; the map fields hold whatever _ln_setFieldValue later assigns.
     */
    public PersistentHelpProjectPdfTemplateConfig(LogConstructorElement element) {
        super(element);
    }

    public PersistentHelpProjectPdfTemplateConfig(InstanceConstructorElement element) {
        super(element);
    }
    
}
