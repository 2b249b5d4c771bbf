/*
 * Serves the smart accounting workspace as a REST resource at the path segment "ZPP", directly
 * under the current SummaRoot. The resource keeps no workspace state of its own, because each
 * method looks up the workspace tree through SmartAccountingStatementRQLUtil and then reads or
 * writes it. The license check requires both FI_BASIS and FAST_CLOSE. Read copies the parent,
 * level, skin-based UI name, icon and description into the message. Update writes parent, icon,
 * description and UI name back, passing current values as fallbacks.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace._message._SmartAccountingStatementWorkspaceRQLCapable;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.DefaultPersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * REST-Resource: SmartAccounting
 *
 */
public final class SmartAccountingStatementWorkspaceRQLCapable extends DefaultPersistentResource implements LicenseModuleCheckerCapable,
		RQLWorkspaceElement, DefaultObjectGraphMember {

	private static int _ln_zero = 0;

	public SmartAccountingStatementWorkspaceRQLCapable() {
	}

	@Override
	public void checkLicenseModule() {
		// The workspace is fetched here only so its name can appear in the error text.
		MultidimensionalTree t = findWorkspace();
		// Both modules have to match, and lacking either one fails the check.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FAST_CLOSE))) {
			// The placeholders %1 and %2 take the technical names of the modules, and %3 takes the
			// workspace name.
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um den Arbeitsbereich '%3' verwenden zu können!")
					.param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
					.param("%2", (Data) LicenseModule.FAST_CLOSE.getTechnicalName())
					.param("%3", (Data) t.getName()).build());
		}
	}
	@Override
	public URIPathSegment getPathSegment() {
		// A fixed segment that does not depend on the workspace's name.
		return URIPathSegment.valueOf("ZPP");
	}

	@Override
	public Name getName() {
		return findWorkspace().getName();
	}

	public Skin getSkin() {
		return findWorkspace().getSkin();
	}
	
	@Override
	public Resource getParentResource() {
		return SummaRoot.current();
	}
	
	@Read
	public void read(_SmartAccountingStatementWorkspaceRQLCapable.Read read) throws ResourceException {
		MultidimensionalTree t = findWorkspace();
		// The parent is cast to RQLHierarchyElement, and another type throws ClassCastException.
		read.setParent((RQLHierarchyElement) t.getParent());
		read.setLevel(RQLUtil.calculateLevel(t, false));
		// The name field gets the default value of the UI name for the current data format
		// context, while anyName and uiName get the whole UIName.
		UIName name = SkinUtil.createUIName(t);
		read.setName(name.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
		read.setAnyName(AnyName.valueOf((NameData) name));
		read.setUiName(name);
		read.setIcon(RQLUtil.getSymbol(t));
		read.setDescription(RQLUtil.getBinary(t.getMediaDocument()));
		read.fillRowData();
	}
	
	@Update
	public void update(_SmartAccountingStatementWorkspaceRQLCapable.Update update) throws ResourceException {
		final MultidimensionalTree t = findWorkspace();
		// A missing workspace is reported as an inconsistent database state.
		if (t == null) {
			throw new IllegalStateException("snh: Your database has an inconsistent state because no smart accounting workspace was found!");
		}

		// Each getter here receives the current value as its fallback argument.
		t.setParent((Folder) update.getParent((RQLHierarchyElement) t.getParent()));
		Symbol symbol = update.getIcon(RQLUtil.getSymbol(t));

		// The symbol setter is passed as a callback, so RQLParameterUpdateHelper decides whether
		// it runs.
		RQLParameterUpdateHelper.updateSymbol(symbol, () -> t.setSymbol(symbol));
		
		// The fallback is null, and only a non-null result is written, so an absent description
		// keeps the stored one.
		Binary description = update.getDescription(null);
		if (description != null) {
			t.setDescription(RQLUtil.toMediaDocument(description));
		}
		
		// The skin-derived UI name is the fallback passed to the update.
		RQLUtil.updateUIName(t, update.getUiName(SkinUtil.createUIName(t)));
	}
	
	private MultidimensionalTree findWorkspace() {
		// Each call looks the workspace up again, with nothing cached.
		return SmartAccountingStatementRQLUtil.findSmartAccountingWorkspace();
	}

	/**
	 * The persistence constructors only pass their element to the superclass.
	 */
	public SmartAccountingStatementWorkspaceRQLCapable(LogConstructorElement element) {
		super(element);
	}

	public SmartAccountingStatementWorkspaceRQLCapable(InstanceConstructorElement element) {
		super(element);
	}
}
