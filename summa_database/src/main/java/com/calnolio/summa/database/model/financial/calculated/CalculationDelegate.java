/*
 * Abstract base for the persistent strategies that compute a calculated position's value, with
 * three concrete kinds: formula, subtotal and time series. Instances are built either from a
 * client container or from an XML element. The type tag written in toXMLElement is the same string
 * createFromXML switches on, so the two must stay in step. Subclasses supply the value
 * computation, validation, account type and XML body, and several methods receive the owning
 * CalculatedPosition as a parameter rather than reading it from the delegate.
 */
package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public abstract class CalculationDelegate 
extends DefaultPersistentObject 
implements DefaultObjectGraphMember {

    ////////////////////////////////////////////////////////////////
    // Abstract interface
    
    public abstract CalculationDelegateContainer createContainer();
    
    
    protected abstract void removeFromIndex ();
    
    @NotNull
    public abstract UIText getTypeDescription();
    
    @NotNull
    public abstract CalculatedPositionType getType ();
    
    protected abstract void fillXMLElement(LNElement e);


    /**
     * Returns the value for the given key; the subtotal implementation derives it from the
     * siblings listed before cp under its parent.
     */
    protected abstract ValueArray getValue (
        CalculatedPosition cp,
        AccountValueKey ck,
        Byte mtm);

    protected abstract void fillKillingVetoerSubjects (KillingVetoableSet s);
    
    
    protected abstract boolean isCurrencyDependent (CalculatedPosition pos);
    
    protected abstract void validate (
        CalculatedPosition pos,
        List<Data> messages);

    protected abstract boolean evaluatesToZeroIfAllVariablesAreZero (CalculatedPosition pos);

    protected abstract AccountType getAccountType (CalculatedPosition position);
    
    /**
     * Defaults to false; the subtotal delegate overrides it to true, since its result depends on
     * the order of its parent's children.
     */
    protected boolean isAffectedByIndexChange () {
        return false;
    }

    ////////////////////////////////////////////////////////////////
    // Static interface

    static CalculationDelegate createFromContainer (
        CalculationDelegateContainer container,
        long positionObjectId
    ) {
        // Dispatches on the container's runtime class, and only the formula delegate also receives
        // the position's object ID. An unrecognised container is logged as fatal and, if the
        // logging call returns, null is handed back to the caller.
        if (container instanceof FormulaCalculationDelegateContainer) {
            return new FormulaCalculationDelegate (container, positionObjectId);
        }
        if (container instanceof SubTotalCalculationDelegateContainer) {
            return new SubTotalCalculationDelegate (container);
        }
        if (container instanceof TimeSeriesCalculationDelegateContainer) {
            return new TimeSeriesCalculationDelegate(container);
        }
        Logger.fatal(Text.safeValueOf("Unknown calculationDelegateContainerType: " + container));
        return null;
    }


    static CalculationDelegate createFromXML (
        CalculatedPosition.CalculatedPositionXMLFinalizer f,
        LNElement e, 
        long positionObjectId) 
    {
        // The type string read from the element selects the subclass, with "Special" mapping to
        // the time-series delegate. Any other value is logged as fatal and yields null.
        String cdType = XMLUtil.getString (e, "calculationDelegateType");
        if (Util.equals (cdType, "Formula")) {
            return new FormulaCalculationDelegate (f, e, positionObjectId);
        }
        if (Util.equals (cdType, "SubTotal")) {
            return new SubTotalCalculationDelegate (e);
        }
        if (Util.equals (cdType, "Special")) {
            return new TimeSeriesCalculationDelegate (e);
        }
        Logger.fatal(Text.safeValueOf("Unknown calculationDelegateType: " + cdType));
        return null;
    }



    
    /**
     * Subclass attributes are written first and the type attribute last, so a subclass setting
     * calculationDelegateType in fillXMLElement would have it overwritten. A subclass other than
     * the three known ones makes this throw ClassCastException.
     */
    final LNElement toXMLElement (String rootName) {
        LNElement e = new LNElement (rootName);
        fillXMLElement(e);
        String delegateType;
        if (this instanceof SubTotalCalculationDelegate) {
            delegateType = "SubTotal";
        } else if (this instanceof FormulaCalculationDelegate) {
            delegateType = "Formula";
        } else if (this instanceof TimeSeriesCalculationDelegate) {
            delegateType = "Special";
        } else {
            throw new ClassCastException ("Unknown class: " + getClass());
        }
        e.setAttribute(
            "calculationDelegateType", XMLUtil.toString (delegateType));
        return e;
    }

    /*
        unique name for serialization
    */
    public static String DELEGATION_TYPE_SUBTOTAL = "SubTotal";
    /**
     * These strings equal the literals used by createFromXML and toXMLElement, which spell them
     * out instead of referring to these fields.
     */
    public static String DELEGATION_TYPE_FORMULA = "Formula";
    public static String DELEGATION_TYPE_TIME_SERIES = "Special";

    private static int serialCounter = 0;

    public CalculationDelegate() {
    }
    
    public CalculationDelegate (LogConstructorElement logConstructorElement) {
        super (logConstructorElement);
    }
    
    public CalculationDelegate (InstanceConstructorElement instanceConstructorElement) {
        super (instanceConstructorElement);
    }
    

}
