package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.listset.IListSetBuilder;
import com.calnolio.base.collection.solo.IOptional;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.time.CalendarMonth;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.accounting_unit.AccountingUnitRef;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntity;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntityRef;
import com.calnolio.fi_api.accounting_unit.CostCenter;
import com.calnolio.fi_api.accounting_unit.CostCenterGroup;
import com.calnolio.fi_api.accounting_unit.CostCenterGroupRef;
import com.calnolio.fi_api.accounting_unit.CostCenterRef;
import com.calnolio.fi_api.accounting_unit.ReportingEntity;
import com.calnolio.fi_api.accounting_unit.ReportingEntityRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers that turn accounting area model objects and tree nodes into client facade refs
 * and entities.
 */
public final class ReportingEntityConverter {

    /**
     * Filled once in the static initialiser and only read afterwards.
     */
    private static final Map<Integer, AccountingAreaElementMetaData> metaDataByClassNameHash = new HashMap<>();
    static {
        for (AccountingAreaElementMetaData metaData : AccountingAreaElementMetaData.values()) {
            // The key is the String hash code of the delegate class name; metaDataForClassName
            // hashes the node's delegate class name the same way, so both must be spelled
            // identically.
            metaDataByClassNameHash.put(metaData.getDelegateClassName().hashCode(), metaData);
        }
    }

    /**
     * Throws so the class cannot be instantiated, not even by reflection.
     */
    private ReportingEntityConverter() {
        throw new ShouldNeverHappenException("snh");
    }

    /**
     * Convert a tree data node to a named ref for use on the client side. This is done generically, i.e. abstracting
     * from the individual AccountingAreaElement subtypes
     *
     * @param node the node to convert, must not be null
     * @return the converted named ref, never null
     */
    @NotNull
    public static NamedRef convertToNamedRef(@NotNull TreeDataNode node) {
        // whether the delegate is a folder
        boolean folder = !(node instanceof ConsolidatableElementTreeDataNode);
        String name = DisplayDataFormatContextManager.toDisplayString(node.getNameData());
        // folders without an own row format get the folder root format
        int rowFormatId =
                (folder && (node.getRowFormatID() == -1)) ? Resources.FORMAT_FOLDER_ROOT : node.getRowFormatID();
        // folders without an own symbol get the folder root icon
        Symbol iconSymbol =
                (folder && (node.getSymbol().isNIL())) ? Symbol.FOLDER_ROOT_16 : node.getSymbol();
        Image iconSource = DocumentSugar.createIconSource(iconSymbol);
        long refId = node.getObjectID();
        // Folders get a FolderRef. Other nodes get a typed ref via the meta data for their
        // delegate class; an unknown class throws IllegalArgumentException.
        return folder
                ? NamedRef.of(FolderRef.of(refId), name, iconSource, rowFormatId)
                : NamedRef.of(
                        convertToRef(refId,
                                metaDataForClassName(node.getDelegateClass())),
                        name, iconSource, rowFormatId
                );
    }

    /**
     * Convert an AccountingAreaElement to a named ref for use on the client side. This is done generically,
     * i.e. abstracting from the individual AccountingAreaElement subtypes
     *
     * @param element the element to convert, must not be null
     * @return the converted named ref, never null
     */
    @NotNull
    public static NamedRef convertToNamedRef(@NotNull AccountingAreaElement element) {
        // Unlike the tree node variant, no folder fallbacks apply: row format and symbol are used
        // exactly as the element has them.
        String name = DisplayDataFormatContextManager.toDisplayString(element.getNameData());
        int rowFormatId = element.getRowFormatID();
        Image iconSource = DocumentSugar.createIconSource(element.getSymbol());
        return NamedRef.of(convertToRef(element.getObjectID(), (AccountingAreaElementMetaData) element.getMetaData()), name, iconSource, rowFormatId);
    }

    /**
     * Converts an individual AccountingAreaElement reference (object ID) to a ref for the client facade. I.e., delegates
     * to {@link #convertToRef(long, AccountingAreaElementMetaData)}, but hides the meta data handling for the client.
     *
     * @param element the element to convert from, must not be null
     * @return a ref matching the meta data of the element, never null
     */
    public static Ref convertToRef(@NotNull AccountingAreaElement element) {
        AccountingAreaElementMetaData metaData = (AccountingAreaElementMetaData) element.getMetaData();
        return convertToRef(element.getObjectID(), metaData);
    }

    /**
     * Converts an individual AccountingAreaElement reference to a ref for the client facade.
     *
     * @param objectId the object ID of the reference to convert, must reference an existing identifiable
     * @param metaData the element meta data to convert, must comply with the objectID
     * @return a client facade ref matching the meta data and object ID, never null
     */
    public static Ref convertToRef(long objectId, AccountingAreaElementMetaData metaData) {
        //noinspection EnhancedSwitchMigration
        switch (metaData) {
            // Any meta data not listed here falls through to a FolderRef, so a new element kind
            // needs its own case to get a typed ref.
            case CONSOLIDATION_ACCOUNTING_AREA:
                return ConsolidationReportingEntityRef.of(objectId);
            case ACCOUNTING_AREA:
                return ReportingEntityRef.of(objectId);
            case BUSINESS_UNIT:
                return CostCenterRef.of(objectId);
            case BUSINESS_UNIT_GROUP:
                return CostCenterGroupRef.of(objectId);
            default:
                // as fallback, we simply use a folder ref
                return FolderRef.of(objectId);
        }
    }

    /**
     * Fetch the consolidation accounting area with the specified object ID, and convert it to a
     * client side model instance
     *
     * @param objectId the object ID of the element to convert from, must be the id of an existing identifiable in the
     *                 data base
     * @return the requested entity, converted to a client side model
     * @throws IdentifiableNotFoundException if no identifiable with the specified objectId exists in the data base
     */
    public static ConsolidationReportingEntity convertConsolidationAccountingArea(long objectId)
            throws IdentifiableNotFoundException {
        // An ID of another identifiable class throws ClassCastException, not
        // IdentifiableNotFoundException.
        return convertConsolidationAccountingArea((ConsolidationAccountingArea) IdentifiableManager.current()
                .getIdentifiable(objectId));
    }

    /**
     * Convert the consolidation accounting area to a client side model instance
     *
     * @param element the element to convert from, must not be null
     * @return the converted client side model instance, never null
     */
    public static ConsolidationReportingEntity convertConsolidationAccountingArea(
            ConsolidationAccountingArea element
    ) {
        ConsolidationReportingEntityRef selfRef = ConsolidationReportingEntityRef.of(element.getObjectID());
        String name = element.getName().stringValue();
        // Both currency refs come from the default transaction currency; the reporting currency is
        // its display currency.
        TransactionCurrency activeTransactionCurrency = element.getCurrencySupport().getDefaultTransactionCurrency();
        TransactionCurrencyRef defaultTransactionCurrencyRef =
                TransactionCurrencyRef.of(activeTransactionCurrency.getObjectID());
        ReportingCurrencyRef defaultReportingCurrencyRef =
                ReportingCurrencyRef.of(activeTransactionCurrency.getDisplayCurrency().getObjectID());
        CalendarMonth calendarMonth = CalendarMonth.of(element.getFirstMonthOfFinancialYear());
        // no default cost center if the area itself is its default profit center
        AccountingAreaElement defaultProfitCenter = (AccountingAreaElement) element.getDefaultProfitCenter();
        // If the area is its own default profit center, the optional is empty. Otherwise the ref
        // is cast to CostCenterRef, which holds only when the profit center's meta data is
        // BUSINESS_UNIT; any other kind throws ClassCastException.
        IOptional<CostCenterRef> defaultCostCenterRef = element.equals(defaultProfitCenter)
                ? IOptional.of()
                : IOptional.of((CostCenterRef) convertToRef(defaultProfitCenter));
        IListSet<AccountingUnitRef> costCenterRefs = costCenterRefs(element);
        IListSet<PartnerItemRef> partnerRefs = partnerRefs(element);
        // build runs inside wrapObjectCreation, with Failure::badRequest supplying the failure for
        // a rejected build.
        return ActorErrorWrapperUtil.wrapObjectCreation(ConsolidationReportingEntity.Builder.of()
                .ref(selfRef)
                .name(name)
                .defaultTransactionCurrencyRef(defaultTransactionCurrencyRef)
                .defaultReportingCurrencyRef(defaultReportingCurrencyRef)
                .startOfFiscalYear(calendarMonth)
                .defaultCostCenterRef(defaultCostCenterRef)
                .costCenterRefs(costCenterRefs)
                .partnerSet(partnerRefs)
        ::build, Failure::badRequest);
    }

    /**
     * Fetch the accounting area with the specified object ID, and convert it to a client side model instance
     *
     * @param objectId the object ID of the element to convert from, must be the id of an existing identifiable in the
     *                 data base
     * @return the requested entity, converted to a client side model
     * @throws IdentifiableNotFoundException if no identifiable with the specified objectId exists in the data base
     */
    public static ReportingEntity convertAccountingArea(long objectId)
            throws IdentifiableNotFoundException {
        // An ID of another identifiable class throws ClassCastException, not
        // IdentifiableNotFoundException.
        return convertAccountingArea((AccountingArea) IdentifiableManager.current()
                .getIdentifiable(objectId));
    }

    /**
     * Convert the accounting area to a client side model instance
     *
     * @param element the element to convert from, must not be null
     * @return the converted client side model instance, never null
     */
    public static ReportingEntity convertAccountingArea(AccountingArea element) {
        // Same mapping as for the consolidation accounting area, producing a ReportingEntity and
        // ReportingEntityRef instead.
        ReportingEntityRef selfRef = ReportingEntityRef.of(element.getObjectID());
        String name = element.getName().stringValue();
        TransactionCurrency activeTransactionCurrency = element.getCurrencySupport().getDefaultTransactionCurrency();
        TransactionCurrencyRef defaultTransactionCurrencyRef =
                TransactionCurrencyRef.of(activeTransactionCurrency.getObjectID());
        ReportingCurrencyRef defaultReportingCurrencyRef =
                ReportingCurrencyRef.of(activeTransactionCurrency.getDisplayCurrency().getObjectID());
        CalendarMonth calendarMonth = CalendarMonth.of(element.getFirstMonthOfFinancialYear());
        // no default cost center if the area itself is its default profit center
        AccountingAreaElement defaultProfitCenter = (AccountingAreaElement) element.getDefaultProfitCenter();
        // Empty when the area is its own default profit center; otherwise the cast needs
        // BUSINESS_UNIT meta data.
        IOptional<CostCenterRef> defaultCostCenterRef = element.equals(defaultProfitCenter)
                ? IOptional.of()
                : IOptional.of((CostCenterRef) convertToRef(defaultProfitCenter));
        IListSet<AccountingUnitRef> costCenterRefs = costCenterRefs(element);
        IListSet<PartnerItemRef> partnerRefs = partnerRefs(element);
        return ActorErrorWrapperUtil.wrapObjectCreation(ReportingEntity.Builder.of()
                .ref(selfRef)
                .name(name)
                .defaultTransactionCurrencyRef(defaultTransactionCurrencyRef)
                .defaultReportingCurrencyRef(defaultReportingCurrencyRef)
                .startOfFiscalYear(calendarMonth)
                .defaultCostCenterRef(defaultCostCenterRef)
                .costCenterRefs(costCenterRefs)
                .partnerSet(partnerRefs)
        ::build, Failure::badRequest);
    }

    /**
     * Fetch the Business Unit with the specified object ID, and convert it to a client side model instance
     *
     * @param objectId the object ID of the element to convert from, must be the id of an existing identifiable in the
     *                 data base
     * @return the requested entity, converted to a client side model
     * @throws IdentifiableNotFoundException if no identifiable with the specified objectId exists in the data base
     */
    public static CostCenter convertBusinessUnit(long objectId)
            throws IdentifiableNotFoundException {
        // An ID of another identifiable class throws ClassCastException, not
        // IdentifiableNotFoundException.
        return convertBusinessUnit((BusinessUnit) IdentifiableManager.current()
                .getIdentifiable(objectId));
    }

    /**
     * Convert the business unit to a client side model instance
     *
     * @param element the element to convert from, must not be null
     * @return the converted client side model instance, never null
     */
    public static CostCenter convertBusinessUnit(BusinessUnit element) {
        CostCenterRef selfRef = CostCenterRef.of(element.getObjectID());
        String name = element.getName().stringValue();
        // The owning financial area is exposed to the client as a ReportingEntityRef.
        ReportingEntityRef reportingEntityRef = ReportingEntityRef.of(element.getFinancialArea().getObjectID());
        IListSet<PartnerItemRef> partnerRefs = partnerRefs(element);
        // Position of this unit in its financial area's business unit iteration, or -1 if it is
        // not found there.
        int indexInFinancialArea = indexInFinancialArea(element);
        // CostCenter signals invalid arguments with IllegalStateException, which is mapped to a
        // bad request like the builder failures.
        try {
            return new CostCenter(selfRef,
                    name,
                    indexInFinancialArea,
                    reportingEntityRef,
                    partnerRefs
            );
        } catch (IllegalStateException e) {
            throw new ActorRuntimeException(Failure.badRequest(e.getMessage()));
        }
    }

    /**
     * Fetch the Business Unit Group with the specified object ID, and convert it to a client side model instance
     *
     * @param objectId the object ID of the element to convert from, must be the id of an existing identifiable in the
     *                 data base
     * @return the requested entity, converted to a client side model
     * @throws IdentifiableNotFoundException if no identifiable with the specified objectId exists in the data base
     */
    public static CostCenterGroup convertBusinessUnitGroup(long objectId)
            throws IdentifiableNotFoundException {
        // An ID of another identifiable class throws ClassCastException, not
        // IdentifiableNotFoundException.
        return convertBusinessUnitGroup((BusinessUnitGroup) IdentifiableManager.current()
                .getIdentifiable(objectId));
    }

    /**
     * Convert the business unit group to a client side model instance
     *
     * @param element the element to convert from, must not be null
     * @return the converted client side model instance, never null
     */
    public static CostCenterGroup convertBusinessUnitGroup(BusinessUnitGroup element) {
        CostCenterGroupRef selfRef = CostCenterGroupRef.of(element.getObjectID());
        String name = element.getName().stringValue();
        ReportingEntityRef reportingEntityRef = ReportingEntityRef.of(element.getFinancialArea().getObjectID());
        IListSet<PartnerItemRef> partnerRefs = partnerRefs(element);
        // The cost center structure is always passed as an empty set.
        return ActorErrorWrapperUtil.wrapObjectCreation(CostCenterGroup.Builder.of()
                .ref(selfRef)
                .name(name)
                .reportingEntityRef(reportingEntityRef)
                .partnerSet(partnerRefs)
                .addCostCenterStructure(IListSet.of())
        ::build, Failure::badRequest);
    }

    @NotNull
    private static AccountingAreaElementMetaData metaDataForClassName(@NotNull String className) {
        // The lookup goes by hash code only; a name whose hash is not in the map throws
        // IllegalArgumentException.
        int hash = className.hashCode();
        if (!metaDataByClassNameHash.containsKey(hash)) {
            throw new IllegalArgumentException("snh: unsupported class " + className);
        }
        return metaDataByClassNameHash.get(hash);
    }

    private static IListSet<PartnerItemRef> partnerRefs(LegalEntityPartnerHolder element) {
        Set<LegalEntityPartnerItem> legalEntityPartnerItems =
                element.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet();
        IListSetBuilder<PartnerItemRef> partnerRefs = IListSetBuilder.of();
        for (LegalEntityPartnerItem legalEntityPartnerItem : legalEntityPartnerItems) {
            // A null item in the partner set throws NullPointerException instead of yielding a
            // ref.
            partnerRefs.inject(PartnerItemRef.of(Objects.requireNonNull(legalEntityPartnerItem).getObjectID()));
        }
        return partnerRefs.build();
    }

    private static IListSet<AccountingUnitRef> costCenterRefs(AccountingArea element) {
        // Refs follow the business unit iterator's order; each CostCenterRef is widened to
        // AccountingUnitRef for the set.
        return IteratorUtil.buildStream(element.getBusinessUnitIterator())
                .map(bu -> (AccountingUnitRef) CostCenterRef.of(bu.getObjectID()))
                .collect(IListSet.collector());
    }

    private static int indexInFinancialArea(BusinessUnit businessUnit) {
        // Starts at -1 and is incremented before each comparison, so the first unit gets 0; for
        // example, a match on the third unit returns 2.
        int index = -1;
        Iterator iterator = businessUnit.getFinancialArea().getBusinessUnitIterator();
        while (iterator.hasNext()) {
            index++;
            // The raw iterator's elements are compared through EqualsAndHashCodeUtil.equals.
            if (EqualsAndHashCodeUtil.equals(iterator.next(), businessUnit)) {
                return index;
            }
        }
        // Reached only when the unit is not among its own financial area's business units.
        return -1;
    }
}
