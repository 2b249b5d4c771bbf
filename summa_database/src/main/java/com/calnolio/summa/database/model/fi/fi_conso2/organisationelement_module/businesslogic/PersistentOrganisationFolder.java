/*
 * Implements the folder node of the organisation element tree; the tree's root is also an
 * instance, recognised only by a fixed object ID. The root is treated specially in several places:
 * a fixed display name, a fixed domain ID when loaded from XML, attributes that cannot be updated,
 * a booking valuation level of its own and a reason that blocks its deletion. Other folders take
 * their booking level from their parent and their name from the superclass. Children are managed
 * by a DefaultChildParentSupport, which also fills tree nodes and supplies the folder report for
 * the panel data. A folder never reports a single transaction currency or partner.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of OrganisationFolder.
 * The root element node is represented by this class as well.
 */
public class PersistentOrganisationFolder extends AbstractConsolidatableElement<OrganisationElement> implements OrganisationFolder
        , DefaultObjectGraphMember {

    private static int sequence = 0;

    public PersistentOrganisationFolder(LNElement from) {
        super(from);
        // Must run after super(from), which supplies the object ID that isRoot compares and the
        // child-parent support whose sort flag is reset.
        initDomainAndSort(from);
        if (isRoot()) {
            // Name is structural
            forceName(getNameData());
        }
        handleDomainID();
    }

    PersistentOrganisationFolder(NameData globalName, boolean isRoot) {
        // Folders created from a name or from an ID get the folder symbol and the standard folder
        // row format; the copy and XML constructors keep whatever the source supplies.
        super(globalName, isRoot);
        setSymbol(Symbol.FOLDER_16);
        setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD);
        handleDomainID();
    }

    PersistentOrganisationFolder(long objectID, int domainID) {
        // Delegates with the NIL name, so handleDomainID runs twice: once inside the
        // three-argument constructor and again here.
        this(objectID, domainID, NameAndAttributes.NIL);
        handleDomainID();
    }

    PersistentOrganisationFolder(long objectID, int domainID, NameData globalName) {
        super(objectID, domainID, globalName);
        setSymbol(Symbol.FOLDER_16);
        setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD);
        handleDomainID();
    }

    private PersistentOrganisationFolder(PersistentOrganisationFolder copyFrom) {
        super(copyFrom);
        handleDomainID();
    }


    // ------------- ConsolidatableElement- Interface ---------------------

    @Override
    public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
        return Optional.empty();
    }

    @Override
    public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
        return Optional.empty();
    }

    @Override
    public boolean isAttributableUpdatable() {
        // Only the root refuses attribute updates; getPanelData passes the negation on, so
        // isFolderWithDisableAttributes is true only for the root.
        return !isRoot();
    }

    /**
     * A folder books like the element it lies in; a root folder books individual statements and
     * consolidation bookings.
     */
    @NotNull
    @Override
    public BookingValuationLevelType getBookingValuationLevelType() {
        // A folder under a parent with level X returns X; nested folders ask upward until some
        // element answers for itself, and a folder without a parent answers with the combined
        // statement-and-booking level.
        OrganisationElement parent = getChildParentSupport().getParent();
        return parent != null ? parent.getBookingValuationLevelType() : BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
    }

    public final short getChangeEventCategoryID() {
        return 81;
    }

    @Override
    public ConsolidatableElementMetaData getMetaData() {
        return OrganisationElementMetaData.ORGANISATION_FOLDER;
    }

    @Override
    @NotNull
    public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
        return new DefaultChildParentSupport<>(holder);
    }

    @Override
    @NotNull
    public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeSet) {
        // Same order as the reference class: attach the copy to copyParent, then clone children
        // into it through the child-parent support, recording both in one changeSet.
        PersistentOrganisationFolder copy = new PersistentOrganisationFolder(this);

        copy.getChildParentSupport().setParent(copyParent, changeSet);
        this.getChildParentSupport().cloneChildren(copy, changeSet);

        return copy;
    }

    public Set<UsageOwner> getUsedObjects() {
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        // The two entries are put into the map the superclass returns, so that map must accept
        // additions.
        Map<String, Object> panelData = super.getPanelData();

        panelData.put("consolidatableReport", getChildParentSupport().createFolderElementReport());
        panelData.put("isFolderWithDisableAttributes", !isAttributableUpdatable());

        return panelData;
    }

    @Override
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // The root ignores its stored name and always answers with the fixed German label, which
        // getNameAsString and createTreeDataNode then show as well.
        if (isRoot()) {
            return UIName.DE("Organisationselemente");
        } else {
            return super.getNameData();
        }
    }

    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
        // The node is built from getNameData, so the root appears with its fixed label;
        // child-parent data is filled in before the caller's symbol and row format are applied.
        OrganisationElementTreeDataNode treeDataNode = new OrganisationElementTreeDataNode(getObjectID()
                , getNameData(), this.getClass().getName(), -1L, IdentifiableUtil.getURIPath(this));
        getChildParentSupport().fillTreeDataNode(treeDataNode);
        treeDataNode.setSymbol(symbol);
        treeDataNode.setRowFormatID(rowFormatID);
        treeDataNode.setShowChangeEventProtocolEnabled();

        return treeDataNode;
    }

    @Override
    public boolean isRoot() {
        // Root status depends on this object ID alone; a folder with any other ID is not root even
        // when it has no parent.
        return getObjectID() == 1453L;
    }

    @Override
    @NotNull
    public NameData getType() {
        return super.getType();
    }

    // ------------ Additional Interface

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasonBlocks) {
        // This test looks for a missing parent rather than calling isRoot, so every parent-less
        // folder gets the root message, filled with its model-locale name for %1, and skips the
        // superclass checks.
        if (getChildParentSupport().getParent() == null) {
            reasonBlocks.add(new ParagraphBlock(new TextContent(UIText
                    .textDE("Das Element '%1' kann nicht gelöscht werden, weil es ein Wurzelelement darstellt!")
                    .param("%1", getModelLocaleName())
                    .build())));
        } else {
            super.fillWithKillRejectingReasons(reasonBlocks);
        }
    }

    @Override
    protected WorkspaceDelegate<OrganisationElement> getAreaWorkspaceDelegate() {
        return OrganisationElementWorkspaceDelegate.ORGANISATION_ELEMENT_WORKSPACE_DELEGATE;
    }

    private void initDomainAndSort(LNElement from) {
        // When loaded from XML the root's domain ID is forced to 1, overriding any stored value.
        if (isRoot()) {
            // domainID is structural
            setDomainID(1);
        }

        // A stored alphabetical-sort flag is reset to false on load, so children keep their stored
        // order.
        if (getChildParentSupport().isSortAlphabetically()) {
            // Sort behaviour is hardwired to NOT sorting alphabetically
            getChildParentSupport().setSortAlphabetically(false);
        }

    }

    public PersistentOrganisationFolder(LogConstructorElement element) {
        super(element);
    }

    public PersistentOrganisationFolder(InstanceConstructorElement element) {
        super(element);
    }


}
