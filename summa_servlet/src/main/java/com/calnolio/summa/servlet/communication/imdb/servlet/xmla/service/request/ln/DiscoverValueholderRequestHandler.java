/*
 * Lists the positions and accounts of one financial position model as a discover rowset with OID,
 * NAME, PARENT_OID, SECTION_OID and TYPE columns. A SECTION_OID restriction names the model;
 * doGetData loads it, checks section access and walks it from its root. In that walk a position's
 * children are its child positions followed, for a financial position, by its accounts. Each row
 * gets the parent OID, the model OID and a type label taken from the holder's class and, for
 * calculated positions, from its calculation delegate. A missing restriction or missing permission
 * yields an empty rowset.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.TimeSeriesCalculationDelegate;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.SectionRestrictionHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ln.base_data.num.Int64;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

public class DiscoverValueholderRequestHandler extends DiscoverRequestHandler2<DefaultIdentifiable> {

	/**
	 * Extra columns land at indexes 2, 3 and 4: PARENT_OID, SECTION_OID, TYPE.
	 */
	public DiscoverValueholderRequestHandler() {
		super(new DataColumn(LNDiscoverConstants.PARENT_OID, UserDefinedDataType.valueOf(Int64.TYPE)), new DataColumn(
				LNDiscoverConstants.SECTION_OID, UserDefinedDataType.valueOf(Int64.TYPE)), new DataColumn(LNDiscoverConstants.TYPE,
				UserDefinedDataType.valueOf(VarChar.TYPE)));
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_VALUEHOLDERS";
	}

	@Override
	public String getUUID() {
		return "8B7D0658-EE39-4DE3-9D04-F50AEA01DAF6";
	}

	@Override
	public String getDescription() {
		return "A list of all positions and accounts.";
	}

	@Override
	protected List<DataColumn> getRestrictableColumns() {
		// SECTION_OID lets a request name the model; without it doGetData returns no rows.
		List<DataColumn> restrictables = super.getRestrictableColumns();
		restrictables.add(new DataColumn(LNDiscoverConstants.SECTION_OID, UserDefinedDataType.valueOf(Int64.TYPE)));
		return restrictables;
	}

	@Override
	protected DiscoverLNResultSet<DefaultIdentifiable> doGetData(Collection<RestrictionHandler<DefaultIdentifiable>> restrictions)
			throws LNXMLAInfoException {
		Long sectionOID = null;

		try {
			// Uses the first section handler found and ignores any later ones.
			for (RestrictionHandler<DefaultIdentifiable> handler : restrictions) {
				if (handler instanceof SectionRestrictionHandler) {
					sectionOID = ((SectionRestrictionHandler) handler).getSectionOID();
					break;
				}
			}

			if (sectionOID == null) {
				return new DiscoverLNResultSet.EmptyResultSet<DefaultIdentifiable>(getColumnData());
			}
		} catch (ClassCastException e) {
			throw rethrowClassCastException(e);
		}

		final FinancialPositionModel model;
		// The OID must name a FinancialPositionModel; another type and an unknown OID both raise
		// an LNXMLAInfoException with code 2.
		try {
			model = (FinancialPositionModel) IdentifiableManager.current().getIdentifiable(sectionOID);
		} catch (ClassCastException e) {
			throw new LNXMLAInfoException(e, (byte) 2);
		} catch (IdentifiableNotFoundException e) {
			throw new LNXMLAInfoException(e, (byte) 2);
		}

		try {
			// Section access is checked once for the whole model, so isPermitted below lets every
			// row through.
			if (!SecurityManager.current().hasPermission(
					SummaPermissions.HierarchyPermissions.createSectionAccessPermission(model.getObjectID()))) {
				return new DiscoverLNResultSet.EmptyResultSet<DefaultIdentifiable>(getColumnData());
			}
		} catch (ClassCastException e) {
			throw rethrowClassCastException(e);
		}

		Iterator<DefaultIdentifiable> treeIter = IteratorUtil.getTreeIterator(new Tree<DefaultIdentifiable>() {

			@Override
			public DefaultIdentifiable getRoot() {
				return model.getRoot();
			}

			@Override
			public Iterator<DefaultIdentifiable> getChildren(DefaultIdentifiable elem) {
				// Only Positions have children here; accounts and any other element end the walk
				// on their branch.
				if (elem instanceof Position) {
					IteratorUtil.MultipleIterator<DefaultIdentifiable> iter = new IteratorUtil.MultipleIterator<DefaultIdentifiable>();

					// Child positions come before accounts, so a financial position's
					// sub-positions are listed ahead of its accounts.
					iter.addIterator(((Position) elem).getChildren().iterator());
					if (elem instanceof FinancialPosition) {
						iter.addIterator(((FinancialPosition) elem).getAccounts().iterator());
					}

					return iter;
				} else {
					return IteratorUtil.getEmptyIterator();
				}
			}
		});

		return new DiscoverIdentifiableResultSet<DefaultIdentifiable>(treeIter, getColumnData(), restrictions) {

			@Override
			protected void doFillDataRow(MutableInputDataRow row, DefaultIdentifiable identifiable) {
				super.doFillDataRow(row, identifiable);

				// Stays -1 for the root position and for any element that is neither a Position
				// nor an Account.
				long parentOID = -1;
				if (identifiable instanceof Position) {
					Position pos = ((Position) identifiable).getParent();
					parentOID = pos == null ? -1 : pos.getObjectID();
				} else if (identifiable instanceof Account) {
					// An account's parent is the position that holds it.
					parentOID = ((Account) identifiable).getParentPosition().getObjectID();
				}
				row.set(2, parentOID);
				row.set(3, model.getObjectID());
				// Elements that are not ValueHolders get an empty TYPE.
				row.set(4, identifiable instanceof ValueHolder ? getValueHolderType((ValueHolder) identifiable) : "");
			}

			@Override
			protected boolean isPermitted(DefaultIdentifiable entity) {
				return true;
			}
		};
	}

	/**
	 * Checks run in order and the first match wins. FinancialPosition gives Position, Account
	 * gives Account, and a CalculatedPosition is labelled by its calculation delegate; anything
	 * else gives an empty string.
	 */
	private String getValueHolderType(ValueHolder holder) {
		try {
			if (holder instanceof FinancialPosition) {
				return "Position";
			}
		} catch (ClassCastException e) {
			throw rethrowClassCastException(e);
		}
		try {
			if (holder instanceof Account) {
				return "Account";
			}
		} catch (ClassCastException e) {
			throw rethrowClassCastException(e);
		}
		if (holder instanceof CalculatedPosition) {
			CalculatedPosition pos = (CalculatedPosition) holder;
			try {
				// With a sub-total delegate, the container decides the label: a container that
				// reports a partial sum gives SubTotal, and any other gives Total.
				if (pos.getCalculationDelegate() instanceof SubTotalCalculationDelegate) {
					SubTotalCalculationDelegateContainer container = (SubTotalCalculationDelegateContainer) pos
							.getCalculationDelegate().createContainer();
					if (container.isPartialSum()) {
						return "SubTotal";
					} else {
						return "Total";
					}
				}
			} catch (ClassCastException e) {
				throw rethrowClassCastException(e);
			}
			try {
				if (pos.getCalculationDelegate() instanceof FormulaCalculationDelegate) {
					return "Formula";
				}
			} catch (ClassCastException e) {
				throw rethrowClassCastException(e);
			}
			try {
				// A time-series delegate is labelled SpecialCalculation; a calculated position
				// with none of the three delegates falls through to the empty label.
				if (pos.getCalculationDelegate() instanceof TimeSeriesCalculationDelegate) {
					return "SpecialCalculation";
				}
			} catch (ClassCastException e) {
				throw rethrowClassCastException(e);
			}
		}
		return "";
	}

	private static ClassCastException rethrowClassCastException(ClassCastException e) {
		return e;
	}
}
