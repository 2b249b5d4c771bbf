/*
 * Acts as the REST collection of currency conversions: it resolves children by path segment,
 * creates new conversions in a given conversion folder through the currency facade, and lists
 * every conversion the facade iterates. Access is gated by the FI basis license and by the show
 * and configure currency permissions.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message._CurrencyConversionRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.Data;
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

public final class CurrencyConversionRQLManager extends AbstractDynamicRQLResourceManager<CurrencyConversion> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
	public static String ID = "CurrencyConversionRQLManager";

	private static int counter = 0;

	public CurrencyConversionRQLManager() {
		super("SW");
	}

	@Override
	public void checkLicenseModule() {
		// Throws a user-facing error, with the license's technical name filled in, when the
		// license check for the FI basis module fails.
		final LicenseModule requiredLicenseModule = LicenseModule.FI_BASIS;

		if (!(SarahServerUtil.allLicensesMatch(EnumSet.of(requiredLicenseModule)))) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Wechselkurstabellen zu verwenden!").param("%1", (Data) requiredLicenseModule.getTechnicalName()).build());
		}
	}

	@Child
	public CurrencyConversion getChild(final URIPathSegment segment) throws OperationException {
		return readResource(segment, this);
	}

	@Create
	public CurrencyConversion create(final _CurrencyConversionRQLManager.Create create) throws ResourceException {
		final NameAndAttributes nameAndAttributes = create.getNameAndAttributes();

		// The parent must be a conversion folder; anything else, including a null parent, is
		// rejected with a user-facing error before any conversion is created.
		final CurrencyConversionFolder folder = asConversionFolder(create.getParent());

		// Both currencies are cast directly, so a value of the wrong type fails with
		// ClassCastException rather than a user-facing message.
		final TransactionCurrency transCurrency = (TransactionCurrency) create.getTransactionCurrency();
		final DisplayCurrency displayCurrency = (DisplayCurrency) create.getDisplayCurrency();

		final CurrencyConversion conversion = SummaRoot.current().getCurrencyFacade().createCurrencyConversion(transCurrency, displayCurrency, folder);

		// Name and attributes are applied to the new conversion after the facade has created it in
		// the folder.
		RQLUtil.updateNameAndAttributes(conversion, nameAndAttributes);

		return conversion;
	}

	@Read
	public void read(final _CurrencyConversionRQLManager.Read read) {
		final Iterator<CurrencyConversion> iterator = SummaRoot.current().getCurrencyFacade().getCurrencyConversionIterator();

		// Writes one row per conversion, in the facade's iteration order; an empty facade produces
		// no rows.
		while (iterator.hasNext()) {
			read.setCurrencyConversionRQLCapable(iterator.next());
			read.write();
		}
	}

	@Override
	public String getIdentificationName() {
		return "CurrencyConversionRQLManager";
	}

	@Override
	public boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
	}

	@Override
	public boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
	}

	/**
	 * Takes the parent as a plain object, so the instanceof check also rejects null.
	 */
	private CurrencyConversionFolder asConversionFolder(final Object cap) {
		if (cap instanceof CurrencyConversionFolder) {
			return (CurrencyConversionFolder) cap;
		}

		throw new IllegalUserActionException((Data) UIText.DE("Das Elternelement ist nicht für Wechselkurstabellen geeignet!"));
	}

	/**
	 * The two remaining constructors hand their constructor element straight to the superclass
	 * instead of the fixed segment used by the no-argument constructor.
	 */
	public CurrencyConversionRQLManager(final LogConstructorElement lce) {
		super(lce);
	}

	public CurrencyConversionRQLManager(final InstanceConstructorElement ice) {
		super(ice);
	}


}
