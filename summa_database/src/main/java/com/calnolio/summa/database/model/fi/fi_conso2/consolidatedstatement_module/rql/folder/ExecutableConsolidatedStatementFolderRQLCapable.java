/*
 * Default methods that let a multidimensional taskable folder node act as an RQL resource,
 * addressed by its encoded domain ID under the executable folder manager. Read fills the response
 * from the node, update applies the request to the node, and delete hands off to delete(). A
 * folder without a parent is never exposed as its own parent. Read and update first convert it to
 * a ConsolidatedStatementRQLRootWrapper through ConsolidatedStatementRQLUtil. Update turns the
 * chosen parent back into a real node with getUnwrapParent before the folder is attached to it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder._message._ExecutableConsolidatedStatementFolderRQLCapable;

import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface ExecutableConsolidatedStatementFolderRQLCapable
		extends RQLConsolidatedStatementWorkspace,
				Castable<MultidimensionalTaskableFolderNode> {
	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

	default Resource getParentResource() {
		return SummaRoot.current().getExecutableConsolidatedStatementFolderRestManager();
	}

	@Read
	default void read(_ExecutableConsolidatedStatementFolderRQLCapable.Read rd) throws ResourceException {
		final MultidimensionalTaskableFolderNode castedInstance = getCastedInstance();
		final Node castedParent = castedInstance.getParent();

		// A top-level folder takes its display name from its skin, through SkinUtil. Every other
		// folder uses its regular RQL name.
		if (castedInstance.getParent() == null) {
			rd.setName(SkinUtil.getUIName(castedInstance));
			rd.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName((Attributable) castedInstance)));
		} else {
			Name name = RQLUtil.getName(castedInstance);
			rd.setName(name);
			rd.setAnyName(AnyName.valueOf((NameData) name));
		}

		// A parentless parent comes back as a root wrapper, and any other parent is cast to the
		// workspace interface. Both give clients a consistent parent resource.
		rd.setParent(castedParent == null ? null : ConsolidatedStatementRQLUtil.getWrappedParent(castedParent));
		rd.setLevel(RQLUtil.calculateLevel(castedInstance, false));

		rd.setIcon(castedInstance.getSymbol());
		rd.setRowFormat(RQLUtil.getRowFormat(castedInstance.getRowFormatID()));

		rd.setDescription(RQLUtil.getBinary(castedInstance.getMediaDocument()));

		// Only children that implement RQLConsolidatedStatementWorkspace are listed. They are
		// collected into a list first, so the iterator walks a snapshot of the children taken at
		// read time.
		rd.setChildrenIterator(castedInstance.getChildren().stream()
				.filter(RQLConsolidatedStatementWorkspace.class::isInstance)
				.map(RQLConsolidatedStatementWorkspace.class::cast)
				.collect(Collectors.toList()).iterator());

		// The execution state is mapped by constant name. valueOf throws IllegalArgumentException
		// if ExecutionStatus has no constant with that name.
		rd.setExecutionStatus(ExecutionStatus.valueOf(castedInstance.getCurrentExecutionState().name()));
        rd.setContinueIfFailure(castedInstance.isContinueExecutionOnError());

		rd.fillRowData();
	}

	@Update
	default void update(_ExecutableConsolidatedStatementFolderRQLCapable.Update ud) throws ResourceException {
		final MultidimensionalTaskableFolderNode castedInstance = getCastedInstance();

		// The current wrapped parent is passed as the default, so a request without a parent keeps
		// the folder where it is. The result is null only for a top-level folder when no parent
		// was sent, which leads to the exception below.
		final RQLHierarchyElement parent = ud.getParent(
				castedInstance.getParent() == null ? null
						: ConsolidatedStatementRQLUtil.getWrappedParent(castedInstance.getParent()));
		if (parent != null) {
			// Converts a root wrapper back to its root node, so the identity comparison on the
			// next line is made against real nodes.
			final Node unwrapParent = ConsolidatedStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent);
			// The folder is moved, and structure write access checked, only when the parent differs.
			if (unwrapParent != castedInstance.getParent()) {
				((RQLDirectoryElement) parent).checkAccess(AccessType.STRUCTURE_WRITE);
				unwrapParent.addChild(castedInstance);
			}
		} else {
			throw new IllegalUserActionException(UIText.textDE(
					"Bitte geben Sie ein Elternelement für den Ordner '%1' an!")
					.param("%1", (Data) castedInstance.getName()).build());
		}

		// Each getter below takes the current value as its default, so omitted fields keep their
		// value. The exception is the description, whose default is null, so it is replaced only
		// when one is sent.
		final Name name = ud.getName(castedInstance.getNameData().getGlobalName());
		RQLParameterUpdateHelper.updateName(name, () -> castedInstance.forceName((NameData) name));

		final Symbol icon = ud.getIcon(castedInstance.getSymbol());
		RQLParameterUpdateHelper.updateSymbol(icon, () -> castedInstance.setSymbol(icon));

		final Binary description = ud.getDescription(null);
		if (description != null) {
			castedInstance.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
		}

		castedInstance.setContinueExecutionOnError(ud.getContinueIfFailure(Bool.valueOf(castedInstance.isContinueExecutionOnError())).booleanValue());
	}

	@Delete
	default void deleteResource() {
		delete();
	}
}
