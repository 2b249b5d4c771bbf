/*
 * Provides the URI-path flavour of the financial category utility: each URI-based FICategory is
 * bound to its own category helper, and the same categories become children of a category tree for
 * selection. Values from a DataProvider, views, or raw objects are reduced to URIPath, with
 * URIPath.NIL standing in for a missing value. For ledger value sources it reads the ledger
 * constraints configuration and turns it into position model types and account-type validators.
 * Each helper gets this utility passed back in its constructor, so the helpers and this class work
 * as a pair.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.LedgerBaseConstraintElement;
import com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.accounttypeconfiguration.IDEAccountType;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.LedgerFIValueSourceConstraintsConfiguration;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.AccountHierarchyElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.AccountingAreaElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.ConsolidationAreaElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.CurrencyElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.DirectoryStructureElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.LegalEntityPartnerElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.OrganisationElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.TimeLevelElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.TransactionTypeElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.UserGroupFolderElementIDECategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers.ValuationLevelElementIDECategoryHelper;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil.AccountDataTypeValidator;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil.LedgerFinancialPositionModelType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelSelectionFieldNode;

public class FICategoryHelperURIPathUtility extends FICategoryHelperAbstractUtility {

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<FICategory, AbstractSummaFICategoryHelper<URIPath>> initFICategoryHelperMap() {
        // Each category is put exactly once, so the map holds one helper per category; every
        // helper receives this utility so it can call back into the conversion methods below.
        Map<FICategory, AbstractSummaFICategoryHelper<URIPath>> fiCategoryHelperMap = new HashMap<>();

        fiCategoryHelperMap.put(FICategory.LedgerURI, new AccountHierarchyElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.AccountingAreaElementURI, new AccountingAreaElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.ConsolidationAreaElementURI,
                new ConsolidationAreaElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.OrganisationElementURI, new OrganisationElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.ValuationlevelURI, new ValuationLevelElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.TransactionTypeURI, new TransactionTypeElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.TimelevelURI, new TimeLevelElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.LegalEntityPartnerURI, new LegalEntityPartnerElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.CurrencyURI, new CurrencyElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.UserGroupFolderURI, new UserGroupFolderElementIDECategoryHelper(this));
        fiCategoryHelperMap.put(FICategory.DirectoryStructureURI,
                new DirectoryStructureElementIDECategoryHelper(this));

        return fiCategoryHelperMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultMutableTreeNode createCategoryRoot() {
        // The calls below add the same eleven categories that initFICategoryHelperMap registers,
        // so every tree entry has a helper; the call order is the order of the children under the
        // root folder.
        FIDataModelSelectionFieldNode root = FIDataModelSelectionFieldNode
                .createFolder(UIText.DE("Kategorie"));
        addFICategory(root, FICategory.LedgerURI);
        addFICategory(root, FICategory.AccountingAreaElementURI);
        addFICategory(root, FICategory.ConsolidationAreaElementURI);
        addFICategory(root, FICategory.OrganisationElementURI);
        addFICategory(root, FICategory.ValuationlevelURI);
        addFICategory(root, FICategory.TransactionTypeURI);
        addFICategory(root, FICategory.TimelevelURI);
        addFICategory(root, FICategory.LegalEntityPartnerURI);
        addFICategory(root, FICategory.CurrencyURI);
        addFICategory(root, FICategory.UserGroupFolderURI);
        addFICategory(root, FICategory.DirectoryStructureURI);
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Data getValueFromDataProvider(DataProvider dataProvider, DashboardDataKey key) {
        // Anything that is not a URIPath, null included, becomes URIPath.NIL, so callers never
        // receive null from this method.
        Data value = dataProvider.getValue(key);
        URIPath uriPath;
        if (value instanceof URIPath) {
            uriPath = (URIPath) value;
        } else {
            uriPath = URIPath.NIL;
        }
        return uriPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URIPath toData(Object value, FICategory fiCategory) {
        // An IdentifiableView yields its own URI path, a URIPath passes through unchanged and null
        // maps to NIL; this keeps the NIL convention of getValueFromDataProvider.
        if (value instanceof IdentifiableView) {
            return (((IdentifiableView) value).getUriPath());
        } else if (value instanceof URIPath) {
            return (URIPath) value;
        } else if (value == null) {
            return URIPath.NIL;
        } else {
            // Any other type is rejected with an exception rather than silently mapped to NIL, so
            // a wrong value type surfaces at once.
            throw new IllegalArgumentException("snh: " + value.getClass() + " is not an identifiable view.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URIPath getDefaultValue() {
        return URIPath.NIL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Function<IdentifiableView, URIPath> getFunction() {
        // Same conversion that toData applies to an IdentifiableView, offered as a function for
        // use in streams or mappings.
        return IdentifiableView::getUriPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<LedgerFinancialPositionModelType> getPositionModelTypes(FICategoryHelper fiCategoryHelper) {
        // Precondition: the helper must be an FIValueSourceConfiguration, otherwise the cast
        // throws a ClassCastException.
        FIValueSourceConstraintsConfiguration constraintsConfiguration =
                ((FIValueSourceConfiguration) fiCategoryHelper).getConstraintsConfiguration();
        if (constraintsConfiguration != null) {
            // A non-null configuration must be a ledger one; collecting into a set drops
            // duplicates, e.g. [GeneralLedger, SubLedger, GeneralLedger] becomes {GENERAL_LEDGER,
            // SUB_LEDGER}.
            return ((LedgerFIValueSourceConstraintsConfiguration) constraintsConfiguration).getConstraintElements()
                                                                                          .stream()
                                                                                          .map(this::toPositionModelType)
                                                                                          .collect(Collectors.toSet());
        }
        // No constraints configuration means no restriction data, reported as an empty set rather
        // than null.
        return Collections.emptySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccountDataTypeValidator> getAccountTypeByFIIDEAccountType(FICategoryHelper fiCategoryHelper) {
        // Both casts happen before the null check, so the helper must be a value source
        // configuration and any configuration it has must be a ledger configuration.
        LedgerFIValueSourceConstraintsConfiguration constraintsConfiguration =
                (LedgerFIValueSourceConstraintsConfiguration) ((FIValueSourceConfiguration) fiCategoryHelper)
                        .getConstraintsConfiguration();

        // Each account-type configuration becomes one validator carrying its unit type, value type
        // and debit/credit side.
        Function<IDEAccountType, AccountDataTypeValidator> toValidator =
                (ideAccountType) -> new AccountDataTypeValidator(ideAccountType.getUnitType(),
                        ideAccountType.getValueType(), ideAccountType.getDebitCredit());

        if (constraintsConfiguration != null) {
            // Unlike getPositionModelTypes this collects into a list, so configuration order and
            // duplicates are kept.
            return constraintsConfiguration.getIDEAccountTypeConfigurations().stream().map(toValidator)
                                           .collect(Collectors.toList());
        }

        // A missing configuration yields an empty list, never null.
        return Collections.emptyList();
    }

    /**
     * Maps the three known ledger constraint kinds to position model types; the statistic ledger
     * maps to STATISTIC_BOOK.
     */
    private LedgerFinancialPositionModelType toPositionModelType(LedgerBaseConstraintElement baseConstraintElement) {
        switch (baseConstraintElement) {
            case GeneralLedger:
                return LedgerFinancialPositionModelType.GENERAL_LEDGER;
            case SubLedger:
                return LedgerFinancialPositionModelType.SUB_LEDGER;
            case StatisticLedger:
                return LedgerFinancialPositionModelType.STATISTIC_BOOK;
            default:
                // Any other constant throws, and because this runs inside the stream of
                // getPositionModelTypes, that whole call fails instead of skipping the element.
                throw new IllegalArgumentException("Unknwon type : " + baseConstraintElement.toString());
        }
    }
}
