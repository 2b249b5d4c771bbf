/*
 * Defines one constant for each kind of accounting area tree element. Each constant builds its
 * element under an existing parent and reports the class name of the persistent type it produces.
 * A caller gives createElements the parent's object ID, a map of attributes from the client and
 * the cockpit flag. Each constant looks the parent up through the current IdentifiableManager,
 * reads the entries it needs from the map, calls the matching AccountingAreaModuleFactory method
 * and returns the object IDs of what it created. The area, business unit and group constants
 * create one element per entry of the "name" list, while the folder and subtotal constants create
 * a single element and then write the "attributeValueMap" entry to it through the attribute value
 * model.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.accountingarea_module;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * This enum represents the possible accounting area tree element types that can be created within the
 * {@link AccountingAreaServletImpl}
 */
public enum AccountingAreaElementType {
    /**
     * Creates one accounting area per name under a folder parent; a parent of any other type fails
     * the cast with a ClassCastException.
     */
    ACCOUNTING_AREA {
        @Override
        List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
            // The parent is looked up first, so a failing lookup stops the call before the
            // attribute map is read at all.
            final IdentifiableManager im = IdentifiableManager.current();
            AccountingAreaFolder parent = (AccountingAreaFolder) im.getIdentifiableThrowRuntimeException(parentOID);

            final TransactionCurrency defaultTC =
                (TransactionCurrency) SarahServerUtil.getIdentifiableOrNull((IdentifiableView) attributeMap.get("DefaultTransactionCurrency"));

            // The currency is required: if the currency view resolves to null, the call fails here
            // before any area is created.
            if (defaultTC == null) {
                throw new IllegalArgumentException("snh: no transaction currency given!");
            }

            GeneralLedger generalLedger =
                (GeneralLedger) SarahServerUtil.getIdentifiableOrNull((IdentifiableView) attributeMap.get("generalLedger"));

            // fall back to the default general ledger
            generalLedger = (generalLedger != null) ? generalLedger :
                (GeneralLedger) im.getIdentifiableThrowRuntimeException(1700L);

            // This is an unboxing cast, so the entry must be an Integer; a missing entry throws
            // NullPointerException and a value of another type throws ClassCastException.
            final int firstMonthOfFinancialYear = (int) attributeMap.get("firstMonthOfFinancialYear");

            // Each string is parsed with Name.safeValueOf into a NameData. An empty list creates
            // nothing and returns an empty list, and the returned IDs follow the list order, e.g.
            // names ["A", "B"] give [idA, idB].
            List<String> nameList = (List<String>) attributeMap.get("name");
            List<Long> retValList = new ArrayList<>();
            for (String name : nameList) {
                NameData nameData = (NameData) Name.safeValueOf(name);
                AccountingArea finAreaPersistent =
                    AccountingAreaModuleFactory.createAccountingArea(nameData, isCockpit, parent, defaultTC, generalLedger,
                        firstMonthOfFinancialYear);
                retValList.add(finAreaPersistent.getObjectID());
            }
            return retValList;
        }

        @Override
        public String getClassName() {
            return PersistentAccountingArea.class.getName();
        }
    },
    /**
     * Takes the same inputs as ACCOUNTING_AREA, including the required currency and the unboxed
     * first month, but builds consolidation accounting areas through
     * createConsolidationAccountingArea.
     */
    CONSOLIDATION_ACCOUNTING_AREA {
        @Override
        List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
            final IdentifiableManager im = IdentifiableManager.current();
            AccountingAreaFolder parentFolder = (AccountingAreaFolder) im.getIdentifiableThrowRuntimeException(parentOID);

            final TransactionCurrency defaultTC =
                (TransactionCurrency) SarahServerUtil.getIdentifiableOrNull((IdentifiableView) attributeMap.get("DefaultTransactionCurrency"));

            if (defaultTC == null) {
                throw new IllegalArgumentException("snh: no transaction currency given!");
            }

            // No fallback is applied here, so a general ledger that resolves to null is handed to
            // the factory as null.
            final GeneralLedger generalLedger =
                (GeneralLedger) SarahServerUtil.getIdentifiableOrNull((IdentifiableView) attributeMap.get("generalLedger"));

            final int firstMonthOfFinancialYear = (int) attributeMap.get("firstMonthOfFinancialYear");

            List<String> nameList = (List<String>) attributeMap.get("name");
            List<Long> retValList = new ArrayList<>();
            for (String name : nameList) {
                NameData nameData = (NameData) Name.safeValueOf(name);
                // The object ID is taken straight from the factory result, so the returned list
                // keeps the order of the name list.
                retValList.add(AccountingAreaModuleFactory.createConsolidationAccountingArea(nameData, isCockpit,
                    parentFolder, defaultTC, generalLedger, firstMonthOfFinancialYear).getObjectID());
            }
            return retValList;
        }

        @Override
        public String getClassName() {
            return PersistentConsolidationAccountingArea.class.getName();
        }
    },
    /**
     * Creates a single folder; unlike the list-based constants, the "name" entry must already be a
     * NameData rather than a list of strings.
     */
    ACCOUNTING_AREA_FOLDER {
        @Override
        List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
            final IdentifiableManager im = IdentifiableManager.current();
            AccountingAreaFolder parent = (AccountingAreaFolder) im.getIdentifiableThrowRuntimeException(parentOID);

            NameData nameData = (NameData) attributeMap.get("name");
            @SuppressWarnings("rawtypes") final Map attributeValueMap =
                (Map) attributeMap.get("attributeValueMap");
            AccountingAreaFolder accountingAreaFolder =
                AccountingAreaModuleFactory.createAccountingAreaFolder(nameData, isCockpit, parent);
            // Attribute values are written after creation because they are stored against the new
            // folder's object ID.
            ModelRoot.current().getAttributeValueModel()
                .updateAttributeValues(accountingAreaFolder.getObjectID(), attributeValueMap);
            return Collections.singletonList(accountingAreaFolder.getObjectID());
        }

        @Override
        public String getClassName() {
            return PersistentAccountingAreaFolder.class.getName();
        }
    },
    /**
     * The parent may be an accounting area or a business unit group. For a group, the owning area
     * is read from the group, so the factory always receives both the area and the direct parent.
     */
    BUSINESS_UNIT {
        @Override
        List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
            final IdentifiableManager im = IdentifiableManager.current();
            AccountingAreaElement parent = (AccountingAreaElement) im.getIdentifiableThrowRuntimeException(parentOID);
            AccountingArea financialArea;
            if (parent instanceof AccountingArea) {
                financialArea = (AccountingArea) parent;
            } else {
                // Any parent that is neither an area nor a group fails this cast with a
                // ClassCastException.
                BusinessUnitGroup businessUnitGroup = (BusinessUnitGroup) parent;
                financialArea = businessUnitGroup.getFinancialArea();
            }

            List<String> nameList = (List<String>) attributeMap.get("name");
            List<Long> retValList = new ArrayList<>();
            for (String name : nameList) {
                NameData nameData = (NameData) Name.safeValueOf(name);
                BusinessUnit businessUnit =
                    AccountingAreaModuleFactory.createBusinessUnit(nameData, isCockpit, financialArea, parent);
                retValList.add(businessUnit.getObjectID());
            }
            return retValList;
        }

        @Override
        public String getClassName() {
            return PersistentBusinessUnit.class.getName();
        }
    },
    /**
     * Groups can nest: a group parent yields its own financial area, an area parent is used as the
     * area, and any other parent is rejected with an IllegalStateException before any name is
     * read.
     */
    BUSINESS_UNIT_GROUP {
        @Override
        List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
            final IdentifiableManager im = IdentifiableManager.current();
            AccountingArea area;
            AccountingAreaElement parent = (AccountingAreaElement) im.getIdentifiableThrowRuntimeException(parentOID);
            if (parent instanceof BusinessUnitGroup) {
                BusinessUnitGroup businessUnitGroup = (BusinessUnitGroup) parent;
                area = businessUnitGroup.getFinancialArea();
            } else if (parent instanceof AccountingArea) {
                area = (AccountingArea) parent;
            } else {
                throw new IllegalStateException("snh: unhandled parent type!");
            }
            List<String> nameList = (List<String>) attributeMap.get("name");
            List<Long> retValList = new ArrayList<>();
            for (String name : nameList) {
                NameData nameData = (NameData) Name.safeValueOf(name);
                BusinessUnitGroup businessUnitGroup =
                    AccountingAreaModuleFactory.createBusinessUnitGroup(nameData, isCockpit, area, parent);
                retValList.add(businessUnitGroup.getObjectID());
            }
            return retValList;
        }

        @Override
        public String getClassName() {
            return PersistentBusinessUnitGroup.class.getName();
        }
    },
    /**
     * Creates a single subtotal under any accounting area element and then applies its attribute
     * values.
     */
    BUSINESS_UNIT_SUB_TOTAL {
        @Override
        List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
            // Create and add a single SubTotal to parent
            final IdentifiableManager im = IdentifiableManager.current();
            AccountingAreaElement parent = (AccountingAreaElement) im.getIdentifiableThrowRuntimeException(parentOID);

            NameData name = (NameData) attributeMap.get("name");
            // The factory takes NameAndAttributes, so a plain NameData is rebuilt from its
            // translated Name, while a NameAndAttributes value is passed on unchanged. A null
            // "name" entry fails at translateToName with a NullPointerException.
            NameAndAttributes nameAndAttributes;
            if (name instanceof NameAndAttributes) {
                nameAndAttributes = (NameAndAttributes) name;
            } else {
                nameAndAttributes = NameAndAttributes.valueOf(name.translateToName());
            }

            @SuppressWarnings("rawtypes") final Map attributeValueSetup =
                (Map) attributeMap.get("attributeValueMap");
            BusinessUnitSubTotal businessUnitSubTotal =
                AccountingAreaModuleFactory.createBusinessUnitSubTotal(nameAndAttributes, isCockpit, parent);
            // This runs after creation because the attribute values are stored against the new
            // subtotal's object ID.
            ModelRoot.current().getAttributeValueModel().updateAttributeValues(businessUnitSubTotal.getObjectID(),
                attributeValueSetup);

            return Collections.singletonList(businessUnitSubTotal.getObjectID());
        }

        @Override
        public String getClassName() {
            return PersistentBusinessUnitSubTotal.class.getName();
        }
    };

     /**
      * Package-private, so only code in this package can create elements; the method returns the
      * object IDs of the elements it created.
      */
     abstract List<Long> createElements(long parentOID, Map<String, Object> attributeMap, boolean isCockpit);

     /**
      * Returns the fully qualified name of the persistent class that this constant's
      * createElements produces.
      */
     public abstract String getClassName();
}
