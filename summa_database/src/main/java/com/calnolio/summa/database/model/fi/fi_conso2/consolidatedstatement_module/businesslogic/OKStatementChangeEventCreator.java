package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

/**
 * Implemented by nodes that record the OK statement change event themselves.
 */
public interface OKStatementChangeEventCreator {

    /**
     * Creates the OK statement change event.
     */
    void createOKStatementChangeEvent();
}
