/*
 * REST resource manager for assistant resources. Every operation is guarded by a license check
 * requiring two modules at once. A single assistant is resolved from a URI path segment. The read
 * lists every assistant found while walking the statement workspace tree. Two further constructors
 * pass logging and copy elements straight to the base manager.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingAssistantRQLManager;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * id rest resource manager for all {@link SmartAccountingAssistantRQLCapable}
 */
public final class SmartAccountingAssistantRQLManager extends AbstractDynamicRQLResourceManager<SmartAccountingAssistantRQLCapable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public SmartAccountingAssistantRQLManager() {
        super("POP");
    }

    @Override
    public void checkLicenseModule() {
        // Both modules in the set must be licensed. If either is missing, the error names both,
        // regardless of which one failed.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FAST_CLOSE)))
        {
            throw new IllegalUserActionException(
                    UIText.textDE(
                                   "Ihnen fehlen die Lizenzen '%1' und '%2', " + "um Konsolidierungsassistenten verwenden zu können!")
                          .param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
                          .param("%2", (Data) LicenseModule.FAST_CLOSE.getTechnicalName())
                          .build());
        }
    }

    @Child
    public SmartAccountingAssistantRQLCapable getSmartAccountingAssistantRestResource(URIPathSegment segment) throws OperationException {
        // readResource resolves the segment against this manager, and the result is cast, so a
        // segment naming a non-assistant resource throws ClassCastException.
        return (SmartAccountingAssistantRQLCapable)readResource(segment, this);
    }

    @Read
    public void read(_SmartAccountingAssistantRQLManager.Read builder) {
        // The walk follows the accounting-area dimension of the workspace tree and calls back for
        // each element it visits.
        FIUtil.walkThroughTimelevelAndFinancialDimTree(SmartAccountingStatementRQLUtil.findSmartAccountingWorkspace(),
                TreeDimension.ACCOUNTING_AREA,
                e -> {
            if (e instanceof SmartAccountingAssistantRQLCapable) {
                // Each matching assistant is set and written at once, giving one output row per
                // assistant in walk order; non-assistants produce no row.
                builder.setSmartAccountingAssistantRQLCapable((SmartAccountingAssistantRQLCapable)e);
                builder.write();
            }
        });
        // Row data is filled once the whole walk has finished.
        builder.fillRowData();
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as the static ID.
        return "SmartAccountingAssistantRQLManager";
    }

    // Statics

    /**
     * id for {@link SmartAccountingAssistantRQLManager}
     */
    public static String ID           = "SmartAccountingAssistantRQLManager";
    @SuppressWarnings("unused")
    private static int    sequenceCounter = 0;

    /**
     * Both constructors below hand their element unchanged to the base manager, which builds the
     * instance from it.
     */
    @SuppressWarnings("unused")
    public SmartAccountingAssistantRQLManager(LogConstructorElement $toLogProxyObject) {
        super($toLogProxyObject);
    }

    @SuppressWarnings("unused")
    public SmartAccountingAssistantRQLManager(InstanceConstructorElement $toCopy) {
        super($toCopy);
    }
}
