/*
 * Base for one configured status check: a display name and a byte check type, with subclasses
 * adding the subject that is checked.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import java.io.Serializable;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;

public abstract class ConsolidationProcessStatusConfigElementContainer implements Serializable {

    /**
     * Check-type codes stored in checkType; the setter accepts any byte, not only these two.
     */
    public static final byte ZERO_BALANCE_CHECK = 1;
    public static final byte BEN_PARENT_BALANCE_CHECK = 2;


    protected NameData name;
    protected byte checkType;


    /**
     * The fields end up with the passed values; a null name is kept and shown as an empty string
     * by toString.
     */
    public ConsolidationProcessStatusConfigElementContainer( NameData _name, byte _checkType ) {
        name = (NameData) Name.NIL;
        checkType = ZERO_BALANCE_CHECK;

        name = _name;
        checkType = _checkType;
    }

    public NameData getName() {
        return name;
    }

    public void setName( NameData _name ) {
        name = _name;
    }

    public byte getCheckType() {
        return checkType;
    }

    public void setCheckType( byte _checkType ) {
        checkType = _checkType;
    }
    
    /**
     * Formats the name with the current data format context from BaseLocaleManager.
     */
    public String toString() {
        return name == null ? "" : name.format( BaseLocaleManager.getDataFormatContext() ).stringValue();
    }

}
