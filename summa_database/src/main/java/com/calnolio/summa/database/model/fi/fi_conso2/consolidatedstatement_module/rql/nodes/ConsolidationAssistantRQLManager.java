/*
 * Top-level resource manager for consolidation assistants, built on
 * AbstractDynamicRQLResourceManager. checkLicenseModule needs both the FI base and the FI
 * consolidation 2 licenses; otherwise it raises an IllegalUserActionException naming both. Child
 * lookups resolve a URI path segment through the inherited readResource. A read walks the group
 * dimension of the consolidated statement workspace tree and writes one row per consolidation
 * assistant it finds. Besides the default constructor, two constructors take a
 * LogConstructorElement or an InstanceConstructorElement and pass it to the superclass.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidationAssistantRQLManager;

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
 * Verwaltet die Konsolidierungsassistenten als RQL-Ressourcen.
 *
 */
public final class ConsolidationAssistantRQLManager extends AbstractDynamicRQLResourceManager<ConsolidationAssistantRQLCapable>
    implements LicenseModuleCheckerCapable, DefaultObjectGraphMember
{

    /**
     * Identifier string, equal to the value returned by getIdentificationName.
     */
    public static String ID = "ConsolidationAssistentRQLManager";

    private static int counter = 0;

    public ConsolidationAssistantRQLManager(){
        super("VW");
    }

    @Override
    public void checkLicenseModule() {
        // Both modules go into a single allLicensesMatch check, and a false result raises the
        // error naming both licenses.
        try {
            if (!SarahServerUtil.allLicensesMatch(
                EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2)
            )) {
                throw new IllegalUserActionException(UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um " +
                    "Konsolidierungsassistenten verwenden zu können!")
                    .param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
                    .param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
                 .build());
            }
        } catch (IllegalUserActionException restResourceException) {
            // The helper returns the caught exception itself, so the same exception leaves this
            // method unchanged.
            throw passThroughUserActionException(restResourceException);
        }
    }

    @Child
    @SuppressWarnings("unused")
    public ConsolidationAssistantRQLCapable getConsolidationAssistentRestResource( URIPathSegment pathSegment ) throws OperationException {
        // The path segment is resolved by the inherited readResource, with this manager as parent.
        return readResource( pathSegment, this );
    }

    @Read
    public void read(_ConsolidationAssistantRQLManager.Read container) {
        // Visits the group dimension of the workspace tree. Each visited node that is a
        // consolidation assistant is set on the container and written as its own row, and other
        // nodes are ignored.
        FIUtil.walkThroughTimelevelAndFinancialDimTree(ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace(), TreeDimension.GROUP, rqlSubTreeNode -> {
            if (rqlSubTreeNode instanceof ConsolidationAssistantRQLCapable) {
                container.setConsolidationAssistantRQLCapable((ConsolidationAssistantRQLCapable) rqlSubTreeNode);
                container.write();
            }
        });
        // Called after the walk, once every assistant row has been written.
        container.fillRowData();
    }

    /**
     * Returns the same string as ID.
     */
    public String getIdentificationName() {
        return "ConsolidationAssistentRQLManager";
    }

    @SuppressWarnings({"unused"})
    public ConsolidationAssistantRQLManager(LogConstructorElement element) {
        super(element);
    }

    @SuppressWarnings({"unused"})
    public ConsolidationAssistantRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Leitet die übergebene {@link IllegalUserActionException} unverändert weiter.
     *
     * @param userActionException die weiterzuleitende Exception
     * @return das übergebene Objekt selbst
     */
    private static IllegalUserActionException passThroughUserActionException(IllegalUserActionException userActionException) {
        return userActionException;
    }
}
