/*
 * Default methods that expose a consolidation area workspace element as an RQL REST resource,
 * placed directly under the Summa root with the fixed path segment "HH". read copies the element's
 * parent, root, depth, names, icon and description into the request. update writes the parent,
 * name and icon back and refuses any description. checkLicenseModule requires two license modules.
 * Each method starts with getCastedInstance, so an implementor must be castable to
 * ConsolidationAreaElementWorkspaceElement.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic._message._ConsolidationAreaElementWorkspaceElementRQLCapable;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Add RQL capabilities to {@link ConsolidationAreaElementWorkspaceElement}
 */
public interface ConsolidationAreaElementWorkspaceElementRQLCapable
		extends
			RQLWorkspaceElement, Resource, Castable<ConsolidationAreaElementWorkspaceElement>, LicenseModuleCheckerCapable {

	@Override
	public default URIPathSegment getPathSegment() {
		return URIPathSegment . valueOf( "HH" );
	}

	@Override
	public default Resource getParentResource() {
		// The parent resource is the current SummaRoot, so this resource sits one step below the
		// root in the REST tree.
		return SummaRoot . current();
	}

	@Read
	public default void read( _ConsolidationAreaElementWorkspaceElementRQLCapable.Read rq ) {
		final ConsolidationAreaElementWorkspaceElement it = getCastedInstance();

		// The parent is cast to RQLHierarchyElement, so a parent of any other type raises a
		// ClassCastException.
		rq . setParent( ( RQLHierarchyElement ) it . getParent() );
		rq . setRoot( ConsolidationAreaElementManager . getCurrent() . getRoot() );
		// The level is the number of ancestors counted by GroupResourceUtil, where 0 means the
		// element has no parent.
		rq . setLevel( GroupResourceUtil . getLevelInHierarchy( it ) );

		// One UIName feeds three fields: the plain name resolved in the current data format
		// context, the full UIName, and an AnyName built from it.
		final UIName uiName = SkinUtil . createUIName( it );
		rq . setName( uiName . getDefaultValue( BaseLocaleManager . getDataFormatContext() ) );
		rq . setUiName( uiName );
		rq . setAnyName( AnyName . valueOf( ( NameData ) uiName ) );

		rq . setIcon( it . getSymbol() );
		// The description comes from the static getDescription of the class, not from this
		// instance. It is turned into a display string and encoded with String.getBytes(), which
		// uses the platform default charset.
		rq . setDescription( Binary . valueOf( DisplayDataFormatContextManager . toDisplayString( ConsolidationAreaElementWorkspaceElement . getDescription() ) . getBytes() ) );
	}

	@Update
	public default void update( _ConsolidationAreaElementWorkspaceElementRQLCapable.Update rq ) throws ResourceException {
		final ConsolidationAreaElementWorkspaceElement it = getCastedInstance();

		// The current parent is passed as the default value, and the result is cast to Folder
		// before it is set.
		it . setParent( ( Folder ) rq . getParent( ( RQLHierarchyElement ) it . getParent() ) );
		RQLUtil . updateUIName( it, rq . getUiName( SkinUtil . createUIName( it ) ) );

		// The current symbol is passed as the default; updateSymbol receives the setter as a
		// lambda.
		final Symbol symbol = rq . getIcon( RQLUtil . getSymbol( it ) );
		RQLParameterUpdateHelper . updateSymbol( symbol, () -> it . setSymbol( symbol ) );

		// Any non-NIL description in the request aborts the update. This check runs after the
		// parent, name and symbol updates above, so those have already been applied when the
		// exception is thrown.
		NOT_ALLOWED: {
			Binary description = rq . getDescription( Binary . NIL );
			if ( description != null && ! description . isNIL() ) {
				throw new IllegalUserActionException( ( Data ) UIText . DE( "Die Beschreibung des Arbeitsbereichs \'Konzerne\' kann nicht bearbeitet werden!" ) );
			}
		}
	}

	@Override
	public default void checkLicenseModule() {
		final ConsolidationAreaElementWorkspaceElement it = getCastedInstance();

		final Set<LicenseModule> availableModules = LicenseController . getInstance() . getLicense() . getLicenseModules();
		WRONG_LICENSE: {
			// Both FI_BASIS and FI_CONSOLIDATION_2 must be licensed. For example, a license that
			// holds only FI_BASIS throws. The message gets the two technical module names as %1
			// and %2 and the workspace name as %3.
			if ( ! availableModules . contains( LicenseModule . FI_BASIS ) || ! availableModules . contains( LicenseModule . FI_CONSOLIDATION_2 ) ) {
				throw new IllegalUserActionException( UIText . textDE( "Ihnen fehlen die Lizenzen \'%1\' und \'%2\', um den Arbeitsbereich \'%3\' verwenden zu können!" ) . param( "%1", ( Data ) LicenseModule . FI_BASIS . getTechnicalName() ) . param( "%2", ( Data ) LicenseModule . FI_CONSOLIDATION_2 . getTechnicalName() ) . param( "%3", it . getWorkspaceName() ) . build() );
			}
		}
	}

}
