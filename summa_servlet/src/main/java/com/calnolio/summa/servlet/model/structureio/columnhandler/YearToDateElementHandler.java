/*
 * Exposes year-to-date values as elements of the YearToDate category. Values are listed from the
 * current year-to-date model and rejected unless they are YearToDateValue instances. Each value is
 * written out with one extra integer column, YearToDateBegin, which holds the value's month.
 * Creating, moving, setting the row format and setting the symbol are all refused, either with
 * UnsupportedOperationException or with an internal error naming the element. Read and modify
 * access use the year-to-date permissions, and values take part in attribute handling under the
 * YEARTODATE dimension type.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.yeartodate.YearToDateModel;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class YearToDateElementHandler extends
    ElementHandler<YearToDateValue>
{

    /**
     * The public category name has the same text as the private constant the handler uses
     * internally, so changing one without the other makes them disagree.
     */
    public static final String CATEGORY_YEAR_TO_DATE = "YearToDate";

    private static final String yearToDateCategory = "YearToDate";

    /**
     * The column name is shared by the column map, the clear step and the write step, so all three
     * must keep using this constant.
     */
    private static final String yearToDateBeginColumn = "YearToDateBegin";

    public YearToDateElementHandler(Set<String> headerColumns) {
        super(headerColumns);
    }

    @Override
    public long getWorkspaceOID() {
        return 4000L;
    }

    @NotNull
    @Override
    public UIName getWorkspaceName() {
        return YearToDateModel.YEAR_TO_DATE;
    }

    @Override
    public String getCategory() {
        return yearToDateCategory;
    }

    @Override
    protected ElementType getElementType() {
        return ElementType.NON_ROOT;
    }

    @Override
    protected YearToDateValue checkAccessibility(
        Identifiable object, boolean cannotModify) throws LNActionException {

        // A wrong type is reported with its runtime class name and the category. cannotModify is
        // ignored, so no per-value access check happens here.
        if (!(object instanceof YearToDateValue)) {
            throw LNActionException.createInternalError((Data) UIText.textDE("Das Objekt vom Typ '%1' ist f\u00fcr die Kategorie '%2' nicht zugelassen!")
                .param("%1", (Data) Text.valueOf(object.getClass()
                    .toString()))
                .param("%2", (Data) Text.valueOf(yearToDateCategory)).build());
        }
        return (YearToDateValue) object;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.YEARTODATE;
    }

    @Override
    protected boolean supportsAttributables() {
        return true;
    }

    @Override
    protected Iterator<? extends Identifiable> getAllIdentifiables() {
        // All values come from the attributable list of the current root's year-to-date model,
        // read at call time.
        return SummaRoot.current().getYearToDateModel()
            .getAllAttributables();
    }

    @Override
    protected boolean structureColumnMatchesType(
        @NotNull String columnName, @NotNull String elementType) {
        throw new UnsupportedOperationException("YearToDate-Elements cannot be created!");
    }

    @Override
    protected void fillDeepIdentifiableList(
        List<YearToDateValue> allIdentifiables,
        YearToDateValue obj) throws LNActionException {
        // A value has no descendants, so its deep list is just the value itself. For example, a
        // list that already holds two values ends up with three.
        allIdentifiables.add(obj);
    }

    @Override
    protected YearToDateValue doCreateElement(
        String oid, @NotNull Name name, String category,
        String elementType, int rowFormatID,
        @NotNull StructureColumnHandler handler,
        @NotNull RowContext rowContext) throws LNActionException {
        // Creation is refused here and in structureColumnMatchesType alike.
        throw new UnsupportedOperationException("YearToDate-Elements cannot be created!");
    }

    @Override
    protected void moveElement(
        String oid, String oidBefore, int depth,
        @NotNull RowContext rowContext)
        throws LNActionException {
        throw new UnsupportedOperationException("YearToDate-Elements cannot be moved!");
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable reference) {
        return LicenseModule.FI_BASIS;
    }

    @Override
    protected Permission getModifyPermission() {
        return SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES;
    }

    @Override
    protected Permission getReadPermission(YearToDateValue obj) {
        return SummaPermissions.YearToDatePermissions.SHOW_YEAR_TO_DATE_VALUES;
    }

    @Override
    protected void setRowFormatID(int rowFormatID) throws LNActionException {
        // This refusal and the one in setSymbol build their message from getElement().getName(),
        // so they use whichever element is current when they are called.
        throw LNActionException.createInternalError((Data) UIText.textDE(
            "F\u00fcr das Element '%1' kann die RowFormatID nicht gesetzt werden!")
            .param("%1", (Data) getElement()
                .getName()).build());
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        throw LNActionException.createInternalError((Data) UIText.textDE(
            "F\u00fcr das Element '%1' kann das Icon nicht gesetzt werden!")
            .param("%1", (Data) getElement()
                .getName()).build());
    }

    @Override
    protected void addSpecificColumnsForOutput(
        Map<String, DataType> columnsMap) {
        // The extra column is declared as an integer to match the month number that the column
        // writer puts into it.
        columnsMap.put(yearToDateBeginColumn, DataTypes.INT);
    }

    @NotNull
    @Override
    protected OutputElementContainer createOutputElement(
        @NotNull YearToDateValue createOutputElement) {
        // Besides the value itself, only its month and the category (passed twice) are given; the
        // three remaining arguments are null.
        return OutputElementContainer.create(createOutputElement, null,
            createOutputElement.getMonth(), yearToDateCategory, yearToDateCategory,
            null, null);
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(
        YearToDateValue element) {
        // A single writer yields exactly one column block per value.
        return Collections
            .singletonList(new ElementColumnWriter<YearToDateValue>(element) {

                // Starts as true so the first hasNextColumnBlock call reports a block.
                // processNextColumnBlock sets it to false before writing, so the next call returns
                // false and the writer ends after one block.
                private boolean pending = true;

                @Override
                protected boolean hasNextColumnBlock() {
                    return pending;
                }

                @Override
                protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
                    // Only YearToDateBegin is cleared, because it is the one column this writer
                    // fills.
                    rowOutputHandler.clearValue(yearToDateBeginColumn);
                }

                @Override
                protected void processNextColumnBlock(RowOutputHandler rowOutputHandler)
                    throws RowOutputHandler.OutputRowFilteredException {
                    pending = false;
                    // The month is written as a decimal string; for example, month 3 becomes "3".
                    rowOutputHandler.setValue(yearToDateBeginColumn, Integer
                        .toString(getElement().getMonth()));
                }
            });
    }
}
