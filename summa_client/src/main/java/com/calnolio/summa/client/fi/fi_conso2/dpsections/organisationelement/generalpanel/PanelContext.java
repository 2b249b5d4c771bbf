/*
 * Holds the ordered row list and the controllers that configure one
 * ConsolidatableHierarchyGeneralPanel, immutable in its fields once built. It is created through
 * PanelContextBuilder, and the panel queries it for whether a row exists, where it goes and which
 * controller serves it.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel;

import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ConsolidationHierarchySelectionFieldConfigController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.NameUsableController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.PresentationTypeController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ReferenceTargetController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.TypeDescriptionController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.UserDefinedPropertiesVisibilityController;

import java.util.List;

/**
 * Context class for panels, used to configure the panels state
 */
final class PanelContext {

	private final ConsolidationHierarchySelectionFieldConfigController selectionFieldConfigController;
	private final PresentationTypeController presentationTypeController;
	/**
	 * The builder's own list is stored as is, so later setComponentRows calls on the same builder
	 * also change this context's rows.
	 */
	private final List<ComponentRow> componentRows;
	private final ReferenceTargetController referenceTargetController;
	/**
	 * Controllers left unset in the builder are null here. The panel reads each one only when its
	 * row is present, except the user-defined visibility controller, which it null-checks.
	 */
	private final TypeDescriptionController typeDescriptionController;
	private final NameUsableController nameUsableController;
	private final UserDefinedPropertiesVisibilityController userDefinedPropertiesVisibilityController;

	/* package */PanelContext(PresentationTypeController presentationTypeController,
			List<ComponentRow> componentRows,
			ReferenceTargetController referenceTargetController,
			TypeDescriptionController typeDescriptionController,
			NameUsableController nameUsableController,
			ConsolidationHierarchySelectionFieldConfigController selectionFieldConfigController,
			UserDefinedPropertiesVisibilityController userDefinedPropertiesVisibilityController) {
		this.presentationTypeController = presentationTypeController;
		this.componentRows = componentRows;
		this.referenceTargetController = referenceTargetController;
		this.typeDescriptionController = typeDescriptionController;
		this.nameUsableController = nameUsableController;
		this.selectionFieldConfigController = selectionFieldConfigController;
		this.userDefinedPropertiesVisibilityController = userDefinedPropertiesVisibilityController;
	}

	/**
	 * Linear search over the short row list.
	 */
	boolean hasRow(ComponentRow componentRow) {
		return componentRows.contains(componentRow);
	}

	/**
	 * Returns -1 for absent rows, which layoutComponents uses to skip them. Example: rows [TYPE,
	 * NAME] give NAME index 1 and ICON -1.
	 */
	int indexOfRow(ComponentRow componentRow) {
		return componentRows.indexOf(componentRow);
	}

	PresentationTypeController getPresentationTypeController() {
		return presentationTypeController;
	}

	TypeDescriptionController getTypeDescriptionController() {
		return typeDescriptionController;
	}

	ReferenceTargetController getReferenceTargetController() {
		return referenceTargetController;
	}

	ConsolidationHierarchySelectionFieldConfigController getSelectionFieldConfigController() {
		return selectionFieldConfigController;
	}

	UserDefinedPropertiesVisibilityController getUserDefinedPropertiesVisibilityController() {
		return userDefinedPropertiesVisibilityController;
	}

	/**
	 * A missing controller means the name is usable, so contexts without a NameUsableController
	 * never lock the name through this check.
	 */
	boolean isNameUsable() {
		return nameUsableController == null || nameUsableController.isNameUsable();
	}
}
