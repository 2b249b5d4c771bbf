/*
 * REST resource manager for valuation level deltas of the default delta type, reached through the
 * REST annotations on its methods. Creating one rejects a missing name, checks the requested
 * parent twice through ValuationLevelRestUtil, then builds the delta in a delta folder and copies
 * the full name and attributes onto it. Reading streams every delta valuation level of the current
 * root's model, keeps those the caller may read and that are of the default delta type, and writes
 * each into the shared read message. Child lookup resolves a path segment through the superclass,
 * and the license check demands the basic module before the resource is used.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._DefaultValuationLevelDeltaRQLManager;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST manager for default valuation level deltas.
 */
@Persistent
public class DefaultValuationLevelDeltaRQLManager extends AbstractDynamicRQLResourceManager<ValuationLevelDelta>
            implements LicenseModuleCheckerCapable, ValuationLevelStructureResource, DefaultObjectGraphMember {
	/**
	 * Holds the same string that getIdentificationName returns.
	 */
	public static String ID = "DefaultValuationLevelDeltaRQLManager";

    private static int counter = 0;

    public DefaultValuationLevelDeltaRQLManager() {
        super("X");
    }

    @Create
    public DefaultValuationLevelRQLCapable create(_DefaultValuationLevelDeltaRQLManager.Create create)
            throws ResourceException {
        NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
        
        // A null or NIL value is rejected here, before getGlobalElementName is called on it below.
        if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
            throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Namen der Bewertungsebene an!"));
        }
        
        // The parent must be an RQLValuationLevelNode, or this cast throws ClassCastException.
        RQLValuationLevelNode parent = (RQLValuationLevelNode) create.getParent();
        
        Name name = nameAndAttributes.getGlobalElementName();
        
        // Both parent checks run before ValuationLevelDelta.create, so the model is only changed
        // once the parent has passed them.
        ValuationLevelRestUtil.validateValuationLevelNodeParent(name, parent);
        ValuationLevelRestUtil.validateValuationLevelNodeParentForDelta(parent);
        
        // The type is DEFAULT_DELTA, the same type read filters on, so every delta created here
        // shows up in later reads if the caller has structure read access.
        ValuationLevelDelta delta = ValuationLevelDelta.create(name, true, ValuationLevelDeltaType.DEFAULT_DELTA, (ValuationLevelDeltaFolder) parent);
        
        // create received only the global element name, so the remaining names and attributes are
        // copied onto the new delta here.
        RQLUtil.updateNameAndAttributes(delta, nameAndAttributes);
        
        return delta;
    }

    @Read
    public void read(_DefaultValuationLevelDeltaRQLManager.Read read) {     
        // The access filter runs before the type filter, so hasStructureReadAccess is also checked
        // on deltas that the type filter then drops.
        SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels().stream()
                .filter(ValuationLevelStructureResource::hasStructureReadAccess)
                .filter(vld -> vld.getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA)
                .forEach(readConsumer(read));
    }

    @Child
    public DefaultValuationLevelRQLCapable getChild(URIPathSegment childPathSegment) throws OperationException {
        // The resolved resource is cast, so a child that is not a DefaultValuationLevelRQLCapable
        // throws ClassCastException.
        return (DefaultValuationLevelRQLCapable) readResource(childPathSegment, this);
    }

    @Override
    public void checkLicenseModule() {
        // The set holds only LN_BASIS, so only that module is demanded.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Bewertungsebenen verwenden zu können!")
                    .param("%1", LicenseModule.LN_BASIS.getTechnicalName()).build());
        }
    }

    /**
     * The consumer reuses the single read message: each delta overwrites the value set for the
     * previous one and write emits it at once, giving one row per delta in stream order.
     */
    private Consumer<ValuationLevelDelta> readConsumer(_DefaultValuationLevelDeltaRQLManager.Read read) {
        return vldCapable -> {
            read.setDefaultValuationLevelRQLCapable(vldCapable);
            read.write();
        };
    }
    
    @Override
    public String getIdentificationName() {
    	return "DefaultValuationLevelDeltaRQLManager";
    }

    public DefaultValuationLevelDeltaRQLManager(LogConstructorElement element) {
        super(element);
    }

    public DefaultValuationLevelDeltaRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
