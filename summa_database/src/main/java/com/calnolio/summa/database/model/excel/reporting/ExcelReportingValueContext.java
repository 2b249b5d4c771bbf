package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCellContent;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueHolderContainer;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;

/**
 * Interface provides methods for retrieving information used by the Excel Reporting Engine
 */
public interface ExcelReportingValueContext {
    // ======================================================================
    // Methods
    // ======================================================================


    /**
     * Get an identifiable object specified by its name
     * @param qualifier                 A string qualifier that is appended to the <name>, if the object is not found
     * @param managedNameIdentifiableClass  The type of <code>Identifiable</code> objects
     * @param name                              An array of name entries (in managed form)
     * @param finderCallBack                    A finder call back used to get a name manager for an identifiable
     * @param errorMessage                      A custom error message to be used, if the object is not found
     * @return          <code>null</code>, if the identifiable cannot be found
     * @throws NameNotUniqueException if the object cannot be uniquely determined from the name
     * @throws ObjectNotFoundException if the object cannot be found from the value
     */
    public <T extends ManagedNameIdentifiable> Identifiable getIdentifiable(String qualifier,
                                                                            Class managedNameIdentifiableClass,
                                                                            String[] name,
                                                                            AccountValueAccessBridge.NameManagerFinderCallBack<T> finderCallBack,
                                                                            String errorMessage)
                                                                            throws NameNotUniqueException,
                                                                            ObjectNotFoundException;

    /**
     * This method should be used to find the all value holders starting in the set of cells adjacent to the given
     * record definition.
     * <br><code>aName</code> must fulfill one of the following patterns:</br>
     * <ul>
     * <li><code>recordDefinition:recordReference</code></li>
     * <li><code>recordDefinition:recordReference:accountReference</code></li>
     * <li><code>:recordReference</code></li>
     * <li><code>:recordReference:accountReference</code></li>
     * </ul>
     * @param chartOfAccountsRefName    Reference name of the chart of accounts (just the name prefixed with ':')
     * @param name                      An array representation of aName
     * @param errorMessage              A custom error message to be used, if the object is not found
     * @return A list of value holder containers for the given chart of accounts, record definition/record reference
     * and account reference
     * @throws ObjectNotFoundException if the object cannot be found
     * @throws NameNotUniqueException if the object cannot be uniquely determined from the name
     * @throws MalformedURLException if the URL for the chart of accounts cannot be created
     */
    List<ExcelReportingValueHolderContainer> getValueHolder(String chartOfAccountsRefName,
                                                            String[] name,
                                                            String errorMessage)
                                                            throws ObjectNotFoundException,
                                                            NameNotUniqueException,
                                                            MalformedURLException;
    /**
     * Get the value for a key. This can either be the "PATH:ITEM" value for record based
     * functions or the current project context for named tokens like #firstDate, #lastDate
     * @param key as an configured String qualified by the actual path
     * @return the value for the key
     */
    public Object getValue(ExcelReportingPlaceholderKey key);
    /**
     * Get the record content information from a specific cell
     * @param cell the cell the record is about
     * @return a record
     */
    public ExcelReportingCellContent getCellContent(ExcelCell cell);

    /**
     * Get the account value for the given key, time level and period
     * @param accountReference the bill group identifying data for the account value
     * @param timeLevelName the time level for the account value
     * @param period the period for the account value
     * @param formatDigits digits to round to
     * @return a formatted number
     */
	public FormattedNumber getValue(AccountValueKey accountReference, TimeLevel timeLevelName, Period period,
									byte formatDigits);

    /**
     * Get a cell reference for a given reference name
     * @param refName the reference name of the desired cell
     * @return a cell reference
     */
    public ExcelCellReference getNamedReference(String refName);
    /**
     * Check the user data context of the project context for a specific model and the needed user rights
     * @param model the the model to check
     * @param cell the respective cell
     * @throws ExcelException if the user has not the right
     */
    public void checkPermission(Identifiable model, ExcelCell cell) throws ExcelException;

    /**
     * An instance of this class is used to identify a specific item in a sheet.
     * Most items have a single location (cell) in the sheet.
     * If this is not appropriate items may define inner tags used for equals/hashCode.
     */
    class ItemKey {
        /**
         * Location is held as sheet index plus row and column. Keys built from different ExcelCell
         * objects at the same position are therefore equal.
         */
        private int sheetIndex;
        private int rowIndex;
        private int columnIndex;
        /**
         * Never null, because the constructor sets "" and setTag refuses null. It separates
         * several items that share one cell.
         */
        private Object tag;

        /**
         * Create a new instance for a given cell. Sets tag to empty String
         * Value should be treated as immutable.
         * @param cell the cell the command is located in
         */
        public ItemKey(ExcelCell cell) {
            super();
            this.sheetIndex = cell.getSheet().getSheetIndex();
            this.rowIndex = cell.getRowIndex();
            this.columnIndex = cell.getColumnIndex();
            // With the default "", all untagged keys for one cell are equal. A map or set keyed by
            // ItemKey can then hold only one untagged item per cell.
            this.tag = "";
        }

        /**
         * Changing the tag changes both equals and hashCode. A key already stored in a HashMap or
         * HashSet would no longer be found, so set the tag before the key is stored.
         */
        public void setTag(Object tag) {
            // Rejecting null here keeps the rule that tag is never null.
            if(tag == null) throw new NullPointerException("tag == null not allowed!");
            this.tag = tag;
        }

        // ~ Methods
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // This uses getClass rather than instanceof, so a subclass instance never equals a
            // plain ItemKey and equals stays symmetric.
            if (o == null || getClass() != o.getClass()) return false;
            ItemKey itemKey = (ItemKey) o;
            if (sheetIndex != itemKey.sheetIndex) return false;
            if (rowIndex != itemKey.rowIndex) return false;
            if (columnIndex != itemKey.columnIndex) return false;
            // Tags are compared with their own equals. A tag type must define equals and hashCode
            // consistently, or keys at the same cell will not match.
            return Objects.equals(tag, itemKey.tag);
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, so equal keys hash alike. The ints are boxed on
            // every call.
            return Objects.hash(sheetIndex, rowIndex, columnIndex, tag);
        }
    }
}
