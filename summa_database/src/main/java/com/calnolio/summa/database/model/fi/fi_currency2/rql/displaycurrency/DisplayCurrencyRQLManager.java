/*
 * Acts as the REST collection resource for display currencies, guarded by a license check and by
 * the currency configuration permission for structure writes. Child segments resolve through
 * readResource. Creation goes through the currency facade of SummaRoot.current() into a
 * DisplayCurrencyFolder parent, and reading the collection writes one row per display currency
 * from the facade's iterator. As an object graph member it has one constructor for new instances
 * and two for rebuilding from the log or a snapshotter.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message._DisplayCurrencyRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

@SuppressWarnings("serial")
public final class DisplayCurrencyRQLManager extends AbstractDynamicRQLResourceManager<DisplayCurrency> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    //~ STATIC FIELDS / INITIALIZERS ======================================================================================================================================

    public static String ID = "DisplayCurrencyRQLManager";

    private static int counter = 0;

    //~ CONSTRUCTORS ======================================================================================================================================================

    public DisplayCurrencyRQLManager() {
        super("XP");
    }

    //~ METHODS ===========================================================================================================================================================

    /**
     * Checks whether at least one instance of each {@link LicenseModule} used by the current instance is available.
     * 
     * @throws IllegalUserActionException if a needed license is not available
     * @see LicenseModuleCheckerCapable#checkLicenseModule()
     */
    @Override
    public void checkLicenseModule() {
        // Only FI_BASIS is required; allLicensesMatch is asked with a set holding just that
        // module, and a mismatch raises an IllegalUserActionException whose text carries the
        // module's technical name.
        LicenseModule module = LicenseModule.FI_BASIS;
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(module))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Anzeigewährungen zu verwenden!").param("%1", module.getTechnicalName()).build());
        }
    }

    @Child
    public DisplayCurrency getChild(URIPathSegment pathSegment) throws OperationException {
        // Resolution is left to the base class, with this manager passed as the second argument.
        return readResource(pathSegment, this);
    }

    @Create
    public DisplayCurrency createDisplayCurrency(_DisplayCurrencyRQLManager.Create create) throws ResourceException {
        NameAndAttributes name = create.getNameAndAttributes();
        // The decimal places arrive as a wrapped value and are unwrapped to a plain int for the
        // facade.
        int decimals = create.getDecimalPlaces().intValue();
        // A parent that is not a DisplayCurrencyFolder is rejected by asDisplayCurrencyFolder
        // with a user error.
        DisplayCurrencyFolder parent = asDisplayCurrencyFolder(create.getParent());
        // The facade already receives the name, yet RQLUtil.updateNameAndAttributes is applied to
        // the result afterwards, so the stored name and attributes end up as RQLUtil writes them.
        DisplayCurrency result = SummaRoot.current().getCurrencyFacade().createDisplayCurrency(decimals, parent, name, true);
        RQLUtil.updateNameAndAttributes(result, name);
        return result;

    }

    @Read
    public void read(_DisplayCurrencyRQLManager.Read read) {
        // Each currency from the facade's iterator is set and written as its own row; an empty
        // iterator writes no rows.
        Iterator<DisplayCurrency> displayCurrencyIterator = SummaRoot.current().getCurrencyFacade().getDisplayCurrencyIterator(true);
        while (displayCurrencyIterator.hasNext()) {
            DisplayCurrency displayCurrency = displayCurrencyIterator.next();
            read.setDisplayCurrencyRQLCapable(displayCurrency);
            read.write();
        }
    }

    @Override
    public boolean hasStructureWriteAccess() {
        // Structure write access follows only the CONFIGURE_CURRENCIES permission of the current
        // security manager.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
    }

    private DisplayCurrencyFolder asDisplayCurrencyFolder(Object parent) {
        // Any other parent, null included, fails the instanceof test and raises a user error
        // instead of a ClassCastException.
        if (parent instanceof DisplayCurrencyFolder) {
            return (DisplayCurrencyFolder) parent;
        }
        else {
            throw new IllegalUserActionException(UIText.DE("Das Elternelement ist nicht für Anzeigewährungen geeignet!"));
        }
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as the ID constant.
        return "DisplayCurrencyRQLManager";
    }

    /**
     * Constructor (from log)
     * 
     * @param logCE
     *            log constructor element
     */
    public DisplayCurrencyRQLManager(LogConstructorElement logCE) {
        // Delegates entirely to the base class constructor for rebuilding from a log entry.
        super(logCE);
    }

    /**
     * Constructor (for snapshotter)
     * 
     * @param attr
     *            constructor element from snapshotter attributes
     */
    public DisplayCurrencyRQLManager(InstanceConstructorElement attr) {
        // Delegates entirely to the base class constructor for rebuilding from snapshotter
        // attributes.
        super(attr);
    }
}
