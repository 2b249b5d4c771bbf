/*
 * A chapter node in the publishing tree with three settings of its own: whether chapter TOCs are
 * made, whether their level count is limited, and the depth used when it is. Each setting is read
 * and written through the current transaction's change manager, at the TopicNode field count of 19
 * plus its own index. The panel data maps, the XML attributes and the copy in configureNode all
 * move the same three values. The _ln_ methods expose the raw fields by absolute index.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.TOCDPSection.LevelCountType;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ChapterTopicNode extends TopicNode implements DefaultObjectGraphMember {

    /**
     * These raw fields are filled by _ln_setFieldValue. The rest of the class reaches them only
     * through getTrackedField and setTrackedField.
     */
    private boolean createChapterTOCs;
    private LevelCountType levelCountType;
    private Integer depthForTOCs;
    // indexes of the own fields, counted after the fields of the super class
    private static int createChapterTOCsIndex = 0;
    /**
     * The own indexes 0 to 2 map to absolute indexes 19 to 21 in the tracked helpers.
     */
    private static int levelCountTypeIndex = 1;
    private static int depthForTOCsIndex = 2;
    /**
     * Matches 22 minus 19 in _ln_getFieldCount.
     */
    private static int ownFieldCount = 3;

    public ChapterTopicNode() {
        super();
        Transaction transaction = Transaction.current();
        // A new chapter starts with TOCs on and UNLIMITED levels. The depth stays null, which
        // getDepthForTOCs reports as 0.
        setTrackedField(Boolean.valueOf(true), createChapterTOCsIndex, transaction);
        setTrackedField(LevelCountType.UNLIMITED, levelCountTypeIndex, transaction);
    }

    public ChapterTopicNode(LNElement node) {
        super(node);
        Transaction transaction = Transaction.current();
        setTrackedField(Boolean.valueOf(true), createChapterTOCsIndex, transaction);
        // The defaults are set before readFromXML. Yet readFromXML always rewrites the TOC flag,
        // to false when the attribute is absent, while the level type stays UNLIMITED unless the
        // attribute is present.
        setTrackedField(LevelCountType.UNLIMITED, levelCountTypeIndex, transaction);
        this.readFromXML(node);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.CHAPTER;
    }

    public boolean isCreateChapterTOCs() {
        Transaction transaction = Transaction.current();
        // Unboxing throws a NullPointerException if the tracked flag is null.
        return (Boolean) getTrackedField(createChapterTOCsIndex, transaction);
    }

    public int getDepthForTOCs() {
        Transaction transaction = Transaction.current();
        Integer depth = (Integer) getTrackedField(depthForTOCsIndex, transaction);
        // An unset depth, as under UNLIMITED or after empty panel text, reads as 0.
        return depth != null ? depth : 0;
    }

    public LevelCountType getLevelCountType() {
        Transaction transaction = Transaction.current();
        return (LevelCountType) getTrackedField(levelCountTypeIndex, transaction);
    }

    @Override
    @NotNull
    public Symbol getOriginSymbol() {
        return NodeMetaInfo.getNodeMetaInfo(NodeIDs.CHAPTER).getSymbol();
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction transaction = Transaction.current();
        super.setPanelData(panelData);
        // The (boolean) cast unboxes the map value, so a missing "createChapterTOC" key throws a
        // NullPointerException.
        setTrackedField((boolean) panelData.get("createChapterTOC"), createChapterTOCsIndex, transaction);
        setTrackedField((LevelCountType) panelData.get("tocRadioButton"), levelCountTypeIndex, transaction);
        // The depth comes from the panel as text and is parsed only later, in applyDepthForTOCs.
        String depth = (String) panelData.get("depthForTOCs");

        // Depth is checked only when TOCs are on and the type is LIMITED. For example, "" fails
        // the first check, "0", "abc" and "1234567890" fail the second, and "3" passes. The cap of
        // nine digits keeps parseInt clear of int overflow.
        if ((Boolean) getTrackedField(createChapterTOCsIndex, transaction)
                && ((LevelCountType) getTrackedField(levelCountTypeIndex, transaction)).equals(LevelCountType.LIMITED)) {
            if (StringUtil.isEmpty(depth)) {
                throw new IllegalArgumentException(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Sie müssen die Anzahl der Ebenen für das Inhaltsverzeichnis des Kapitels angeben!")));
            }

            // A value that is no whole number greater than zero is refused.
            if (!depth.matches("\\d{1,9}") || Integer.parseInt(depth) <= 0) {
                throw new IllegalArgumentException(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Die Anzahl der Ebenen für das Inhaltsverzeichnis des Kapitels muss größer als Null sein!")));
            }

        }
        // The depth is applied in every case. When the checks were skipped, any text that
        // Integer.valueOf accepts, such as "-2", is stored as is. Empty text clears the depth.
        applyDepthForTOCs(depth);
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        // The keys match those read by setPanelData, so a map taken from here can be passed back
        // unchanged.
        Map<String, Object> panelData = super.getPanelData();
        panelData.put("createChapterTOC", ((Boolean) getTrackedField(createChapterTOCsIndex, transaction)).booleanValue());
        Integer depthValue = (Integer) getTrackedField(depthForTOCsIndex, transaction);
        // A null depth goes out as null, not "0", so the panel shows no value.
        String depth = (depthValue != null) ? String.valueOf(depthValue) : null;
        panelData.put("depthForTOCs", depth);
        panelData.put("tocRadioButton", (LevelCountType) getTrackedField(levelCountTypeIndex, transaction));
        return panelData;
    }

    @Override
    @NotNull
    public NameData getType() {
        return (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.CHAPTER).getTypeName();

    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        // The client section class is named only as a string, so nothing is checked when this code
        // compiles.
        return DPSectionJavaClassNameInfo.create("com.calnolio.summa.client.sections.publishing.ChapterTopicNodeDPSection");
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Same folder choice as for blocks. A chapter inside a book accepts BOOK_FOLDER, and
        // otherwise LIBRARY_FOLDER.
        NodeID folderID = PublishingNode.getParentPublishingNode(getParent()) instanceof BookNode
                ? NodeIDs.BOOK_FOLDER : NodeIDs.LIBRARY_FOLDER;
        return AddableChildrenConfig.of(NodeIDs.SECTION,
                NodeIDs.BLOCK, com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE, folderID);
    }


    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
    	// The fresh node gets the constructor defaults, which configureNode then overwrites with
    	// the source's values.
    	return new ChapterTopicNode();
    }


    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {
        Transaction transaction = Transaction.current();
        super.configureNode(copyContext, node);
        ChapterTopicNode result = (ChapterTopicNode) node;
        // Each of the three settings is copied from this node into the copy within the same
        // transaction. The depth is copied even when null.
        result.setTrackedField(Boolean.valueOf(((Boolean) getTrackedField(createChapterTOCsIndex, transaction)).booleanValue()),
                createChapterTOCsIndex, transaction);
        result.setTrackedField((LevelCountType) getTrackedField(levelCountTypeIndex, transaction), levelCountTypeIndex, transaction);
        result.setTrackedField((Integer) getTrackedField(depthForTOCsIndex, transaction), depthForTOCsIndex, transaction);
    }

    private void applyDepthForTOCs(String depth) {
        Transaction transaction = Transaction.current();
        if (StringUtil.isEmpty(depth)) {
            setTrackedField(null, depthForTOCsIndex, transaction);
            return;
        }
        try {
            setTrackedField(Integer.valueOf(depth), depthForTOCsIndex, transaction);
        } catch (NumberFormatException e) {
            // a value that is no number leaves the depth unchanged
        }
    }

    @Override
    protected void fillXMLElement2(LNElement element) {
        Transaction transaction = Transaction.current();
        super.fillXMLElement2(element);
        // These attribute names must match those read in readFromXML.
        element.setAttribute("createChapterTOCs", XMLUtil.toString(((Boolean) getTrackedField(createChapterTOCsIndex, transaction)).booleanValue()));
        element.setAttribute("levelCountType", ((LevelCountType) getTrackedField(levelCountTypeIndex, transaction)).name());
        Integer depth = (Integer) getTrackedField(depthForTOCsIndex, transaction);
        // With no depth the attribute is left out, so reading the XML back leaves the depth null.
        if (depth != null) {
            element.setAttribute("depthForTOCs", XMLUtil.toString(depth.intValue()));
        }
    }

    private void readFromXML(LNElement element) {
        Transaction transaction = Transaction.current();
        // A missing attribute yields false.
        setTrackedField(Boolean.valueOf(XMLUtil.getBoolean(element, "createChapterTOCs", false)), createChapterTOCsIndex, transaction);
        if (XMLUtil.containsAttribute(element, "levelCountType")) {
            // LevelCountType.valueOf throws IllegalArgumentException for a name that is not an
            // enum constant.
            setTrackedField(LevelCountType.valueOf(XMLUtil.getString(element, "levelCountType")), levelCountTypeIndex, transaction);
        }
        if (XMLUtil.containsAttribute(element, "depthForTOCs")) {
            // Without the attribute the depth keeps its current value, which is null on a new
            // node.
            setTrackedField(Integer.valueOf(XMLUtil.getInteger(element, "depthForTOCs")), depthForTOCsIndex, transaction);
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes 0 to 18 belong to the superclass. This class owns 19, 20 and 21. The 19 must
        // equal the superclass field count, or the two index ranges overlap.
        if (index < 19) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 19) {
            case 0:
                return createChapterTOCs;
            case 1:
                return levelCountType;
            case 2:
                return depthForTOCs;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 19) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 19) {
            case 0:
                createChapterTOCs = (Boolean) value;
                return;
            case 1:
                levelCountType = (LevelCountType) value;
                return;
            case 2:
                depthForTOCs = (Integer) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 19 superclass fields plus 3 own fields.
        return 22;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 19) {
            return super._ln_getFieldName(index);
        }
        switch (index - 19) {
            case 0:
                return "createChapterTOCs";
            case 1:
                return "levelCountType";
            case 2:
                return "depthForTOCs";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the three own fields is swapped.
        if (index < 19) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 19) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // reads an own field through the change manager of the transaction
    private Object getTrackedField(int index, Transaction transaction) {
        // The own index is shifted by 19. For example, depthForTOCsIndex 2 reads absolute field
        // 21.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 19, transaction);
    }

    // writes an own field through the change manager of the transaction
    private void setTrackedField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 19, value, transaction);
    }

    private Object getSwappedField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Unlike the two constructors above, this one and the next set no defaults and read no XML
     * attributes.
     */
    public ChapterTopicNode(LogConstructorElement element) {
        super(element);
    }

    public ChapterTopicNode(InstanceConstructorElement element) {
        super(element);
    }
}
