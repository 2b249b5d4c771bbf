/*
 * Gives a consolidation dimension element its RQL resource behaviour through default methods on
 * the element itself. Domain ID creation, registration and removal are delegated to the element
 * rest manager of SummaRoot.current(), which is also the parent resource. The path segment is the
 * encoded domain ID. Read copies the element's state into a result builder, and Update applies
 * each sent field through RQLParameterUpdateHelper, using the current value as the default. The
 * child "QX" builds a nested manager bound to the element that lists its references.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message._AssignedConsolidationUnitRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message._ConsolidationDimensionElementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.workspace.rql.RQLParameterUpdateHelper;

import ln.base_data.i18n.AnyName;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import lombok.val;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * RQL capabilities of a {@link com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement}.
 */
public interface ConsolidationDimensionElementRQLCapable extends RQLConsolidationAreaElement, Castable< ConsolidationDimensionElement >, DomainIdentifiable
{
	@Override
	default int createDomainID()
	{
		// Each domain ID method passes the casted element to the same manager, so IDs are tracked
		// per element by that manager.
		return SummaRoot.current().getConsolidationDimensionElementRestManager().createDomainID( getCastedInstance() );
	}

	@Override
	default void removeDomainID()
	{
		SummaRoot.current().getConsolidationDimensionElementRestManager().removeDomainID( getCastedInstance() );
	}

	@Override
	default void registerDomainID()
	{
		SummaRoot.current().getConsolidationDimensionElementRestManager().registerDomainID( getCastedInstance() );
	}

	@Override
	default URIPathSegment getPathSegment()
	{
		// The domain ID is encoded by the manager base class into the segment that addresses this
		// element under getParentResource.
		return URIPathSegment.valueOf( AbstractDynamicRQLResourceManager.encode( getDomainID() ) );
	}

	@Override
	default Resource getParentResource()
	{
		return SummaRoot.current().getConsolidationDimensionElementRestManager();
	}

	@Read
	default void read( final _ConsolidationDimensionElementRQLCapable.Read resultBuilder ) throws OperationException
	{
		val instance = getCastedInstance();
		resultBuilder.setName( SkinUtil.getUserDefinedName( instance ) );

		// One NameAndAttributes object feeds both the AnyName field (via the NameData cast) and
		// the name-and-attributes field, so the two always agree.
		val nameAndAttributes = SkinUtil.createNameAndAttributes( instance );
		resultBuilder.setAnyName( AnyName.valueOf( ( NameData ) nameAndAttributes ) );
		resultBuilder.setNameAndAttributes( nameAndAttributes );

		resultBuilder.setParent( ( RQLHierarchyElement ) instance.getChildParentSupport().getParent() );
		resultBuilder.setTransactionCurrency( instance.getTransactionCurrency() );
		// The level is computed from the element's position in the hierarchy, not stored on the
		// element.
		resultBuilder.setLevel( GroupResourceUtil.getLevelInHierarchy( instance ) );
		resultBuilder.setIcon( instance.getSymbol() );
		resultBuilder.setRowFormat( RQLUtil.getRowFormat( instance.getRowFormatID() ) );
		// The description is sent in binary form; update converts it back through
		// RQLUtil.toMediaDocument.
		resultBuilder.setDescription( instance.getDescriptionSupport().toBinary() );
		resultBuilder.setConsolidationDimension( instance.findConsolidationDimension() );

		resultBuilder.setPartner( instance.getLegalEntityPartnerItem() );
	}

	@Update
	default void update( final _ConsolidationDimensionElementRQLCapable.Update update ) throws ResourceException
	{
		val instance = getCastedInstance();

		// The current parent is the default, so a request without a parent yields the existing
		// parent; updateParent also receives the element name and a setter callback.
		val parent = update.getParent( ( RQLHierarchyElement ) instance.getChildParentSupport().getParent() );
		RQLParameterUpdateHelper.updateParent( parent, () -> instance.getChildParentSupport().setParent( ( ConsolidationAreaElement ) parent ), instance.getNameAsString() );

		// The current currency is the default, so an omitted currency passes the unchanged value
		// on to the helper.
		val transactionCurrency = ( TransactionCurrency ) update.getTransactionCurrency( instance.getTransactionCurrency() );
		RQLParameterUpdateHelper.updateTransactionCurrency( transactionCurrency, () -> instance.setTransactionCurrency( transactionCurrency ) );

		// Defaults to the names freshly derived from the element, so an update without names
		// rewrites the current ones.
		RQLUtil.updateNameAndAttributes( instance, update.getNameAndAttributes( SkinUtil.createNameAndAttributes( instance ) ) );

		// Unlike parent and currency, the icon defaults to null, so the helper receives null when
		// no icon was sent.
		val icon = update.getIcon( null );
		RQLParameterUpdateHelper.updateSymbol( icon, () -> instance.setSymbol( icon ) );

		val description = update.getDescription( null );
		// The description is replaced only when one was sent; a missing description leaves the
		// stored document untouched.
		if( description != null )
		{
			instance.getDescriptionSupport().setMediaDocument( RQLUtil.toMediaDocument( description ) );
		}

		// Like parent and currency, the partner defaults to the current one before the helper runs
		// its setter.
		val partner = ( LegalEntityPartnerItem ) update.getPartner( instance.getLegalEntityPartnerItem() );
		RQLParameterUpdateHelper.updateLegalEntityPartnerItem( partner, () -> instance.setLegalEntityPartnerItem( partner ) );
	}

	@Delete
	default void deleteResource()
	{
		delete();
	}

	/**
	 * Child resource manager for the assigned consolidation units of the current consolidationDimensionElement.
	 *
	 * @return The child resource manager of the specified consolidationDimensionElement
	 */
	@Child( "QX" )
	default AssignedConsolidationUnitRQLManager getAssignedConsolidationUnitManager()
	{
		val consolidationDimensionElement = getCastedInstance();

		// A new manager is built on each access and bound to this element.
		return new AssignedConsolidationUnitRQLManager( consolidationDimensionElement );
	}

	class AssignedConsolidationUnitRQLManager extends AbstractResource implements ConsolidationAreaStructurePermissionDependant
	{
		private ConsolidationDimensionElement consolidationDimensionElement;

		/**
		 * Private, so instances only come from getAssignedConsolidationUnitManager.
		 */
		private AssignedConsolidationUnitRQLManager( final ConsolidationDimensionElement consolidationDimensionElement )
		{
			// The segment "QX" matches the @Child name under which this manager is exposed.
			super( "QX" );
			this.consolidationDimensionElement = consolidationDimensionElement;
		}

		@Override
		public Resource getParentResource()
		{
			return consolidationDimensionElement;
		}

		@Read
		public void read( final _AssignedConsolidationUnitRQLManager.Read resultBuilder ) throws ResourceException
		{
			// The references iterator must be set before fillRowData, which builds the result rows
			// from it.
			resultBuilder.setAssignedConsolidationUnitsIterator( consolidationDimensionElement.getReferences().iterator() );
			resultBuilder.fillRowData();
		}
	}
}
