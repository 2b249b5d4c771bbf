/*
 * Implements a tree-shaped selection field over the accounting-area data model from
 * DimensionAccess. That model is wrapped in a PartialTreeDataModel, which can re-root the tree,
 * and then in a TreeViewModel. Each initSelectionField variant stores an optional validator and
 * sets the configuration. It then installs a fresh ValidatingTreeSelectionFieldModel sorted by the
 * consolidatable comparator. Depending on the overload, that model is bound to a PanelModel key or
 * to a SelectionModel. Every selection is checked first by the configuration and then by the
 * optional validator.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;

import org.jetbrains.annotations.Nullable;

public class AccountingAreaSelectionField extends TreeSelectionField {
   /**
    * Stays null until setConfig runs; the validating model created afterwards dereferences it on
    * every selection check.
    */
   private AccountingAreaSelectionFieldConfiguration configuration;
   /**
    * Optional; null means only the configuration's check applies.
    */
   private Validator validator;
   /**
    * The tree models are created once per field and shared by every selection field model that
    * later init calls create.
    */
   private PartialTreeDataModel treeDataModel = new PartialTreeDataModel(DimensionAccess.getInstance().getAccountingAreaDataModel());
   private TreeViewModel treeViewModel = new TreeViewModel(treeDataModel);

   public AccountingAreaSelectionField() {
      // A sample text used as the prototype display value when sizing the field.
      setPrototypeDisplayValue("Anteil A - Tochter 1 GmbH");
   }

   @Override
   public void activate() {
      // The view model is activated before the field and deactivated after it, so it is active for
      // as long as the field is.
      treeViewModel.activate();
      super.activate();
   }

   @Override
   public void deactivate() {
      super.deactivate();
      treeViewModel.deactivate();
   }

   /**
    * Uses the first representant of the given consolidatable as root of the tree.
    */
   public void setRootConsolidatable(IdentifiableView consolidatable) {
      treeDataModel.setFirstRepresentantAsRoot(consolidatable);
   }

   /**
    * Additional check applied to the selected object after the configuration's check.
    */
   public interface Validator {
      void checkSelection(Object object) throws SelectionException;
   }

   public void initSelectionField(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig) {
      initSelectionField(consolidatableSelectionFieldConfig, null);
   }

   public void initSelectionFieldWithHyperlink(UIContext uiContext,
      AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig) {
      // Same as the three-argument overload, with no extra validator.
      initSelectionFieldWithHyperlink(uiContext, consolidatableSelectionFieldConfig, null);
   }

   public void initSelectionFieldWithHyperlink(UIContext uiContext,
      AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig, @Nullable Validator validator) {
      initSelectionField(consolidatableSelectionFieldConfig, validator);
      // The hyperlink attaches itself as this field's popup bottom component and opens the
      // accounting-area dialog.
      AccountingAreaHyperLink accountingAreaHyperLink = new AccountingAreaHyperLink();
      accountingAreaHyperLink.init(this, uiContext, uiContext.getAppFrameViewConfig());
   }

   public void initSelectionField(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig, @Nullable Validator validator) {
      this.validator = validator;
      // setConfig has to run before createSelectionFieldModel, because the model's selection
      // validator reads configuration.
      setConfig(consolidatableSelectionFieldConfig);
      setTreeSelectionFieldModel(createSelectionFieldModel());
   }

   public void initSelectionField(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig, PanelModel panelModel, String key) {
      initSelectionField(consolidatableSelectionFieldConfig, panelModel, key, null);
   }

   public void initSelectionField(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig, PanelModel panelModel, String key,
      @Nullable Validator validator) {
      this.validator = validator;
      setConfig(consolidatableSelectionFieldConfig);
      DefaultTreeSelectionFieldModel selectionFieldModel = createSelectionFieldModel();
      // The selected object is delegated to the panel model under the given key.
      selectionFieldModel.setObjectSelectionDelegate(panelModel, key);
      setTreeSelectionFieldModel(selectionFieldModel);
   }

   public void initSelectionField(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig, SelectionModel selectionModel,
      boolean absoluteSelection) {
      initSelectionField(consolidatableSelectionFieldConfig, selectionModel, absoluteSelection, null);
   }

   public void initSelectionField(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfig, SelectionModel selectionModel,
      boolean absoluteSelection, @Nullable Validator validator) {
      this.validator = validator;
      setConfig(consolidatableSelectionFieldConfig);
      DefaultTreeSelectionFieldModel treeSelectionFieldModel = createSelectionFieldModel();
      // When absoluteSelection is true, the selection model gets the selected object; otherwise it
      // gets the tree path.
      if (absoluteSelection) {
         treeSelectionFieldModel.setObjectSelectionDelegate(selectionModel);
      } else {
         treeSelectionFieldModel.setTreePathSelectionDelegate(selectionModel);
      }
      setTreeSelectionFieldModel(treeSelectionFieldModel);
   }

   public void setConfig(AccountingAreaSelectionFieldConfiguration consolidatableSelectionFieldConfiguration) {
      this.configuration = consolidatableSelectionFieldConfiguration;
      // The popup size is remembered under a fixed user-view-config key, so every field using this
      // key shares one stored size.
      setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", getUIScaleContext()));
   }

   private DefaultTreeSelectionFieldModel createSelectionFieldModel() {
      // Sorting is applied on top of the shared tree view model; the control model is null and the
      // working-copy flag is true.
      return new ValidatingTreeSelectionFieldModel(new SortedLNTreeTableModel(treeViewModel, AccountingAreaDataModel.CONSOLIDATABLE_COMPARATOR), new NodeFormatModel(), null,
          true);
   }

   public IdentifiableView getSelectedConsolidatable() {
      // Returns null when nothing is selected; otherwise it returns the last node of the selected
      // tree path, cast to IdentifiableView.
      TreeSelectionFieldTreePath treeValue = (TreeSelectionFieldTreePath) getSelectedItem();
      if (treeValue == null) {
         return null;
      }
      return (IdentifiableView) treeValue.getTreePath().getLastPathComponent();
   }

   private class ValidatingTreeSelectionFieldModel extends DefaultTreeSelectionFieldModel {
      private ValidatingTreeSelectionFieldModel(LNTreeTableModel treeTableModel, LNTreeTableFormatModel formatModel,
                                                LNTreeTableControlModel controlModel, boolean useWorkingCopy) {
         super(treeTableModel, formatModel, controlModel, useWorkingCopy);
         // The configuration receives the value cast to TreeDataNode, while the extra validator
         // receives the plain object from toObject; it is consulted only after the configuration
         // check passes.
         setSelectionValidator(value -> {
            try {
               configuration.checkSelection((TreeDataNode) toObject(value));
               if (validator != null) {
                  validator.checkSelection(toObject(value));
               }
            } catch (SelectionException e) {
               // A SelectionException from either check is rethrown unchanged to whoever invoked
               // the validator.
               throw passThrough(e);
            }
         });
      }

      private static SelectionException passThrough(SelectionException e) {
         return e;
      }
   }
}
