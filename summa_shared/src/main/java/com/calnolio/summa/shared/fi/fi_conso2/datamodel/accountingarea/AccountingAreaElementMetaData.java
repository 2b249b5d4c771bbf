/*
 * Describes the six element kinds of the accounting-area tree, each with a label, a label with
 * colon, a symbol and the persistent delegate class name it matches. Each constant overrides two
 * rules: isChildTypeValid decides which kinds may sit directly below it, and isChildValidToPaste
 * decides whether an element is taken into the clipboard. Together the rules fix the tree shape.
 * Folders hold both area kinds and further folders; both area kinds and business unit groups hold
 * business units, groups and sub-totals; business units and sub-totals are leaves.
 * getAreaReferenceTarget maps a view back to its constant through the delegate class name.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public enum AccountingAreaElementMetaData implements ConsolidatableElementMetaData {
    ACCOUNTING_AREA(UIName.DE("Buchungskreis"), UIName.DE("Buchungskreis:"), Symbol.RING_BLUE_16,
            "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea") {
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T childElement) {
            // Business units, business unit groups and sub-totals are the only kinds passed to
            // isNodeType as allowed children.
            return ConsolidatableElementMetaData.isNodeType(childElement, BUSINESS_UNIT, BUSINESS_UNIT_GROUP, BUSINESS_UNIT_SUB_TOTAL);
        }

        /**
         * Check if the child should be added to the clipboard.
         */
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T clonedRoot,
                                                                                                   @NotNull T treeElement,
                                                                                                   @NotNull ElementAction elementAction) {
            // Delegates to hasSameParent with this constant as the parent kind; elementAction has
            // no effect on the result.
            return ConsolidatableElementMetaData.hasSameParent(this, clonedRoot, treeElement);
        }
    },
    CONSOLIDATION_ACCOUNTING_AREA(UIName.DE("Buchungskreis für Konsolidierungsbuchungen"), UIName.DE("Buchungskreis für Konsolidierungsbuchungen:"), Symbol.RING_RED_16,
            "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea") {
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T childElement) {
            // Allows the same child kinds as ACCOUNTING_AREA, so units, groups and sub-totals can
            // sit under either area kind.
            return ConsolidatableElementMetaData.isNodeType(childElement, BUSINESS_UNIT, BUSINESS_UNIT_GROUP, BUSINESS_UNIT_SUB_TOTAL);
        }

        /**
         * Check if the child should be added to the clipboard.
         */
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T clonedRoot,
                                                                                                   @NotNull T treeElement,
                                                                                                   @NotNull ElementAction elementAction) {
            // Like ACCOUNTING_AREA, but passes CONSOLIDATION_ACCOUNTING_AREA to hasSameParent as
            // the parent kind.
            return ConsolidatableElementMetaData.hasSameParent(this, clonedRoot, treeElement);
        }
    },
    ACCOUNTING_AREA_FOLDER(UIName.DE("Ordner"), UIName.DE("Ordner:"), Symbol.FOLDER_16, "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder") {
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T childElement) {
            // Folders accept their own kind, so folders can nest next to both area kinds; business
            // unit kinds are not accepted here.
            return ConsolidatableElementMetaData.isNodeType(childElement, ACCOUNTING_AREA, CONSOLIDATION_ACCOUNTING_AREA, ACCOUNTING_AREA_FOLDER);
        }

        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T clonedRoot,
                                                                                                   @NotNull T treeElement,
                                                                                                   @NotNull ElementAction elementAction) {
            // Accepts every element, whatever the cloned root, the element or the action.
            return true;
        }
    },
    BUSINESS_UNIT(UIName.DE("Kostenstelle"), UIName.DE("Kostenstelle:"), Symbol.BUSINESS_UNIT_16,
            "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit") {
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T childElement) {
            // Business units are leaves: no child kind is accepted.
            return false;
        }

        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T firstChild,
                                                                                                   @NotNull T secondChild,
                                                                                                   @NotNull ElementAction elementAction) {
            // Always false, whatever the arguments; the two element parameters sit in the same
            // positions as clonedRoot and treeElement in the other constants.
            return false;
        }
    },
    BUSINESS_UNIT_GROUP(UIName.DE("Kostenstellengruppe"), UIName.DE("Kostenstellengruppe:"), Symbol.BUSINESS_UNIT_GROUP_16,
            "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup") {
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T childElement) {
            // Groups accept their own kind, so groups can nest to any depth below an area.
            return ConsolidatableElementMetaData.isNodeType(childElement, BUSINESS_UNIT, BUSINESS_UNIT_GROUP, BUSINESS_UNIT_SUB_TOTAL);
        }

        /**
         * Check if the child should be added to the clipboard.
         */
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T firstChild,
                                                                                                   @NotNull T secondChild,
                                                                                                   @NotNull ElementAction elementAction) {
            // True if hasSameParent holds with either area kind as the parent kind; the
            // consolidation check runs only when the first check fails.
            return ConsolidatableElementMetaData.hasSameParent(ACCOUNTING_AREA, firstChild, secondChild) || ConsolidatableElementMetaData.hasSameParent(CONSOLIDATION_ACCOUNTING_AREA, firstChild, secondChild);
        }
    },

    BUSINESS_UNIT_SUB_TOTAL(UIName.DE("Summenzeile"), UIName.DE("Summenzeile:"), Symbol.SIGN_EQUAL_16,
            "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal") {
        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T childElement) {
            // Sub-totals are leaves, like business units.
            return false;
        }

        @Override
        public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T firstChild,
                                                                                                   @NotNull T secondChild,
                                                                                                   @NotNull ElementAction elementAction) {
            // Always false, whatever the arguments.
            return false;
        }
    };

    private final UIName labelName;
    private final UIName labelNameWithColon;
    private final Symbol labelSymbol;
    /**
     * Must equal exactly the string that IdentifiableView.getDelegateClass returns;
     * getAreaReferenceTarget and the string comparisons in AccountingAreaDataModel depend on it.
     */
    private final String delegateClassName;

    AccountingAreaElementMetaData(@NotNull UIName labelName, @NotNull UIName labelNameWithColon, Symbol labelSymbol,
                                  String delegateClassName) {
        this.labelName = labelName;
        this.labelNameWithColon = labelNameWithColon;
        this.labelSymbol = labelSymbol;
        this.delegateClassName = delegateClassName;
    }

    @Override
    @NotNull
    public UIName getLabelName() {
        return labelName;
    }

    @Override
    @NotNull
    public Symbol getLabelSymbol() {
        return labelSymbol;
    }

    @Override
    @NotNull
    public UIName getLabelNameWithColon() {
        return labelNameWithColon;
    }

    @Override
    @NotNull
    public String getDelegateClassName() {
        return delegateClassName;
    }

    @NotNull
    public static AccountingAreaElementMetaData getAreaReferenceTarget(@NotNull IdentifiableView areaElementRef) {
        // Scans in declaration order and returns the first constant whose delegate class name
        // equals the view's; the six names are distinct, so at most one can match.
        for (AccountingAreaElementMetaData areaElement : AccountingAreaElementMetaData.values()) {
            if (Util.equals(areaElement.getDelegateClassName(), areaElementRef.getDelegateClass())) {
                return areaElement;
            }
        }
        // Never returns null: a view whose delegate class matches no constant raises
        // IllegalStateException carrying the view's name.
        throw new IllegalStateException("snh: " + areaElementRef.getName());
    }
}
