/*
 * Maintains the root folder of consolidation circles. It gathers every ConsolidationCircle from
 * nested subfolders and passes account, position and transaction-category changes on to those
 * circles and their configs. It also checks circle nesting and membership, builds the client panel
 * and tree node, and imports or exports the circle tree as XML. Two persistent fields sit in slots
 * 9 and 10 after the nine inherited ones: the imported version ID and the latest posting creation
 * time. Both are read and written through the current transaction's change manager. importXML
 * stores the version before it creates children, then runs the deferred finalizers, then checks
 * the structure.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.SummaPermissions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegalConsolidationManager
        extends LegalConsolidationFolder
        implements Searchable, MediaDocumentProvider, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

    /**
     * Holding MODIFY_LEGAL_CONSOLIDATION is what getWriteAccessPermissions asks for before this
     * folder may be changed.
     */
    private static Set<Permission> modifyPermissions = Set.of(
            SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION
    );

    /**
     * Transaction context flag that allows updating the latest posting creation time
     * without the regular write permission check.
     */
    private static String statisticsUpdateContextKey = "LegalConsolidationStatisticsUpdate";

    /**
     * Written as the file's version ID on export; on a later import it is parsed as a number by
     * isImportedVersionIDLowerOrEqual, so it must stay a decimal string.
     */
    private static String exportVersion = "1.1";
    /**
     * Version ID string of the last imported file, kept in field slot 9; read it through
     * readTransactionField(importedVersionIndex, ...) rather than directly.
     */
    private String importedVersionID;

    /**
     * Creation time of the latest posting, in epoch milliseconds.
     */
    private Long postingLatestCreateEpochMillis;

    /**
     * Every finalizer registered during an import shares this name, so importXML can run them all
     * in one batch after the children exist.
     */
    private static String finalizerName = "LegacyLegalConsolidationXMLFinalizer";

    /**
     * Returns the finalizer already registered under the shared name, or makes a new one. This
     * lets several import steps add to one batch instead of starting separate ones.
     */
    public static XMLImportFinalizer getOrCreateFinalizer() {
        if (XMLImportFinalizer.existsFinalizer(finalizerName)) {
            return XMLImportFinalizer.current(finalizerName);

        } else {
            return new XMLImportFinalizer(finalizerName);
        }
    }

    /**
     * Creates the BookingDataDetail for a LegalConsolidationConfig/Posting during XML import, initialized
     * from the extended child element if present, otherwise from the legacy format.
     *
     * @param extendedBookingDataDetailXml the node holding the booking data detail
     * @param entityID name of the child element holding the extended booking data detail
     * @param profitCenterID the legacy profitCenterID of the EBDD
     * @param masterSaldoSwitchSaldoType the legacy master saldo switch
     * @return the new instance of BookingDataDetail
     */
    public static ExtendedBookingDataDetail createAccountLegalEntityPartnerFromXMLExtended(LNElement extendedBookingDataDetailXml,
                                                                                           String entityID,
                                                                                           String profitCenterID,
                                                                                           BookingDataDetail.MasterSaldoSwitchLegacy masterSaldoSwitchSaldoType) {
        // When the extended child is missing, the legacy path gets the whole node plus the
        // profitCenterID string; masterSaldoSwitchSaldoType is used only on the extended path.
        LNElement entity = extendedBookingDataDetailXml.getChild(entityID);

        if (entity != null) {
            return new ExtendedBookingDataDetail(entity, masterSaldoSwitchSaldoType);

        } else {
            // fall back to the legacy format
            return ExtendedBookingDataDetail.createLegacy(extendedBookingDataDetailXml, profitCenterID);
        }
    }

    /**
     * Creates the BookingDataDetail for a LegalConsolidationConfig/Posting during XML import, initialized
     * from the extended child element if present, otherwise from the legacy child element.
     *
     * @param extendedBookingDataXml the node holding the booking data detail
     * @param entityID name of the child element holding the extended booking data detail
     * @param profitCenterID name of the child element holding the legacy data
     * @param linkedLedgerPosition the legacy value passed on together with the legacy child element
     * @param masterSaldoSwitchSaldoType the legacy master saldo switch
     * @return the new instance of BookingDataDetail
     */
    public static ExtendedBookingDataDetail createAccountLegalEntityPartnerFromXMLExtended(LNElement extendedBookingDataXml,
                                                                                           String entityID,
                                                                                           String profitCenterID,
                                                                                           String linkedLedgerPosition,
                                                                                           BookingDataDetail.MasterSaldoSwitchLegacy masterSaldoSwitchSaldoType) {

        // Unlike the other overload, the legacy path here gets only the child named by
        // profitCenterID, together with linkedLedgerPosition.
        LNElement entity = extendedBookingDataXml.getChild(entityID);

        if (entity != null) {
            return new ExtendedBookingDataDetail(entity, masterSaldoSwitchSaldoType);

        } else {
            // fall back to the legacy format
            return ExtendedBookingDataDetail.createLegacy(extendedBookingDataXml.getChild(profitCenterID), linkedLedgerPosition);
        }
    }

    /**
     * The folder name is fixed; the OID identifies this instance in the object store.
     */
    public LegalConsolidationManager(long legalConsolidationManagerOID) {
        super(legalConsolidationManagerOID, Name.valueOf("LegalConsolidationManager"));
    }

    /**
     * @return data required by the relevant client panel
     */
    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // The keys are the fields the client panel reads; general folder properties are reported
        // as not editable, and the children report is built from the current children at call
        // time.
        Map<String, Object> data = new HashMap<>();

        data.put("key_type", UIText.DE("Ordner"));
        data.put("name", UIName.DE("Konsolidierungskreise").translateToName());
        data.put("symbol", Symbol.FOLDER_BLUE_16);
        data.put("rowFormatID", Resources.FORMAT_FOLDER_1_BLUE);
        data.put("oid", this.getObjectID());
        data.put("descriptionMediaDocument", getMediaDocument());
        data.put("isFolderGeneralPropertiesEditable", false);
        data.put("attributableDimensionType", "");
        data.put("folderChildrenReport", AbstractFolder.createFolderElementsReport(getChildren().iterator()));
        data.put("folderElementHelpID", HelpID.create("ConsolidationCircleSection"));

        return data;
    }

    /**
     * For entering data from the client to this business object
     * @param data changed fields in the client panel
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        // Only the description is taken from the panel; the value under this key must be a
        // MediaDocument or the cast fails.
        setDescription((MediaDocument) data.get("descriptionMediaDocument"));
    }

    /**
     * Create tree data node for this client object.
     * @param rootSymbol the specified symbol for the root entity of the navigator
     * @param panelMenuID ID of the menu item that triggered the navigation
     * @return new tree data node, which represents this client node on the client-side
     */
    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol rootSymbol, int panelMenuID) {
        // The node uses the root-folder symbol, while the panel uses the blue folder symbol; child
        // sorting follows the stored sortAlphabetically flag.
        FolderTreeDataNode node = new FolderTreeDataNode(getObjectID(), (NameData) UIName.DE("Konsolidierungskreise"), getClass().getName(), false, IdentifiableUtil.getURIPath(this));
        node.setSymbol(Symbol.FOLDER_ROOT_16);
        node.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
        node.setSortChildren(isSortAlphabetically());
        node.setShowChangeEventProtocolEnabled();

        return node;
    }

    /**
     * this searchable is for "child searchables" only
     */
    public Identifiable search(SearchContext context) {
        // The search goes through a SearchElementStructureManager built on this folder, so hits
        // come from the child elements only.
        return (Identifiable) SearchUtil.search(context, new SearchElementStructureManager(this));
    }

    /**
     * this searchable is for "child searchables" only
     */
    public boolean match(@NotNull SearchContext context) {
        // Always false, so the manager itself is never reported as a search hit.
        return false;
    }

    public List<ConsolidationCircle> getConsolidationCircles() {
        // Callers get a read-only list, so they cannot add or remove circles through it; circles
        // from nested subfolders are included.
        return CollectionUtil.unmodifiableList(getAllCircles());
    }

    public ConsolidationCircle getConsolidationCircle(ConsolidationAccountingArea consolidationAccountingArea) {
        // A linear scan that returns the first circle whose accounting area equals the argument,
        // or null when none matches.
        for (ConsolidationCircle cc : getConsolidationCircles()) {
            if (Util.equals(cc.getConsolidationConsolidationAccountingArea(), consolidationAccountingArea)) {
                return cc;
            }
        }

        return null;
    }

    public void checkConsolidationCircleStructure() throws IllegalUserActionException {
        // Each circle is checked as a root of its own subtree, with fresh sets, so the rules apply
        // per subtree and not across the whole folder.
        for (ConsolidationCircle parentCircle : getAllCircles()) {
            Set<ConsolidationCircle> circleSet = new HashSet<>();
            Set<FinancialConsolidatable> eoSet = new HashSet<>();
            Iterator<ConsolidationCircle> it = parentCircle.getSubCircleTreeIterator();

            while (it.hasNext()) {
                ConsolidationCircle currentCircle = it.next();

                // A circle met twice in one subtree walk counts as circular nesting.
                if (!circleSet.add(currentCircle)) {
                    throw new IllegalUserActionException((Data) UIText.DE("Die Konsolidierungskreise dürfen nicht zirkulär verschachtelt werden!"));
                }

                for (ConsolidationCircleMember cm : currentCircle.getConsolidationCircleMemberList()) {
                    FinancialConsolidatable consolidatable = cm.getFinancialConsolidatable();

                    // The same consolidatable may appear in two unrelated circles, but only once
                    // within one circle and all its sub-circles; the error names the top circle of
                    // the walk.
                    if (!eoSet.add(consolidatable)) {
                        throw new IllegalUserActionException(
                                UIText.textDE("Das Organisationselement '%1' darf innerhalb des Konsolidierungskreises '%2' und seiner untergeordneten Konsolidierungskreise nur einmal zugeordnet werden!")
                                        .param("%1", (Data) consolidatable.getName())
                                        .param("%2", (Data) parentCircle.getName())
                                        .build());
                    }
                }
            }
        }
    }

    /**
     * @return the creation time of the latest recorded posting, or null if none was recorded
     */
    @Nullable
    public Instant getLatestPostingCreatedInstant() {
        // Reads slot 10 through the transaction, so the value seen is the one of the current
        // transaction. For example, a stored 1700000000000 becomes the instant 1700000000 seconds
        // after the epoch.
        Transaction txn = Transaction.current();

        if (readTransactionField(postingLatestIndex, txn) == null) {
            return null;
        }

        return Instant.ofEpochMilli((Long) readTransactionField(postingLatestIndex, txn));
    }

    /**
     * Records the creation time of a posting if it is later than the one stored so far.
     *
     * @param postingCreateInstant the creation instant of the posting
     */
    public void postingCreated(@NotNull Instant postingCreateInstant) {
        Transaction txn = Transaction.current();

        // The context flag lets contextAllowsWriteAccess pass, so a posting can update this
        // statistic without the modify permission.
        Transaction contextTxn = Transaction.current();
        try {
            contextTxn.setContext(contextTxn, statisticsUpdateContextKey, true);

            // The value is kept only if it is strictly later than the stored one. With 1000
            // stored, 900 or 1000 return early, while 1500 is written; when nothing is stored yet,
            // the first value is always written.
            if (readTransactionField(postingLatestIndex, txn) != null
                    && (postingCreateInstant.toEpochMilli() <= (Long) readTransactionField(postingLatestIndex, txn))) {
                return;
            }

            writeTransactionField(postingCreateInstant.toEpochMilli(), postingLatestIndex, txn);

        } finally {
            // This runs in finally, so the flag is removed on the early return and on exceptions
            // too; a flag left behind would keep write access open for the rest of the
            // transaction.
            contextTxn.removeContext(contextTxn, statisticsUpdateContextKey);
        }
    }

    @Override
    public boolean contextAllowsWriteAccess() {
        Transaction txn = Transaction.current();
        // The context flag defaults to false, so outside postingCreated only the inherited check
        // decides.
        return super.contextAllowsWriteAccess()
                || (boolean) txn.getContext(txn, statisticsUpdateContextKey, false);
    }

    public boolean isImportedVersionIDLowerOrEqual(double expectedVersion) {
        Transaction txn = Transaction.current();
        // The stored version string is parsed as a double, so "1.1" compared with 1.1 gives true
        // and compared with 1.0 gives false.
        Double importedVersion = Double.valueOf((String) readTransactionField(importedVersionIndex, txn));

        return importedVersion <= expectedVersion;
    }

    @NotNull
    public NameData getWorkspaceName() {
        return (NameData) UIName.DE("Konsolidierungskreise");
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return LegalConsolidationManager.modifyPermissions;
    }

    @Override
    protected AbstractFolder createFolderCopy() {
        // The manager is the root of the consolidation folders, so it refuses to make a copy of
        // itself.
        throw new UnsupportedOperationException("Copy not allowed for root folder!");
    }

    @Override
    protected HelpID getFolderElementHelpID() {
        return HelpID.create("ConsolidationCircleSection");
    }

    @Override
    public Name getName() {
        return UIName.DE("Konsolidierungskreise").translateToName();
    }

    /**
     * The manager adds no reasons of its own that would block deletion.
     */
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {}


    /**
     * Passes a transaction category change on to all consolidation circles and their configs.
     */
    public void transactionCategoryChange(Set<Account> filter, TransactionCategory changedTransactionCategory) {
        // One helper is shared by every circle and config, and it is not reset between calls,
        // unlike the placement helpers further down.
        TransactionTypeChangeHelper helper = new TransactionTypeChangeHelper(filter, changedTransactionCategory);

        for (ConsolidationCircle circle : getConsolidationCircles()) {
            circle.transactionCategoryChange(helper);

            for (LegalConsolidationConfig config : circle.getConsolidationConfigs()) {
                config.transactionCategoryChange(helper);
            }
        }
    }

    /**
     * Validates the consolidation configs for every ledger position in the subtree of the given position
     * after its placement changed.
     */
    public void positionPlacementChanged(LedgerPosition userPosition) {
        // Returns while the model is not yet initialized, so no validation runs during start-up
        // loading.
        if (!ModelRoot.isModelInitialized()) {
            return;
        }

        // A tree rooted at the moved position, so the whole subtree is visited and not just the
        // position itself.
        Tree<Position> t = new Tree<Position>() {
            @Override
            public Position getRoot() {
                return userPosition;
            }

            @Override
            public Iterator<? extends Position> getChildren(Position node) {
                return node.getChildren().iterator();
            }
        };

        // Any position that is not a LedgerPosition maps to null, so only ledger positions reach
        // validatePositionPlacement.
        Iterator<LedgerPosition> it = new IteratorUtil.TypeFilterIterator<LedgerPosition, Position>(IteratorUtil.getTreeIterator(t)) {
            @Override
            public LedgerPosition filter(Position inputElement) {
                if (inputElement instanceof LedgerPosition) {
                    return (LedgerPosition) inputElement;

                } else {
                    return null;
                }
            }
        };

        while (it.hasNext()) {
            validatePositionPlacement(it.next());
        }
    }

    /**
     * Finds only direct parents: circles whose own sub-circle list holds the given circle.
     * Ancestors further up are not returned.
     */
    List<ConsolidationCircle> getContainingCircles(ConsolidationCircle circle) {
        List<ConsolidationCircle> result = new ArrayList<>();

        for (ConsolidationCircle otherCircle : getAllCircles()) {
            if (otherCircle.getSubCircles().contains(circle)) {
                result.add(otherCircle);
            }
        }

        return result;
    }

    /**
     * Lets every consolidation config of every circle validate the placement of the passed position.
     */
    private void validatePositionPlacement(LedgerPosition position) {
        // Here only configs validate the position, not the circles themselves. The helper is reset
        // after each config so that state from one config does not carry into the next.
        ValidateConsolidationPositionPlacementHelper helper = new ValidateConsolidationPositionPlacementHelper(position);

        Iterator<ConsolidationCircle> circleIterator = getAllCircles().iterator();
        while (circleIterator.hasNext()) {
            ConsolidationCircle circle = circleIterator.next();

            for (LegalConsolidationConfig config : circle.getConsolidationConfigs()) {
                config.positionPlacementChanged(helper);
                helper.reset();
            }
        }
    }

    /**
     * Lets every consolidation circle and its configs validate the placement of the passed account.
     */
    public void accountPlacementChanged(Account userAccount) {
        if (!ModelRoot.isModelInitialized()) {
            return;
        }

        // Each circle sees the helper first, then each of its configs; resetting after every call
        // keeps each check independent.
        ValidateConsolidationAccountPlacementHelper helper = new ValidateConsolidationAccountPlacementHelper(userAccount);

        for (ConsolidationCircle circle : getAllCircles()) {
            circle.accountTypeChanged(helper);
            helper.reset();

            for (LegalConsolidationConfig config : circle.getConsolidationConfigs()) {
                config.accountPlacementChanged(helper);
                helper.reset();
            }
        }
    }

    private List<ConsolidationCircle> getAllCircles() {
        return collectCirclesIn(this);
    }

    /**
     * A depth-first collection that keeps the children's order. Any child that is not a circle is
     * cast to LegalConsolidationFolder, so folders may hold only circles and subfolders; anything
     * else throws ClassCastException.
     */
    private List<ConsolidationCircle> collectCirclesIn(LegalConsolidationFolder folder) {
        List<ConsolidationCircle> circles = new ArrayList<>();

        for (FolderElement element : (List<FolderElement>) (List) folder.getChildren()) {
            if (element instanceof ConsolidationCircle) {
                circles.add((ConsolidationCircle) element);

            } else {
                circles.addAll(collectCirclesIn((LegalConsolidationFolder) element));
            }
        }

        return circles;
    }

    public void importXML(XMLFileReader reader) {
        Transaction txn = Transaction.current();
        // The version is stored before any child is created, so child import code can already
        // consult isImportedVersionIDLowerOrEqual.
        writeTransactionField(reader.getVersionID(), importedVersionIndex, txn);

        LNElement root = reader.getRootLNElement();
        LNElement manager = root.getChild("ConsolidationCircles");
        if (manager != null) {
            // Children under both element names are created, "ChildElement" entries first, and
            // each is attached to this folder.
            List<LNElement> children = new ArrayList<>(manager.getChildren("ChildElement"));
            children.addAll(manager.getChildren("ConsolidationCircle"));

            for (LNElement childelement : children) {
                createChildByXMLElement(childelement).setParent(this);
            }

            if (manager.getChild("DescriptionMediaDocument") != null) {
                PersistentMediaDocument pd = PersistentMediaDocument.fromXMLElement(
                        manager, "DescriptionMediaDocument", null, getObjectID()
                );

                if (pd != null) {
                    setDescription(pd.createMediaDocument());
                }
            }

            if (manager.getAttribute("sortAlphabetically") != null) {
                setSortAlphabetically(XMLUtil.getBoolean(manager, "sortAlphabetically", true));
            }

            // Both attributes set the same flag; when both are present, sortChildren is read last
            // and wins.
            if (manager.getAttribute("sortChildren") != null) {
                setSortAlphabetically(XMLUtil.getBoolean(manager, "sortChildren", true));
            }

            // This check sits inside the manager branch and runs after DescriptionMediaDocument,
            // so a root-level description replaces the one set above.
            if (root.getChild("description") != null) {
                PersistentMediaDocument pd = PersistentMediaDocument.fromXMLElement(
                        root, "description", null, getObjectID()
                );

                if (pd != null) {
                    setDescription(pd.createMediaDocument());
                }
            }
        }

        // Deferred links, such as sub-circles and accounting areas, are resolved only here, after
        // every child exists; the structure check then sees the linked tree.
        if (XMLImportFinalizer.existsFinalizer(finalizerName)) {
            XMLImportFinalizer.current(finalizerName).executeAllFinalizer();
        }

        checkConsolidationCircleStructure();
    }

    public void exportXML(XMLFileWriter writer) {
        writer.setVersionID(exportVersion);

        // The whole subtree is written under "ConsolidationCircles", the element importXML looks
        // for.
        LNElement manager = getLNXMLElement("ConsolidationCircles");
        LNElement root = writer.getLNRootElement();
        root.addChild(manager);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 8 belong to the superclass; 9 is importedVersionID and 10 is
        // postingLatestCreateEpochMillis.
        if (index < 9) {
            return super._ln_getFieldValue(index);
        }

        switch (index - 9) {
            case 0:
                return importedVersionID;
            case 1:
                return postingLatestCreateEpochMillis;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 9) {
            super._ln_setFieldValue(index, value);
            return;
        }

        switch (index - 9) {
            case 0:
                importedVersionID = (String) value;
                break;
            case 1:
                postingLatestCreateEpochMillis = (Long) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 9 inherited slots plus 2 own ones; this count, the switch cases and the index constants
        // must change together.
        return 11;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 9) {
            return super._ln_getFieldName(index);
        }

        switch (index - 9) {
            case 0:
                return "importedVersionID";
            case 1:
                return "postingLatestCreateEpochMillis";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither own field is kept in swap data; both are stored directly.
        if (index < 9) {
            return super._ln_isSwappedField(index);
        }

        switch (index - 9) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private static int importedVersionIndex = 0;
    private Object readTransactionField(int field, Transaction txn) {
        // Adds 9 so that the index constants 0 and 1 map to slots 9 and 10; the change manager
        // returns the value as seen by the given transaction.
        return _ln_getChangeManager(txn).getFieldValue(this, field + 9, txn);
    }

    private void writeTransactionField(Object value, int field, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, field + 9, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    private static int postingLatestIndex = 1;
    private static int unusedFieldIndex = 2;

    /**
     * Rebuilds the manager from a log entry.
     */
    public LegalConsolidationManager(LogConstructorElement element) {
        super(element);
    }

    /**
     * Rebuilds the manager from a snapshot instance entry.
     */
    public LegalConsolidationManager(InstanceConstructorElement element) {
        super(element);
    }
}
