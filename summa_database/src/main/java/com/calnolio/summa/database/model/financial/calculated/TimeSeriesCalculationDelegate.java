/*
 * Holds one persistent time-series calculation type for a calculated position and answers the
 * calculation delegate's queries from it: value array, account type, currency dependency,
 * validation and index removal. The stored type is built from a shared container subtype or
 * rebuilt reflectively from an XML element, and it can be turned back into a container or written
 * out under the same XML child name. The delegate's own methods go through readField and
 * writeField, which use the current Transaction's change manager, so they need a transaction to be
 * current. The _ln_ methods expose the single Java field by index for that persistence layer.
 */
package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentCalendarDaysCalculationType;
import com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentMonthsInYearCalculationType;
import com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentTimeSeriesCalculationType;
import com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentUserDefinedCalculationType;
import com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentWorkingDaysCalculationType;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.CalendarDaysCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.MonthsInYearCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.WorkingDaysCalculationType;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class TimeSeriesCalculationDelegate extends CalculationDelegate implements DefaultObjectGraphMember {

    // Index constants

    private static int persistentFieldIndex = 0;
    private static int swapFieldIndex = 1;

    // Persistent fields

    private PersistentTimeSeriesCalculationType persistentTimeSeriesCalculationType;

    /**
     * Builds the stored type from XML. If the element has no "SpecialCalculationType" child, no
     * field write happens.
     */
    TimeSeriesCalculationDelegate(LNElement xml) {
        loadFromElement(xml);
    }
    
    TimeSeriesCalculationDelegate(CalculationDelegateContainer c) {
        Transaction t = Transaction.current();
        // The cast requires a TimeSeriesCalculationDelegateContainer; any other container type
        // fails here with a ClassCastException.
        TimeSeriesCalculationType specType = ((TimeSeriesCalculationDelegateContainer)c).getTimeSeriesCalculationType();
        
        if (specType instanceof CalendarDaysCalculationType) {
            writeField(new PersistentCalendarDaysCalculationType(), persistentFieldIndex, t);
        }
        else if (specType instanceof WorkingDaysCalculationType) {
            // Only the working-days type takes the specification in its constructor. The
            // calendar-days and months-in-year types are created without arguments.
            writeField(new PersistentWorkingDaysCalculationType((WorkingDaysCalculationType)specType), persistentFieldIndex, t);
        }
        else if (specType instanceof MonthsInYearCalculationType) {
            writeField(new PersistentMonthsInYearCalculationType(), persistentFieldIndex, t);
        }
        else if (specType instanceof UserDefinedCalculationType) {
            PersistentUserDefinedCalculationType pType = new PersistentUserDefinedCalculationType();
            // The user-defined type is created empty and then filled from the serializable
            // specification before it is stored.
            pType.initFromSerializable((UserDefinedCalculationType)specType);
            writeField(pType, persistentFieldIndex, t);
        }
        else {
            // An unrecognised or null specification stores null, which validate later reports as a
            // missing time series.
            writeField(null, persistentFieldIndex, t);
        }
    }
    
    /**
     * Returns a description of this calculation type.
     */
    @Override
    @NotNull
    public UIText getTypeDescription() {
        return getType().getDescription();
    }

    @Override
    public CalculationDelegateContainer createContainer() {
        Transaction t = Transaction.current();
        // Converts the stored persistent type back into its serializable form, so the container
        // mirrors the specification used in the constructor.
        TimeSeriesCalculationType serializableTypeForPerstType = ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t)).makeSerializable();
        return new TimeSeriesCalculationDelegateContainer(serializableTypeForPerstType);
    }

    @Override
    public String toString() {
        Transaction t = Transaction.current();
        // String concatenation prints "null" when no type is stored.
        return "TimeSeriesCalculationDelegation: Type=" + ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t));
    }

    /**
     * Gets whether the underlying calculation is user defined.
     */
    public boolean isUserDefined() {
    	Transaction t = Transaction.current();
        // Delegates to the stored type, so it expects a type to be set.
        return ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t)).isUserDefined();
    }

    @Override
    @NotNull
    public CalculatedPositionType getType() {
        return CalculatedPositionType.TIME_SERIES;
    }

    @Override
    protected void validate(CalculatedPosition position, List<Data> messages) {
        Transaction t = Transaction.current();
        // Only checks that a type is present. The message asks the user to choose a time series.
        if ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t) == null) {
            messages.add(UIText.DE("Bitte wählen Sie eine Zeitreihe aus!"));
        }
    }

    @Override
    protected boolean isCurrencyDependent(CalculatedPosition position) {
        // unit type 11 is the currency unit type
        AccountType accountType = getAccountType(position);
        // Also yields false when getAccountType returns null because no type is stored.
        return accountType != null && accountType.getUnitType() == 11;
    }

    @Override
    protected AccountType getAccountType(CalculatedPosition position) {
        Transaction t = Transaction.current();
        // A missing type yields no account type instead of a failed call on null.
        if ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t) == null) {
            return null;
        }
        return ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t)).getAccountType();
    }

    @Override
    protected ValueArray getValue(CalculatedPosition position, AccountValueKey key, Byte sourceNature) {
        Transaction t = Transaction.current();
        // The result depends only on the stored type. Position, key and source nature are not
        // consulted.
        return ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t)).getValueArray();
    }

    @Override
    protected boolean evaluatesToZeroIfAllVariablesAreZero(CalculatedPosition position) {
        // The value comes from the stored series and not from formula variables, so zero variables
        // do not imply a zero result.
        return false;
    }

    /**
     * Registers no vetoer subjects.
     */
    @Override
    protected void fillKillingVetoerSubjects(KillingVetoableSet veto) {
    }

    @Override
    protected void removeFromIndex() {
        Transaction t = Transaction.current();
        // Index removal is passed to the stored type, and only when one is set.
        if ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t) != null) {
            ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t)).removeFromIndex();
        }
    }

    // XML-Support:

    @Override
    protected void fillXMLElement(LNElement xml) {
        Transaction t = Transaction.current();

        // Writes nothing when no type is stored, which makes loadFromElement skip the write on
        // reload.
        if ((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t) != null) {
            xml
            .addChild(((PersistentTimeSeriesCalculationType)readField(persistentFieldIndex, t))
                .getXMLElement("SpecialCalculationType")
            );
        }
    }

    private void loadFromElement(LNElement xml) {
        Transaction t = Transaction.current();
        LNElement typeElement = xml.getChild("SpecialCalculationType");
        if (typeElement != null) {
            // The stored class name is passed through XMLClassNameConverter before use, and the
            // resulting class must have a constructor that takes the LNElement.
            String javaClassName = XMLClassNameConverter.convertIfConvertable(
                XMLUtil.getString(typeElement, "javaClassName"));
            // The reflectively created instance is cast to PersistentTimeSeriesCalculationType, so
            // the XML must name a subclass of it.
            writeField((PersistentTimeSeriesCalculationType)ReflectionUtil.newInstanceForClassName(
                javaClassName, new Object[] { typeElement }), persistentFieldIndex, t);
        }
    }

    // #############################################################################################

    public Object _ln_getFieldValue(int idx) {
        // Index 0 is the only field; any other index throws IllegalStateException. The same holds
        // for the setter, the name lookup and the swap query below.
        switch (idx) {
            case 0: return this.persistentTimeSeriesCalculationType;
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }
    public void _ln_setFieldValue(int idx, Object val) {
        switch (idx) {
            case 0: this.persistentTimeSeriesCalculationType = (PersistentTimeSeriesCalculationType) val; break;
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }
    @Override
    public int _ln_getFieldCount() {
        // Must stay equal to the number of cases handled by the index switches.
        return 1;
    }
    public String _ln_getFieldName(int idx) {
        switch (idx) {
            case 0: return "persistentTimeSeriesCalculationType";
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }
    public boolean _ln_isSwappedField(int idx) {
        switch (idx) {
            // The single field is not swapped; it is read through the change manager, not the swap
            // data.
            case 0: return false;
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }

    // #############################################################################################

    private Object readField(int ownIndex, Transaction t) {
        // Regular fields use the index unchanged (offset 0) as their change-manager slot.
        return _ln_getChangeManager(t).getFieldValue(this, ownIndex + 0, t);
    }

    private void writeField(Object val, int ownIndex, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, ownIndex + 0, val, t);
    }

    private Object readSwapField(int ownIndex, Transaction t) {
        // Swap slots are numbered after the superclass's field count, which keeps them apart from
        // this class's regular field indices.
        return t.readSwapData(this, ownIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object val, int ownIndex, Transaction t) {
        t.writeSwapData(this, ownIndex + super._ln_getFieldCount(), (Data)val);
    }

    // ---------------------------------------------------------------

    public TimeSeriesCalculationDelegate(InstanceConstructorElement icElement) {
        // Rebuilds the instance from a snapshot element; all field handling is left to the
        // superclass.
        super(icElement);
    }

    public TimeSeriesCalculationDelegate(LogConstructorElement lcElement) {
        // Rebuilds the instance from a log element; all field handling is left to the superclass.
        super(lcElement);
    }

    //  ---------------------------------------------------------------
}
