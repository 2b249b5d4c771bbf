/*
 * Serves as the abstract base of an FI data model access that hands category-specific work to
 * helpers from a map, which the utility fills once at construction. Display conversion, table-cell
 * editors, data lists and listener registration all look up the helper for an FICategory. Where no
 * helper is registered, display conversion falls back to DataUtil. Editable selection components
 * and visuals are wired to a DataProvider in both directions, so a user selection writes the
 * provider value and a provider change moves the selection. Sub-model accesses are collected from
 * service providers when the object is built, and a duplicate key aborts construction.
 */
package com.calnolio.summa.client.sections.fi.modelaccess;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableModel;
import com.calnolio.lisa.widgets.util.LocalizedTooltipJComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import ln.base_binding.ObservableValue;
import ln.base_binding.Property;
import ln.base_binding.ValueChangeListener;
import ln.base_data.Data;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.uri.URIPath;
import ln.base_lang.ServiceProvider;
import ln.base_util.Util;
import ln.ui_node.Activatable;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;
import ln.ui_visual.control.chooser.ChooserBase;
import ln.ui_visual.control.chooser.nodechooser.NodeChooserBase;

import calnolio.api.dashboard.ActivatableDashboardComponent;
import calnolio.api.dashboard.context.ActivatableContext;
import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;
import calnolio.api.dashboard.fidataaccess.FIDataModelListener;
import calnolio.api.dashboard.fidataaccess.SubModelAccessProviderService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract SuMa5 data model.
 * The members of this class are a map of the category helper used for fetching data,
 * the root of the category tree and the submodel accesses.
 *
 */
public abstract class AbstractSummaClientFIDataModelAccess<T extends Data> implements FIDataModelAccess<T> {

   /** maps FICategories to the corresponding implementation of FICategoryHelper */
   private final Map<FICategory, AbstractSummaFICategoryHelper<T>> categoryHelperMap;

   /** the root of the category tree*/
   private DefaultMutableTreeNode categoryTreeRoot;

   /** utils */
   private FICategoryHelperAbstractUtility helperUtility;

   /** map of registered service implementations, see {@link SubModelAccessProviderService} and
    * {@link #loadSubModelAccesses()}
    */
   private Map<String, SubModelAccessProviderService.FIDataSubModelAccess> subModelAccessMap = new HashMap<>();

   /**
    * The order matters: the helper map and the utility must both exist before
    * registerCategoryHelpers copies the utility's map in. loadSubModelAccesses can throw
    * IllegalStateException on a duplicate key, which makes the constructor fail.
    */
   protected AbstractSummaClientFIDataModelAccess(FICategoryHelperAbstractUtility helperUtils) {
      this.categoryHelperMap = new HashMap<>();
      this.helperUtility = helperUtils;
      registerCategoryHelpers();
      loadSubModelAccesses();
   }

   /**
    * The initial value is read from the data provider through the utility. The wrapper is added to
    * the context even when the component is not Activatable; in that case activate and deactivate
    * do nothing.
    */
   @Override
   public LocalizedTooltipJComponent createSelectionFieldForInputFieldElement(final ActivatableContext ndc,
            DataProvider data,
            DashboardDataKey nodeKey, FICategoryHelper fiCategoryHelper)
   {
      final LocalizedTooltipJComponent selectionComponent = createSelectionComponent(ndc.getUIContext(), nodeKey,
               helperUtility.getValueFromDataProvider(data, nodeKey), data, fiCategoryHelper, true);
      // The context drives activation through this adapter. kill is left empty, so nothing is
      // released here.
      ndc.addActivatableComponent(new ActivatableDashboardComponent() {
         @Override
         public void activate() {
            if (selectionComponent instanceof Activatable) {
               ((Activatable) selectionComponent).activate();
            }
         }

         @Override
         public void deactivate() {
            if (selectionComponent instanceof Activatable) {
               ((Activatable) selectionComponent).deactivate();
            }
         }

         @Override
         public void kill() {
         }
      });
      return selectionComponent;
   }

   /**
    * Unlike the component variant, the adapter is only added to the context when the visual is
    * Activatable.
    */
   @Override
   public Visual createVisualForInputFieldElement(final ActivatableContext ndc,
                                                  DataProvider data,
                                                  DashboardDataKey nodeKey, FICategoryHelper fiCategoryHelper) {
      Visual visual = createSelectionVisual(ndc.getUIContext(), nodeKey,
              helperUtility.getValueFromDataProvider(data, nodeKey), data, fiCategoryHelper, true);
      if (visual instanceof Activatable) {
         ndc.addActivatableComponent(new ActivatableDashboardComponent() {
            @Override
            public void activate() {
               ((Activatable) visual).activate();
            }

            @Override
            public void deactivate() {
               ((Activatable) visual).deactivate();
            }

            @Override
            public void kill() {
            }
         });
      }
      return visual;
   }

   /**
    * Hands the work to the helper registered for the helper's category and passes this access
    * along, so the helper can call back into display conversion.
    */
   @Override
   public LNCellEditor createSelectionFieldForTableColumn(UIContext uiContext, DataProvider data,
            DashboardDataKey nodeKey, FICategoryHelper fiCategoryHelper)
   {
      return categoryHelperMap.get(fiCategoryHelper.getFICategory())
               .createSelectionFieldForTableColumn(uiContext, data, this, nodeKey, fiCategoryHelper);
   }

   /**
    * Looks up the helper for the category in the same way; a helper must be registered for it.
    */
   @Override
   public ActivatableUINode createSelectionUINodeForCell(UIContext uiContext, DataProvider data,
            FICategoryHelper fiCategoryHelper)
   {
      return categoryHelperMap.get(fiCategoryHelper.getFICategory())
               .createSelectionUINodeForCell(uiContext, data, this, fiCategoryHelper);
   }

   /**
    * The list content comes entirely from the registered helper for the category.
    */
   @Override
   public List<Data> getDataListForFICategory(DataProvider data, FICategoryHelper fiCategoryHelper) {
      FICategory fiCategory = fiCategoryHelper.getFICategory();
      return categoryHelperMap.get(fiCategory).getDataList(data, fiCategoryHelper);
   }

   /**
    * Conversion from a raw model object is left to the utility; the category decides the target
    * type.
    */
   @Override
   public T toData(Object dmObject, @NotNull FICategory fiCategory) {
      return helperUtility.toData(dmObject, fiCategory);
   }

   /**
    * Uses the helper's own category; the three-argument overload below allows a different
    * category.
    */
   @Override
   @Nullable
   public Object toDisplayValue(FICategoryHelper fiCategoryHelper, T dataModelElement) {
      return toDisplayValue(fiCategoryHelper, fiCategoryHelper.getFICategory(), dataModelElement);
   }

   @Override
   @Nullable
   public Object toDisplayableTableValue(FICategoryHelper fiCategoryHelper, T dataModelElement) {
      // This is an identity check against the NIL path, which maps to no table value at all.
      if (dataModelElement == URIPath.NIL)
         return null;
      FICategory fiCategory = fiCategoryHelper.getFICategory();
      // A helper formats the value when one is registered for the category; otherwise DataUtil's
      // generic conversion is used.
      if (categoryHelperMap.containsKey(fiCategory))
         return categoryHelperMap.get(fiCategory).toDisplayableTableValue(fiCategoryHelper, dataModelElement);
      return DataUtil.toDisplayableObject(dataModelElement);
   }

   @Override
   public DefaultLNTreeTableModel createLNTreeTableModel() {
      // The tree is built lazily on first use and cached. Every model created afterwards shares
      // the same root node instance.
      if ( categoryTreeRoot == null )
         categoryTreeRoot = buildCategoryTree();
      return new DefaultLNTreeTableModel(categoryTreeRoot);
   }

   @Override
   public ScriptTable validateTable(final DataProvider data, final ScriptTable dataTable, final FICategoryHelper fiCategoryHelper) {
      // The result starts empty but carries a copy of the source metadata, so its columns match
      // the input.
      final ScriptTable result = new ScriptTable();
      result.setMetaData(dataTable.getMetaData().createCopy());
      // Each row is judged only by its first column. A row is kept when validateValue returns
      // non-null: for input rows A and B, where B's value validates to null, the result holds only
      // A.
      for (MutableInputDataRow row : (List<MutableInputDataRow>) (List) dataTable.getRowList()) {
         Data obj = row.getData(0);
         if (validateValue(data, obj, fiCategoryHelper) != null) {
            result.add(row);
         }
      }
      return result;
   }

   /**
    * The helper may be null here, because the category is passed separately and decides which
    * helper is used.
    */
   public Object toDisplayValue(@Nullable FICategoryHelper fiCategoryHelper, FICategory fiCategory, T dataModelElement) {
      if (dataModelElement == URIPath.NIL)
         return null;
      if (categoryHelperMap.containsKey(fiCategory))
         return categoryHelperMap.get(fiCategory).toDisplayValue(fiCategoryHelper, dataModelElement);
      return DataUtil.toDisplayableObject(dataModelElement);
   }

   /**
    * This requires a helper for the category; the listener is handed straight to that helper.
    */
   @Override
   public void registerFIDataModelListener(@NotNull FICategory fiCategory, @NotNull FIDataModelListener l) {
      categoryHelperMap.get(fiCategory).registerFIDataModelListener(l);
   }

   /**
    * Mirrors the register call and must use the same category so that it reaches the same helper.
    */
   @Override
   public void deregisterFIDataModelListener(@NotNull FICategory fiCategory, @NotNull FIDataModelListener l) {
      categoryHelperMap.get(fiCategory).deregisterFIDataModelListener(l);
   }

   /**
    * An unknown key is reported with an exception instead of a null return, so callers can rely on
    * a non-null result.
    */
   @Override
   public SubModelAccessProviderService.FIDataSubModelAccess getSubModelAccess(String key) {
      SubModelAccessProviderService.FIDataSubModelAccess subModelAccessBase = subModelAccessMap.get(key);
      if (subModelAccessBase == null) {
         throw new IllegalArgumentException("snh - unknown key");
      }
      return subModelAccessBase;
   }

   /**
    * @return the map of FICategories and according category helpers for the client operating on this data model.
    */
   protected Map<FICategory, AbstractSummaFICategoryHelper<T>> getFiCategoryHelperMap() {
      // Returns the live map itself, so a subclass that changes it also changes every later lookup
      // made by this class.
      return categoryHelperMap;
   }

   /**
    * Register the category helpers for concerted collecting of data for individual categories.
    */
   private void registerCategoryHelpers() {
      // Entries from the utility are copied into the final map that the constructor created.
      categoryHelperMap.putAll(helperUtility.initFICategoryHelperMap());
   }

   private DefaultMutableTreeNode buildCategoryTree() {
      return helperUtility.createCategoryRoot();
   }

   /**
    * Creates the selection component for the category of the given helper and, if editable, keeps its
    * selection and the data provider's value in sync in both directions.
    *
    * @throws IllegalStateException if no category helper is registered for the category
    */
   private LocalizedTooltipJComponent createSelectionComponent(UIContext uiContext, DashboardDataKey nodeKey,
            T dataModelElement, DataProvider data, FICategoryHelper fiCategoryHelper, boolean editable)
   {

      // The lookup by category must succeed; the explicit null check below turns a missing helper
      // into an IllegalStateException.
      final FICategory fiCategory = fiCategoryHelper.getFICategory();
      final AbstractSummaFICategoryHelper categoryHelper = categoryHelperMap.get(fiCategory);

      if (categoryHelper == null)
         throw new IllegalStateException("snh: categoryHelper is null for " + fiCategory);

      final LocalizedTooltipJComponent resultSelectionComponent = categoryHelper.createSelectionComponent(uiContext,
               nodeKey, dataModelElement, data, this, fiCategoryHelper, editable);

      // Read-only components, and components that are not a SelectionField, are returned without
      // any syncing listeners.
      if (fiCategory == null || !editable || !(resultSelectionComponent instanceof SelectionField))
         return resultSelectionComponent;

      // Final aliases used inside the anonymous listeners below.
      final DataProvider dataProvider = data;
      final DashboardDataKey dashboardDataKey = nodeKey;

      // init property changed listeners
      ((SelectionField) resultSelectionComponent).getLNComboBoxModel().getPropertyChangeFacade()
               .addPropertyChangeListener("selectionChanged", new PropertyChangeListener() {

                  // The selected value is compared with the display form of the provider's current
                  // value, and the provider is written only when they differ. This stops a loop:
                  // the provider listener sets the selection, which fires selectionChanged again,
                  // and that event now finds equal values. The new value is converted to the
                  // provider's current data type.
                  @Override
                  public void propertyChange(PropertyChangeEvent event) {
                     Data currentValue = dataProvider.getValue(dashboardDataKey);
                     Object newValue = extractSelectedValue(event.getNewValue(), currentValue);
                     Object oldValue = DataUtil.toDisplayableObject(currentValue);
                     if (!Util.equals(newValue, oldValue)) {
                        dataProvider.setValue(dashboardDataKey,
                                 DataUtil.convertValue(UserDefinedDataType.valueOf(currentValue.getDataType()), newValue));
                     }
                  }

                  // A null selection becomes the NIL of the current value's type. A tree path is
                  // turned into a value by the helper's extractor, applied to the last path
                  // component. A tree path with no path inside yields null. Any other value passes
                  // through unchanged.
                  private Object extractSelectedValue(Object propertyValue, Data currentValue) {
                     if (propertyValue == null)
                        return currentValue.getDataType().NIL();
                     else if (propertyValue instanceof TreeSelectionFieldTreePath) {
                        TreePath treePath = ((TreeSelectionFieldTreePath) propertyValue).getTreePath();
                        if (treePath != null) {
                           return categoryHelper.getValueExtractor(fiCategoryHelper)
                                    .extractValue(treePath.getLastPathComponent());
                        }
                        else
                           return null;
                     }
                     else
                        return propertyValue;
                  }
               });

      // Turns whatever the provider reports into the category's data type. For example, an Integer
      // 42 becomes the long 42 and goes through toData. A Data value is converted to the category
      // type, and anything else becomes NIL.
      DataProvider.DataProviderListener dataProviderListener = new DataProvider.DataProviderListener() {

         @Override
         public void valuesChanged(Object sender, Object value) {
            Data newValue;
            if (value instanceof Number) {
               long valueAsLong = ((Number) value).longValue();
               newValue = toData(valueAsLong, fiCategory);
            }
            else if (value instanceof Data)
               newValue = fiCategory.getDataType().convert((Data) value);
            else
               newValue = fiCategory.getDataType().NIL();

            // Tree fields get a tree path for the display value. Every other component is assumed
            // to be a ListSelectionField and gets its selected item set.
            Object fiDataModelValue = toDisplayValue(fiCategoryHelper, (T) newValue);
            if (resultSelectionComponent instanceof TreeSelectionField)
               updateTreeSelection((TreeSelectionField) resultSelectionComponent, fiDataModelValue);
            else
               updateListSelection((ListSelectionField) resultSelectionComponent, fiDataModelValue);
         }

         private void updateTreeSelection(TreeSelectionField comboBox, Object fiDataModelValue) {
            TreeSelectionFieldModel model = comboBox.getTreeSelectionFieldModel();
            model.setSelection(model.toTreePath(fiDataModelValue));
         }

         private void updateListSelection(ListSelectionField comboBox, Object fiDataModelValue) {
            comboBox.getModel().setSelectedItem(fiDataModelValue);
         }
      };
      // The listener is called once with the current value so that the component shows the
      // provider's state right away, before any change event arrives.
      data.addDataProviderListener(dashboardDataKey, dataProviderListener);
      dataProviderListener.valuesChanged(null, data.getValue(dashboardDataKey));

      return resultSelectionComponent;
   }

   /**
    * Visual counterpart of createSelectionComponent. Here the syncing is only attached to editable
    * NodeChooserBase visuals.
    */
   private Visual createSelectionVisual(UIContext uiContext, DashboardDataKey nodeKey,
                                        T dataModelElement, DataProvider data,
                                        FICategoryHelper fiCategoryHelper, boolean editable)
   {
      final FICategory fiCategory = fiCategoryHelper.getFICategory();
      final AbstractSummaFICategoryHelper categoryHelper = categoryHelperMap.get(fiCategory);

      if (categoryHelper == null)
         throw new IllegalStateException("snh: categoryHelper is null for " + fiCategory);

      // The helper builds the visual. Everything after this line only adds the two-way link to the
      // provider.
      final Visual resultSelectionVisual = categoryHelper.createSelectionVisual(uiContext,
              nodeKey, dataModelElement, data, this, fiCategoryHelper, editable);

      if (fiCategory == null || !editable || !(resultSelectionVisual instanceof NodeChooserBase))
         return resultSelectionVisual;

      final DataProvider dataProvider = data;
      final DashboardDataKey dashboardDataKey = nodeKey;
      final NodeChooserBase treeSelectionVisual = (NodeChooserBase) resultSelectionVisual;

      // init observable value listeners
      ((ChooserBase) resultSelectionVisual).propChosenValue().addChangeListener(
              new ValueChangeListener<ln.ui_node.control.selection.TreePath<TreeDataNode>>() {

         // The chosen node's URI path is compared directly with the provider's Data, not with a
         // display form. The value written is converted to the URI path type.
         @Override
         public void changed(ObservableValue<ln.ui_node.control.selection.TreePath<TreeDataNode>> valueModel,
                             ln.ui_node.control.selection.TreePath<TreeDataNode> oldValue,
                             ln.ui_node.control.selection.TreePath<TreeDataNode> newValue)
         {
            Data currentValue = dataProvider.getValue(dashboardDataKey);
            Object newValueAsUriPath = toUriPathValue(newValue, currentValue);
            if (!Util.equals(newValueAsUriPath, currentValue)) {
               dataProvider.setValue(dashboardDataKey,
                       DataUtil.convertValue(UserDefinedDataType.valueOf(URIPath.TYPE), newValueAsUriPath));
            }
         }

         // Clearing the chooser yields the NIL of the current type. Otherwise the value is the URI
         // path of the chosen tree element.
         private Object toUriPathValue(ln.ui_node.control.selection.TreePath<TreeDataNode> propertyValue,
                                       Data currentValue)
         {
            if (propertyValue == null)
               return currentValue.getDataType().NIL();
            else
               return propertyValue.getElement().getUriPath();
         }
      });

      DataProvider.DataProviderListener dataProviderListener = new DataProvider.DataProviderListener() {

         // Uses the same Number, Data and NIL conversion as the component variant. The display
         // value is then cast to TreeDataNode for the chooser.
         @Override
         public void valuesChanged(Object sender, Object value) {
            Data newValue;
            if (value instanceof Number) {
               long valueAsLong = ((Number) value).longValue();
               newValue = toData(valueAsLong, fiCategory);
            }
            else if (value instanceof Data)
               newValue = fiCategory.getDataType().convert((Data) value);
            else
               newValue = fiCategory.getDataType().NIL();

            Object fiDataModelValue = toDisplayValue(fiCategoryHelper, (T) newValue);
            updateChooserSelection(treeSelectionVisual, (TreeDataNode) fiDataModelValue);
         }

         // The selection is cleared both for a null display value and for a node that the chooser
         // cannot turn into a tree path.
         private void updateChooserSelection(NodeChooserBase comboBox, TreeDataNode fiDataModelValue) {
            Property<ln.ui_node.control.selection.TreePath<TreeDataNode>> mutableChoseValue = comboBox.propChosenValue();

            if (fiDataModelValue == null) {
               mutableChoseValue.set(null);
            }else{
               ln.ui_node.control.selection.TreePath<TreeDataNode> treePath = comboBox.toTreePath(fiDataModelValue);
               if (treePath == null)
                  mutableChoseValue.set(null);
               else
                  mutableChoseValue.set(treePath);
            }
         }
      };
      // Registered first and then called once with the current provider value, so the chooser
      // starts in sync with the provider.
      data.addDataProviderListener(dashboardDataKey, dataProviderListener);
      dataProviderListener.valuesChanged(null, data.getValue(dashboardDataKey));

      return resultSelectionVisual;
   }

   /**
    * Providers come from ServiceProvider when it has them; otherwise a ServiceLoader is used with
    * the class loader of the runtime class. All keys from all providers go into one map. If two
    * providers both offer the key "x", the second put returns the first entry and an
    * IllegalStateException names "x".
    */
   private void loadSubModelAccesses() {
      Supplier<ServiceLoader<SubModelAccessProviderService>> fallbackLoaderSupplier = () -> ServiceLoader
               .load(SubModelAccessProviderService.class, getClass().getClassLoader());
      Iterator<SubModelAccessProviderService> providers = ServiceProvider
               .getServiceIteratorIfPresent(SubModelAccessProviderService.class, fallbackLoaderSupplier);
      while (providers.hasNext()) {
         SubModelAccessProviderService provider = providers.next();
         Map<String, SubModelAccessProviderService.FIDataSubModelAccess> access = provider.getSubModelAccess();
         for (Map.Entry<String, SubModelAccessProviderService.FIDataSubModelAccess> entry : access.entrySet()) {
            if (subModelAccessMap.put(entry.getKey(), entry.getValue()) != null) {
               throw new IllegalStateException(String.format("submodel access of key '%s' already registered!", entry.getKey()));
            }
         }
      }
   }

}
