/*
 * Base for one category's helper: it collects table rows from a tree data model and builds
 * selection editors as a Swing component, a visual or a UI node. All three creators start from the
 * utility's default value, replace it with a reference value read from the DataProvider when the
 * field node has one, and fall back to an empty chooser for an unsupported reference. Subclasses
 * supply the component, display conversion, data list and validation, and the chooser visual and
 * node builders fail unless overridden. Listener registration is passed on to the shared data
 * model listener.
 */
package com.calnolio.summa.client.sections.fi.modelaccess;

import com.calnolio.binding.collection.list.I_ObservableList;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.util.LocalizedTooltipJComponent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.FIDataValidator;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.DefaultValueExtractor;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.ValueExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.text.Identifier;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.access.UINameAccess;
import ln.ui_node.control.access.UITextAccess;
import ln.ui_node.control.chooser.item.UIItemChooser;
import ln.ui_visual.Visual;
import ln.ui_visual.control.access.VisualGraphicAccess;
import ln.ui_visual.control.chooser.itemchooser.ItemChooser;
import ln.ui_visual.control.chooser.itemchooser.SimpleItemChooserModel;
import ln.ui_visual.util.VisualToUINodeFacade;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;
import calnolio.api.dashboard.fidataaccess.FIDataModelListener;
import calnolio.api.dashboard.fidataaccess.TimeLevelDataModelAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Abstract class for getting FIDataModel, listener {@link FIDataModelListener}
 *  {@link #createSelectionFieldForTableColumn(UIContext, DataProvider, FIDataModelAccess, DashboardDataKey, FICategoryHelper)}
 *  {@link #toDisplayableTableValue(FICategoryHelper, Data)}
 *
 *
 * @param <T> The concrete type of data to be accessed
 */
public abstract class AbstractSummaFICategoryHelper<T extends Data> {

  /**
   * Supplies the default value and the node-to-Data function used by the selection creators and
   * the row builder, and is handed to each DefaultValueExtractor.
   */
  private final FICategoryHelperAbstractUtility abstractUtility;
  /**
   * Receives every listener registration and removal made through this helper.
   */
  private final AbstractDataModelListener dataModelListener;


  protected AbstractSummaFICategoryHelper(AbstractDataModelListener dataModelListener, FICategoryHelperAbstractUtility
      abstractUtility) {
    this.dataModelListener = dataModelListener;
    this.abstractUtility = abstractUtility;
  }

  protected AbstractDataModelListener getDataModelListener() {
    return dataModelListener;
  }

  public FICategoryHelperAbstractUtility getAbstractUtility() {
    return abstractUtility;
  }

  /**
   * Transforms aValue to a value that can be put into a table.
   *
   * @param aFIDataModel  The fiDataModel
   * @param aValue        The value to prepare
   * @return              The result of toDisplayValue
   */
  public Object toDisplayableTableValue(@Nullable FICategoryHelper aFIDataModel, T aValue) {
    // Overriding toDisplayValue changes what table cells show, since this only forwards to it.
    return toDisplayValue(aFIDataModel, aValue);
  }

  /**
   * Get the list of all Data objects.
   *
   * @param dataProvider provider for the current fi node hierarchy
   * @return the Data objects
   */
  public abstract List<Data> getDataList(DataProvider dataProvider,
                                           FICategoryHelper aFIDataModel);

  /**
   * Validates the given node for this specific DataModel.
   *
   * @param aProvider
   *          a provider for retrieving data by key
   * @param aFIDataModel
   *          the FIDataModel
   * @param node
   *          the node to validate
   * @return {@code true} if the node is valid according to this helper
   */
  public abstract boolean validateFICategoryElements(DataProvider aProvider,
                 FICategoryHelper aFIDataModel, TreeDataNode node);


  /**
   * Gets a defaultValue that createSelectionComponent has already resolved from any reference
   * value, so implementations need not read the reference key themselves.
   */
  protected abstract LocalizedTooltipJComponent doCreateSelectionComponent(UIContext currentState,
                                                                           DashboardDataKey nameKey, T aName, T defaultValue,
                                                                           DataProvider dataProvider,
                                                                           FIDataModelAccess aFIDataModel,
                                                                           FICategoryHelper aFIDataModelSelectionFieldNode,
                                                                           boolean forComboBox);
  /**
   * Create {@link Visual}; unsupported unless overridden.
   */
  protected Visual doCreateChooserVisual(UIContext currentState, DashboardDataKey nameKey, T aName,
                 T defaultValue, DataProvider dataProvider, FIDataModelAccess aFIDataModel,
                 FICategoryHelper aFieldNode, boolean forComboBox) {
    // createSelectionVisual reaches this only for a supported or absent reference, so a subclass
    // without an override fails there but still returns an empty chooser for an unsupported
    // reference.
    throw new UnsupportedOperationException("Visuals are only supported in the IDE, override doCreateChooserVisual accordingly!");
  }

  /**
   * Create the chooser node; unsupported unless overridden.
   */
  protected ActivatableUINode doCreateChooserNode(UIContext currentState, T aName,
                 T defaultValue, DataProvider dataProvider, FIDataModelAccess aFIDataModel,
                 FICategoryHelper aFieldNode) {
    // As with the visual, createSelectionUINode throws here unless the reference was unsupported
    // and an empty chooser was returned first.
    throw new UnsupportedOperationException("UINode are only supported in the IDE, override doCreateChooserNode accordingly!");
  }

  /**
   * Visits every node the tree iterator yields from the model's root, converts only those the
   * validator accepts with the utility's function, and returns them in iteration order; an empty
   * list results when no node passes.
   */
  protected List<Data> createRowListForDataModelAndCategory(final TreeDataModel dataModel,
          final FIDataValidator aValidator) {
    List<Data> rowList = new ArrayList<>();
    for (Iterator<TreeDataNode> it = IteratorUtil
        .getTreeIterator(new Tree<TreeDataNode>() {

          // Adapter that lets IteratorUtil walk the model, reading root and children straight from
          // dataModel on each call.
          @Override
          public TreeDataNode getRoot() {
            return dataModel.getRoot();
          }

          @Override
          public Iterator<TreeDataNode> getChildren(TreeDataNode aNode) {
            return dataModel.getChildren(aNode);
          }
        }); it.hasNext();) {
      TreeDataNode nextNode = it.next();
      // Rejected nodes are skipped.
      if (aValidator.isValid(nextNode)) {
        rowList.add(abstractUtility.getFunction().apply(nextNode));
      }
    }
    return rowList;
  }

  /**
   *
   * @return the selection component as {@link LNCellEditor}
   */
  public LNCellEditor createSelectionFieldForTableColumn(final UIContext currentState,
                                                         final DataProvider dataProvider,
                                                         final FIDataModelAccess<T> aFIDataModel,
                                                         final DashboardDataKey nameKey,
                                                         final FICategoryHelper aFIDataModelSelectionFieldNode) {
    // The utility's default value goes in as the name and forComboBox is false, so the cell editor
    // is built for table use.
    LocalizedTooltipJComponent result = createSelectionComponent(currentState, nameKey,
        abstractUtility.getDefaultValue(), dataProvider, aFIDataModel, aFIDataModelSelectionFieldNode, false);
    // Whatever createSelectionComponent returns, including the empty ListSelectionField fallback,
    // must be an LNCellEditor or this cast throws ClassCastException.
    return (LNCellEditor) result;
  }

  public ActivatableUINode createSelectionUINodeForCell(final UIContext currentState, final DataProvider dataProvider,
      final FIDataModelAccess<T> aFIDataModel, final FICategoryHelper aFieldNode) {
    // As for the table editor, the utility's default value is used as the name.
    return createSelectionUINode(currentState,
                           abstractUtility.getDefaultValue(),
                           dataProvider,
                           aFIDataModel,
                           aFieldNode);
  }

  @SuppressWarnings("unchecked")
  public ValueExtractor getValueExtractor(FICategoryHelper aCat) {
    // Builds a new extractor on each call, backed by the same utility, whatever category is
    // passed.
    return new DefaultValueExtractor<>(getAbstractUtility());
  }

  public LocalizedTooltipJComponent createSelectionComponent(UIContext currentState,
                                                             DashboardDataKey nameKey, T aName,
                                                             DataProvider dataProvider,
                                                             FIDataModelAccess aFIDataModel, FICategoryHelper aFieldNode,
                                                             boolean forComboBox) {
    // Starting value, kept when the field node has no reference or the reference is a zero number.
    T defaultValue = (T)abstractUtility.getDefaultValue();
    // A NIL node UUID means the field references nothing, so the reference lookup is skipped
    // entirely.
    DashboardDataKey templateKey = aFieldNode.createReferenceNodeKey();
    if (!templateKey.getNodeUUID().isNIL()) {
      // The stored value is unwrapped to a plain Java object so its type can be tested below.
      Object licenseObject = DataUtil.getJavaObject(dataProvider
                                                     .getValue(templateKey));
      // Only URIPath or Number is accepted; anything else, including a missing value, ends in an
      // empty selection field without calling doCreateSelectionComponent.
      if (licenseObject instanceof URIPath || licenseObject instanceof Number) {
        // A number of 0 keeps the default value
        if (licenseObject instanceof Number) {
          // longValue truncates, so 3.7 gives OID 3, while 0 or 0.4 become 0 and leave the default
          // in place.
          if (((Number) licenseObject).longValue() != 0) {
            // For example a stored 42 becomes OID.valueOf(42) and is used as the default.
            OID templateOid = OID.valueOf(((Number) licenseObject).longValue());
            defaultValue = (T) templateOid;
          }
        } else {
          defaultValue = (T) licenseObject;
        }
      } else {
        // Unsupported reference value, so offer an empty selection
        return createEmptySelectionField();
      }
    }
    // Reached when there is no reference or a supported one; defaultValue then holds the resolved
    // value.
    return doCreateSelectionComponent(currentState, nameKey, aName, defaultValue, dataProvider, aFIDataModel, aFieldNode, forComboBox);
  }

  /**
   * Resolves the default the same way as createSelectionComponent, but builds a visual; the empty
   * fallback takes its identifier from nameKey.
   */
  public final Visual createSelectionVisual(UIContext currentState,
                                         DashboardDataKey nameKey, T aName,
                                         DataProvider dataProvider,
                                         FIDataModelAccess aFIDataModel, FICategoryHelper aFieldNode,
                                         boolean forComboBox) {
    // Starting value, replaced only by a nonzero number or a URIPath reference.
    T defaultValue = (T)abstractUtility.getDefaultValue();
    DashboardDataKey templateKey = aFieldNode.createReferenceNodeKey();
    // NIL means no reference and the default stands.
    if (!templateKey.getNodeUUID().isNIL()) {
      Object licenseObject = DataUtil.getJavaObject(dataProvider
          .getValue(templateKey));
      // Values other than URIPath or Number give an empty ItemChooser instead of a subclass
      // visual.
      if (licenseObject instanceof URIPath || licenseObject instanceof Number) {
        // A number of 0 keeps the default value
        if (licenseObject instanceof Number) {
          // Zero keeps the default, as in createSelectionComponent.
          if (((Number) licenseObject).longValue() != 0) {
            OID templateOid = OID.valueOf(((Number) licenseObject).longValue());
            defaultValue = (T) templateOid;
          }
        } else {
          defaultValue = (T) licenseObject;
        }
      } else {
        // Unsupported reference value, so offer an empty selection
        return createEmptySelectionVisual(DashboardDataKey.toIdentifier(nameKey));
      }
    }
    // Throws UnsupportedOperationException unless a subclass overrides doCreateChooserVisual.
    return doCreateChooserVisual(currentState, nameKey, aName, defaultValue, dataProvider, aFIDataModel, aFieldNode, forComboBox);
  }

  /**
   * Same default resolution as the other two creators, but no name key is taken, so the empty
   * fallback needs no identifier.
   */
  public final ActivatableUINode createSelectionUINode(UIContext currentState,
                                                 T aName,
                                                 DataProvider dataProvider,
                                                 FIDataModelAccess aFIDataModel, FICategoryHelper aFieldNode) {
    // Starting value, replaced only by a nonzero number or a URIPath reference.
    T defaultValue = (T)abstractUtility.getDefaultValue();
    DashboardDataKey templateKey = aFieldNode.createReferenceNodeKey();
    if (!templateKey.getNodeUUID().isNIL()){
      Object licenseObject = DataUtil.getJavaObject(dataProvider
                                                     .getValue(templateKey));
      // Unsupported reference values give an empty UI chooser.
      if (licenseObject instanceof URIPath || licenseObject instanceof Number) {
        // A number of 0 keeps the default value
        if (licenseObject instanceof Number) {
          // Zero keeps the default, as in the other creators.
          if (((Number) licenseObject).longValue() != 0) {
            OID templateOid = OID.valueOf(((Number) licenseObject).longValue());
            defaultValue = (T) templateOid;
          }
        } else {
          defaultValue = (T) licenseObject;
        }
      } else {
        // Unsupported reference value, so offer an empty selection
        return createEmptyUIChooser();
      }
    }
    // Throws UnsupportedOperationException unless a subclass overrides doCreateChooserNode.
    return doCreateChooserNode(currentState, aName, defaultValue, dataProvider, aFIDataModel, aFieldNode);
  }

  /**
   * Combo box over an empty list, so the field shows nothing to pick.
   */
  protected ListSelectionField createEmptySelectionField() {
    DefaultLNComboBoxModel comboBoxModel = new DefaultLNComboBoxModel(new ArrayList<Data>());
    return new ListSelectionField(comboBoxModel);
  }

  protected Visual createEmptySelectionVisual(Identifier aId) {
    // The identifier keeps the empty chooser tied to the field's name key.
    return new ItemChooser(aId, new EmptyItemChooserModel());
  }

  @SuppressWarnings("unchecked")
  protected ActivatableUINode createEmptyUIChooser() {
    // The empty model is converted for the UI node layer and wrapped so it can be used like any
    // other chooser node.
    UIItemChooser whiteListSelection = UIItemChooser
        .create(VisualToUINodeFacade.convertToItemChooserModel(new EmptyItemChooserModel()));
    return new ActivatableUINode(whiteListSelection);
  }

  /**
   * Convert the value into a displayable form.
   */
  public abstract Object toDisplayValue(@Nullable FICategoryHelper anFICategoryHelper, T value);

  /**
   * Chooser model with no items, no initial selection and no graphics, names or comments, used for
   * the empty fallbacks.
   */
  private static class EmptyItemChooserModel<T> extends SimpleItemChooserModel<T> {
    private EmptyItemChooserModel() {
      // With an empty list no item can be chosen, so the initial selection is null.
      super(I_ObservableList.<T>of(), null /*no initial selection*/, // We have an empty list - so no selection possible
          VisualGraphicAccess.<T>withoutGraphics(),
          UINameAccess.<T>withoutUINames(),
          UITextAccess.<T>withoutComment());
    }
  }

  /**
   * Adds the listener to the shared data model listener, which sends it the change notifications.
   */
  public final void registerFIDataModelListener(@NotNull FIDataModelListener listener) {
    dataModelListener.addFIDataModelListener(listener);
  }

  /**
   * Must be given the same listener instance that was registered for it to be removed from the
   * shared listener.
   */
  public final void deregisterFIDataModelListener(@NotNull FIDataModelListener listener) {
    dataModelListener.removeFIDataModelListener(listener);
  }

  @Nullable
  public TimeLevelDataModelAccessor getTimeLevelDataModelAccessor() {
    // Null by default, so callers must handle null unless a subclass overrides this.
    return null;
  }
}
