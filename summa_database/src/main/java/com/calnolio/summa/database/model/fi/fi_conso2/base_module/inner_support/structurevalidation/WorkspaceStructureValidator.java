/*
 * Defines one validator per workspace structure: accounting area, consolidation area and
 * organisation element. Each pairs a metadata enum class with a facade that serves as the
 * structure's tree. checkTreeStructure walks that tree and throws an IllegalStateException at the
 * first child that its parent does not accept. Either the parent's metadata type or the parent
 * element's own metadata can reject the child. ConsolidatableElementStructureValidatorRunner calls
 * this check for each registered validator.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.GroupFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

public enum WorkspaceStructureValidator {

	ACCOUNTING_AREA(AccountingAreaElementMetaData.class) {
		@Override
		protected AccountingAreaFacade getConsolidatableElementFacade() {
			return SummaRoot.current().getAccountingAreaFacade();
		}
	},

	CONSOLIDATION_AREA(ConsolidationAreaElementMetaData.class) {
		@Override
		protected GroupFacade getConsolidatableElementFacade() {
			return SummaRoot.current().getGroupFacade();
		}
	},

	ORGANISATION_ELEMENT(OrganisationElementMetaData.class) {
		@Override
		protected OrganisationElementFacade getConsolidatableElementFacade() {
			return SummaRoot.current().getOrganisationElementFacade();
		}
	};

	/**
	 * It is cast to an enum class implementing ConsolidatableElementMetaData in
	 * checkTreeStructure, so every constant must pass such an enum.
	 */
	private final Class<? extends Enum<? extends ConsolidatableElementMetaData>> metaDataClass;

	private WorkspaceStructureValidator(Class<? extends Enum<? extends ConsolidatableElementMetaData>> metaDataClass) {
		this.metaDataClass = metaDataClass;
	}

	public <MD extends Enum<MD> & ConsolidatableElementMetaData, CE extends ConsolidatableElement<CE>>
	void checkTreeStructure() {
		// Every constant of the metadata enum is passed in so that getMetaDataType can find the
		// parent's type among them.
		EnumSet<MD> allMDs = EnumSet.allOf(((Class<MD>)metaDataClass));
		Tree<? extends ConsolidatableElement<?>> structureTree = getConsolidatableElementFacade();
		Iterator<CE> treeIterator = IteratorUtil.getTreeIterator((Tree<CE>)structureTree);
		while (treeIterator.hasNext()) {
			CE child = treeIterator.next();
			CE parent = child.getChildParentSupport().getParent();
			// Elements without a parent, such as roots, have nothing to be checked against.
			if (parent == null) {
				continue;
			}

			MD parentMetaData = ConsolidatableElementMetaData.getMetaDataType(parent, allMDs);
			ConsolidatableElementMetaData parentMetaDataCasted = (ConsolidatableElementMetaData)parentMetaData;
			// Both checks must pass: the type-level check on the parent's metadata type and the
			// instance-level check on the parent's own metadata.
			if (!(parentMetaDataCasted.isChildTypeValid(child) && parent.getMetaData().isChildValid(parent, child))) {
				// %1 becomes the label of the parent's metadata type and %2 the child's name, in a
				// German message that the element may not be placed under elements of that type.
				UIText levelMessage =
						UIText.textDE("Das Element '%2' darf nicht unter Elementen vom Typ '%1' angelegt oder eingefügt werden!")
								.param("%1", parentMetaDataCasted.getLabelName()).param("%2", child.getName()).build();
				// Ends the walk, so later pairs in the tree are not checked once one fails.
				throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(levelMessage));
			}
		}
	}

	/**
	 * Each constant fetches its facade from the current SummaRoot at call time.
	 */
	protected abstract <CE extends ConsolidatableElement<CE>> Tree<CE> getConsolidatableElementFacade();
}
