/*
 * Keeps the root node of a help topic tree, which stores two values of its own: a show type byte
 * and an i18n flag. Both values are read and written only through getField and setField, which
 * hand them to the transaction's change manager at slots 16 and 17, after the base node's slots.
 * The show type drives the default symbol, the tip-of-the-day check and the XML attributes, so
 * each place that changes it calls applyDefaultAppearance again. buildRootImpl turns the node and
 * its children into a HelpTopicRootImpl, and configureNode copies both values onto the copy that
 * newInstance creates.
 */
package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.HelpShowType;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.lisa.doc.editor.actions.RemoveToDosBrowser;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpTopicRootImpl;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Each read and write goes through the change manager of the current Transaction, so callers need
 * an active transaction.
 */
public class HelpTopicRootNode extends HelpTopicNode implements DefaultObjectGraphMember {
    /**
     * The client-side panel section classes for this node, handed out by
     * getDPSectionJavaClassNames.
     */
    private static String[] dpSectionClassNames3 = {"com.calnolio.adam.client.sections.help.HelpTopicRootNodeDPSection"};

    private byte helpShowType;
    private boolean isI18NEnabled;

    public HelpTopicRootNode() {
        super();
        // The show type is stored before applyDefaultAppearance runs because getDefaultSymbol
        // reads it.
        setField(HelpShowType.SHOW_IN_HELP_MENU, HELP_SHOW_TYPE, Transaction.current());
        applyDefaultAppearance();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.HELP_TOPIC_ROOT;
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> dataMap = super.getPanelData();
        // The raw show type byte is turned into a HelpShowType object for the panel, and
        // setPanelData expects that same object back under the same key.
        dataMap.put("helpShowType", HelpShowType.get((Byte) getField(HELP_SHOW_TYPE, txn)));
        dataMap.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.HELP_TOPIC_ROOT).getTypeName());
        dataMap.put("oid", getObjectID());
        dataMap.put("isI18NEnabled", ((Boolean) getField(IS_I18N_ENABLED, txn)).booleanValue());
        return dataMap;
    }

    @Override
    public void setPanelData(Map<String, Object> valuesMap) {
        Transaction txn = Transaction.current();
        super.setPanelData(valuesMap);

        byte helpShowType = ((HelpShowType) valuesMap.get("helpShowType")).getType();
        // The appearance is applied again only when the show type really changes, because the
        // default symbol depends on it. Saving the same type leaves the row's look alone.
        if (helpShowType != ((Byte) getField(HELP_SHOW_TYPE, txn)).byteValue()) {
            setField(helpShowType, HELP_SHOW_TYPE, txn);
            applyDefaultAppearance();
        }

        setField(((Boolean) valuesMap.get("isI18NEnabled")).booleanValue(), IS_I18N_ENABLED, txn);
    }

    @Override
    public boolean isTipOfTheDay() {
        Transaction txn = Transaction.current();
        return ((Byte) getField(HELP_SHOW_TYPE, txn)).byteValue() == 3;
    }

    public boolean isI18NEnabled() {
        Transaction txn = Transaction.current();
        return (Boolean) getField(IS_I18N_ENABLED, txn);
    }

    public void setI18NEnabled(boolean i18NEnabled) {
        Transaction txn = Transaction.current();
        setField(i18NEnabled, IS_I18N_ENABLED, txn);
    }

    @Override
    public boolean isSecondaryLanguageEnabled() {
        Transaction txn = Transaction.current();
        return (Boolean) getField(IS_I18N_ENABLED, txn);
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        if (isGeneratedLicenceTopic() && this.equals(getProject().getThirdPartyLicencesTopicNode())) {
            var uiText = UIText.textDE("Dieser Hilfebereich wird für die Drittanbieterlizenzautomatik des Hilfeprojekts '%1' verwendet und kann nicht manuell gelöscht werden.");
            reasons.add(new ParagraphBlock(new TextContent(uiText.param("%1", (Data) getProject().getName()).build())));
            return;
        }

        super.fillWithKillRejectingReasons(reasons);
    }

    @Override
    protected void addToIndex() {
        // The node is added to the base index first and then to the class index for root nodes.
        // removeFromIndex undoes both steps in the same order.
        super.addToIndex();
        SummaIndexManager.current().getHelpTopicRootNodeClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getHelpTopicRootNodeClassIndex().remove(this);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Only help topics, text documents and files may be added as children of a root node.
        return AddableChildrenConfig.of(
                NodeIDs.HELP_TOPIC,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        );
    }

    @Override
    protected void configureNode(@NotNull CopyContext ctx, @NotNull Node copy) {
        Transaction txn = Transaction.current();
        super.configureNode(ctx, copy);
        HelpTopicRootNode helpTopicRoot = (HelpTopicRootNode) copy;
        // Both of this class's fields are copied here. The show type overwrites the 1 set by
        // the no-arg constructor in newInstance.
        helpTopicRoot.setField((Byte) getField(HELP_SHOW_TYPE, txn), HELP_SHOW_TYPE, txn);
        helpTopicRoot.setField((Boolean) getField(IS_I18N_ENABLED, txn), IS_I18N_ENABLED, txn);
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        return new HelpTopicRootNode();
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames3);
    }

    @Override
    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.ChapterHelpAdditionalUserActionListController";
    }

    @NotNull
    @Override
    protected Symbol getDefaultSymbol() {
        Transaction txn = Transaction.current();
        // Maps the stored show type to an icon. For example, type 4 gives LOCKED_16, and any value
        // outside 1 to 5 gives Symbol.NIL.
        switch ((Byte) getField(HELP_SHOW_TYPE, txn)) {
            case 1:
                return Symbol.HELP_16;
            case 2:
                return Symbol.USER_ADMINISTRATOR;
            case 3:
                return Symbol.IMAGE_TIP_16;
            case 4:
                return Symbol.LOCKED_16;
            case 5:
                return Symbol.PREVIEW_16;
            default:
                return Symbol.NIL;
        }
    }

    @Override
    protected int getDefaultRowFormat() {
        return Resources.FORMAT_FOLDER_4_STANDARD;
    }

    @Override
    boolean shouldRefreshAppearance() {
        return false;
    }

    /**
     * A node that is in progress is counted as not empty, and its document is not browsed.
     * Otherwise the document is browsed with the RemoveToDosBrowser before isEmpty is checked. The
     * same browser object, module converters and document cache are passed down to each child
     * through addTopicTree.
     */
    HelpTopicRootImpl buildRootImpl(List<String> moduleConverters, HelpFileCreator.DocumentCache documentCache) {
        Transaction txn = Transaction.current();
        boolean empty;
        RemoveToDosBrowser removeToDosBrowser = new RemoveToDosBrowser();
        if (!isInProgress()) {
            MediaDocument narrative = getMediaDocument();
            narrative.browse(removeToDosBrowser);
            empty = narrative.isEmpty();
        } else {
            empty = false;
        }
        HelpTopicRootImpl rootImpl = new HelpTopicRootImpl(
                (Byte) getField(HELP_SHOW_TYPE, txn),
                getObjectID(),
                getRowFormatID(),
                getDefaultSymbol().getIconID(),
                getHelpID(),
                getLastChangeDateTime(),
                empty,
                buildFileNameMap(moduleConverters, documentCache),
                isSortAlphabetically()
        );
        for (int i = 0; i < getChildCount(); i++) {
            addTopicTree(rootImpl, getChild(i), moduleConverters, documentCache, removeToDosBrowser);
        }
        return rootImpl;
    }

    /**
     * Reads back the two attributes that fillXMLElement2 writes. The i18n flag defaults to false
     * when it is missing, and the appearance is applied again because the show type may have
     * changed.
     */
    private void loadFromXML(LNElement xmlElement) {
        Transaction txn = Transaction.current();
        setField(XMLUtil.getByte(xmlElement, "helpShowType"), HELP_SHOW_TYPE, txn);
        setField(XMLUtil.getBoolean(xmlElement, "isI18NEnabled", false), IS_I18N_ENABLED, txn);
        applyDefaultAppearance();
    }

    @Override
    protected void fillXMLElement2(LNElement xmlElement) {
        Transaction txn = Transaction.current();
        super.fillXMLElement2(xmlElement);
        xmlElement.setAttribute("helpShowType", XMLUtil.toString(((Byte) getField(HELP_SHOW_TYPE, txn)).byteValue()));
        xmlElement.setAttribute("isI18NEnabled", XMLUtil.toString(((Boolean) getField(IS_I18N_ENABLED, txn)).booleanValue()));
    }

    // <editor-fold defaultstate="collapsed" desc="access =============== change manager handling ======================================================">
    static private int HELP_SHOW_TYPE = 0;
    static private int IS_I18N_ENABLED = 1;
    static private int SPARE = 2;

    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 16) return super._ln_getFieldValue(fieldIndex);
        switch (fieldIndex - 16) {
            case 0:
                return (Object) helpShowType;
            case 1:
                return (Object) isI18NEnabled;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        if (fieldIndex < 16) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }
        switch (fieldIndex - 16) {
            case 0:
                helpShowType = ((Byte) value).byteValue();
                return;
            case 1:
                isI18NEnabled = ((Boolean) value).booleanValue();
                return;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        // 16 inherited slots plus this class's two slots.
        return 18;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 16) return super._ln_getFieldName(fieldIndex);
        switch (fieldIndex - 16) {
            case 0:
                return "helpShowType";
            case 1:
                return "isI18NEnabled";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 16) return super._ln_isSwappedField(fieldIndex);
        switch (fieldIndex - 16) {
            case 0:
                return false;
            case 1:
                return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object getField(int index, Transaction txn) {
        // Reads through the change manager, so the value seen is the one for this transaction, not
        // the raw field.
        return (Object) _ln_getChangeManager(txn).getFieldValue(this, index + 16, txn);
    }

    private void setField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 16, value, txn);
    }

    private Object getSwapField(int index, Transaction txn) {
        // Unlike getField, this method offsets by the superclass's own field count, not by the
        // fixed 16.
        return (Object) txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public HelpTopicRootNode(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    public HelpTopicRootNode(LNElement xmlElement) {
        // The default show type is stored first, and loadFromXML then replaces it with the value
        // read from the XML.
        super(xmlElement);
        Transaction txn = Transaction.current();
        setField(HelpShowType.SHOW_IN_HELP_MENU, HELP_SHOW_TYPE, txn);
        loadFromXML(xmlElement);
    }

    public HelpTopicRootNode(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }
    // </editor-fold>
}
