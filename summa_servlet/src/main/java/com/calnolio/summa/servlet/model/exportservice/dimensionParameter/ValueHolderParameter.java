/*
 * Describes a tagged position or account, and records which of the two it is.
 */
package com.calnolio.summa.servlet.model.exportservice.dimensionParameter;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.ValueHolder;

public class ValueHolderParameter extends DimensionParameter
{
    private final boolean account;

    public ValueHolderParameter(ValueHolder valueHolder, String gmt)
    {
        super(valueHolder.getObjectID(), valueHolder.getNameAsString(), gmt);
        // Worked out once at construction from the runtime type. It is true only for Account
        // instances.
        this.account = valueHolder instanceof Account;
    }

    public boolean isAccount()
    {
        return account;
    }
}
