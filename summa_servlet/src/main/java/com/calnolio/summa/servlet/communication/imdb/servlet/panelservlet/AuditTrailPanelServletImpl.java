/*
 * Creates audit trails inside an AuditTrailFolder chosen by OID: a business event trail with
 * merged and iacfo flags, or a currency conversion trail with a consolidated flag. Both methods
 * resolve the folder first, turning an unknown OID into ServerAccessException, and then call only
 * the constructor.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailFolder;
import com.calnolio.summa.database.model.businessevent.audittrail.BusinessEventAuditTrail;
import com.calnolio.summa.database.model.businessevent.audittrail.CurrencyConversionAuditTrail;
import com.calnolio.summa.shared.communication.servlet.imdb.AuditTrailPanelServlet;

import ln.base_data.text.Name;

@SuppressWarnings("unused")
public class AuditTrailPanelServletImpl extends AbstractIMDBServlet implements AuditTrailPanelServlet{
    @Override
    public void createBusinessEventAuditTrail(final Name businessEventName, final long folderOID, final boolean mergedAudit, final boolean iacfoAudit) throws ServerAccessException {
        final AuditTrailFolder folder;
        try {
            folder = (AuditTrailFolder)IdentifiableManager.current().getIdentifiable(folderOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        // The folder is handed to the constructor and the new object's reference is dropped; the
        // method returns nothing, so the client gets no OID back.
        new BusinessEventAuditTrail(businessEventName, folder, mergedAudit, iacfoAudit);
    }

    @Override
    public void createCurrencyConversionAuditTrail(final Name businessEventName, final long folderOID, final boolean consolidatedAudit) throws ServerAccessException {
        final AuditTrailFolder folder;
        try {
            folder = (AuditTrailFolder)IdentifiableManager.current().getIdentifiable(folderOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        // Same pattern as the business event trail, with the consolidated flag as the only option.
        new CurrencyConversionAuditTrail(businessEventName, folder, consolidatedAudit);
    }
}
