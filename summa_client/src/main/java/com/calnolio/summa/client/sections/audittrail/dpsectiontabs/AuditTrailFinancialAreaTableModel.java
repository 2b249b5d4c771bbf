/*
 * Provides the tree-table model for the audit trail permission table. Rows are area tree nodes;
 * column 0 shows the node and column 1 is the "Alle Perioden" summary. There is one further column
 * for each month of the MonthRange stored under "period" in the panel model. Cell values come from
 * the AuditTrailPermissionSupportContainer stored under "permissionSupport", either directly or
 * through PeriodPermissionCalculator. Edits are classified by determineItemType and applied
 * through a DataChangeControllerBuilder. A successful edit fires "period" on the panel model.
 * December columns get a black border at border index 3 to separate years.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions.AuditTrailPeriodTableItemType;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions.DataChangeControllerBuilder;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaTreeTableModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.function.Function;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuditTrailFinancialAreaTableModel extends FinancialAreaTreeTableModel {

  private final static LNCellFormat defaultCellFormat;
  private final static LNCellFormat leftCellFormat;
  private final static LNCellFormat decemberCellFormat;
  private final static LNCellFormat decemberLabelFormat;
  private final static LNCellFormat labelFormat;
  /**
   * Unscaled width used for every month and summary column.
   */
  private final static int defaultColumnWidth = 20;
  /**
   * Number of columns before the first month column: the node column and the "Alle Perioden"
   * column.
   */
  private final static int fixedColumnCount = 2;
  private static final int decemberMonth = 12;

  private final @Nullable ClarkAppFrameViewConfig viewConfig;
  /**
   * Passed unchanged to every data change controller built in setDataItem.
   */
  private final @NotNull  Function<Boolean,Boolean> cellPermissionController;

  public AuditTrailFinancialAreaTableModel(@NotNull PanelModel model, @Nullable ClarkAppFrameViewConfig clarkAppViewConfig, @NotNull AreaValueOrganizer valueOrganizer, @NotNull Function<Boolean, Boolean> cellPermissionController) {
    super(model, valueOrganizer);
    this.viewConfig = clarkAppViewConfig;
    this.cellPermissionController = cellPermissionController;
  }    

  @Override
  public int getColumnLabelRowHeight(int row, UIScaleContext scaleContext) {
    return super.getColumnLabelRowHeight(row, scaleContext);
  }

  /**
   * Column 0 uses the width stored in the view config without scaling, so a user-resized width
   * survives. Every other column is 20 scaled by the UI context, and column 0 falls back to this
   * too when there is no view config.
   */
  @Override
  public int getColumnWidth(int column, UIScaleContext scaleContext) {
    if (column == 0 && viewConfig != null) {
      return viewConfig.getAuditTrailPermissionTableFirstColumnWidth();
    }
    return scaleContext.scaleValue(defaultColumnWidth);
  }


  /**
   * Only a width change of column 0 is kept, and only when a view config exists. An unchanged
   * width returns early so no column-width event is fired.
   */
  @Override
  public void setColumnWidth(int column, int width) {
    if (column != 0 || viewConfig == null) {
      return;
    }
    if (width == viewConfig.getAuditTrailPermissionTableFirstColumnWidth()) {
      return;
    }
    
    viewConfig.setAuditTrailPermissionTableFirstColumnWidth(width);
    fireTreeTableColumnWidthChanged();
  }


  @Override
  public void setColumnWidth(ColumnWidthContainer[] columnWidthContainerArray) {

  }


  @Override
  public double getColumnAdjustingWeight(int columnIndex) {
    return 0;
  }


  @Override
  public void setColumnAdjustingWeight(int columnIndex, double weight) {
    // columns do not adjust their width
  }

  /**
   * Root rows that are not TreeDataNodes are shown as they are. Otherwise the state for the given
   * column is resolved from the permissions on the node's items.
   */
  @Override
  public Object getDataItemOfRootNode(Object node, int column) {
    if (!(node instanceof TreeDataNode)) {
      return node;
    }

    var pm = createPermissionHelper((TreeDataNode) node);
    int basicColumns = fixedColumnCount;
    var calculator = new PeriodPermissionCalculator(this::getPeriod, basicColumns);
    return calculator.resolveAreaOrItemState(pm, getPermissionSupport(), column);
  }

  /**
   * For a 12-month period, columns 2 to 13 show whether the node is permitted in the month
   * getMonthOfColumn gives. Column 1 shows the row state across all 12 months, and column 0
   * returns the node itself.
   */
  @Override
  public Object getDataItemOfNode(Object node, int column) {
    var ap = getPermissionSupport();
    int basicColumns = fixedColumnCount;
    int months = getPeriod().getMonthCount();
    if (column > basicColumns - 1) {
      return ap.getOrCreateColumnContainer(getMonthOfColumn(column)).isPermitted((IdentifiableView) node);
    } else if (column == basicColumns - 1) {
      var calculator = new PeriodPermissionCalculator(this::getPeriod, basicColumns);
      return calculator.resolveRowState(((TreeDataNode) node), ap, months);
    }
    return node;
  }

  /**
   * Example: a 12-month period gives 14 columns.
   */
  @Override
  public int getColumnCount() {
    return getPeriod().getMonthCount() + fixedColumnCount;
  }

  @Override
  protected LNCellFormat getNonNodeCellFormat(Object node, int column, boolean isExpanded) {
    // Folder nodes other than sub-roots get no checkbox: they get an empty format, or in December
    // a non-traversable left format that still draws the December border.
    return isDecemberColumn(column)
                    ? isFolder(node) && !isSubRoot(node)
                        ? leftCellFormat
                        : decemberCellFormat
                    : isFolder(node) && !isSubRoot(node)
                            ? EMPTY_FORMAT
                            : defaultCellFormat;
  }

  @Override
  protected Object getNonNodeColumnLabel(int row, int column) {
    // Column 1 is labelled "Alle Perioden", and month columns use the month's short name.
    if (column == 1) {
      return UIText.DE("Alle Perioden");
    }

    return getMonthOfColumn(column).getShortName();
  }
  @Override
  protected boolean setDataItem(Object node, int column, Object value) {
    // Refuses the edit when the node has no items with permission, so nothing is changed for it.
    var pm = createPermissionHelper((TreeDataNode) node);
    if(pm.getItemsWithPermission().isEmpty()) {
      return false;
    }
    var type = determineItemType(node, column);
    // The column container supplier and support supplier are lambdas, so the column's month
    // container is only looked up or created when the controller uses it.
    boolean isChanged = DataChangeControllerBuilder
                                    .of()
                                    .columnContainer(() -> this.getPermissionSupport().getOrCreateColumnContainer(this.getMonthOfColumn(column)))
                                    .supportContainer(this::getPermissionSupport)
                                    .itemsHelper(pm)
                                    .period(getPeriod())
                                    .root(getRoot())
                                    .cellPermissionController(cellPermissionController)
                                    .build(type)
                                    .changeData();
    // The "period" change is fired only after a real change, so listeners on that key refresh only
    // when needed.
    if(isChanged) {
      getModel().firePropertyChange("period");
    }
    return isChanged;
  }

  @Override
  protected LNCellFormat getNonNodeColumnLabelFormat(int row, int column, boolean isExpanded) {
    if (column == 1) {
      return LEFT_LABEL_COLUMN_FORMAT; // left-aligned
    }
    return isDecemberColumn(column) ? decemberLabelFormat : labelFormat;
  }

  private AuditTrailPermissionSupportContainer getPermissionSupport() {
    return (AuditTrailPermissionSupportContainer)getModel().get("permissionSupport");
  }

  private Month getMonthOfColumn(int column) {
    // Example: column 2 maps to getMonthAt(0) and column 5 to getMonthAt(3).
    return getPeriod().getMonthAt(column - fixedColumnCount);
  }

  private MonthRange getPeriod() {
    return ((MonthRange)getModel().get("period"));
  }

  private boolean isDecemberColumn(int column) {
    // The node and "Alle Perioden" columns are never December columns; this check also avoids
    // calling getMonthOfColumn with a negative index.
    return column < fixedColumnCount
            ? false
            : getMonthOfColumn(column).getMonthOfYear() == decemberMonth;
  }

  private PermissionOnItemsHelper createPermissionHelper(TreeDataNode node) {
    return PermissionOnItemsHelper.create(node, getModel());
  }

  @NotNull
  private AuditTrailPeriodTableItemType determineItemType(Object node, int column) {
    // Column 0 stays UNKNOWN for every node. On root and sub-root rows, column 1 selects the whole
    // area and month columns select a whole column. On other rows, column 1 selects the complete
    // row and month columns select a single item.
    var type = AuditTrailPeriodTableItemType.UNKNOWN;
    if (isRoot(node) || isSubRoot(node)) {
      if (column == 1) {
        type = AuditTrailPeriodTableItemType.SELECT_ALL_AREA;
      }
      else if (column > 1) {
        type = AuditTrailPeriodTableItemType.SELECT_COMPLETE_COLUMN;
      }
    }
    else {
      if (column == 1) {
        type = AuditTrailPeriodTableItemType.SELECT_COMPLETE_ROW;
      }
      else if (column > 1) {
        type = AuditTrailPeriodTableItemType.SELECT_ITEM;
      }
    }
    return type;
  }
  static
  {

    // One checkbox instance is shared as the renderer and editor of both the default and the
    // December cell format.
    var checkbox = UncheckedCheckBoxFactory.createUncheckedCheckBox();
    defaultCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    defaultCellFormat.setCellRenderer(checkbox.getCellRenderer());
    defaultCellFormat.setCellEditor(checkbox);

    leftCellFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();

    decemberCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    decemberCellFormat.setCellRenderer(checkbox.getCellRenderer());
    decemberCellFormat.setCellEditor(checkbox);

    decemberLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

    labelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

    decemberCellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
    leftCellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);

    decemberLabelFormat.setDrawVertical(true);
    decemberLabelFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
    // This changes the inherited LEFT_LABEL_COLUMN_FORMAT as well as this class's own formats.
    LEFT_LABEL_COLUMN_FORMAT.setDrawVertical(true);
    LEFT_LABEL_COLUMN_FORMAT.setBorderStyle(3, LNCellBorderStyle.BLACK_THICK);
    labelFormat.setDrawVertical(true);
  }
}
