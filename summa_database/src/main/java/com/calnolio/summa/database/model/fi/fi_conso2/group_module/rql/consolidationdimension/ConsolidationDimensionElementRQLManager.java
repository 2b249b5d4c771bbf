package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.api.ConsolidationDimensionElementCreationInfoProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message._ConsolidationDimensionElementRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Top-level REST manager for consolidation dimension elements. It creates elements and resolves
 * children by path segment.
 */
public class ConsolidationDimensionElementRQLManager extends AbstractDynamicRQLResourceManager< ConsolidationDimensionElement > implements LicenseModuleCheckerCapable, ConsolidationAreaStructurePermissionDependant, DefaultObjectGraphMember
{
	public static String ID = "ConsolidationDimensionElementRQLManager";

	private static int count = 0;

	public ConsolidationDimensionElementRQLManager()
	{
		super( "EP" );
	}

	@Create
	@SneakyThrows
	public ConsolidationDimensionElement createConsolidationDimensionElement( final _ConsolidationDimensionElementRQLManager.Create createArgs ) throws ResourceException
	{
		// Without the flag, the partner comes from the request or from the creation info provider.
		final boolean createAndAssignPartner = createArgs.isCreateAndAssignPartner( false );

		final NameAndAttributes nameAndAttributes = createArgs.getNameAndAttributes( null );
		final TransactionCurrency transactionCurrency = ( TransactionCurrency ) createArgs.getTransactionCurrency( null );
		final LegalEntityPartnerItem partner = ( LegalEntityPartnerItem ) createArgs.getPartner( null );
		final ConsolidationAreaElement parent = ( ConsolidationAreaElement ) createArgs.getParent();
		final ConsolidationDimensionElementCreationInfoProvider creationInfoProvider = createArgs.getCreationInfoProvider( null );

		final NameData name;
		final LegalEntityPartnerItem partnerToUse;
		final TransactionCurrency currencyToUse;
		// Without a creation info provider, the user's values are used as given, so
		// nameAndAttributes must supply the name. With one, each value may come from either side,
		// but not both.
		if( creationInfoProvider == null )
		{
			name = selectName( nameAndAttributes, null );
			partnerToUse = partner;
			currencyToUse = transactionCurrency;
		}
		else
		{
			name = selectName( nameAndAttributes, creationInfoProvider.getNameData() );
			// orElse(null) turns "no unambiguous partner" into null, so selectPartner treats it as
			// not given.
			partnerToUse = selectPartner( partner, creationInfoProvider.getUnambiguousPartner().orElse( null ) );
			currencyToUse = selectCurrency( transactionCurrency, creationInfoProvider.getUnambiguousTransactionCurrency().orElse( null ) );
		}

		final PersistentConsolidationDimensionElement result;
		if( createAndAssignPartner )
		{
			// With the flag set, a new partner is created and assigned. Any partner given or
			// derived here would be a second one, so it is rejected with the same message
			// selectPartner uses.
			if( partnerToUse != null )
			{
				throw new IllegalUserActionException( ( Data ) UIText.DE( "Es darf maximal ein Partner f\u00fcr ein Konsolidierungsdimensionselement angegeben werden." ) );
			}
			result = GroupModuleFactory.createConsolidationDimensionElementAndPartner( name, parent, currencyToUse, true );
		}
		else
		{
			result = GroupModuleFactory.createConsolidationDimensionElement( name, parent, currencyToUse, partnerToUse, true );
		}

		// The factory receives only the name data, so the full name and attributes are written
		// afterwards. This is skipped when the name came from the creation info provider.
		if( nameAndAttributes != null )
		{
			RQLUtil.updateNameAndAttributes( result, nameAndAttributes );
		}

		return result;
	}

	@Child
	public ConsolidationDimensionElement getConsolidationDimensionElement( final URIPathSegment name ) throws OperationException
	{
		return readResource( name, this );
	}

	@Override
	@SneakyThrows
	public void checkLicenseModule()
	{
		// Both licenses are required. Missing either one raises the error, and the message lists
		// both.
		if( !SarahServerUtil.allLicensesMatch( EnumSet.of( LicenseModule.LN_BASIS, LicenseModule.FI_CONSOLIDATION_2 ) ) )
		{
			throw new IllegalUserActionException( UIText.textDE( "Ihnen fehlen die Lizenzen '%1' und '%2', um Konsolidierungsdimensionselemente verwenden zu k\u00f6nnen!" )
					.param( "%1", ( Data ) LicenseModule.LN_BASIS.getTechnicalName() )
					.param( "%2", ( Data ) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName() )
					.build( ) );
		}
	}

	@Override
	public String getIdentificationName()
	{
		// Same value as the ID constant.
		return "ConsolidationDimensionElementRQLManager";
	}

	/**
	 * Has the priority to set the partner to a non {@code null} value.
	 * If both arguments are non {@code null} an exception is thrown.
	 * If both are {@code null}, {@code null} is returned.
	 *
	 * @param partner
	 * 	What the user explicitly chose
	 * @param partnerFromName
	 * 	What the creation info provider indicates
	 * @return What to set as result
	 */
	@SneakyThrows
	private LegalEntityPartnerItem selectPartner( final LegalEntityPartnerItem partner, final LegalEntityPartnerItem partnerFromName )
	{
		// Outcomes: (null, X) gives X, (Y, null) gives Y, (null, null) gives null, and (Y, X)
		// throws even when Y and X are the same partner.
		if( partner == null )
		{
			return partnerFromName != null ? partnerFromName : partner;
		}
		else if( partnerFromName == null )
		{
			return partner;
		}
		else
		{
			throw new IllegalUserActionException( ( Data ) UIText.DE( "Es darf maximal ein Partner f\u00fcr ein Konsolidierungsdimensionselement angegeben werden." ) );
		}
	}

	/**
	 * Has the priority to set the currency to a non {@code null} value.
	 * If both arguments are non {@code null} an exception is thrown.
	 * If both are {@code null}, {@code null} is returned.
	 *
	 * @param currency
	 * 	What the user explicitly chose
	 * @param currencyFromName
	 * 	What the creation info provider indicates
	 * @return What to set as result
	 */
	@SneakyThrows
	private TransactionCurrency selectCurrency( final TransactionCurrency currency, final TransactionCurrency currencyFromName )
	{
		// Same rules as selectPartner: (null, X) gives X, (Y, null) gives Y, (null, null) gives
		// null, and two given currencies throw.
		if( currency == null )
		{
			return currencyFromName != null ? currencyFromName : currency;
		}
		else if( currencyFromName == null )
		{
			return currency;
		}
		else
		{
			throw new IllegalUserActionException( ( Data ) UIText.DE( "Es darf maximal eine Transaktionsw\u00e4hrung f\u00fcr ein Konsolidierungsdimensionselement angegeben werden." ) );
		}
	}

	/**
	 * Chooses the given name for the consolidation dimension element. It is only allowed to have
	 * exactly one source for the name, i.e. at least one name must be given, but not more than one.
	 *
	 * @param name
	 *         The name given by the user
	 * @param nameCandidate
	 *         The optional name from the creation info provider
	 * @return A non {@code null} NameData to set as name for the consolidation dimension element
	 * @throws IllegalUserActionException
	 * 	If not exactly 1 non {@code null} name is given
	 */
	@NotNull
	@SneakyThrows
	private NameData selectName( @Nullable final NameData name, @Nullable final NameData nameCandidate )
	{
		// Only presence is checked, so two identical names are rejected just like two missing
		// ones.
		if( ( name == null && nameCandidate == null ) || ( name != null && nameCandidate != null ) )
		{
			throw new IllegalUserActionException( ( Data ) UIText.DE( "Bitte geben Sie genau einen Namen f\u00fcr das Konsolidierungsdimensionselement an!" ) );
		}

		return name != null ? name : nameCandidate;
	}

	/**
	 * Used when the manager is rebuilt from the persistent log rather than created new.
	 */
	public ConsolidationDimensionElementRQLManager( final LogConstructorElement element )
	{
		super( element );
	}

	/**
	 * Used when the manager is rebuilt from a snapshot instance.
	 */
	public ConsolidationDimensionElementRQLManager( final InstanceConstructorElement element )
	{
		super( element );
	}
}
