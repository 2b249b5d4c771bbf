/*
 * Acts as the REST collection for consolidation areas. Creation builds a new persistent area from
 * request parameters, and child lookup turns a path segment back into an area. Create resolves the
 * parent folder, reports a NIL name, hands the typed parameters to GroupModuleFactory and then
 * reapplies the full name and attributes to the result. The license check throws unless both
 * LN_BASIS and FI_CONSOLIDATION_2 are licensed. Besides the default constructor, two constructors
 * pass a log or instance construction element to the base class.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationAreaRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class ConsolidationAreaRQLManager
        extends
        AbstractDynamicRQLResourceManager<ConsolidationArea>

        implements
        LicenseModuleCheckerCapable,
        ConsolidationAreaStructurePermissionDependant,
        DefaultObjectGraphMember {

    /**
     * Holds the same literal that getIdentificationName returns.
     */
    public static String ID = "ConsolidationAreaRQLManager";

    @SuppressWarnings("unused")
    private static int counter = 0;

    public ConsolidationAreaRQLManager() {
        // The default constructor passes a fixed string to the base manager.
        super("SP");
    }

    @Create
    @SneakyThrows
    public ConsolidationArea create(_ConsolidationAreaRQLManager.Create create) throws ResourceException {
        // The request's parent is cast straight to a folder, so a parent of any other type fails
        // here with a ClassCastException.
        ConsolidationAreaFolder folder = (ConsolidationAreaFolder) create.getParent();
        NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
        // A NIL name is reported through RQLUtil's missing-element create helper, labelled with
        // the field name.
        if (nameAndAttributes.isNIL()) {
            RQLUtil.throwMissingElementCreateException((NameData) UIName.DE("Name"));
        }
        ConsolidationDimensionElementRQLCapable standardConsolidationUnit = create.getConsolidationDimensionElement();
        // The boolean argument is true on every create. The start of the fiscal year is unboxed
        // with intValue(), and currency, ledger and dimension element are cast to the types the
        // factory expects.
        PersistentConsolidationArea consolidationArea = GroupModuleFactory.createConsolidationArea(
                (NameData) nameAndAttributes,
                (PersistentConsolidationAreaFolder) folder,
                true,
                create.getStartOfFiscalYear().intValue(),
                (TransactionCurrency) create.getDefaultTransactionCurrency(),
                (GeneralLedger) create.getGeneralLedger(),
                (PersistentConsolidationDimensionElement) standardConsolidationUnit);
        // The factory received the value only as NameData, so the full NameAndAttributes is
        // written onto the new area afterwards.
        RQLUtil.updateNameAndAttributes(consolidationArea, nameAndAttributes);
        return consolidationArea;
    }

    @Child
    public ConsolidationArea getChild(URIPathSegment pathSegment) throws OperationException {
        // Resolves the segment produced by the resource interface's getPathSegment, with this
        // manager as the parent context.
        return (ConsolidationArea) readResource(pathSegment, this);
    }

    @Override
    @SneakyThrows
    public void checkLicenseModule() {
        // Both modules go to allLicensesMatch in one set, so missing either one throws. The
        // message fills %1 and %2 with each module's technical name. @SneakyThrows lets a checked
        // exception leave without a throws clause.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS,
                LicenseModule.FI_CONSOLIDATION_2))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Konsolidierungskreise verwenden zu können!")
                            .param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName())
                            .param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
                            .build());
        }
    }

    @Override
    public String getIdentificationName() {
        return "ConsolidationAreaRQLManager";
    }

    /**
     * Passes the construction element unchanged to the matching base constructor.
     */
    public ConsolidationAreaRQLManager(final LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public ConsolidationAreaRQLManager(final InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
