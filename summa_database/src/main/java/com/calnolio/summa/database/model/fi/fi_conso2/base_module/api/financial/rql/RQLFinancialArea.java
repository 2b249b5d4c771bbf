/*
 * Types a financial area as a REST Resource without adding any members.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql;

import calnolio.api.rest.Resource;

public interface RQLFinancialArea extends Resource {
}
