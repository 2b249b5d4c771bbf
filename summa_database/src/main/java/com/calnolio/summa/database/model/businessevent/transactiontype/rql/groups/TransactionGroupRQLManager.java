/*
 * Serves the collection of transaction groups as a REST resource. read lists every group of every
 * transaction category in the current model, one response row per group, and getChild resolves a
 * single group from its path segment through readResource of the dynamic RQL manager base.
 * checkLicenseModule turns a failed license match into an IllegalUserActionException. The
 * constructors taking a LogConstructorElement or an InstanceConstructorElement pass them on to the
 * base class.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups._message._TransactionGroupRQLManager;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

public final class TransactionGroupRQLManager extends AbstractDynamicRQLResourceManager<TransactionGroupRQLCapable>
    implements LicenseModuleCheckerCapable, TransactionStructureResource, DefaultObjectGraphMember {
    
    public static String ID = "TransactionGroupRQLManager";
    private static int instanceCount = 0;
    
    public TransactionGroupRQLManager() {
        super("W");
    }

    /*
     * Read
     */
    @Read
    public void read(_TransactionGroupRQLManager.Read data) {
        // Categories are flattened into their groups, so rows come out category by category, in
        // each category's group order; with no categories or no groups nothing is written.
        SummaRoot.current().getTransactionTypeModel().getTransactionCategories().stream()
            .flatMap(tgc -> tgc.getTransactionGroups().stream())
            .forEach(tg -> {
                // Each group is set and written at once, so every write carries exactly one group.
                data.setTransactionGroupRQLCapable(tg);
                data.write();
            });
    }
    
    /*
     * Child
     */
    @Child
    public TransactionGroupRQLCapable getChild(URIPathSegment domainID) throws OperationException {
        // readResource looks the segment up with this manager as owner; the result is cast, so a
        // resource of another type would fail here.
        return (TransactionGroupRQLCapable) readResource(domainID, this);
    }
    
    public void checkLicenseModule() {
        try {
            // The check passes only when every license in the set matches; otherwise the user gets
            // a German message whose %1 is filled with a license module's technical name.
            if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS))) {
                throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', "
                        + "um Bewegungsartengruppen verwenden zu k\u00f6nnen!")
                            .param("%1", LicenseModule.LN_BASIS.getTechnicalName())
                                .build());
            }
        } catch(IllegalUserActionException e) {
                // exceptionOf returns the same exception, so the original is rethrown unchanged.
                throw exceptionOf(e);
        }
    }

    public String getIdentificationName() {
        // Returns the same text as ID.
        return "TransactionGroupRQLManager";
    }

    public TransactionGroupRQLManager(LogConstructorElement element) {
        super(element);
    }

    public TransactionGroupRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    private static IllegalUserActionException exceptionOf(IllegalUserActionException e) {
        return e;
    }

}
