/*
 * Holds a business event read from an Excel sheet as a grid: Row objects for sheet rows (profit
 * center, account, transaction type, partner, text) and Column objects for date columns, with each
 * row's value list aligned by index with the column list. Callers add rows and columns, set each
 * row's values, and may call fitToPeriod to drop the columns outside a target period along with
 * the matching value in every row. The contains and isEmpty methods scan that grid, and
 * fillPanelDataMap writes the file name, valuation level and storno flag to the panel map under
 * the string keys declared here.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Contains all data of a business event imported from an Excel sheet.
 */

public class ExcelBEContainer extends BusinessEventDataContainer {
	/**
	 * Periodicity codes stored in Column.periodicity; calcPeriod maps codes 2 to 5 to calendar
	 * periods and codes 6 to 9 to periods of the given financial year.
	 */
	public static final int  PERIODICITY_DATE                   = 1;
	public static final int  PERIODICITY_QUARTER				= 2;
    public static final int  PERIODICITY_TRIMESTER              = 3;
    public static final int  PERIODICITY_SEMESTER               = 4;
	public static final int  PERIODICITY_YEAR                   = 5;
	public static final int  PERIODICITY_FINANCIALQUARTER       = 6;
	public static final int  PERIODICITY_FINANCIALTRIMESTER     = 7;
	public static final int  PERIODICITY_FINANCIALSEMESTER      = 8;
	public static final int  PERIODICITY_FINANCIALYEAR          = 9;

    /**
     * Keys under which fillPanelDataMap writes into the panel data map.
     */
    public static final String AUTO_STORNO = "autoStorno";
	public static final String EXCEL_FILE_NAME = "excelFileName";
	public static final String VALUATION_LEVEL = "valuationLevel";

	private String excelFileName;
	private String excelSheetName;
    private int excelStartRow;
	private IdentifiableView valuationLevel;
    private boolean autoStorno;

	private List<Row> rows = new ArrayList<Row>();
	private List<Column> columns = new ArrayList<Column>();

	public ExcelBEContainer(String excelFileName, String excelSheetName, int excelStartRow, IdentifiableView valuationLevel, boolean autoStorno) {
		this.excelFileName = excelFileName;
		this.excelSheetName = excelSheetName;
        this.excelStartRow = excelStartRow;
		this.valuationLevel = valuationLevel;
        this.autoStorno = autoStorno;
	}

	/**
	 * Left empty, so an update from the panel map leaves this container's fields unchanged.
	 */
	@Override
	protected void doUpdateBy(Map<String, Object> lDataValuesHashtable) {
	}

	@Override
	protected void fillPanelDataMap(Map<String, Object> lDataValuesHashtable) {
        lDataValuesHashtable.put(AUTO_STORNO, autoStorno ? Boolean.TRUE : Boolean.FALSE);
		lDataValuesHashtable.put(VALUATION_LEVEL, valuationLevel);
		// Example: file "plan.xlsx" with sheet "Q1" gives "plan.xlsx (Q1)"; a null or empty sheet
		// name gives "plan.xlsx" alone.
		String sheetName = getExcelSheetName();
		if (sheetName != null && sheetName.length() > 0) {
			sheetName = " (" + sheetName + ")";
		} else {
			sheetName = "";
		}
		lDataValuesHashtable.put(EXCEL_FILE_NAME, excelFileName + sheetName);
	}

    @Override
    @NotNull
    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.NONE;
    }

    @Override
    public boolean validate(UIContext uiContext) {
		// Accepts any container without checking its rows or columns.
		return true;
	}

	/**
	 * the ExcelBPE is generated through Excel, so it is not editable.
	 */
    @Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * Rows keep insertion order, and no value list is set here, so setValueList must be called
	 * before getValue, isEmpty or fitToPeriod reads the row's values.
	 */
	public Row addRow(int excelSheetRowIndex, IdentifiableView profitCenter, IdentifiableView account, IdentifiableView transactionType, IdentifiableView legalEntityPartner, String postingText, boolean autoComplete) {
		Row row = new Row(excelSheetRowIndex, profitCenter, account, transactionType, legalEntityPartner, postingText, autoComplete);
		rows.add(row);
		return row;
	}

	/**
	 * Columns keep insertion order, and that order, not excelSheetColumnIndex, decides which row
	 * value belongs to which column.
	 */
	public Column addColumn(int excelSheetColumnIndex, Date date, int periodicity, IdentifiableView transactionType) {
        Column column = new Column(excelSheetColumnIndex, date, periodicity, transactionType);
		columns.add(column);
		return column;
	}

	public String getExcelFileName() {
		return excelFileName;
	}

	public String getExcelSheetName() {
		return excelSheetName;
	}

    public int getExcelStartRow() {
		return excelStartRow;
	}

	public IdentifiableView getValuationLevel() {
		return valuationLevel;
	}

    public boolean isAutoStorno() {
        return autoStorno;
    }

    public List<Column> getColumnList() {
		return CollectionUtil.unmodifiableList(columns);
	}

	public List<Row> getRowList() {
		return CollectionUtil.unmodifiableList(rows);
	}

	/**
	 * Modifies this ExcelBEContainer object so that it contains only Column and
	 * Value objects whose time intersects with the given target period. In
	 * addition exchanges the profit center if different than <code>null</code>.
	 *
	 * @return <code>false</code> if nothing was changed
	 */
	public boolean fitToPeriod(Period targetMonths, IdentifiableView profitCenter, DeviantYear deviantYear) {
		// Index positions come from a snapshot of the column list, so they are the positions the
		// row values had before any removal, collected in ascending order.
		List<Integer> columnIndexesToDelete = new ArrayList<Integer>();
		List<Column> columnArray = new ArrayList<Column>(columns);
		for (int col = 0; col < columnArray.size(); col++) {
			Column column = columnArray.get(col);
			if(!targetMonths.intersects(column.calcPeriod(deviantYear))) {
				columnIndexesToDelete.add(col);
				// Removing by object from the live list while looping over the snapshot keeps the
				// loop's indexes stable.
				columns.remove(column);
			}
		}
		// There is nothing to do when every column fits and no profit center was given, so it
		// returns false without touching the rows.
		if(columnIndexesToDelete.isEmpty() && profitCenter == null) {
			return false;
		}
		for (Row row : rows) {
			if (profitCenter != null) {
				// A non-null profit center replaces every row's profit center even when no column
				// was removed.
				row.profitCenter = profitCenter;
			}
			if(!columnIndexesToDelete.isEmpty()) {
				// Each row must already have a value list here, or the copy throws
				// NullPointerException.
				List<Long> values = new ArrayList<Long>(row.getValueList());
				// Removes from the highest index down, so earlier removals do not shift positions
				// still to be removed; intValue() makes this a removal by index, not by object.
				// Example: four columns where columns 1 and 3 lie outside the period give indexes
				// [1, 3]; values [a, b, c, d] lose index 3, then index 1, leaving [a, c].
				for (int col = columnIndexesToDelete.size() - 1; col >= 0; col--) {
                    values.remove(columnIndexesToDelete.get(col).intValue());
				}
				row.setValueList(values);
			}
		}
		return true;
	}

	/**
	 * @return <code>true</code> if no column contains a non-zero value
	 */
	public boolean isEmpty() {
		// Checks only the first columns.size() values of each row: a row whose list is shorter
		// than the column list throws IndexOutOfBoundsException, and null or zero entries count as
		// empty. An empty row list returns true.
		for (Row row : rows) {
			for( int col=0; col<columns.size(); col++) {
				if (row.hasValue(col)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean containsAutoCompleteRows() {
		for (Row row : rows) {
			if (row.isAutoComplete()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsRowTransactionTypes() {
        for (Row row : rows) {
            IdentifiableView transactionType = row.getTransactionType();
            if (transactionType != null) {
                return true;
            }
        }
        return false;
	}
	
    public boolean containsColumnTransactionTypes() {
        for (Column column: columns) {
            IdentifiableView transactionType = column.getTransactionType();
            if (transactionType != null) {
                return true;
            }
        }
        return false;
    }
	
    public boolean containsRowProfitCenters() {
        for (Row row : rows) {
            IdentifiableView profitCenter = row.getProfitCenter();
            if (profitCenter != null) {
                return true;
            }
        }
        return false;
    }
    
    public boolean containsRowLegalEntityPartners() {
    	for (Row row : rows) {
    		IdentifiableView legalEntityPartner = row.getLegalEntityPartner();
			// A partner with object ID 4201 is not counted, so rows holding only that partner or
			// null report false.
			if (legalEntityPartner != null && legalEntityPartner.getObjectID() != 4201L) {
				return true;
			}
		}
		return false;
    }

    /**
     * Static, unlike Column, so a row holds no reference to a container.
     */
    public static class Row implements Serializable {
        private int excelSheetRowIndex;
        /**
         * Not final, so fitToPeriod can replace it directly.
         */
        private IdentifiableView profitCenter;
		private final IdentifiableView account;
		private final String postingText;
		private final IdentifiableView transactionType;
		private final IdentifiableView legalEntityPartner;
		private final boolean autoComplete;

		/**
		 * Values belong to the columns in ExcelBEContainer
		 */
		private List<Long> valueList;

        public Row(int excelSheetRowIndex, IdentifiableView profitCenter, IdentifiableView account, IdentifiableView transactionType, IdentifiableView legalEntityPartner, String postingText, boolean autoComplete) {
            this.excelSheetRowIndex = excelSheetRowIndex;
			this.profitCenter = profitCenter;
			this.account = account;
			this.transactionType = transactionType;
			this.legalEntityPartner = legalEntityPartner;
			this.postingText = postingText;
			this.autoComplete = autoComplete;
		}

        /**
         * @return the excelSheetRowIndex
         */
        public int getExcelSheetRowIndex() {
            return excelSheetRowIndex;
        }

		/**
		 * @return the profitCenter
		 */
		public IdentifiableView getProfitCenter() {
			return profitCenter;
		}

		/**
		 * @return the account
		 */
		public IdentifiableView getAccount() {
			return account;
		}
		
		/**
		 * @return the transactionType
		 */
		public IdentifiableView getTransactionType() {
			return transactionType;
		}
		
		/**
		 * @return the legalEntityPartner
		 */
		public IdentifiableView getLegalEntityPartner() {
			return legalEntityPartner;
		}		

		/**
         * @return Text to be posted on Booking
         */
        public String getBookingText() {
            return postingText;
        }

		/**
		 * @return whether the value of this row should be autocompleted
		 */
		public boolean isAutoComplete() {
			return autoComplete;
		}

		/**
		 * Sets the list of Long objects belonging to the columns in
		 * ExcelBEContainer
		 */
		public void setValueList(List<Long> values) {
			// Rejects null, so once set the value list stays non-null; the list is stored as
			// given, not copied.
			if (values == null) {
				throw new NullPointerException("valueList == null");
			}
			valueList = values;
		}

		/**
		 * Returns the list of Long objects belonging to the columns in
		 * ExcelBEContainer
		 */
		public List<Long> getValueList() {
			return valueList;
		}
		
		/**
		 * Returns the value at given column index, 0 if there is none
		 */
		public long getValue(int index) {
			// Null entries read as 0; an index beyond the list throws IndexOutOfBoundsException,
			// and a row whose list was never set throws NullPointerException.
			Long v = valueList.get(index);
			return (v != null ? v.longValue() : 0);
		}
		
		/**
		 * Returns whether this row has a non-zero value for the column at given index
		 */
		private boolean hasValue(int index) {
			Long v = valueList.get(index);
			return (v != null && v.longValue() != 0);
		}
	}

    /**
     * Non-static, so each column holds a reference to the container that created it.
     */
    public class Column implements Serializable {
        private int excelSheetColumnIndex;
        @NotNull
        private Date day;
        // One of the PERIODICITY_* constants
		private int periodicity;
		private IdentifiableView transactionType;

        public Column(int excelSheetColumnIndex, @NotNull Date day, int periodicity, IdentifiableView transactionType) {
            this.excelSheetColumnIndex = excelSheetColumnIndex;
            this.day = day;
            this.periodicity = periodicity;
            this.transactionType = transactionType;
        }

		public int getPeriodicity() {
			return periodicity;
		}

		@NotNull
        public Date getDay() {
			return day;
		}

        /**
         * Converts the column's date to a day, then widens it to the period of the chosen
         * periodicity: code 1 returns the day itself, codes 2 to 5 use the calendar year and codes
         * 6 to 9 use the passed DeviantYear. Any other code throws IllegalStateException, so
         * fitToPeriod fails on a column with an unknown periodicity. The year argument is read
         * only for the financial codes.
         */
        public Period calcPeriod(DeviantYear year) {
            Day lisaDay = LisaTimeUtil.dateToLisaDay(day);
            switch (periodicity) {
            case PERIODICITY_DATE:
                return lisaDay;
            case PERIODICITY_QUARTER:
                return DeviantYear.calendarYear.getQuarterPeriodicity().convertPeriod(lisaDay);
            case PERIODICITY_TRIMESTER:
                return DeviantYear.calendarYear.getTrimesterPeriodicity().convertPeriod(lisaDay);
            case PERIODICITY_SEMESTER:
                return DeviantYear.calendarYear.getSemesterPeriodicity().convertPeriod(lisaDay);			
            case PERIODICITY_YEAR:
                return DeviantYear.calendarYear.getYearPeriodicity().convertPeriod(lisaDay);
            case PERIODICITY_FINANCIALQUARTER:
                return year.getQuarterPeriodicity().convertPeriod(lisaDay);            
            case PERIODICITY_FINANCIALTRIMESTER:
                return year.getTrimesterPeriodicity().convertPeriod(lisaDay);            
            case PERIODICITY_FINANCIALSEMESTER:
                return year.getSemesterPeriodicity().convertPeriod(lisaDay);            
            case PERIODICITY_FINANCIALYEAR:
                return year.getYearPeriodicity().convertPeriod(lisaDay);            
            }
            throw new IllegalStateException("Unknown Periodocoty: " + periodicity);
        }

		public IdentifiableView getTransactionType() {
			return transactionType;
		}

        public int getExcelSheetColumnIndex() {
            return excelSheetColumnIndex;
        }

        /**
         * Orders columns by sheet column index; the difference is negative when this column lies
         * left of the other.
         */
        public int compareTo(Object o) {
            Column column = (Column) o;
            
            return excelSheetColumnIndex - column.excelSheetColumnIndex;
        }
	}
}
