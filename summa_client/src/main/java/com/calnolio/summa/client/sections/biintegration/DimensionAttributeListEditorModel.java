/*
 * Builds the table model for a list editor of dimension attributes, with a name column, a key
 * column and an optional type column. It reads the panel model entry "elementNameAttribute" to
 * decide which rows may be edited or removed. The OID attribute row can never be edited or
 * removed. When the element name is the user-dependent model locale, every row that is allowed as
 * an element name is also locked. Removing or replacing the row that is currently the element name
 * moves the element name back to the OID row, and picking the model-locale element name adds the
 * missing locale attributes.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.locale.LocaleUtil;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionAttributeTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Only the first column is editable. It uses the tree selection field passed to the constructor,
 * and the other columns are read-only.
 */
class DimensionAttributeListEditorModel
    extends AbstractPanelModelListEditorModel<DimensionAttributeContainer>
{

  private static final int FIRST_COLUMN = 0;

  private static final int SECOND_COLUMN = 1;

  private static final int THIRD_COLUMN = 2;

  private static final LNTableCellType CONTAINER_CELL_TYPE =
      new LNTableCellType("container"); //$NON-NLS-1$

  private static final LNTableCellType KEY_CELL_TYPE =
      new LNTableCellType("key"); //$NON-NLS-1$

  private static final LNTableCellType TYPE_CELL_TYPE =
      new LNTableCellType("type"); //$NON-NLS-1$

  /**
   * Cloned so that setting the tree selection editor on it does not change the shared factory
   * format.
   */
  private final LNCellFormat masterColumnFormat =
      LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

  /**
   * A second clone with no editor, so cells with this format show their value but cannot be
   * edited.
   */
  private final LNCellFormat readOnlyFormat =
      LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

  private final PanelModel panelModel;

  DimensionAttributeListEditorModel(final PanelModel panelModel,
      final DimensionAttributeTreeSelectionField treeSelectionField,
      final boolean addThirdColumn)
  {
    // Column 0 is the master column, and the column count is 3 with the type column or 2 without
    // it. The list lives under "attributeList", and "elementNameAttribute" is passed as the extra
    // panel model key.
    super(panelModel,
        FIRST_COLUMN,
        addThirdColumn ? 3 : 2,
        CONTAINER_CELL_TYPE,
        "attributeList", //$NON-NLS-1$
        new String[] {"elementNameAttribute"}); //$NON-NLS-1$
    this.panelModel = panelModel;
    masterColumnFormat.setCellEditor(treeSelectionField);
  }

  @NotNull
  @Override
  public Data getColumnLabel(final int columnIndex, final int row)
  {
    // Labels are fixed per column and the same for every row. Any index other than 0 to 2 throws.
    switch (columnIndex) {
      case FIRST_COLUMN:
        return UIText.DE("Name"); //$NON-NLS-1$
      case SECOND_COLUMN:
        return UIText.DE("Schlüssel"); //$NON-NLS-1$
      case THIRD_COLUMN:
        return UIText.DE("Typ"); //$NON-NLS-1$
      default:
        throw new RuntimeException();
    }
  }

  @Override
  public LNCellFormat getCellFormat(final int row, final int column)
  {
    final DimensionAttributeContainer container = getContainerAt(row);
    // The element name entry is read fresh on each call, so this depends on it being a non-null
    // DimensionAttributeContainer in the panel model.
    final boolean localeElementName = ((DimensionAttributeContainer) panelModel
        .get("elementNameAttribute")).getKey() //$NON-NLS-1$
        .equals(ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE.getKey());
    switch (column) {
      case FIRST_COLUMN:
        // The name cell is locked for the OID row, or when the element name is the model locale
        // and this row could itself serve as an element name. For example, with a locale element
        // name, a row allowed as element name gets readOnlyFormat, and a row that is not allowed
        // still gets the tree editor.
        if (ReservedAttribute.OID.getKey().equals(container.getKey())
            || localeElementName
                && container.isAllowedAsElementName()) {
          return readOnlyFormat;
        }
        return masterColumnFormat;
      case SECOND_COLUMN:
        return readOnlyFormat;
      case THIRD_COLUMN:
        return readOnlyFormat;
      default:
        throw new IllegalStateException("snh: unknown columnIndex!"); //$NON-NLS-1$
    }
  }

  @Override
  public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
  {
    // The empty row at the end of the list gets the editor, so new attributes can be picked there.
    return masterColumnFormat;
  }

  @Override
  public LNTableCellType getCellType(final int row, final int column)
  {
    switch (column) {
      case FIRST_COLUMN:
        return CONTAINER_CELL_TYPE;
      case SECOND_COLUMN:
        return KEY_CELL_TYPE;
      case THIRD_COLUMN:
        return TYPE_CELL_TYPE;
      case 3:
        return LNTableCellType.STRING_CELL_TYPE;
      default:
        throw new IllegalStateException("snh: unknown columnIndex!"); //$NON-NLS-1$
    }
  }

  @Override
  public boolean isMasterColumnValueInsertable(final Object value)
  {
    // Rejects a pick whose container is already in the list, so each attribute appears at most
    // once. This depends on the container's equals method.
    final DimensionAttributeTreeDataNode node =
        (DimensionAttributeTreeDataNode) value;
    return !getList().contains(node.getContainer());
  }

  @Override
  public void removeRows(final List<Integer> rows)
  {
    // The check runs before super.removeRows, because afterwards the row indices no longer map to
    // the same containers. It stops at the first match, since only one row can be the element
    // name.
    for (final Integer row : rows) {
      final DimensionAttributeContainer container = getContainerAt(row);
      if (container.isAllowedAsElementName()
          && isElementNameContainer(container)) {
        selectOidContainerAsElementName();
        break;
      }
    }
    super.removeRows(rows);
  }

  @Override
  public boolean isRowRemovable(final int modelRow)
  {
    final DimensionAttributeContainer container = getContainerAt(modelRow);
    final boolean localeElementName = ((DimensionAttributeContainer) panelModel
        .get("elementNameAttribute")).getKey() //$NON-NLS-1$
        .equals(ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE.getKey());
    // Same rule as the name-cell lock in getCellFormat: the OID row stays, and under a locale
    // element name the rows allowed as element names stay too.
    return !ReservedAttribute.OID.getKey().equals(container.getKey())
        && (!localeElementName
            || !container.isAllowedAsElementName());
  }

  @Override
  public void insertRow(final int modelRow, final Object value)
  {
    // Stores the container unwrapped from the tree node, so the list holds only containers.
    getList().add(modelRow,
        ((DimensionAttributeTreeDataNode) value).getContainer());
    fireModelChanged();
  }

  @Override
  public Object getValue(final int row, final int column)
  {
    final DimensionAttributeContainer container = getContainerAt(row);
    switch (column) {
      case FIRST_COLUMN:
        // Wraps the container in a new tree node each time, matching the value type that insertRow
        // and setValue expect back.
        return new DimensionAttributeTreeDataNode(container);
      case SECOND_COLUMN:
        return container.getKey();
      case THIRD_COLUMN:
        return AttributeDataModel.getNameForType(container.getType());
      default:
        throw new IllegalStateException("snh: unknown columnIndex!"); //$NON-NLS-1$
    }
  }

  @Override
  public void setValue(final int row, final int column, final Object value)
  {
    // When an allowed row that is the current element name is replaced, the element name must move
    // to OID. Otherwise it would point at a container no longer in the list.
    boolean reselectOidColumnAttributeContainer = false;
    switch (column) {
      case FIRST_COLUMN:
        // Rows not allowed as element names are still replaced, but they never trigger the element
        // name reset.
        if (!getContainerAt(row).isAllowedAsElementName()) {
          break;
        }
        reselectOidColumnAttributeContainer = isElementNameContainer(getContainerAt(row));
        break;
      case SECOND_COLUMN:
      // The key and type columns ignore writes and fire no change.
      case THIRD_COLUMN:
        return;
      default:
        throw new IllegalStateException("snh: unknown columnIndex!"); //$NON-NLS-1$
    }
    getList().set(row,
        ((DimensionAttributeTreeDataNode) value).getContainer());
    // The reset runs after the replacement, so the OID lookup scans the updated list.
    if (reselectOidColumnAttributeContainer) {
      selectOidContainerAsElementName();
    }
    fireModelChanged();
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt)
  {
    if (evt.getPropertyName().equals("elementNameAttribute")) { //$NON-NLS-1$
      final DimensionAttributeContainer elementContainer =
          (DimensionAttributeContainer) panelModel
              .get("elementNameAttribute"); //$NON-NLS-1$
      // Only the switch to the user-dependent model locale does anything here. Switching to any
      // other element name changes nothing in the list.
      if (elementContainer.getKey().equals(
          ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE.getKey())) {
        final List<DimensionAttributeContainer> attributeContainerList =
            getList();
        // A mutable copy, so locales already present can be removed from it while iterating.
        final List<AttributeNode> modelLocales =
            new ArrayList<AttributeNode>(Arrays.asList(LocaleUtil
                .getAllModelLocales()));
        for (final DimensionAttributeContainer attributeContainer : attributeContainerList) {
          final Iterator<AttributeNode> iter = modelLocales.iterator();
          while (iter.hasNext()) {
            String modelLocaleKey = iter.next().getKey();
            // This locale key is compared as the NAME attribute's key. For example, with locales
            // [that key, en, de] and a list holding NAME and en, only de is left to add.
            if (modelLocaleKey.equals("____ global_key___")) { //$NON-NLS-1$
              modelLocaleKey = ReservedAttribute.NAME.getKey();
            }
            if (modelLocaleKey.equals(attributeContainer.getKey())) {
              iter.remove();
            }
          }
        }
        for (final AttributeNode newModelLocale : modelLocales) {
          if (newModelLocale.getKey().equals(
              "____ global_key___")) { //$NON-NLS-1$
            // The same special key is added as the reserved NAME attribute rather than as a locale
            // container.
            getList().add(
                new DimensionAttributeContainer(ReservedAttribute.NAME));
          }
          else {
            getList().add(
                new DimensionAttributeContainer(
                    newModelLocale.getNameData(),
                    newModelLocale.getSymbol(), newModelLocale.getKey(),
                    newModelLocale.getType(), newModelLocale.isModelLocale()));
          }
        }
        // Fires only when something was added. super.propertyChange below still runs for every
        // event.
        if (!modelLocales.isEmpty()) fireModelChanged();
      }
    }
    super.propertyChange(evt);
  }

  private DimensionAttributeContainer getContainerAt(final int row)
  {
    return getList().get(row);
  }

  private boolean isElementNameContainer(
      final DimensionAttributeContainer container)
  {
    // Compares by key, not identity, so a different container object with the same key counts as
    // the element name.
    return ((DimensionAttributeContainer) panelModel
        .get("elementNameAttribute")).getKey() //$NON-NLS-1$
        .equals(container.getKey());
  }

  /**
   * If the list has no OID row, the element name is left unchanged.
   */
  private void selectOidContainerAsElementName()
  {
    for (final DimensionAttributeContainer container : getList()) {
      if (ReservedAttribute.OID.getKey().equals(container.getKey())) {
        panelModel.set(
            "elementNameAttribute", //$NON-NLS-1$
            container);
        break;
      }
    }
  }
}
