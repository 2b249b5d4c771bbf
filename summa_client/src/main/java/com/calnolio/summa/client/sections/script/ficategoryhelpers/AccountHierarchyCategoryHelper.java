/*
 * Supplies the account-hierarchy category for dashboard FI data: it turns OIDs into account or
 * position tree nodes, lists the selectable values, validates a selected node and builds the
 * account selection field. The OIDs of the FI position models are gathered by
 * getFiPositionModelOIDs and kept as a set in the application cache under one class-wide CacheID.
 * toDisplayValue, validateFICategoryElements and the listener's register and deregister read that
 * cached set, while getDataList and doCreateSelectionComponent query the list again on each call.
 * The nested listener turns account and position-model changes into an FI data model change event.
 * On deregister it drops the cache entry, so the next read rebuilds the set.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.AccountValueExtractor;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.ValueExtractor;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountHierarchyValidator;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.application.Application;
import ln.application.cache.CacheID;
import ln.application.cache.CacheOwner;
import ln.application.cache.CollectionBasedCacheContent;
import ln.base_data.Data;
import ln.base_data.identifier.OID;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountHierarchyCategoryHelper extends AbstractSummaFICategoryHelper<OID> implements CacheOwner<CollectionBasedCacheContent<Set<Long>>> {
    /**
     * Static, so every instance of this helper reads and writes the same cache entry.
     */
    private static final CacheID cacheId = new CacheID(AccountHierarchyCategoryHelper.class);

    public AccountHierarchyCategoryHelper(final FICategoryHelperAbstractUtility abstractUtility) {
        // Each helper gets its own listener, but all of them share the cached position-model set.
        super(new AccountHierarchyListener(), abstractUtility);
    }

    @Override
    public Object toDisplayValue(@Nullable final FICategoryHelper categoryHelper, final OID oid) {
        // A NIL OID always shows as null. Any other OID is tried as an account first, and only if
        // the category includes Account. After that it is searched in the position models.
        if (oid.isNIL()) {
            return null;
        } else {
            // If the account lookup returns null, the code falls through to the position-model
            // search instead of returning.
            if (categoryHelper != null && categoryHelper.getFICategoryElements().contains(FICategoryElement.Account)) {
                AccountTreeDataNode accountTreeDataNode = AccountManager.getInstance().getAccount(oid.longValue());
                if (accountTreeDataNode != null) {
                    return accountTreeDataNode;
                }
            }

            // The cached set is a HashSet, so the order in which models are searched is not fixed.
            // The first model whose root yields a node wins.
            for (final Long fiPositionModelOID : getCachedPositionModelIDs()) {
                TreeDataNode positionTreeDataNode = StatisticsUtil.getPositionModel(fiPositionModelOID).getRoot().searchFirstRepresentant(oid.longValue());
                if (positionTreeDataNode != null) {
                    return positionTreeDataNode;
                }
            }

            // Null when the OID is neither a known account nor found in any cached position model.
            return null;
        }
    }

    @Override
    public List<Data> getDataList(final DataProvider dataProvider, final FICategoryHelper categoryHelper) {
        List<Data> dataList = new ArrayList<>();
        // Reads the position-model list fresh rather than from the cache. For two models with
        // Account included, the result is: model 1 rows, model 1 accounts, model 2 rows, model 2
        // accounts.
        for (final Long fiPositionModelOID : getFiPositionModelOIDs()) {
            dataList.addAll(createRowListForDataModelAndCategory(StatisticsUtil.getPositionModel(fiPositionModelOID),
                    new AccountHierarchyValidator(categoryHelper.getFICategoryElements())));
            if (categoryHelper.getFICategoryElements().contains(FICategoryElement.Account)) {
                for (final AccountTreeDataNode accountTreeDataNode : AccountManager.getInstance().getAccounts(fiPositionModelOID)) {
                    // Accounts are added as OIDs built from their object ID, not as tree nodes.
                    dataList.add(OID.valueOf(accountTreeDataNode.getObjectID()));
                }
            }
        }

        return dataList;
    }

    @Override
    public boolean validateFICategoryElements(final DataProvider dataProvider, final FICategoryHelper categoryHelper,
                                              final TreeDataNode selectedValue) {
        // A node is valid only if the validator accepts it and its position model is in the cached
        // set. An account from a model outside that set returns false even when the validator
        // accepts it.
        boolean isFiCategoryElementValid = new AccountHierarchyValidator(categoryHelper.getFICategoryElements()).isValid(selectedValue);

        Set<Long> fiPositionModelOIDs = getCachedPositionModelIDs();

        if (selectedValue instanceof AccountTreeDataNode) {
            return isFiCategoryElementValid && fiPositionModelOIDs.contains(((AccountTreeDataNode) selectedValue).getPositionModelOID());
        } else if (selectedValue instanceof PositionTreeDataNode) {
            return isFiCategoryElementValid && fiPositionModelOIDs.contains(((PositionTreeDataNode) selectedValue).getPositionModelOID());
        } else {
            // Any node that is neither an account nor a position node is rejected with an
            // exception, not with false.
            throw new IllegalArgumentException(
                    "snh: unknown selected dimension tree data node of type: " + selectedValue.getClass().getName());
        }
    }

    @Override
    protected SelectionField doCreateSelectionComponent(final UIContext uiContext, final DashboardDataKey dimensionId, final OID attributeElementOID,
                                                        final OID unattributedElementOID, final DataProvider dataProvider,
                                                        final FIDataModelAccess fiDataModelAccess, final FICategoryHelper categoryHelper, final boolean b) {
        // The field is created before the config check and is discarded when there are no position
        // models.
        AccountSelectionField accountSelectionField = new AccountSelectionField(uiContext);
        AccountSelectionFieldConfig fieldConfig = createFieldConfig(getFiPositionModelOIDs());
        // A null config means the position-model list was empty, and the caller then gets an empty
        // selection field.
        if (fieldConfig == null) {
            return createEmptySelectionField();
        } else {
            accountSelectionField.initSelectionField(null, fieldConfig, new AccountHierarchyValidator(categoryHelper.getFICategoryElements()));
            return accountSelectionField;
        }
    }

    @Override
    public ValueExtractor getValueExtractor(final FICategoryHelper categoryHelper) {
        // The validator is built from the category's elements and handed to the extractor together
        // with the shared utility.
        AccountHierarchyValidator nodeValidator = new AccountHierarchyValidator(categoryHelper.getFICategoryElements());
        return new AccountValueExtractor<>(nodeValidator, getAbstractUtility());
    }

    /**
     * Creates field config
     *
     * @param fiPositionModelOIDs the OIDs of the fi position models to which the selection is restricted
     *
     * @return null if there are no position models, the created config otherwise
     */
    private AccountSelectionFieldConfig createFieldConfig(final List<Long> fiPositionModelOIDs) {
        // An empty list gives null here, and doCreateSelectionComponent turns that into an empty
        // selection field.
        if (fiPositionModelOIDs.isEmpty()) {
            return null;
        } else {
            // The boxed OIDs are unboxed into a primitive array in list order, which
            // AccountSelectionFieldConfig.create takes.
            final long[] accountDimensionPositionModelOIDs = new long[fiPositionModelOIDs.size()];
            for (int i = 0; i < fiPositionModelOIDs.size(); i++) {
                accountDimensionPositionModelOIDs[i] = fiPositionModelOIDs.get(i);
            }

            AccountSelectionFieldConfig fieldConfig = AccountSelectionFieldConfig.create(accountDimensionPositionModelOIDs,
                    true, true, true);
            // The context menu is switched off after creation, overriding whatever the create call
            // set up.
            fieldConfig.setShowContextMenu(false);
            return fieldConfig;
        }
    }

    /**
     * @return a list of the OIDs of the position models that are valid for the current category helper
     */
    @NotNull
    private static List<Long> getFiPositionModelOIDs() {
        // With the FI basis license, the query is restricted to the four listed ledger and
        // financial position-model types. Without it, the type set passed on is null.
        boolean fiLicense = getSarahAccessBridge().getLicense().isFIBasis();

        final EnumSet<StatisticsUtil.LedgerFinancialPositionModelType> fiPositionModelTypes;
        if (fiLicense) {
            fiPositionModelTypes = EnumSet.of(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER,
                    StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL, StatisticsUtil.LedgerFinancialPositionModelType.STATISTIC_BOOK,
                    StatisticsUtil.LedgerFinancialPositionModelType.SUB_LEDGER);
        } else {
            fiPositionModelTypes = null;
        }

        return StatisticsUtil.getAllPositionModelOIDsAsList(fiPositionModelTypes);
    }

    /**
     * @return singleton instance of the SarahAccessBridge
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        // doPrivileged runs getInstance with this class's own permissions, whatever code called
        // in.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * @return the set of the valid position model IDs. It is gathered once and kept in the application cache until the listener is deregistered.
     * Order is not preserved.
     */
    @NotNull
    private static Set<Long> getCachedPositionModelIDs() {
        // Goes through getOrCreateCacheContent, so the first call, or the first call after
        // deregister, queries the position models.
        return getOrCreateCacheContent().getCollection();
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------------------------*/
    /* Application Cache Methods                                                                                                                          */
    /* ---------------------------------------------------------------------------------------------------------------------------------------------------*/

    /**
     * @see CacheOwner#getCacheID()
     */
    @Override
    public CacheID getCacheID() {
        return cacheId;
    }

    /**
     * @return the cache content for the list of position models that are considered for the current category helper. Creates the content if necessary.
     */
    private static CollectionBasedCacheContent<Set<Long>> getOrCreateCacheContent() {
        // The unchecked cast holds because this method is the only place that stores content under
        // this cacheId.
        @SuppressWarnings("unchecked") CollectionBasedCacheContent<Set<Long>> cacheContent =
                (CollectionBasedCacheContent<Set<Long>>) Application.getApplicationCache()
                        .getCacheContent(cacheId);
        // The entry is missing on first use and after deregister removed it. It is then rebuilt
        // from a fresh query and stored.
        if (cacheContent == null) {
            List<Long> fiPositionModelIDs = getFiPositionModelOIDs();
            // Copying into a HashSet removes duplicate OIDs and drops the query's order.
            cacheContent = new CollectionBasedCacheContent<>(new HashSet<>(fiPositionModelIDs));
            Application.getApplicationCache().addCacheContent(cacheId, cacheContent);
        }

        return cacheContent;
    }


    private static class AccountHierarchyListener extends AbstractDataModelListener implements DataModelListener, AccountManager.Listener {

        @Override
        public void dataModelChanged(final DataModelEvent event) {
            // Every change event is forwarded the same way; the event payload is not inspected.
            fireFIDataModelChanged();
        }

        @Override
        public void accountDataChanged(final AccountTreeDataNode accountTreeDataNode) {
            // The changed node is ignored; any account data change triggers a full FI data model
            // change.
            fireFIDataModelChanged();
        }

        @Override
        public void accountStructureChanged(final long[] accountDimensionOIDs) {
            // The affected dimension OIDs are ignored as well.
            fireFIDataModelChanged();
        }

        @Override
        public void register() {
            // Registering reads the cached set, so it creates the cache entry if none exists yet.
            AccountManager.getInstance().addListener(this);
            for (final Long positionModelId : getCachedPositionModelIDs()) {
                DataModelAccess.addDataModelListener(StatisticsUtil.getPositionModel(positionModelId), this);
            }
        }

        @Override
        public void deregister() {
            AccountManager.getInstance().removeListener(this);
            // The set is read before the cache entry is removed. Removing it first would make this
            // loop rebuild the set from a new query instead of using the models registered
            // earlier.
            for (final Long positionModelID : getCachedPositionModelIDs()) {
                DataModelAccess.removeDataModelListener(StatisticsUtil.getPositionModel(positionModelID), this);
            }

            // After this removal the next cached read queries the position models again.
            Application.getApplicationCache().removeCacheContent(cacheId);
        }
    }
}
