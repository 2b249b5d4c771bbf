/*
 * Serves the REST resource that creates and resolves organisation sub totals. create builds a sub
 * total under the parent given in the message through the organisation element facade, and then
 * applies the message's flags and names to it. getChild resolves a path segment through the
 * inherited readResource. checkLicenseModule lets use go ahead only when the FI_BASIS license
 * matches. The manager is built either by the no-argument constructor, which passes a fixed code
 * to the base class, or by the two constructors that hand a log or instance element to the base
 * class.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationSubTotalRQLManager;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Manager for organisation sub totals.
 */
@Persistent
public class OrganisationSubTotalRQLManager extends AbstractDynamicRQLResourceManager<OrganisationSubTotal> implements LicenseModuleCheckerCapable, OrganisationElementStructurePermissionDependant, DefaultObjectGraphMember {
    public static String ID = "OrganisationSubTotalRQLManager";
    private static int counter = 0;

    /**
     * Create new instance.
     */
    public OrganisationSubTotalRQLManager() {
        // Only this constructor passes the fixed code to the base manager; the element
        // constructors below pass their element instead.
        super("NX");
    }

    /**
     * Determine the {@link OrganisationElement} using the passed pathSegment.
     * 
     * @param pathSegment
     *            to be used to get the corresponding {@link OrganisationElement}.
     * @return {@link OrganisationElement}
     * @throws OperationException
     */
    @Child
    public OrganisationElement getChild(URIPathSegment pathSegment) throws OperationException {
        // The cast assumes the segment resolves to an OrganisationElement; a resource of any other
        // type fails here with a ClassCastException.
        return (OrganisationElement) readResource(pathSegment, this);
    }

    /**
     * Creates the sub total in state DIRECT under the message's parent, which must be an
     * OrganisationElement or the cast fails.
     */
    @Create
    public OrganisationSubTotalRQLCapable create(_OrganisationSubTotalRQLManager.Create messageData) throws ResourceException {
        NameAndAttributes data = messageData.getNameAndAttributes();
        OrganisationSubTotal subTotal = SummaRoot.current().getOrganisationElementFacade().createOrganisationSubTotal(
                (OrganisationElement) messageData.getParent(), data, true, OrganisationSubTotalState.DIRECT);
        // An absent isSubTotal value defaults to Bool.FALSE, so the new sub total does not
        // calculate to the previous sub total unless the client sends true.
        subTotal.setCalcToPrevSubtotal(messageData.getIsSubTotal(Bool.FALSE).booleanValue());
        // Runs after creation, so the name and attributes are written onto the stored sub total
        // even though the same data was already handed to the facade above.
        RQLUtil.updateNameAndAttributes(subTotal, data);
        return subTotal;
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule fiBasis = LicenseModule.FI_BASIS;
        try {
            // FI_BASIS is the only module required; when it matches, the method returns with no
            // effect.
            if (SarahServerUtil.allLicensesMatch(EnumSet.of(fiBasis))) {
                return;
            }
            // German user message, with the technical name of the license put in for %1.
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Summenzeilen im Arbeitsbereich 'Organisationselemente' zu verwenden!")
                    .param("%1", (Data) fiBasis.getTechnicalName()).build());

        } catch (IllegalUserActionException e) {
            // passUserActionException returns its argument unchanged, so the caller receives the
            // same exception object, including the one built just above.
            throw passUserActionException(e);
        }
    }

    @Override
    public String getIdentificationName() {
        // Same text as the ID constant.
        return "OrganisationSubTotalRQLManager";
    }

    /**
     * Used when the manager is built from a LogConstructorElement rather than from the default
     * constructor.
     */
    public OrganisationSubTotalRQLManager(LogConstructorElement element) {
        super(element);
    }

    public OrganisationSubTotalRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    private static IllegalUserActionException passUserActionException(IllegalUserActionException e) {
        return e;
    }

}
