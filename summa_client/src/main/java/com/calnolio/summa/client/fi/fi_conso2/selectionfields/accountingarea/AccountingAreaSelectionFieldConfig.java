/*
 * Pairs a selection type with a flag saying whether an empty selection is accepted, and provides
 * ready-made combinations as shared constants. checkSelection runs the financial-position-model
 * compatibility hook, then the type's own check, on any non-null node. A null node is rejected
 * unless nullAllowed is set. Subclasses can override the hook to add a compatibility rule ahead of
 * the type check.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;

import ln.base_data.i18n.UIText;

public class AccountingAreaSelectionFieldConfig implements AccountingAreaSelectionFieldConfiguration {

   /**
    * In every constant whose name ends in OR_NULL, nullAllowed is true; in all the others it is
    * false. For example, ACCOUNTING_AREA is false and ACCOUNTING_AREA_OR_NULL is true, both with
    * the same type.
    */
   public static final AccountingAreaSelectionFieldConfig BUSINESS_UNIT = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.BUSINESS_UNIT, false);
   public static final AccountingAreaSelectionFieldConfig BUSINESS_UNIT_OR_NULL = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.BUSINESS_UNIT, true);
   public static final AccountingAreaSelectionFieldConfig BUSINESS_UNIT_GROUP_OR_NULL = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.BUSINESS_UNIT_GROUP, true);
   public static final AccountingAreaSelectionFieldConfig BUSINESS_UNIT_OR_BUSINESS_UNIT_GROUP_OR_NULL = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.BUSINESS_UNIT_OR_BUSINESS_UNIT_GROUP, true);
   public static final AccountingAreaSelectionFieldConfig ACCOUNTING_AREA = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.ACCOUNTING_AREA, false);
   public static final AccountingAreaSelectionFieldConfig ACCOUNTING_AREA_OR_FOLDER = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.ACCOUNTING_AREA_OR_FOLDER, false);
   public static final AccountingAreaSelectionFieldConfig ACCOUNTING_AREA_OR_NULL = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.ACCOUNTING_AREA, true);
   public static final AccountingAreaSelectionFieldConfig ACCOUNTING_AREA_OR_BUSINESS_UNIT_OR_NULL = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.ACCOUNTING_AREA_OR_BUSINESS_UNIT, true);
   public static final AccountingAreaSelectionFieldConfig CONSOLIDATION_ACCOUNTING_AREA_OR_NULL = new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.CONSOLIDATION_ACCOUNTING_AREA, true);
   public static final AccountingAreaSelectionFieldConfig CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_NULL =
         new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA, true);
   public static final AccountingAreaSelectionFieldConfig CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA =
         new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA, false);
   public static final AccountingAreaSelectionFieldConfig CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESSUNIT_OR_NULL =
         new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESS_UNIT, true);
   public static final AccountingAreaSelectionFieldConfig CONSOLIDATION_LEGAL_ENTITY_OR_LEGAL_ENTITY_OR_BUSINESSUNIT_GROUP_OR_NULL =
         new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESS_UNIT_GROUP, true);
   public static final AccountingAreaSelectionFieldConfig CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESSUNIT_OR_BUSINESS_UNIT_GROUP_OR_NULL =
         new AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESS_UNIT_OR_BUSINESS_UNIT_GROUP, true);

   /**
    * Both fields are final, so each instance, including the shared constants, never changes after
    * construction.
    */
   private final AccountingAreaSelectionFieldConfigType type;
   private final boolean nullAllowed;

   public AccountingAreaSelectionFieldConfig(AccountingAreaSelectionFieldConfigType type, boolean nullAllowed) {
      this.type = type;
      this.nullAllowed = nullAllowed;
   }

   public boolean isNullAllowed() {
      return nullAllowed;
   }

   public AccountingAreaSelectionFieldConfigType getType() {
      return type;
   }

   @Override
   public void checkSelection(TreeDataNode selectedObject) throws SelectionException {
      try {
         // For example, ACCOUNTING_AREA given null throws the "please select" error, while
         // ACCOUNTING_AREA_OR_NULL given null returns without running any check.
         if (selectedObject != null) {
            // The hook runs before the type check, so an override can reject a node that the type
            // would accept.
            checkFinancialPositionModelCompatibility(selectedObject);
            type.checkSelection(selectedObject);
         } else if (!nullAllowed) {
            throw new SelectionException(UIText.DE("Bitte treffen Sie eine Auswahl!"));
         }
      } catch (SelectionException e) {
         throw passThrough(e);
      }
   }

   /**
    * The default does nothing, so only the type check applies unless a subclass overrides this.
    */
   protected void checkFinancialPositionModelCompatibility(TreeDataNode selectedObject) throws SelectionException {
      // override to evaluate compatibility of the selected consolidatable with the financial position model - if applicable
   }

   private static SelectionException passThrough(SelectionException se) {
      return se;
   }
}
