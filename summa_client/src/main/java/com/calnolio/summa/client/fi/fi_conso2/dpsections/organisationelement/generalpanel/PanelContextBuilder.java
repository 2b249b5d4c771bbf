/*
 * Collects the component rows and the optional controllers for one panel variant, then
 * createPanelContext packs them into a PanelContext. Every setter returns the builder so calls can
 * be chained, and any setter left uncalled passes null.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel;

import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ConsolidationHierarchySelectionFieldConfigController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.NameUsableController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.PresentationTypeController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ReferenceTargetController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.TypeDescriptionController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.UserDefinedPropertiesVisibilityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for panel contexts, using ordered collection for the components
 */
public final class PanelContextBuilder {

	/**
	 * Insertion order here becomes the grid row order of the panel.
	 */
	private final List<ComponentRow> componentRows = new ArrayList<ComponentRow>();
	private ReferenceTargetController referenceTargetController;
	private TypeDescriptionController typeDescriptionController;
	private ConsolidationHierarchySelectionFieldConfigController selectionFieldConfigController;
	private PresentationTypeController presentationTypeController;
	private UserDefinedPropertiesVisibilityController userDefinedPropertiesVisibilityController;
	private NameUsableController nameUsableController;

	/**
	 * The first argument guarantees at least one row per call. Secondary rows are checked against
	 * everything added so far and throw on a repeat. Example: (NAME, ICON, NAME) adds NAME and
	 * ICON, then throws "already contains NAME", with both rows left in the list. Repeated calls
	 * append rather than replace, and the first argument of a call is not checked for duplicates.
	 */
	public PanelContextBuilder setComponentRows(ComponentRow absolutelyNecessaryComponent,
			ComponentRow... secondaryComponents) {
		componentRows.add(absolutelyNecessaryComponent);
		for (ComponentRow secondaryComponent : secondaryComponents) {
			if (componentRows.contains(secondaryComponent)) {
				throw new RuntimeException("already contains " + secondaryComponent);
			}
			componentRows.add(secondaryComponent);
		}
		return this;
	}

	public PanelContextBuilder setConsolidatableSelectionFieldConfigController(
			ConsolidationHierarchySelectionFieldConfigController controller) {
		this.selectionFieldConfigController = controller;
		return this;
	}

	public PanelContextBuilder setPresentationTypeController(PresentationTypeController presentationTypeController) {
		this.presentationTypeController = presentationTypeController;
		return this;
	}

	public PanelContextBuilder setTypeDescriptionController(TypeDescriptionController typeDescriptionController) {
		this.typeDescriptionController = typeDescriptionController;
		return this;
	}

	public PanelContextBuilder setUserDefinedPropertiesVisibilityController(
			UserDefinedPropertiesVisibilityController controller) {
		this.userDefinedPropertiesVisibilityController = controller;
		return this;
	}

	public PanelContextBuilder setReferenceTargetController(ReferenceTargetController referenceTargetController) {
		this.referenceTargetController = referenceTargetController;
		return this;
	}

	public PanelContextBuilder setNameUsableController(NameUsableController nameUsableController) {
		this.nameUsableController = nameUsableController;
		return this;
	}

	/**
	 * Hands over the builder's own list. The panel dereferences the presentation, type
	 * description, reference and selection-field controllers when their rows are present, so those
	 * controllers must be set for such rows.
	 */
	public PanelContext createPanelContext() {
		return new PanelContext(presentationTypeController, componentRows, referenceTargetController,
				typeDescriptionController, nameUsableController, selectionFieldConfigController,
				userDefinedPropertiesVisibilityController);
	}
}
