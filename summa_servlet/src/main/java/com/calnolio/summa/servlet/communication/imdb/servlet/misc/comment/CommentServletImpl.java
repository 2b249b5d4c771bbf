/*
 * Answers client requests about comments on financial values by delegating to CommentManager and
 * looking up objects through IdentifiableManager. A search turns the client's DimensionsContainer
 * into a CommentParameter by resolving each selected tree node's object ID, then collects a
 * container from every comment the manager's iterator yields. Edits arrive as two lists: all
 * updates are applied first, then each removed comment is deleted by object ID, and a lookup
 * failure in either step is rethrown as ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.comment;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.DefaultIdentifiableServletImpl;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.financial.comment.CommentParameter;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.shared.DimensionOIDsWrapper;
import com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.ValuesToCommentContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * The implementation of the {@link com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet}-Interface
 * which main-responsibility is to deliver the Comment-Objects from the Server and updating them wenn a User is manipulating
 * the content.
 */
public final class CommentServletImpl extends AbstractIMDBServlet implements CommentServlet {

	@Override public ValuesToCommentContainer readValuesToComment( List<DimensionOIDsWrapper> loadData ) {
		return CommentManager.getValuesToComment(loadData);
	}

	@Override public void createComment( CommentContainer newCommentContainer ) {
		CommentManager.createNewComment(newCommentContainer);
	}

	@Override public Set<CommentContainer> executeReadingCommentSearchFor(DimensionsContainer dimensionsContainer) {
		// A TreeSet returns containers in their natural order and keeps only one of any that
		// compare equal, so CommentContainer must be comparable.
		Set<CommentContainer> rVal = new TreeSet<>();
		CommentParameter searchParam = createCommentParameter(dimensionsContainer);
		// The valuation level is passed both on its own and inside the parameter; the servlet's
		// isPleaseAbort is handed over as a callback so the manager's iteration can consult the
		// abort state.
		Iterator<Comment> iter = CommentManager.getCommentIteratorsFor(searchParam.getValuationLevel(), searchParam, this::isPleaseAbort);

		while (iter.hasNext()) {
			Comment comment = iter.next();
			CommentContainer container = comment.generateCommentContainer();
			rVal.add(container);
		}

		return rVal;
	}

	// updates the comments of the first list and afterwards deletes the comments of the second list
	@Override
	public void updateAndRemoveByContainerLists(@NotNull List<CommentContainer> commentContainerList, @NotNull List<CommentContainer> removedCommentContainerList) throws ServerAccessException {

		// Each update looks the comment up again by object ID; the first one not found stops the
		// method, leaving the rest of both lists unprocessed.
		for (CommentContainer aUpdatedCommentContainer : commentContainerList) {
			updateComment(aUpdatedCommentContainer);
		}

		for (CommentContainer aRemoveData : removedCommentContainerList) {
			long comOID = aRemoveData.getObjectID();
			try {
				// Removal uses only the container's object ID; a missing object aborts the
				// remaining removals with ServerAccessException.
				DefaultIdentifiableServletImpl.killIdentifiable(comOID);
			} catch (IdentifiableNotFoundException ife) {
				throw new ServerAccessException(ife);
			}
		}

	}

	// updates the stored comment from the given container
	private void updateComment(@NotNull CommentContainer aUpdatedCommentContainer) throws ServerAccessException {
		try {
			// The assignment to Comment relies on the object with this ID being a comment;
			// updateBy then applies the container's content to it.
			Comment com = IdentifiableManager.current().getIdentifiable(aUpdatedCommentContainer.getObjectID());
			com.updateBy(aUpdatedCommentContainer);
		} catch (IdentifiableNotFoundException pOChange) {
			throw new ServerAccessException(pOChange);
		}
	}

	/**
	 * Maps each dimension node chosen on the client to its server object by object ID. The
	 * valuation level, time level and transaction currency nodes are cast to specific node types,
	 * so a container holding other node types fails with ClassCastException.
	 */
	private CommentParameter createCommentParameter(DimensionsContainer dimensionsContainer) {
		CommentParameter rVal = new CommentParameter();
		final IdentifiableManager im = IdentifiableManager.current();


		TreeDataNode valueHolderNode = dimensionsContainer.getValueHolderTreeDataNode();
		ValuationLevelTreeDataNode valuationLevelNode = (ValuationLevelTreeDataNode) dimensionsContainer.getValuationLevelTreeDataNode();
		TimeLevelTreeDataNode timeLevelNode = (TimeLevelTreeDataNode) dimensionsContainer.getTimeLevelTreeDataNode();
		IdentifiableView consolidatableTreeDataNode = dimensionsContainer.getConsolidatableTreeDataNode();
		TransactionCurrencyTreeDataNode transactionCurrencyNode = (TransactionCurrencyTreeDataNode) dimensionsContainer.getTransactionCurrencyTreeDataNode();
		ReferencePosition referencePosition = null;

		// The reference parent is optional and stays null without a node, while the value holder,
		// valuation level, time level, organisation element and transaction currency nodes are
		// dereferenced and must be present.
		if( dimensionsContainer.getReferenceParentTreeDataNode() != null ) {
			referencePosition = im.getIdentifiableThrowRuntimeException(dimensionsContainer.getReferenceParentTreeDataNode().getObjectID());
		}


		ValueHolder valueHolder = im.getIdentifiableThrowRuntimeException(valueHolderNode.getObjectID());
		ValuationLevel valuationLevel = im.getIdentifiableThrowRuntimeException(valuationLevelNode.getObjectID());
		TimeLevel timeLevel = im.getIdentifiableThrowRuntimeException(timeLevelNode.getObjectID());
		OrganisationElement consolidatable = im.getIdentifiableThrowRuntimeException(consolidatableTreeDataNode.getObjectID());
		TransactionCurrency transactionCurrency = im.getIdentifiableThrowRuntimeException(transactionCurrencyNode.getObjectID());

		rVal.setReferenceParent(referencePosition);
		rVal.setValueHolder(valueHolder);
		// The month range is copied as-is; it is the only dimension not resolved to a server
		// object.
		rVal.setMonthRange(dimensionsContainer.getMonthRange());
		rVal.setValuationLevel(valuationLevel);
		rVal.setTimeLevel(timeLevel);
		rVal.setConsolidable(consolidatable);
		rVal.setTransactionCurrency(transactionCurrency);

		return rVal;
	}
}
