/*
 * Top-level REST manager for transaction currencies, reached through SummaRoot. It resolves a
 * child by path segment via readResource and creates currencies through the currency facade under
 * a transaction currency folder. Its read handler lists the currencies as one URI row each. Use is
 * gated by a license check for the FI_BASIS module, and structure writes require the currency
 * configuration permission from the current security manager.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message._TransactionCurrencyRQLManager;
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

public final class TransactionCurrencyRQLManager extends AbstractDynamicRQLResourceManager<TransactionCurrency> implements
        LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /**
     * Holds the simple class name "TransactionCurrencyRQLManager", the same string that
     * getIdentificationName returns.
     */
    public static String ID = TransactionCurrencyRQLManager.class.getSimpleName();

    private static int counter = 0;

    public TransactionCurrencyRQLManager() {
        super("V");
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule licenseModule = LicenseModule.FI_BASIS;

        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(licenseModule))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Transaktionswährungen zu verwenden!").param("%1", licenseModule.getTechnicalName())
                            .build());
        }
    }

    @Child
    public TransactionCurrency getChild(URIPathSegment pathSegment) throws OperationException {
        return readResource(pathSegment, this);
    }

    /**
     * Creates a currency from the decimal places, parent and name in the request. The parent must
     * be a TransactionCurrencyFolder; any other parent is rejected by asFolder.
     */
    @Create
    public TransactionCurrency create(_TransactionCurrencyRQLManager.Create req) throws ResourceException {
        NameAndAttributes nameAndAttributes = req.getNameAndAttributes();
        // The Int32 decimal places from the request are unboxed with intValue before being passed
        // to the facade.
        int decimalDigits = req.getDecimalPlaces().intValue();
        // Resolved before the facade call, so an unsuitable parent is rejected before anything is
        // created.
        TransactionCurrencyFolder parent = asFolder(req.getParent());

        TransactionCurrency createdCurrency =
                SummaRoot.current().getCurrencyFacade().createTransactionCurrency(decimalDigits, parent, nameAndAttributes, true);

        // The name and attributes go through RQLUtil as well as to the facade, so the created
        // currency gets them applied a second time.
        RQLUtil.updateNameAndAttributes(createdCurrency, nameAndAttributes);

        return createdCurrency;
    }

    @Read
    public void read(_TransactionCurrencyRQLManager.Read rsp) {
        // Each currency from the facade iterator becomes one row by setting it and then writing;
        // an empty iterator writes no rows.
        Iterator<TransactionCurrency> it = SummaRoot.current().getCurrencyFacade().getTransactionCurrencyIterator(true, true, false);
        while (it.hasNext()) {
            rsp.setTransactionCurrencyRQLCapable(it.next());
            rsp.write();
        }
    }

    @Override
    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
    }

    /**
     * Takes Object so any loaded parent can be checked. Anything that is not a
     * TransactionCurrencyFolder raises an IllegalUserActionException, including null, since
     * instanceof is false for null.
     */
    private TransactionCurrencyFolder asFolder(Object parent) {
        if (parent instanceof TransactionCurrencyFolder) {
            return (TransactionCurrencyFolder) parent;
        }
        throw new IllegalUserActionException(UIText.DE("Das Elternelement ist nicht für die Transaktionswährung geeignet!"));
    }

    @Override public String getIdentificationName() { return "TransactionCurrencyRQLManager"; }

    /**
     * Passes the construction element straight to the superclass.
     */
    public TransactionCurrencyRQLManager(LogConstructorElement element) {
        super(element);
    }

    public TransactionCurrencyRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
