/*
 * Lets a valuation level delta be read and updated through RQL. Read fills name, parent, level,
 * icon, description and the related adjustment level groups into the message, then fills row data.
 * Update first refuses any icon, then validates and applies the parent, then the name and
 * attributes, then an optional description.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._ConsolidationValuationLevelRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

/**
 * Reads and updates the valuation level delta node when
 * using the RQL interface.
 */
public interface ConsolidationValuationLevelRQLCapable extends RQLValuationLevelDelta {
	@Read
	default void read(_ConsolidationValuationLevelRQLCapable.Read read) throws ResourceException {
		ValuationLevelDelta valuationLevelDelta = getCastedInstance();

		read.setName(SkinUtil.getUserDefinedName(valuationLevelDelta));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(valuationLevelDelta);
		read.setAnyName(AnyName.valueOf(nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);
		// Parent and level come from the valuation level helpers rather than the generic RQLUtil
		// level calculation.
		read.setParent(ValuationLevelRestUtil.getParent(valuationLevelDelta));
		read.setLevel(ValuationLevelRestUtil.calculateLevel(valuationLevelDelta));
		read.setIcon(RQLUtil.getSymbol(valuationLevelDelta));
		read.setDescription(RQLUtil.getBinary(valuationLevelDelta.getMediaDocument()));
		// The related group iterator is set before fillRowData, which is called last, after every
		// field is set.
		read.setAdjustmentLevelGroupsIterator(
				ValuationLevelRestUtil.createRelatedValuationLevelGroupIterator(valuationLevelDelta));
		read.fillRowData();
	}

	@Update
	default void update(_ConsolidationValuationLevelRQLCapable.Update update) throws ResourceException {
		ValuationLevelDelta valuationLevelDelta = getCastedInstance();

		// Any icon in the message, even one equal to the current icon, raises an UpdateException
		// before anything is changed.
		Symbol symbol = update.getIcon(null);
		if (symbol != null) {
			throw new UpdateException(UIText
					.DE("Das Symbol der Bewertungsebenen und Bewertungsebenengruppen kann nicht bearbeitet werden!"));
		}

		// The current parent is the default and is still validated, so an unchanged parent must
		// also pass the delta parent check.
		RQLHierarchyElement rqlParent = update.getParent(ValuationLevelRestUtil.getParent(valuationLevelDelta));
		ValuationLevelRestUtil.validateValuationLevelNodeParentForDelta((RQLValuationLevelNode) rqlParent);

		// This cast relies on the validation above having accepted a delta folder.
		valuationLevelDelta.setParent((ValuationLevelDeltaFolder) rqlParent);
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(valuationLevelDelta);
		nameAndAttributes = update.getNameAndAttributes(nameAndAttributes);
		RQLUtil.updateNameAndAttributes(valuationLevelDelta, nameAndAttributes);
		// Only a description that is actually sent replaces the stored media document.
		Binary description = update.getDescription(null);
		if (description != null) {
			valuationLevelDelta.setDescriptionMediaDocument(RQLUtil.toMediaDocument(description));
		}
	}
}
