/*
 * Serves the balance lead-over panel: it recalculates a BalanceLeadOverBE container sent by the
 * client, and it tells whether a value holder has inverted values. The first method delegates to a
 * static method. The second resolves the object by OID and asks AccountValueAccessBridge.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.communication.servlet.imdb.BalanceLeadOverPanelServlet;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class BalanceLeadOverPanelServletImpl extends AbstractIMDBServlet implements BalanceLeadOverPanelServlet {
    @NotNull
    @Override
    public BalanceLeadOverBEDataContainer readUpdatedBalanceLeadOverBEDataContainer(@NotNull final BalanceLeadOverBEDataContainer webContainer, final boolean throwCheckedExceptions) {
        // The result comes entirely from the static calculateContainer, with
        // throwCheckedExceptions passed through unchanged.
        return BalanceLeadOverBE.calculateContainer(webContainer, throwCheckedExceptions);
    }

    @Override
    public boolean readHasInvertedValues(final long valueHolderOID) throws ServerAccessException {
        final Identifiable valueHolder;
        try {
            valueHolder = IdentifiableManager.current().getIdentifiable(valueHolderOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        try {
            // An object that exists but is not a ValueHolder yields false, the same answer as a
            // holder without inverted values. Only a missing object raises ServerAccessException.
            if (valueHolder instanceof ValueHolder) {
                return AccountValueAccessBridge.hasInvertedValues((ValueHolder)valueHolder);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        return false;
    }
}
