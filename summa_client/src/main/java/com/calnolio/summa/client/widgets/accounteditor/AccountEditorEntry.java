package com.calnolio.summa.client.widgets.accounteditor;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the {@link AccountEditor}.
 *
 */
public final class AccountEditorEntry {

  /**
   * Null until setModelKey is called.
   */
  private String modelKey;
  /**
   * Defaults to Name.NIL so the getter does not return null unless null is passed to the builder.
   */
  private @NotNull NameData category = (NameData) Name.NIL;

  /**
   * Defaults to Name.NIL for the same reason as category.
   */
  private @NotNull NameData optAppendixTitle = (NameData) Name.NIL;
  /**
   * Null until setLedgerAccountType is called.
   */
  private AccountEditorModel.AccountType ledgerAccountType;
  /**
   * False unless enablePaintDelimiter is called, and the builder offers no way to reset it.
   */
  private boolean paintDelimiter;
  /**
   * This and all controllers below stay null unless set on the builder. Callers must handle null.
   */
  private ContainerDelegate containerDelegate;
  private RowVisibilityController rowVisibilityController;
  private RowCategoryController rowCategoryController;
  private RowAccountTypeController rowAccountTypeController;
  private RowLegalEntityPartnerEditableController rowLegalEntityPartnerEditableController;

  /**
   * Instances are created only through Builder.
   */
  private AccountEditorEntry() {
  }

  /**
   * Returns the key of the model value displayed by this account editor entry.
   *
   * @return the key of the model value displayed by this account editor entry
   */
  public String getModelKey() {
    return modelKey;
  }

  /**
   * Returns the category of this account editor entry.
   *
   * @return the category of this account editor entry, never <code>null</code>
   */
  @NotNull
  NameData getCategory() {
    return category;
  }
  
  /**
   * Returns the optional appendix title of this account editor entry.
   *
   * @return the optional appendix title of this account editor entry, never <code>null</code>
   *         <br><i>Returns {@link Name#NIL} rather than <i>null</i> if this feature is not used.</i>
   */
  @NotNull
  NameData getOptAppendixTitle() {
    return optAppendixTitle;
  }

  /**
   * Returns the account type of the model value displayed by this account editor entry.
   *
   * @return the account type of the model value displayed by this account editor entry
   */
  public AccountEditorModel.AccountType getLedgerAccountType() {
    return ledgerAccountType;
  }

  /**
   * Returns whether or not the account editor should paint a delimiter directly after this account editor entry.
   *
   * @return <code>true</code> iff the account editor should paint a delimiter directly after this account editor entry
   */
  boolean isPaintDelimiter() {
    return paintDelimiter;
  }

  /**
   * Returns the visibility controller to be used for the row representing this account editor entry.
   *
   * @return the visibility controller to be used for the row representing this account editor entry, <i>can be <code>null</code></i>.
   * 
   */
  RowVisibilityController getRowVisibilityController() {
    return rowVisibilityController;
  }

  /**
   * Returns the container delegate of this account editor entry which provides access to the model value.
   *
   * @return the container delegate of this account editor entry which provides access to the model value
   * 
   */
  ContainerDelegate getContainerDelegate() {
    return containerDelegate;
  }

  /**
   * Returns the category controller to be used for the row representing this account editor entry.
   *
   * @return the category controller to be used for the row representing this account editor entry, <i>can be <code>null</code></i>
   * 
   */
  RowCategoryController getRowCategoryController() {
    return rowCategoryController;
  }

  /**
   * Returns the account type controller to be used for the row representing this account editor entry.
   *
   * @return the account type controller to be used for the row representing this account editor entry, <i>can be <code>null</code></i>.
   * 
   */
  RowAccountTypeController getRowAccountTypeController() {
    return rowAccountTypeController;
  }

  /**
   * Specifies whether this entry is enabled by default.
   * 
   * @return always <code>true</code>
   */
  boolean isDefaultEnabled() {
    // Does not depend on any field of the entry.
    return true;
  }

  /**
   * Returns the LegalEntityPartnerEditable controller to be used for the row representing this account editor entry.
   * 
   * @return the LegalEntityPartnerEditable controller to be used for the row representing this account editor entry, <i>can be <code>null</code></i>.
   */
  RowLegalEntityPartnerEditableController getRowLegalEntityPartnerEditableController() {
    return rowLegalEntityPartnerEditableController;
  }

  /**
   * Builder to build new instances of {@link AccountEditorEntry}.
   * 
   */
  public static class Builder {

    /**
     * The builder edits this single instance directly. Setters called after getAccountEditorEntry
     * still change the entry that was already returned.
     */
    private final AccountEditorEntry entry;

    /**
     * Create a builder for a new account editor entry.
     * <p>
     * Additional controllers can be set if required.
     */
    public Builder() {
      // The entry starts with its defaults: NIL texts, null key, type and controllers, and no
      // delimiter.
      this.entry = new AccountEditorEntry();
    }

    /**
     * Set the category associated with this account editor entry.
     * 
     * @param category the category to be set, never <code>null</code>
     * @return this builder
     */
    public Builder setCategory(@NotNull NameData category) {
      // The NotNull annotation is not checked here, so null is stored as passed.
      entry.category = category;
      return this;
    }

    /**
     * Set an optional appendix title associated with this account editor entry.
     * 
     * @param optAppendixTitle an optional title for this row's item to be displayed directly after the item, never <code>null</code>;
     *   for absent data pass {@link Name#NIL}
     * @return this builder
     */
    public Builder setOptionalAppendixTitle(@NotNull NameData optAppendixTitle) {
      // Same as setCategory: null is not rejected.
      entry.optAppendixTitle = optAppendixTitle;
      return this;
    }

    /**
     * Set the key of the model value which will be displayed by the account editor entry.
     * 
     * @param modelKey the key of the model value displayed by this account editor entry to be set
     * @return this builder
     */
    public Builder setModelKey(String modelKey) {
      entry.modelKey = modelKey;
      return this;
    }

    /**
     * Set the {@link AccountEditorModel.AccountType} of the model value which will be displayed by the account editor entry.
     *
     * @param ledgerAccountType the account type of the model value displayed by this account editor entry to be set
     * @return this builder
     */
    public Builder setLedgerAccountType(AccountEditorModel.AccountType ledgerAccountType) {
      entry.ledgerAccountType = ledgerAccountType;
      return this;
    }

    /**
     * Indicates that a delimiter line will be drawn below this account editor entry.
     * 
     * @return this builder
     */
    public Builder enablePaintDelimiter() {
      // Delimiter painting can only be switched on.
      entry.paintDelimiter = true;
      return this;
    }

    /**
     * Set the container delegate which is used to provide access to the model value represented by the account editor entry.
     * 
     * @param containerDelegate the container delegate to be used
     * @return this builder
     */
    public Builder setContainerDelegate(ContainerDelegate containerDelegate) {
      entry.containerDelegate = containerDelegate;
      return this;
    }

    /**
     * Set the visibility controller to be used for the row representing this account editor entry.
     *
     * @param rowVisibilityController the visibility controller to be used for the row representing this account editor entry
     * 
     * @return this builder
     */
    public Builder setRowVisibilityController(RowVisibilityController rowVisibilityController) {
      entry.rowVisibilityController = rowVisibilityController;
      return this;
    }

    /**
     * Set the category controller to be used for the row representing this account editor entry.<br>
     * 
     * @param rowCategoryController the category controller to be used for the row representing this account editor entry
     * 
     * @return this builder
     */
    public Builder setRowCategoryController(RowCategoryController rowCategoryController) {
      entry.rowCategoryController = rowCategoryController;
      return this;
    }

    /**
     * Set the account type controller to be used for the row representing this account editor entry.
     * 
     * @param rowAccountTypeController the account type controller to be used for the row representing this account editor entry.
     * 
     * @return this builder
     */
    public Builder setRowAccountTypeController(RowAccountTypeController rowAccountTypeController) {
      entry.rowAccountTypeController = rowAccountTypeController;
      return this;
    }

    /**
     * Set the LegalEntityPartnerEditable controller to be used for the row representing this account editor entry.
     * 
     * @param rowLegalEntityPartnerEditableController the LegalEntityPartnerEditable controller to be used for the row representing this account editor entry.
     * 
     * @return this builder
     */
    public Builder setRowLegalEntityPartnerEditableController(RowLegalEntityPartnerEditableController rowLegalEntityPartnerEditableController) {
      entry.rowLegalEntityPartnerEditableController = rowLegalEntityPartnerEditableController;
      return this;
    }

    /**
     * Returns the account editor entry built by this builder.
     * 
     * @return the account editor entry built by this builder
     * 
     */
    public AccountEditorEntry getAccountEditorEntry() {
      // No validation is done: unset fields stay null, and repeated calls return the same
      // instance.
      return entry;
    }
  }
}
