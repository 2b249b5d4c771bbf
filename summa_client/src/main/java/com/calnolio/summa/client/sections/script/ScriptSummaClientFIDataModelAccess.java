/*
 * Validates values for a data model whose category values are OIDs, built on the OID
 * category-helper utility. An OID is accepted only when its display value is a TreeDataNode with
 * the same object ID and the category's helper also accepts that node. IntData passes through
 * unchanged, and every other value yields null. No time-level accessor is offered.
 */
package com.calnolio.summa.client.sections.script;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaClientFIDataModelAccess;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.script.ficategoryhelpers.utility.FICategoryHelperOIDUtility;

import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.num.IntData;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.TimeLevelDataModelAccessor;

import org.jetbrains.annotations.Nullable;

public final class ScriptSummaClientFIDataModelAccess
		extends AbstractSummaClientFIDataModelAccess<OID> {
	public ScriptSummaClientFIDataModelAccess() {
		super(new FICategoryHelperOIDUtility());
	}

	@Override
	public Data validateValue(final DataProvider dataProvider, final Data value,
			final FICategoryHelper fiCategoryHelper) {
		if (value instanceof OID) {
			final Object userObject = this.toDisplayValue(fiCategoryHelper, (OID) value);

			if (userObject instanceof TreeDataNode) {
				final long dataValue = ((OID) value).longValue();

				final TreeDataNode dataTreeNode = (TreeDataNode) userObject;
				// Example: OID 42 is returned only if its display node also has object ID 42 and
				// the category's helper passes it. Otherwise the method falls through to null.
				if (dataTreeNode.getObjectID() == dataValue
						&& ((AbstractSummaFICategoryHelper) this.getFiCategoryHelperMap()
								.get(fiCategoryHelper.getFICategory()))
										.validateFICategoryElements(dataProvider,
												fiCategoryHelper, dataTreeNode)) {
					return value;
				}
			}
		} else if (value instanceof IntData) {
			return value;
		}
		return null;
	}

	@Nullable
	@Override
	public TimeLevelDataModelAccessor<OID> getTimeLevelDataModelAccessor() {
		return null;
	}
}
