package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

/**
 * RQL accounting area element.
 * 
 */
public interface RQLAccountingAreaElement extends RQLHierarchyElement {

}
