/*
 * Runs on a SwingWorker background thread to go through every comment container tied to the
 * support's ledger, then reports the outcome back to that support. doInBackground walks a filtered
 * view of all comments from DimensionAccess. It hands comparative containers to a
 * ComparativeCommentGrayEnumerator and all others to a MasterCommentGrayEnumerator. done then
 * passes the result to CommentSupport.updateStatus.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import ln.base_log.Logger;
import ln.base_util.IteratorUtil;

/**
 * This class enumerates the {@link CommentContainer}s belonging to the
 * position model of the given {@link CommentSupport}.
 */
public final class CommentSupportWorker extends SwingWorker<Boolean, Void> {

	private final CommentSupport support;
	private final MasterCommentGrayEnumerator comparativeProcessor;
	/**
	 * Receives only containers whose isComparative is true, after the cast to
	 * ComparativeCommentContainer.
	 */
	private final ComparativeCommentGrayEnumerator commentProcessor;
	
	/**
	 * Construct a new worker for the given support.
	 * When the worker is done, the support is notified via {@link CommentSupport#updateStatus(boolean)}.
	 *  
	 * @param support the support whose comments are enumerated
	 */
	public CommentSupportWorker(CommentSupport support) {
		this.support = support;
		this.comparativeProcessor = new MasterCommentGrayEnumerator(support);
		this.commentProcessor = new ComparativeCommentGrayEnumerator(support);
	}
	
	@Override
	protected Boolean doInBackground() {
		boolean changed = false;
		for (CommentContainer container : getCommentContainers()) {
			// Set on the first matching container, so the result is true exactly when at least one
			// container belongs to the ledger.
			changed = true;
			if (container.isComparative()) {
				ComparativeCommentContainer cont = (ComparativeCommentContainer) container;
				commentProcessor.enumerateComparativeComments(cont);
			} else {
				comparativeProcessor.enumerateMasterComments(container);
			}
		}
		return changed;
	}
	
	private Iterable<? extends CommentContainer> getCommentContainers() {
		// Read once into a final local so the anonymous filter can capture it. A container matches
		// when its value holder node, or its reference parent node when one exists, carries this
		// OID.
		final long positionModelOID = support.getLedgerOid();
		return new Iterable<CommentContainer>() {
			@Override
			public Iterator<CommentContainer> iterator() {
				// Each iterator() call fetches a fresh comment iterator from DimensionAccess, so
				// the Iterable can be walked more than once.
				Iterator<CommentContainer> comments =
						DimensionAccess.getInstance().getAllComments();
				return new IteratorUtil.FilterIterator<CommentContainer>(comments) {
					@Override
					public boolean accept(CommentContainer elem) {
						TypeOwnerTreeDataNode subject =
								(TypeOwnerTreeDataNode) elem.getValueHolderTreeDataNode();
						TypeOwnerTreeDataNode before =
								(TypeOwnerTreeDataNode) elem.getReferenceParentTreeDataNode();
						return subject.getPositionModelOID() == positionModelOID ||
								before != null && before.getPositionModelOID() == positionModelOID;
					}
				};
			}
		};
	}
	
	@Override
	protected void done() {
		try {
			// get() rethrows a failure of doInBackground as ExecutionException; in that case the
			// error is logged and updateStatus is not called.
			support.updateStatus(get().booleanValue());
		} catch (InterruptedException | ExecutionException e) {
			Logger.fatal(e);
		}
	}
}
