/*
 * Maps each FI category to a helper that works with OID keys and converts category values to OID
 * data for the Script Designer. initFICategoryHelperMap registers twelve built-in helpers, then
 * adds the helpers of every FICategoryHelperProviderService found at runtime, and each helper gets
 * this utility as its shared context. createCategoryRoot builds the folder tree of categories
 * offered for selection. The remaining methods turn provider values, identifiable objects and raw
 * values into OID-based Data, with OID.NIL as the default.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers.utility;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.AccountHierarchyCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.AttributeCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.ConsolidationHierarchyCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.DisplayCurrencyCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.LegalEntityCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.LegalEntityPartnerHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.TimeLevelCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.TransactionCurrencyCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.TransactionTypeCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.ValuationLevelCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.WorkspaceCategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.YearsOfAllTimeLevelCategoryHelper;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.identifier.OID;
import ln.base_data.num.Int64;
import ln.base_data.num.NumericData;
import ln.base_data.other.UserDefinedDataType;
import ln.base_lang.ServiceProvider;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelSelectionFieldNode;

/**
 * Utility implementation for {@link OID} based data key type.
 * Recognizes the service providers implementing the service interface {@link FICategoryHelperProviderService}
 * to add them to the map of FICategoryHelpers used in the Script Designer
 */
public class FICategoryHelperOIDUtility extends FICategoryHelperAbstractUtility {

    @Override
    public Map<FICategory, AbstractSummaFICategoryHelper<OID>> initFICategoryHelperMap() {
        // define the FICategory<->TCategoryHelper map
        Map<FICategory, AbstractSummaFICategoryHelper<OID>> result = new HashMap<>();
        // The built-in entries go in first, so any provider entry for the same category collides
        // with them and triggers the exception below rather than replacing them.
        result.put(FICategory.Company, new LegalEntityCategoryHelper(this));
        result.put(FICategory.Timelevel, new TimeLevelCategoryHelper(this));
        result.put(FICategory.Valuationlevel, new ValuationLevelCategoryHelper(this));
        result.put(FICategory.YearsOfAllTimelevel, new YearsOfAllTimeLevelCategoryHelper<>(this));
        result.put(FICategory.LegalEntityPartner, new LegalEntityPartnerHelper(this));
        result.put(FICategory.AccountingHierarchy, new AccountHierarchyCategoryHelper(this));
        result.put(FICategory.ConsolidationHierarchy, new ConsolidationHierarchyCategoryHelper(this));
        result.put(FICategory.TransactionType, new TransactionTypeCategoryHelper(this));
        result.put(FICategory.TransactionCurrency, new TransactionCurrencyCategoryHelper<OID>(this));
        result.put(FICategory.DisplayCurrency, new DisplayCurrencyCategoryHelper<>(this));
        result.put(FICategory.Workspace, new WorkspaceCategoryHelper<OID>(this));
        result.put(FICategory.Attribute, new AttributeCategoryHelper<OID>(this));

        // add FICategoryHelper instances provided by modules
        Supplier<ServiceLoader<FICategoryHelperProviderService>> loaderSupplier =
                () -> ServiceLoader.load(FICategoryHelperProviderService.class, this.getClass().getClassLoader());
        // The supplier creates a ServiceLoader bound to this class's class loader and is handed to
        // ServiceProvider, which yields the provider instances walked here one by one.
        for (Iterator<FICategoryHelperProviderService> it =
             ServiceProvider.getServiceIteratorIfPresent(FICategoryHelperProviderService.class, loaderSupplier); it.hasNext(); ) {
            FICategoryHelperProviderService provider = it.next();
            // Each provider receives this utility, so its helpers share the same context as the
            // built-in ones.
            for (Map.Entry<FICategory, AbstractSummaFICategoryHelper<OID>> e :
                    provider.getFICategoryMap(this).entrySet()) {
                // Map.put returns the previous value for the key, so a non-null result means a
                // built-in helper or an earlier provider already claimed the category, and the
                // whole initialisation fails with IllegalStateException. For example, a provider
                // mapping FICategory.Company collides with LegalEntityCategoryHelper.
                if (result.put(e.getKey(), e.getValue()) != null) {
                    throw new IllegalStateException(String.format("helper of key '%s' already registered!", e.getKey()));
                }
            }
        }
        // The map is returned only when no key collided.
        return result;
    }

    @Override
    public DefaultMutableTreeNode createCategoryRoot() {
        // The order of the add calls below sets the display order under this root: booking and
        // planning, then the optional data input and E-Balance folders, then dimensions and
        // administration.
        DefaultMutableTreeNode result = FIDataModelSelectionFieldNode.createFolder(UIText.DE("Kategorien"));

        DefaultMutableTreeNode bookingAndPlanning = FIDataModelSelectionFieldNode.createFolder(UIText.DE("Buchen und Planen"));
        DefaultMutableTreeNode datainputAndValidation = FIDataModelSelectionFieldNode.createFolder(UIText.DE("Daten erfassen und abstimmen"));
        DefaultMutableTreeNode eBalance = FIDataModelSelectionFieldNode.createFolder(UIText.DE("E-Bilanz"));
        FIDataModelSelectionFieldNode dimensions = FIDataModelSelectionFieldNode.createFolder(UIText.DE("Dimensionen"));
        FIDataModelSelectionFieldNode administration = FIDataModelSelectionFieldNode.createFolder(UIText.DE("Administration"));

        try {
            // Company gets its node directly, so this folder always holds exactly one child and is
            // always attached.
            bookingAndPlanning.add(FIDataModelSelectionFieldNode.createNode(FICategory.Company.getName(), FICategory.Company));
            result.add(bookingAndPlanning);

            addFICategory(datainputAndValidation, FICategory.InstanceDocumentCollection);
            addFICategory(datainputAndValidation, FICategory.InstanceDocument);
            // The data input folder is attached only when at least one of its two categories
            // produced a child, so the root never shows it empty.
            if (datainputAndValidation.getChildCount() > 0) {
                result.add(datainputAndValidation);
            }
        } catch (IllegalStateException e) { throw passThroughIllegalState(e); }

        try {
            addFICategory(eBalance, FICategory.EBalanceInstanceDocumentCollection);
            addFICategory(eBalance, FICategory.EBalanceInstanceDocument);
            // The E-Balance folder is attached under the same rule as the data input folder.
            if (eBalance.getChildCount() > 0) {
                result.add(eBalance);
            }
        } catch (IllegalStateException e) { throw passThroughIllegalState(e); }

        addFICategory(dimensions, FICategory.AccountingHierarchy);
        addFICategory(dimensions, FICategory.ConsolidationHierarchy);
        addFICategory(dimensions, FICategory.LegalEntityPartner);
        addFICategory(dimensions, FICategory.Timelevel);
        addFICategory(dimensions, FICategory.YearsOfAllTimelevel);
        addFICategory(dimensions, FICategory.Valuationlevel);
        addFICategory(dimensions, FICategory.TransactionType);
        addFICategory(dimensions, FICategory.TransactionCurrency);
        addFICategory(dimensions, FICategory.DisplayCurrency);
        // Dimensions and administration are attached without a child count check, so they appear
        // even when none of their categories added a node.
        result.add(dimensions);

        addFICategory(administration, FICategory.Workspace);
        addFICategory(administration, FICategory.Attribute);
        result.add(administration);

        return result;
    }


    @Override
    public Data getValueFromDataProvider(DataProvider dataProvider, DashboardDataKey dashboardDataKey) {
        // Any value that is not NumericData, including null, leaves objectID at 0, and the method
        // returns OID.valueOf(0).
        Object value = dataProvider.getValue(dashboardDataKey);
        long objectID = 0;
        if (value instanceof NumericData) {
            // The number is converted to Int64 before reading the long; a NumericData holding 42
            // yields 42L and then OID.valueOf(42).
            objectID = Int64.TYPE.convert((NumericData)value).longValue();
        }
        return OID.valueOf(objectID);
    }

    @Override
    public Data toData(Object value, FICategory fiCategory) {
        Data valueAsData;
        // Identifiable objects are reduced to the OID of their object ID, the same mapping
        // getFunction returns. Every other value, null included, goes to the type conversion
        // branch.
        if (value instanceof IdentifiableView) {
            try {
                valueAsData = OID.valueOf(((IdentifiableView)value).getObjectID());
            } catch (IllegalStateException e) { throw passThroughIllegalState(e); }
        } else {
            // The target type is the user-defined data type named by the category's data type, so
            // the conversion depends on the category and not on the value's class.
            valueAsData = DataUtil.convertValue(UserDefinedDataType.valueOf(fiCategory.getDataType()), value);
        }

        return valueAsData;
    }

    @Override
    public OID getDefaultValue() {
        // OID.NIL stands for "no object selected" wherever this utility supplies a default.
        return OID.NIL;
    }

    @Override
    public Function<IdentifiableView, OID> getFunction() {
        return identifiable -> OID.valueOf(identifiable.getObjectID());
    }

    @Override
    public Set<StatisticsUtil.LedgerFinancialPositionModelType> getPositionModelTypes(FICategoryHelper fiCategoryHelper) {
        // A fresh EnumSet with the same four ledger model types is built on each call, whatever
        // helper is passed.
        return EnumSet.of(
                StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER,
                StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL,
                StatisticsUtil.LedgerFinancialPositionModelType.STATISTIC_BOOK,
                StatisticsUtil.LedgerFinancialPositionModelType.SUB_LEDGER
        );
    }

    @Override
    public List<StatisticsUtil.AccountDataTypeValidator> getAccountTypeByFIIDEAccountType(FICategoryHelper fiCategoryHelper) {
        // No account type validators are supplied for any helper.
        return Collections.emptyList();
    }

    /**
     * Returns its argument unchanged, so a catch block written as throw passThroughIllegalState(e)
     * rethrows the same exception object.
     */
    private static IllegalStateException passThroughIllegalState(IllegalStateException e) { return e; }
}
