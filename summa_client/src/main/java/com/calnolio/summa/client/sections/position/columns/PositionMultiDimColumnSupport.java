package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

/**
 * This column support adapts a view config to the multi-dim column support, providing the width of the first column
 * from the view config and firing column width changes whenever the observed view config properties change.
 */
public class PositionMultiDimColumnSupport extends AbstractMultiDimColumnSupport {
	
	private ClarkAppFrameViewConfig viewConfig;
	private WidthChangeListener widthListener;
	private String[] propertyNames;

	public PositionMultiDimColumnSupport(ClarkAppFrameViewConfig viewConfig) {
		// By default only the "financialSectionColumnWidths" property is observed.
		this(viewConfig, new String[] { "financialSectionColumnWidths" });
	}

	protected PositionMultiDimColumnSupport(ClarkAppFrameViewConfig viewConfig, String[] propertyNames) {
		this.viewConfig = viewConfig;
		// The names are copied so later changes to the caller's array cannot make deactivate
		// remove other listeners than activate added.
		this.propertyNames = Arrays.copyOf(propertyNames, propertyNames.length);
		this.widthListener = new WidthChangeListener();
	}

	@Override
	public void viewModelChanged() {
		// nothing to do.
	}

	@Override
	public void activate() {
		for (int i = 0; i < propertyNames.length; i++) {
			viewConfig.getPropertyChangeFacade().addPropertyChangeListener(propertyNames[i], widthListener);
		}
	}

	@Override
	public void deactivate() {
		for (int i = 0; i < propertyNames.length; i++) {
			viewConfig.getPropertyChangeFacade().removePropertyChangeListener(propertyNames[i], widthListener);
		}

	}

	@Override
	public int getColumnCount() {
		// Only the first column is handled here; its width lives in the view config.
		return 1;
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return null;
	}

	@Override
	public int getColumnLabelRowCount() {
		return 0;
	}

	@Override
	public int getColumnLabelSpanning(int row, int column) {
		return 0;
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext scaleContext) {
		// The stored width is scaled with the given context on each read.
		return scaleContext.scaleValue(this.viewConfig.getFinancialSectionColumnWidths()
				.getFinancialFirstColumnWidth());
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] columnWidthList) {
		// resizing is set before any width is written, so the listener defers the property changes
		// triggered below. changePending is cleared so only changes from this call count.
		this.widthListener.resizing = true;
		this.widthListener.changePending = false;
		try {
			// An empty array changes nothing and fires nothing.
			for (int i = 0; i < columnWidthList.length; i++) {
				// column 0 is the first column, its width is kept in the view config
				if (columnWidthList[i].getColumn() == 0) {
					// This setter fires a property change, which is only recorded while resizing
					// is set.
					viewConfig.setFinancialSectionColumnWidths(this.viewConfig.getFinancialSectionColumnWidths()
							.setFinancialFirstColumnWidth(columnWidthList[i].getWidth()));
				} else {
					// Other columns go to the protected hook, which does nothing in this class.
					setColumnWidth(columnWidthList[i].getColumn(), columnWidthList[i].getWidth());
				}
			}
		} finally {
			// At most one width change event is fired per call, even when several columns changed.
			// The flags are reset even if an exception was thrown.
			if (this.widthListener.changePending) {
				this.fireColumnWidthChanged();
			}
			this.widthListener.resizing = false;
			this.widthListener.changePending = false;
		}
	}

	@Override
	public void initCellFormat(LNCellFormat cf, MultiDimNode vg, int row, boolean ignoreGroupChange) {
	}

	@Override
	public LNCellFormat getColumnFormat(int column) {
		return null;
	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int column) {
		return null;
	}

	/**
	 * @param column
	 *            the column index of the column whose dimensions to get
	 * @return the dimension of the column at index {@code column}
	 */
	public final DimObjects getColumnDimensions(int column) {
		// A null node is passed, so getDimensions must accept null.
		return this.getDimensions(null, column);
	}

	/**
	 * @param valueGroup
	 *            the node at the row of the requested cell. May be {@code null}, in which case an
	 *            {@link IllegalArgumentException} must <b>not</b> be thrown!
	 * @param column
	 *            the column of the requested cell
	 * @return the dimension of the cell specified by {@code valueGroup} and {@code column}
	 */
	public DimObjects getDimensions(MultiDimNode valueGroup, int column) {
		return null;
	}

	@Override
	public boolean isHideColumnIfZero(int column) {
		return false;
	}

	@Override
	public boolean hideSpannedColumns() {
		return false;
	}

	/**
	 * Manually set the width of column {@code column} to {@code width}
	 * 
	 * @see #setColumnWidth(ColumnWidthContainer[])
	 */
	protected void setColumnWidth(int column, int width) {
	}

	protected ClarkAppFrameViewConfig getViewConfig() {
		return this.viewConfig;
	}

	/**
	 * @return {@code true}, if this column is a delta column calculating an absolute or relative delta
	 */
	public boolean isDeltaAbsoluteOrRelativeColumn(MultiDimNode valueGroup, int column) {
		return false;
	}

	/**
	 * @return {@code true}, if this column is a delta column calculating a valuepart delta
	 */
	public boolean isDeltaValuepartColumn(MultiDimNode valueGroup, int column) {
		return false;
	}
	
	/**
	 * @return {@code true}, if this column is a comment column
	 */
	public boolean isCommentColumn(MultiDimNode valueGroup, int column) {
		return false;
	}

	/**
	 * @return the DimObjects Wrapper for this Delta column of a MultiDimNode or <b>null</b> if column is not a DeltaColumn
	 */
	public DimObjectsWrapper getDimObjectsWrapperForDeltaColumn(MultiDimNode valueGroup, int column) {
		return null;
	}
	

	/**
	 * This class triggers {@link AbstractMultiDimColumnSupport#fireColumnWidthChanged()} whenever a viewConfig property
	 * change occurs. However, if the change occurs during a resizing operation triggered via
	 * {@link PositionMultiDimColumnSupport#setColumnWidth(com.calnolio.lisa.widgets.table.ColumnWidthContainer[])}, the
	 * event is only fired once the resizing operation has finished.
	 */
	private class WidthChangeListener implements PropertyChangeListener {

		/**
		 * Both flags are written by setColumnWidth and read by propertyChange.
		 */
		private boolean resizing = false;
		private boolean changePending = false;

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (this.resizing) {
				// remember the change; it is fired after the resizing operation
				this.changePending = true;
			} else {
				PositionMultiDimColumnSupport.this.fireColumnWidthChanged();
			}
		}
	}

}
