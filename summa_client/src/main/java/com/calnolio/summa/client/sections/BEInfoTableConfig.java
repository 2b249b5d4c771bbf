/*
 * Describes which properties of a business event info table are shown and which can be edited,
 * keyed by the string constants below. The constructors turn boolean flags and non-null selection
 * types into a fixed set of enabled property names, and isEnabled and isEditable answer from that
 * set. The package-private getters give the table its profit center selection, maps each valuation
 * level selection type to a field config, and pass on the optional null-replacement handler. The
 * transaction currency controller is optional and is attached after construction through the
 * chainable setter.
 */
package com.calnolio.summa.client.sections;

import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Configuration of the various parts of the business event info table.
 */
public class BEInfoTableConfig {
  
  public enum ConsolidatableSelectionType { AREA_AND_UNIT_AND_NULL, UNIT_AND_NULL }
  
  /**
   * Each value maps one-to-one to the ValuationLevelSelectionFieldConfig constant of the same name
   * in selectFieldConfig.
   */
  public enum ValuationLevelSelectionType { VALUATION_LEVEL_WRITE, VALUATION_LEVEL_AND_GROUPS }
  
  /**
   * Indicates that a new value has to be injected into profit center, when profit center == null
   */
  public interface DefaultProfitCenterValueHandler {
    /**
     * @return the value which 'null' should be replaced with in profit center
     */
    ConsolidatableElementTreeDataNode getReplacementProfitCenterForNull();
  }
  
  /**
   * Indicates whether the transaction currency editor should be editable.
   */
  public interface TransactionCurrencyEditableController {
    
    /**
     * @return <code>true</code> if transaction currency should be editable.
     */
    boolean isTransactionCurrencyEditable();
  }
  
  /**
   * These keys are what the enabled set holds and what isEnabled and isEditable compare against,
   * so callers must pass exactly these strings.
   */
  public static final String BUSINESSEVENT_NUMBER = "businessEventNumber";
  public static final String FINANCIAL_AREA = "financialArea";
  public static final String TIME_LEVEL = "timeLevel";
  public static final String PROFITCENTER = "profitCenter";
  public static final String TRANSACTION_CURRENCY = "transactionCurrency";
  public static final String TARGET_VALUATION_LEVEL = "valuationLevel";
  public static final String BASE_VALUATION_LEVEL = "baseValuationLevel";
  
  /**
   * Default config creator
   */
  public BEInfoTableConfig(ConsolidatableSelectionType profitCenterSelection, ValuationLevelSelectionType targetValuationLevelSelection,
      ValuationLevelSelectionType baseValuationLevelSelection) {
    // Enables business event number, time level, financial area and transaction currency. A null
    // selection type leaves its property disabled, and no null-replacement handler is set.
    this(true, true, true, true, profitCenterSelection, targetValuationLevelSelection, baseValuationLevelSelection, null);
  }
  
  public BEInfoTableConfig(ConsolidatableSelectionType profitCenterSelection, ValuationLevelSelectionType targetValuationLevelSelection,
      ValuationLevelSelectionType baseValuationLevelSelection, DefaultProfitCenterValueHandler profitCenterValueHandler) {
    this(true, true, true, true, profitCenterSelection, targetValuationLevelSelection, baseValuationLevelSelection, profitCenterValueHandler);
  }
  
  /**
   * Full config creator
   */
  public BEInfoTableConfig(boolean businessEventNumber, boolean timeLevel, boolean financialArea,
                boolean transactionCurrency, ConsolidatableSelectionType profitCenterSelection,
                ValuationLevelSelectionType targetValuationLevelSelection, 
                ValuationLevelSelectionType baseValuationLevelSelection,
                DefaultProfitCenterValueHandler profitCenterValueHandler) {
    // The constructor is the only place that adds to the enabled set, so the enabled properties
    // are fixed once the object exists.
    if(businessEventNumber) {
      enabledPropertyNames.add(BUSINESSEVENT_NUMBER);
    }
    if(timeLevel) {
      enabledPropertyNames.add(TIME_LEVEL);
    }
    if(financialArea) {
      enabledPropertyNames.add(FINANCIAL_AREA);
    }
    if(transactionCurrency) {
      enabledPropertyNames.add(TRANSACTION_CURRENCY);
    }
    // The selection field is assigned only together with enabling its key, so each selection field
    // is null exactly when its property is disabled.
    if (profitCenterSelection != null) {
      enabledPropertyNames.add(PROFITCENTER);
      this.profitCenterSelection = profitCenterSelection;
    }
    if (targetValuationLevelSelection != null) {
      enabledPropertyNames.add(TARGET_VALUATION_LEVEL);
      this.targetValuationLevelSelection = targetValuationLevelSelection;
    }
    if (baseValuationLevelSelection != null) {
      enabledPropertyNames.add(BASE_VALUATION_LEVEL);
      this.baseValuationLevelSelection = baseValuationLevelSelection;
    }
    // Without a handler the field stays null and getReplacementProfitCenter returns null.
    if (profitCenterValueHandler != null) {
      this.profitCenterValueHandler = profitCenterValueHandler;
    }
  }
  
  /**
   * Set the {@link TransactionCurrencyEditableController}.
   */
  public BEInfoTableConfig setTransactionCurrencyEditableController(@Nullable TransactionCurrencyEditableController transactionCurrencyEditableController) {
    // Returns this so it can be chained after a constructor. Passing null clears the controller,
    // and the getter then returns null.
    this.transactionCurrencyEditableController = transactionCurrencyEditableController;
    return this;
  }
  
  public boolean isEnabled(String propertyName) {
    return enabledPropertyNames.contains(propertyName);
  }
  
  /**
   * Profit center, valuation levels and transaction currency may be editable.
   */
  public boolean isEditable(String propertyName) {
    // Disabled or unknown property names are never editable.
    if(!isEnabled(propertyName)) {
      return false;
    }
    if(propertyName.equals(PROFITCENTER)) {
      // Because the selection is non-null whenever the property is enabled, this returns true
      // here, as do the two valuation level branches.
      return profitCenterSelection != null;
      
    } else if(propertyName.equals(TARGET_VALUATION_LEVEL)) {
      return targetValuationLevelSelection != null;
      
    } else if(propertyName.equals(BASE_VALUATION_LEVEL)) {
      return baseValuationLevelSelection != null;
      
    } else if(propertyName.equals(TRANSACTION_CURRENCY)) {
      // Transaction currency counts as editable whenever it is enabled, regardless of any
      // controller.
      return true;
    }
    // Business event number, time level and financial area are enabled-only and always read-only.
    return false;
  }
  
  //
  // Getter
  //
  
  Iterator<String> enabledPropertyNames() {
    return enabledPropertyNames.iterator();
  }
  
  ConsolidatableSelectionType getProfitCenterSelection() {
    return profitCenterSelection;
  }
  
  ValuationLevelSelectionFieldConfig getTargetValuationLevelSelectionFieldConfig(ConsolidatableWorkspaceType workspaceType) {
    // If the target valuation level was disabled, the selection is null and selectFieldConfig
    // throws. Call this only when isEnabled(TARGET_VALUATION_LEVEL) is true.
    return selectFieldConfig(targetValuationLevelSelection, workspaceType);
  }
  
  ValuationLevelSelectionFieldConfig getBaseValuationLevelSelectionFieldConfig(ConsolidatableWorkspaceType workspaceType) {
    // Same rule as the target getter: this throws when BASE_VALUATION_LEVEL is disabled.
    return selectFieldConfig(baseValuationLevelSelection, workspaceType);
  }
  
  ConsolidatableElementTreeDataNode getReplacementProfitCenter() {
    // Asks the handler on every call rather than caching, so the replacement reflects whatever the
    // handler returns at that moment.
    return profitCenterValueHandler != null ? profitCenterValueHandler.getReplacementProfitCenterForNull() : null;
  }
  
  @Nullable
  TransactionCurrencyEditableController getTransactionCurrencyEditableController() {
    return transactionCurrencyEditableController;
  }
  
  //
  // Private methods
  //
  
  private ValuationLevelSelectionFieldConfig selectFieldConfig(ValuationLevelSelectionType type, ConsolidatableWorkspaceType workspaceType) {
    if (type == ValuationLevelSelectionType.VALUATION_LEVEL_WRITE) {
      return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_WRITE;
    }
    if (type == ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS) {
      return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS;
    }

    // Reached only when type is null, because both enum values return above.
    throw new IllegalArgumentException("snh: Illegal combination of ValuationLevelSelectionType and WorkspaceType!");
  }
  
  //
  // Private fields
  //
  
  private final Set<String> enabledPropertyNames = new HashSet<String>(6);
  /**
   * Null exactly when PROFITCENTER is not in the enabled set.
   */
  private ConsolidatableSelectionType profitCenterSelection;
  private DefaultProfitCenterValueHandler profitCenterValueHandler;
  private ValuationLevelSelectionType targetValuationLevelSelection;
  private ValuationLevelSelectionType baseValuationLevelSelection;
  /**
   * Set only through the setter, so it is null unless a caller provides one.
   */
  private TransactionCurrencyEditableController transactionCurrencyEditableController;
}
