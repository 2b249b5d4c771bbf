package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DimensionOIDsWrapper;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.ValuesToCommentContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.user.database.model.UserModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.time.point.DateTime;
import ln.base_util.IteratorUtil.FilterIterator;
import ln.base_util.IteratorUtil.MultipleIterator;
import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

/**
 * Manager class for handling comment objects. This class may be used to select comments.
 * It also creates new comments from the information given in a {@link CommentContainer}.
 *
 */
public class CommentManager {
	
	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------
	
	private static final String COMMENT_DATABASE_RUNNER_KEY = "keyCommentDatabaseAccessRunner";
	
	/** An abort callback that describes an operation that can never abort. */
	public static AbortCallback NO_ABORT_CALLBACK = () -> false;
	
	/** No instance of this class. */
	private CommentManager(){
		// The constructor throws, so even a reflective instantiation fails. Every member is
		// static.
		throw new UnsupportedOperationException("no instance necessary");
	}
	
	// ------------------------------------------------------------------------
	// CALCULATING COMMENTED VALUES
	// ------------------------------------------------------------------------
	
	/**
	 * Get the values to comment for dimension vector(s).
	 * @param dimensionVectors The dimension vector(s)
	 * @return The values to comment
	 */
	public static ValuesToCommentContainer getValuesToComment(List<DimensionOIDsWrapper> dimensionVectors) {
		long value1;
		Long value2;

		// An empty list throws IndexOutOfBoundsException. Only the first two vectors are used, and
		// any further ones are ignored.
		value1 = computeViewValueOf(dimensionVectors.get(0));
		// The second value is null when only one vector is given, which marks a non-comparative
		// request.
		value2 = dimensionVectors.size() > 1 ? computeViewValueOf(dimensionVectors.get(1)) : null;
		
		return new ValuesToCommentContainer(value1, value2);
	}
	
	// ------------------------------------------------------------------------
	// CREATING COMMENTS
	// ------------------------------------------------------------------------
	
	/**
	 * Create a new comment (can't be undone!)
	 * @param commentContainer The container with all necessary parameters
	 */
	public static void createNewComment(CommentContainer commentContainer) {
		boolean comparativeComment = commentContainer.isComparative();
		CommentParameter parameter = createParameter(commentContainer);
		// These are set after createParameter, so they take precedence over anything fillParameter
		// wrote to the same fields.
		parameter.setLastModifiedUser(UserModel.currentUser());
		parameter.setLastModifiedTime(DateTime.now());
		parameter.setValue(commentContainer.getCommentedValue());
		parameter.setComment(commentContainer.getComment());
		if (comparativeComment) {
			// This cast holds because createParameter builds a ComparativeCommentParameter
			// whenever the container is comparative.
			new ComparativeComment((ComparativeCommentParameter) parameter);
		}
		else {
			// The new comment object is not kept here.
			new Comment(parameter);
		}
	}
	
	// ------------------------------------------------------------------------
	// RETRIEVING COMMENTS
	// ------------------------------------------------------------------------
	
	/**
	 * Get an iterator over all existing comments in the model.
	 * @return The comment iteartor
	 */
	public static Iterator<Comment> getAllComments(){
		
		//Creating iterators of the MultiKey-indices of the comments
		final Iterator<Comment> masterIter = SummaIndexManager.current().getMasterCommentMultiKeyIndex().getAllElements();
		final Iterator<ComparativeComment> comparativeIter = SummaIndexManager.current().getComparativeCommentMultiKeyIndex().getAllElements();
		final Iterator<ComparativeComment> differenceIter = SummaIndexManager.current().getDifferenceCommentMultiKeyIndex().getAllElements();
		
		// The order is master, then comparative, then difference. A comparative comment found in
		// both of the last two indices is returned only at its first occurrence.
		MultipleIterator<Comment> multiIter = new MultipleIterator<Comment>(new Iterator[]{masterIter, comparativeIter, differenceIter});
		
		//Filtering already returned comparative comments
		final Set<ComparativeComment> duplicates = new HashSet<ComparativeComment>();
		
		return new FilterIterator<Comment>(multiIter) {

			@Override
			public boolean accept(Comment acceptedObject) {
				
				//If it is a Comparative Comment, we only want to return it once
				if (acceptedObject instanceof ComparativeComment) {
					ComparativeComment cc = (ComparativeComment) acceptedObject;
					if (duplicates.contains(cc)) {
						return false;
					}
					else {
						duplicates.add(cc);
						return true;
					}
				}
				else{
					return true;
				}
			}
		};
	}
	
	/**
	 * Searching for comments matching the given parameter. Considering the
	 * valueholder in the parameter as search pattern.
	 * 
	 * @param parameter
	 *            The search pattern
	 * @param searchExactMonthRange
	 *            Whether the months have to be the same or just have to intersect
	 * @return The Iterator over all matching comments.
	 * @throws NullPointerException
	 *             If any parameter is {@code null}
	 */
	public static Iterator<Comment> searchMatchingCommentsFor(final CommentParameter parameter, final boolean searchExactMonthRange) {
		
		MonthRange monthRange = parameter.getMonthRange();
		OrganisationElement valuedConsolidatable = parameter.getConsolidable();
		ValueHolder valueHolder = parameter.getValueHolder();
		ValuationLevel valuationLevel = parameter.getValuationLevel();
		TimeLevel timeLevel = parameter.getTimeLevel();
		final LegalEntityPartner partner = parameter.getLegalEntityPartner();
		final TransactionType transactionType = parameter.getTransactionType();
		final DisplayCurrency displayCurrency = parameter.getDisplayCurrency();
		final TransactionCurrency transactionCurrency = parameter.getTransactionCurrency();
		
		//If all nullable dimensions are not null they can be used as part of the index key
		boolean keySet = displayCurrency!=null && partner!=null && transactionType!=null;
		
		//Getting an iterator of all comments matching the full key,
		//or of all comments having the given dimension elements except partner, transaction type and display currency
		//as partner, transaction type and display currency may be null and are then left out of the key
		Iterator<Comment> masterIter;
		if (keySet) {
			masterIter = SummaIndexManager.current().getMasterCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID(), valuedConsolidatable, 
					valueHolder, valuationLevel.getByteID(), transactionCurrency.getByteID(), partner.getShortID(), transactionType.getShortID(), displayCurrency.getByteID() });
		}
		else {
			masterIter = SummaIndexManager.current().getMasterCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID(), valuedConsolidatable, 
					valueHolder, valuationLevel.getByteID(), transactionCurrency.getByteID() });
		}
		
		//Getting an iterator of all comments matching the full key,
		//or of all comments having the given dimension elements except partner, transaction type and display currency
		//as partner, transaction type and display currency may be null and are then left out of the key
		Iterator<ComparativeComment> comparativeIter;
		if (keySet) {
			comparativeIter = SummaIndexManager.current().getComparativeCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID(), valuedConsolidatable, 
					valueHolder, valuationLevel.getByteID(), transactionCurrency.getByteID(), partner.getShortID(), transactionType.getShortID(), displayCurrency.getByteID() });
		}
		else {
			comparativeIter = SummaIndexManager.current().getComparativeCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID(), valuedConsolidatable, 
					valueHolder, valuationLevel.getByteID(), transactionCurrency.getByteID() });
		}
		
		//Getting an iterator of all comments matching the full key,
		//or of all comments having the given dimension elements except partner, transaction type and display currency
		//as partner, transaction type and display currency may be null and are then left out of the key
		Iterator<ComparativeComment> differenceIter;
		if (keySet) {
			differenceIter = SummaIndexManager.current().getDifferenceCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID(), valuedConsolidatable, 
					valueHolder, valuationLevel.getByteID(), transactionCurrency.getByteID(), partner.getShortID(), transactionType.getShortID(), displayCurrency.getByteID() });
		}
		else {
			differenceIter = SummaIndexManager.current().getDifferenceCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID(), valuedConsolidatable, 
					valueHolder, valuationLevel.getByteID(), transactionCurrency.getByteID() });
		}
		
		// Each search builds its own duplicate set. Deduplication applies within this result only,
		// not across results merged by the collect methods.
		MultipleIterator<Comment> multiIter = new MultipleIterator<Comment>(new Iterator[]{masterIter, comparativeIter, differenceIter});
		
		//Asking again for the remaining dimensions manually, with a filter
		final Set<ComparativeComment> duplicates = new HashSet<ComparativeComment>();
		return new FilterIterator<Comment>(multiIter) {

			@Override
			public boolean accept(Comment comment) {
				//Checking manually for the nullable dimensions (Display Currency, partner, transaction type) and the reference parent
				if (displayCurrency != null && displayCurrency.getObjectID() != comment.getDisplayCurrency().getObjectID()) {
					return false;
				}
				else if (transactionType != null && transactionType.getObjectID() != comment.getTransactionType().getObjectID()) {
					return false;
				}
				else if (partner != null && partner.getObjectID() != comment.getLegalEntityPartner().getObjectID()) {
					return false;
				}
				else if(parameter.getReferenceParent() != comment.getReferenceParent()){
					// The reference parent is read from the parameter each time accept runs, not
					// when the search is set up, while the other dimensions are captured at call
					// time. A caller that reuses the parameter object (collectForPosition does)
					// must not change its reference parent while this iterator is still in use.
					// Reference parents are compared by identity, and a null parent matches only
					// comments without one.
					return false;
				}
				//a ComparativeComment may be returned by more than one index, so it is only accepted once
				else if (comment instanceof ComparativeComment) {
					ComparativeComment cc = (ComparativeComment) comment;
					if (duplicates.contains(cc)) {
						return false;
					}
					else {
						duplicates.add(cc);
					}
				}
				
				MonthRange commentedMonths = comment.getMonthRange();
				// An exact search needs the same month range. Otherwise any overlap is enough.
				return searchExactMonthRange ? monthRange.equals(commentedMonths) : monthRange.intersects(commentedMonths);
			}
		};
	}
	
	// ------------------------------------------------------------------------
	// REACTING ON IMPORTANT CHANGES
	// ------------------------------------------------------------------------
	
	/**
	 * The given dimension object was killed
	 * @param dimObj The killed (or deleted) dimension objects
	 */
	public static void dimensionObjectKilled(Identifiable dimObj) {
		// One runner is registered per DatabaseAccess under a fixed key. Repeated kills within the
		// same access share one runner and one set, so the comment scan happens once for all of
		// them.
		CommentPostDatabaseAccessRunner runnerForDeletedDimensionStructureChangeHint = 
				(CommentPostDatabaseAccessRunner)DatabaseAccess.current().getPostDatabaseAccessRunner(COMMENT_DATABASE_RUNNER_KEY);
		if (runnerForDeletedDimensionStructureChangeHint == null) {
			runnerForDeletedDimensionStructureChangeHint = new CommentPostDatabaseAccessRunner();
			DatabaseAccess.current().addPostDatabaseAccessRunner(COMMENT_DATABASE_RUNNER_KEY, runnerForDeletedDimensionStructureChangeHint);
		}
		runnerForDeletedDimensionStructureChangeHint.addIdentifiable(dimObj);
	}
	
	/**
	 * This is called after another MonthRange was set for this {@code timeLevel}.
	 * Checks all comment whether they are contained any longer.
	 */
	public static void timeLevelMonthRangeChanged(TimeLevel timeLevel) {
		final MonthRange usableMonthRange = timeLevel.getUsableMonthRange();
		
		Set<Comment> commentsToKill = new HashSet<>();
		
		// This is a prefix lookup on the time level only. It finds every comment of this time
		// level, whatever its other dimensions.
		Iterator<Comment> masterIter = SummaIndexManager.current().getMasterCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID() });
		while (masterIter.hasNext()) {
			Comment comment = masterIter.next();
			if (!comment.getMonthRange().intersects(usableMonthRange)) {
				commentsToKill.add(comment);
			}
		}
		
		Iterator<ComparativeComment> differenceIter = SummaIndexManager.current().getDifferenceCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID() });
		while (differenceIter.hasNext()) {
			ComparativeComment comment = differenceIter.next();
			if (!comment.getMonthRange().intersects(usableMonthRange)) {
				commentsToKill.add(comment);
			}
		}
		
		// The comparative index is checked against the comparative month range, while the master
		// and difference indices use the comment's own month range.
		Iterator<ComparativeComment> comparativeIter = SummaIndexManager.current().getComparativeCommentMultiKeyIndex().getElements(new Object[] { timeLevel.getByteID() });
		while (comparativeIter.hasNext()) {
			ComparativeComment comment = comparativeIter.next();
			if (!comment.getComparativeMonthRange().intersects(usableMonthRange)) {
				commentsToKill.add(comment);
			}
		}
		
		// Killing waits until all three index scans are finished, so the indices are not changed
		// while their iterators are open. The set also makes sure a comment found in more than one
		// index is killed only once.
		for (Comment comment: commentsToKill) {
			comment.kill();
		}
	}
	
	// ------------------------------------------------------------------------
	// COLLECTING ALL RELEVANT COMMENTS
	// ------------------------------------------------------------------------
	
	/**
	 * Get a {@link MultipleIterator} over all comment iterators matching this
	 * parameter, working for hierarchies and leaf-leveled valuation levels.
	 * <p>
	 * All comments responding to this parameter are searched. 
	 * This parameter is configured by configuring the valuationLevel.
	 * 
	 * Comments on this level or below are collected in new {@link Iterator iterators},
	 * if they have the right monthRange.
	 * <p>
	 * If found, these are put into the {@code MultipleIterator}.
	 * <p>
	 * If there are no comments, an {@code empty} {@code MultipleIterator} is
	 * returned.
	 * 
	 * @param reference
	 *            The level on which the value has been aggregated that shall be
	 *            commented in the view (either leaf or hierarchical)
	 * @param parameter
	 *            The parameter holding all other comment parameter stuff
	 * @param abort
	 *            The callback for interrupting the comment search
	 * @return The {@link MultipleIterator} over the comment iterators
	 */
	public static Iterator<Comment> getCommentIteratorsFor(ValuationLevel reference, CommentParameter parameter,
			AbortCallback abort){
		/*
		 * Initialize the iterator that will be filled with all iterators
		 */
		MultipleIterator<Comment> ret = new MultipleIterator<>();
		
		// This changes the caller's parameter. Afterwards it holds the reference level, or the
		// last assigned level that was processed. Copies are passed down so later changes do not
		// reach the collected searches.
		parameter.setValuationLevel(reference);
		OrganisationElement consolidatable = parameter.getConsolidable();
		
		/*
		 * Collect comments for this level...
		 */
		collectForElement(consolidatable, parameter.createCopy(), ret, abort);
		
		if(reference instanceof ValuationLevelGroup){
			/*
			 * ValuationLevelGroup is considered not only as value on itself,
			 * the assigned ValuationLevels are valued as well.
			 */
			for (ValuationLevelDelta assigned : ((ValuationLevelGroup) reference).getAssignedValuationLevels()) {
				// On abort, the iterators collected so far are returned as a partial result rather
				// than an empty one.
				if (abort.isPleaseAbort()) {
					//We are aborted by the abort callback, we have to finish!
					return ret;
				}
				
				parameter.setValuationLevel(assigned);
				collectForElement(consolidatable, parameter.createCopy(), ret, abort);
			}
		}
		return ret;
	}
	
	private static void collectForElement(OrganisationElement element, CommentParameter parameter, MultipleIterator<Comment> ret, AbortCallback abort){
		
		parameter.setConsolidable(element);
		
		if (element instanceof ProfitCenterReference) {
			collectForParameter(parameter.createCopy(), ret, abort);
			
			// Children of a financial area are visited only when the element is also a
			// ProfitCenterReference, because this check sits inside that branch.
			if(element instanceof FinancialAreaReference){
				//FinancialArea holds sortings between ProfitCenterReferences and FinancialAreaReferences
				List<OrganisationElement> children = ((FinancialAreaReference) element).getChildParentSupport().getSortableChildren();
				collectForElements(children, parameter.createCopy(), ret, abort);
			}
		}
		else if(element instanceof FinancialUnitGroupReference){
			collectForParameter(parameter.createCopy(), ret, abort);
			List<OrganisationElement> children = ((FinancialUnitGroupReference) element).getChildParentSupport().getSortableChildren();
			collectForElements(children, parameter.createCopy(), ret, abort);
		}
		else if(element instanceof OrganisationGroup
				|| element instanceof OrganisationSubTotal){
			collectForParameter(parameter.createCopy(), ret, abort);
			
			// Only group children are dispatched through collectForElement by their type. The
			// other branches hand children to collectForElements, which searches every descendant
			// the same way, whatever its type.
			if(element instanceof OrganisationGroup){
				Iterator<OrganisationElement> iter = element.getChildParentSupport().getChildIterator();
				// Group children are skipped as soon as an abort is requested.
				while(iter.hasNext() && !abort.isPleaseAbort()){
					collectForElement(iter.next(), parameter.createCopy(), ret, abort);
				}
			}
		}
		else if(element instanceof OrganisationFolder){
			//Folders only hold children, comments are collected for the children
			List<OrganisationElement> children = element.getChildParentSupport().getSortableChildren();
			collectForElements(children, parameter.createCopy(), ret, abort);
		}
		else if(element instanceof FinancialUnitResidualValue
				|| element instanceof PersistentConsolidationUnitGroupIndividual
				|| element instanceof PersistentConsolidationUnitGroupAuto){
			collectForParameter(parameter.createCopy(), ret, abort);
			List<OrganisationElement> children = element.getChildParentSupport().getSortableChildren();
			collectForElements(children, parameter.createCopy(), ret, abort);
		}
		else{
			// Any other element type, including a subclass not listed above, stops the whole
			// collection. A null element throws a NullPointerException here from getClass.
			throw new IllegalStateException("Unexpected consolidatable type " + element.getClass().getName());
		}
	}
	
	private static void collectForElements(List<OrganisationElement> list, CommentParameter parameter, MultipleIterator<Comment> ret, AbortCallback abort){
		// The loop checks the abort flag before each sibling, so an abort stops further siblings
		// and their subtrees.
		for (OrganisationElement orga : list) {
			if (abort.isPleaseAbort()) {
				return;
			}
			parameter.setConsolidable(orga);
			collectForParameter(parameter.createCopy(), ret, abort);
			// Sortable children are walked recursively without type dispatch, so folders and
			// groups below this point are searched like any other element.
			collectForElements(orga.getChildParentSupport().getSortableChildren(), parameter.createCopy(), ret, abort);
		}
	}
	
	private static void collectForParameter(CommentParameter parameter, MultipleIterator<Comment> ret, AbortCallback abort){
		
		ValueHolder valueHolder = parameter.getValueHolder();
		// Position value holders are expanded into their accounts and child positions. Any other
		// value holder gets one search with an intersecting month range.
		if(valueHolder instanceof Position){
			collectForPosition((Position) valueHolder, parameter.createCopy(), ret, abort);
			return;
		}
		addIteratorIfNotEmpty(ret, searchMatchingCommentsFor(parameter, false));
	}
	
	private static void collectForPosition(Position position, CommentParameter parameter, MultipleIterator<Comment> ret, AbortCallback abort){
		// An empty position and all of its children are skipped.
		if (position instanceof EmptyPosition) {
			return;
		}
		
		parameter.setValueHolder((ValueHolder) position);
		addIteratorIfNotEmpty(ret, searchMatchingCommentsFor(parameter, false));
		
		
		if(position instanceof FinancialPosition){
			List<Account> accounts = ((FinancialPosition) position).getAccounts();
			for (Account account : accounts) {
				if (abort.isPleaseAbort()) {
					// Leaving the account loop does not skip the child loop. That loop checks the
					// abort flag again before each child.
					break;
				}
				parameter.setValueHolder(account);
				addIteratorIfNotEmpty(ret, searchMatchingCommentsFor(parameter, false));
			}
		}
		
		//No else, because FinancialPositions can have child positions, too
		Collection<Position> children = position.getChildren();
		for (Position child : children) {
			if (abort.isPleaseAbort()) {
				break;
			}
			// The same parameter object is passed on without copying. This is possible only
			// because each level sets its value holder before it searches, and the searches
			// capture the value holder at call time.
			collectForPosition(child, parameter, ret, abort);
		}
	}
	
	/**
	 * Iterators that have no matches are not added, so an empty search leaves the combined
	 * iterator empty.
	 */
	private static void addIteratorIfNotEmpty(MultipleIterator<Comment> ret, Iterator<Comment> iterator){
		if (iterator.hasNext()) {
			ret.addIterator(iterator);
		}
	}
	
	// ========================================================================
	// UTILITY METHODS
	// ========================================================================
	
	/**
	 * Create a parameter object from the container. This will be either a
	 * {@link CommentParameter} or a {@link ComparativeCommentParameter}.
	 * 
	 * @param commentContainer
	 *            The container to fill the parameter
	 * @return The created parameter
	 */
	private static CommentParameter createParameter(CommentContainer commentContainer) {
		boolean comparative = commentContainer.isComparative();
		// The parameter type follows the container flag. A comparative container that is not a
		// ComparativeCommentContainer fails in fillComparativeParameter with a ClassCastException.
		CommentParameter parameter =  comparative ? new ComparativeCommentParameter() : new CommentParameter();
		
		fillParameter(parameter, commentContainer);
		
		if (comparative) {
			fillComparativeParameter(parameter, commentContainer);
		}
		return parameter;
	}
	
	/**
	 * Fill the given {@link CommentParameter} with data from the taken
	 * {@link CommentContainer}
	 * 
	 * @param parameter
	 *            The parameter to be filled
	 * @param commentContainer
	 *            The container to get data from
	 */
	private static void fillParameter(CommentParameter parameter, CommentContainer commentContainer) {
		IdentifiableManager idManager = IdentifiableManager.current();
		parameter.setConsolidable((OrganisationElement) idManager.getIdentifiableThrowRuntimeException(commentContainer.getConsolidatableTreeDataNode().getObjectID()));
		parameter.setMonthRange(commentContainer.getMonthRange());
		parameter.setValueHolder((ValueHolder) idManager.getIdentifiableThrowRuntimeException(commentContainer.getValueHolderTreeDataNode().getObjectID()));
		parameter.setValuationLevel((ValuationLevel) idManager.getIdentifiableThrowRuntimeException(commentContainer.getValuationLevelTreeDataNode().getObjectID()));
		// Partner, transaction type and both currency nodes are dereferenced unconditionally, so
		// they must be present when a comment is created, even though they may be null in a
		// search. Only the reference parent node is optional.
		parameter.setLegalEntityPartner((LegalEntityPartner) idManager.getIdentifiableThrowRuntimeException(commentContainer.getLegalEntityPartnerValueProviderTreeDataNode().getObjectID()));
		parameter.setTimeLevel((TimeLevel) idManager.getIdentifiableThrowRuntimeException(commentContainer.getTimeLevelTreeDataNode().getObjectID()));
		parameter.setTransactionType((TransactionType) idManager.getIdentifiableThrowRuntimeException(commentContainer.getTransactionTypeTreeDataNode().getObjectID()));
		DisplayCurrencyTreeDataNode displayCurNode = (DisplayCurrencyTreeDataNode)commentContainer.getDisplayCurrencyTreeDataNode();
		TransactionCurrencyTreeDataNode transCurNode = (TransactionCurrencyTreeDataNode)commentContainer.getTransactionCurrencyTreeDataNode();
		parameter.setDisplayCurrency((DisplayCurrency) idManager.getIdentifiableThrowRuntimeException(displayCurNode.getObjectID()));
		parameter.setTransactionCurrency((TransactionCurrency) idManager.getIdentifiableThrowRuntimeException(transCurNode.getObjectID()));
		parameter.setComment(commentContainer.getComment());
		parameter.setGetType(commentContainer.getGetType());
		// A missing reference parent node leaves the parameter's reference parent null, which
		// later matches only comments without a reference parent.
		ReferencePosition refParent = commentContainer.getReferenceParentTreeDataNode()!=null ? (ReferencePosition)idManager.getIdentifiableThrowRuntimeException(commentContainer.getReferenceParentTreeDataNode().getObjectID()) : null;
		parameter.setReferenceParent(refParent);
	}
	
	/**
	 * Fill the given {@link ComparativeCommentParameter} with the comparative
	 * data from the taken {@link ComparativeCommentContainer}.
	 * 
	 * @param parameter
	 *            The parameter to be filled
	 * @param commentContainer
	 *            The container to get data from, has to be a
	 *            {@link ComparativeCommentContainer} to match the
	 *            {@link ComparativeCommentParameter}
	 * @throws NullPointerException
	 *             If the CommentContainer is null
	 */
	private static void fillComparativeParameter(CommentParameter parameter, CommentContainer commentContainer) {
		ComparativeCommentParameter ccp = (ComparativeCommentParameter) parameter;
		ComparativeCommentContainer comparativeContainer = (ComparativeCommentContainer) commentContainer;
		
		
		IdentifiableManager idManager = IdentifiableManager.current();
		ccp.setComparativeConsolidable((OrganisationElement) idManager.getIdentifiableThrowRuntimeException(comparativeContainer.getComparativeOrganisationElementTreeDataNode().getObjectID()));
		ccp.setComparativeMonthRange(comparativeContainer.getComparativeMonthRange());
		ccp.setComparativeValueHolder((ValueHolder) idManager.getIdentifiableThrowRuntimeException(comparativeContainer.getComparativeValueHolderTreeDataNode().getObjectID()));
		ccp.setComparativeValuationLevel((ValuationLevel) idManager.getIdentifiableThrowRuntimeException(comparativeContainer.getComparativeValuationLevelTreeDataNode().getObjectID()));
		ccp.setComparativePartner((LegalEntityPartner) idManager.getIdentifiableThrowRuntimeException(comparativeContainer.getComparativeLegalEntityPartnerTreeDataNode().getObjectID()));
		ccp.setComparativeTimeLevel((TimeLevel) idManager.getIdentifiableThrowRuntimeException(comparativeContainer.getComparativeTimeLevelTreeDataNode().getObjectID()));
		ccp.setComparativeTransactionType((TransactionType) idManager.getIdentifiableThrowRuntimeException(comparativeContainer.getComparativeTransactionTypeTreeDataNode().getObjectID()));
		ccp.setComparativeValue(comparativeContainer.getCommentedComparativeValue());
		DisplayCurrencyTreeDataNode displayCurNode = (DisplayCurrencyTreeDataNode)comparativeContainer.getComparativeDisplayCurrencyTreeDataNode();
		TransactionCurrencyTreeDataNode transCurNode = (TransactionCurrencyTreeDataNode)comparativeContainer.getComparativeTransactionCurrencyTreeDataNode();
		ccp.setComparativeDisplayCurrency((DisplayCurrency) idManager.getIdentifiableThrowRuntimeException(displayCurNode.getObjectID()));
		ccp.setComparativeTransactionCurrency((TransactionCurrency) idManager.getIdentifiableThrowRuntimeException(transCurNode.getObjectID()));
		ccp.setComparisonType(comparativeContainer.getComparisonType());
	}
	
	// ------------------------------------------------------------------------
	// STATIC UTILITY METHODS
	// ------------------------------------------------------------------------

	/**
	 * Compute the value represented by the given dimension vector.
	 * @param dimensionVector The dimension vector
	 * @return The value of this vector
	 */
	private static long computeViewValueOf(DimensionOIDsWrapper dimensionVector) {
		AccountValueKey.ParameterHolder parameter = new AccountValueKey.ParameterHolder();
		parameter.setValueHolderOID(dimensionVector.getValueHolderOID());
		parameter.setConsolidatableOID(dimensionVector.getConsolidatableOID());
		parameter.setTimeLevelOID(dimensionVector.getTimeLevelOID());
		parameter.setValuationLevelOID(dimensionVector.getValuationLevelOID());
		parameter.setTransactionCurrencyOID(dimensionVector.getTransactionCurrencyOID());
		parameter.setDisplayCurrencyOID(dimensionVector.getDisplayCurrencyOID());
		parameter.setLegalEntityPartnerValueProviderOID(dimensionVector.getLegalEntityPartnerOID());
		parameter.setTransactionTypeOIDs(dimensionVector.getTransactionTypeOIDs());
		ReferencePosition refParent = null;
		// The referenced value holder is optional. Without it, no inversion is applied to the view
		// value.
		if(dimensionVector.getReferencedValueHolderOID()!=null){
			refParent = (ReferencePosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(dimensionVector.getReferencedValueHolderOID());
		} 
		return getCommentetViewValue(parameter, refParent, dimensionVector.getPeriod(), dimensionVector.getGetType());
	}
	
	// ------------------------------------------------------------------------
	// CONVENIENCE METHODS
	// ------------------------------------------------------------------------

	/**
	 * Convenience method calculating the view value, inverted if the given
	 * reference position inverts its child view values
	 */
	public static long getCommentetViewValue(AccountValueKey.ParameterHolder parameter, ReferencePosition inverting, Period viewPeriod, byte getType){
		ValueArray valueArray = AccountValueAccessBridge.getValue(AccountValueKey.create(parameter), true);
		// The sign is flipped only when a reference parent exists and it inverts child view
		// values. For example, a view value of 250 under an inverting reference gives -250.
		// Long.MIN_VALUE stays unchanged, because negating it overflows.
		return (inverting != null && inverting.isInvertChildViewValues() ? -1 : 1) * valueArray.getViewValue(viewPeriod, getType);
	}
	
	// ========================================================================
	// INNER CLASSES
	// ========================================================================

	/**
	 * PostDatabaseAccessRunner that deletes comments after structural changes.
	 */
	private static class CommentPostDatabaseAccessRunner implements PostDatabaseAccessRunner {

		/**
		 * Add i to the set of identifiables that have triggered structure
		 * changes
		 *
		 * @param i
		 *            The object to add
		 */
		private void addIdentifiable(Identifiable i) {
			identifiables.add(i);
		}

		/**
		 * This is a set, so killing the same object twice records it once.
		 */
		private final Set<Identifiable> identifiables = new HashSet<>();

		@Override
		public void run() {
			// Every comment in the model is scanned, however many objects were killed.
			Iterator<Comment> allComments = getAllComments();
			Map<Comment, DeletedDimensionStructureChangeHint> commentsToKill = new LinkedHashMap<>();
			while (allComments.hasNext()) {
				Comment oldComment = allComments.next();
				// A new hint is made for each comment, so deleted dimensions found on one comment
				// do not carry over to the next.
				DeletedDimensionStructureChangeHint structureChangeHint = new DeletedDimensionStructureChangeHint();
				oldComment.fillDeletedDimensions(identifiables, structureChangeHint);
				// A comment is killed only if at least one of its dimensions is among the
				// collected killed objects.
				if(structureChangeHint.hasChanges()){
					commentsToKill.put(oldComment, structureChangeHint);
				}
			}
			// Killing waits until the scan is finished, so the indices are not changed while
			// their iterators are open.
			for (Map.Entry<Comment, DeletedDimensionStructureChangeHint> entry : commentsToKill.entrySet()) {
				entry.getKey().kill(Set.of(entry.getValue()));
			}
		}
	}
	
	/**
	 * Implementations are polled repeatedly during one collection. Returning true at any point
	 * ends it early with a partial result.
	 */
	public interface AbortCallback{
		public boolean isPleaseAbort();
	}
}
