/*
 * Singleton RQL resource under SummaRoot that serves executable consolidated statement folders. It
 * checks licences, resolves child path segments to folder resources and creates new folders.
 * Lookup and creation both go through the root wrapper convention of ConsolidatedStatementRQLUtil.
 * Top-level folders are handed out wrapped, and wrapped parents are unwrapped before a child is
 * added to them.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.rest.AppNodeDomainIdentifiable;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder._message._ExecutableConsolidatedStatementFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace.ConsolidatedStatementRQLRootWrapper;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public enum ExecutableConsolidatedStatementFolderRQLManager implements Resource, LicenseModuleCheckerCapable {
	INSTANCE;

	private final URIPathSegment pathSegment = URIPathSegment.valueOf("SX");

	@Override
	@SneakyThrows
	public void checkLicenseModule() {
		// Both FI_BASIS and FI_CONSOLIDATION_2 must be licensed. @SneakyThrows lets checked
		// exceptions from this method propagate without being declared.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
			throw new IllegalUserActionException(
					UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um ausführbare Ordner verwenden zu können!")
							.param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
							.param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
							.build());
		}
	}

	@Override
	public final Resource getParentResource() {
		return SummaRoot.current();
	}

	@Override
	public final URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Child
	@SneakyThrows
	public RQLConsolidatedStatementWorkspace getChild(final URIPathSegment segment) throws OperationException {
		// The segment is decoded to an int, and this resource is passed as context. The int
		// together with the segment picks the folder from the taskable folder domain identifiable
		// manager.
		final int val = AbstractDynamicRQLResourceManager.decode(segment, this);
		final AppNodeDomainIdentifiable ressource = (AppNodeDomainIdentifiable) AbstractDynamicRQLResourceManager.getRessource(
				segment,
				getParentResource(),
				ModelRoot.current().getTaskableFolderDomainIdentifiableManager(), val);
		if (ressource instanceof TaskableFolderNode) {
			final TaskableFolderNode node = (TaskableFolderNode) ressource;
			// A parentless folder is wrapped, matching how read reports a top-level parent.
			if (node.getParent() == null) {
				return new ConsolidatedStatementRQLRootWrapper(node);
			}
			if (node instanceof ExecutableConsolidatedStatementFolderRQLCapable) {
				return (ExecutableConsolidatedStatementFolderRQLCapable) node;
			}
		}
		// This is reached by any resource that is not a TaskableFolderNode, and by a non-root node
		// that does not implement the capable interface.
		throw new IllegalStateException("snh: Cannot handle that kind of taskable folder node: "
				+ ressource.getClass().getName());
	}

	@Create
	@SneakyThrows
	public ExecutableConsolidatedStatementFolderRQLCapable create(_ExecutableConsolidatedStatementFolderRQLManager.Create create) throws ResourceException {
		final Name name = create.getName();
		final MultidimensionalTaskableFolderNode newInstance = new MultidimensionalTaskableFolderNode((NameData) name);

		final RQLDirectoryElement parent = (RQLDirectoryElement) create.getParent();
		// Structure write access is checked on the element the client named, before it is
		// unwrapped.
		parent.checkAccess(AccessType.STRUCTURE_WRITE);
		// Returns null for any element other than a root wrapper, a
		// MultidimensionalTaskableFolderNode or a ConsolidatedFinancialStatementNode. Such a
		// parent is rejected below.
		final Node unwrapParent = ConsolidatedStatementRQLUtil.getUnwrapParent(parent);
		if (unwrapParent != null) {
			unwrapParent.addChild(newInstance);
		} else {
			throw new IllegalUserActionException(
					UIText.textDE("Bitte geben Sie ein Elternelement für den Assistenten '%1' an!")
							.param("%1", (Data) create.getName())
							.build());
		}

		// When the request omits the flag, a new folder does not continue execution after an
		// error.
		newInstance.setContinueExecutionOnError(create.getContinueIfFailure(Bool.FALSE).booleanValue());
		return newInstance;
	}
}
