/*
 * A position node for ledger position models that adds a transaction category, a debit/credit
 * type, a saldo switch flag and a folder flag. It is built by copying an existing
 * PositionTreeDataNode, which lets strip reuse the superclass copy. updateBy accepts only another
 * ledger node.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.DebitCreditType;

import org.jetbrains.annotations.NotNull;

public class LedgerPositionTreeDataNode extends PositionTreeDataNode implements TransactionCategoryOwner {

	private TreeDataNode transactionCategory;
	private DebitCreditType debitCreditType;
	/**
	 * Set only through setIsFolder, so the constructor, and therefore strip, leave it false.
	 */
	private boolean folder;
	private boolean saldoSwitchPosition;

	public LedgerPositionTreeDataNode(PositionTreeDataNode positionTreeDataNode,
			TreeDataNode transactionCategory, DebitCreditType debitCreditType, boolean saldoSwitchPosition) {
		super(positionTreeDataNode.getObjectID(), positionTreeDataNode.getNameData(),
				positionTreeDataNode.getDelegateClass(),
				positionTreeDataNode.getType(), positionTreeDataNode.getCreatableWorkspaceElement(),
				positionTreeDataNode.getPositionModelOID(), positionTreeDataNode.isShowValuesWhileExpanded(),
				positionTreeDataNode.getUriPath());
		this.transactionCategory = transactionCategory;
		this.debitCreditType = debitCreditType;
		this.saldoSwitchPosition = saldoSwitchPosition;
		setSymbol(positionTreeDataNode.getSymbol());
		setRowFormatID(positionTreeDataNode.getRowFormatID());
		setSortChildren(positionTreeDataNode.sortChildren());
		// Switched on every time, whatever the source node's setting was.
		setShowChangeEventProtocolEnabled();
	}

	public DebitCreditType getDebitCreditType() {
		return debitCreditType;
	}

	public boolean isFolder() {
		return this.folder;
	}

	public void setIsFolder(boolean isFolder) {
		this.folder = isFolder;
	}

	@NotNull
	@Override
	public TreeDataNode getTransactionCategory() {
		return transactionCategory;
	}

	public boolean isSaldoSwitchPosition() {
		return saldoSwitchPosition;
	}

	@Override
	public void updateBy(Updatable item) {
		// The type is checked before super.updateBy, so a wrong item leaves this node completely
		// unchanged. The IllegalArgumentException is rethrown as it is.
		try {
			if (item instanceof LedgerPositionTreeDataNode) {
			} else {
				throw new IllegalArgumentException("unexpected item : " + item.getClass().getName() + "| expected was " + this.getClass().getName());
			}
		} catch (IllegalArgumentException err) {
			throw passThroughIllegalArgumentException(err);
		}
		super.updateBy(item);
		debitCreditType = ((LedgerPositionTreeDataNode) item).debitCreditType;
		transactionCategory = ((LedgerPositionTreeDataNode) item).transactionCategory;
		saldoSwitchPosition = ((LedgerPositionTreeDataNode) item).saldoSwitchPosition;
	}

	@Override
	public LedgerPositionTreeDataNode strip() {
		PositionTreeDataNode stripped = super.strip();
		// The superclass strip produces a plain position copy, which the constructor then wraps.
		// The transaction category node is passed on without being stripped.
		return new LedgerPositionTreeDataNode(stripped, transactionCategory, debitCreditType, saldoSwitchPosition);
	}

	private static IllegalArgumentException passThroughIllegalArgumentException(IllegalArgumentException err) {
		return err;
	}
}
