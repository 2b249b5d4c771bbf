/*
 * Adapts an account tree node that carries a ledger saldo switch, either position-based or
 * account-based, and files the given parent position under debit or credit according to the
 * switch's value type. The constructor copies the creation node's identity and display attributes
 * and keeps that node as the source. strip builds a fresh node from the source and the chosen
 * parent position, then copies the display settings again. updateBy takes the two parent slots and
 * the source from another node of this class, and otherwise logs a fatal message.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.text.Text;
import ln.base_log.Logger;

public class LedgerSaldoSwitchAccountTreeDataNode extends AccountTreeDataNode {

	/**
	 * The constructor sets at most one of this field and creditParentPosition, the one that
	 * matches the switch's value type.
	 */
	private PositionTreeDataNode debitParentPosition;
	private PositionTreeDataNode creditParentPosition;
	/**
	 * The node this one was built from, reused by strip to rebuild. It stays null when the
	 * creation node is neither kind of switch account.
	 */
	private AccountTreeDataNode sourceAccountNode;

	/**
	 * @param creationNode
	 *            node based on which the new tree data node shall be created
	 * @param parentPosition
	 *            null if none defined for given display value holder value type of given account
	 *            node
	 */
	public LedgerSaldoSwitchAccountTreeDataNode(AccountTreeDataNode creationNode,
						    PositionTreeDataNode parentPosition) {
		super(creationNode.getObjectID(), creationNode.getNameData(), creationNode.getDelegateClass(),
				creationNode.getType(), creationNode.getTransactionCategory(), creationNode.isDebitValueHolder(),
				creationNode.getUriPath());
		setSymbol(creationNode.getSymbol());
		setRowFormatID(creationNode.getRowFormatID());
		setParentPosition(creationNode.getParentPosition());
		setPositionModelOID(creationNode.getPositionModelOID());
		// The position switch is checked first, so it wins if both flags are true. If neither flag
		// is set, no switch, source or parent position is recorded. If the switch is null,
		// parentPosition is discarded.
		if (creationNode.isPositionLedgerSaldoSwitchAccount()) {
			final PositionLedgerSaldoSwitch displayValueHolder = creationNode.getPositionLedgerSaldoSwitch();
			setPositionLedgerSaldoSwitch(displayValueHolder);
			this.sourceAccountNode = creationNode;
			if (displayValueHolder != null) {
				if (getPositionLedgerSaldoSwitch().isDisplayValueHolderValueTypeDebit()) {
					this.debitParentPosition = parentPosition;
				} else {
					this.creditParentPosition = parentPosition;
				}
			}
		} else if (creationNode.isAccountLedgerSaldoSwitchAccount()) {
			final AccountLedgerSaldoSwitch displayValueHolder = creationNode.getAccountLedgerSaldoSwitch();
			setAccountLedgerSaldoSwitch(displayValueHolder);
			this.sourceAccountNode = creationNode;
			if (displayValueHolder != null) {
				if (getAccountLedgerSaldoSwitch().isDisplayValueHolderValueTypeDebit()) {
					this.debitParentPosition = parentPosition;
				} else {
					this.creditParentPosition = parentPosition;
				}
			}
		}
	}

	public PositionTreeDataNode getDebitParentPosition() {
		return this.debitParentPosition;
	}

	public PositionTreeDataNode getCreditParentPosition() {
		return this.creditParentPosition;
	}

	/**
	 * @return either debit parent position or credit parent position
	 */
	public PositionTreeDataNode getDebitOrCreditParentPosition() {
		// Debit wins when both slots are set, which can happen after updateBy. Returns null when
		// neither is set.
		if (this.debitParentPosition == null) {
			return creditParentPosition;
		} else {
			return debitParentPosition;
		}
	}

	@Override
	public LedgerSaldoSwitchAccountTreeDataNode strip() {
		// The constructor decides the slot again from the source's switch, so the parent position
		// goes under debit or credit by the source's value type, not by the slot it held here.
		final LedgerSaldoSwitchAccountTreeDataNode strippedNode = new LedgerSaldoSwitchAccountTreeDataNode(
				this.sourceAccountNode,
				getDebitOrCreditParentPosition());

		strippedNode.setSymbol(getSymbol());
		strippedNode.setRowFormatID(getRowFormatID());
		// The parent position is passed through a new ParentPosition object rather than as the
		// same reference.
		strippedNode.setParentPosition(new ParentPosition(getParentPosition()));
		strippedNode.setPositionModelOID(getPositionModelOID());
		strippedNode.setFinancialAreaOIDs(getFinancialAreaOIDs());
		strippedNode.setDefaultRetainedEarningsAccount(isDefaultRetainedEarningsAccount());
		if (isShowChangeEventProtocolEnabled()) {
			strippedNode.setShowChangeEventProtocolEnabled();
		}
		return strippedNode;
	}

	@Override
	public void updateBy(Updatable updatable) {
		super.updateBy(updatable);
		// The base-class update has already run by this point, even for foreign types. In the
		// fatal branch only this class's own fields keep their old values.
		if (updatable instanceof LedgerSaldoSwitchAccountTreeDataNode) {
			final LedgerSaldoSwitchAccountTreeDataNode lssatdn = (LedgerSaldoSwitchAccountTreeDataNode) updatable;
			this.creditParentPosition = lssatdn.creditParentPosition;
			this.debitParentPosition = lssatdn.debitParentPosition;
			this.sourceAccountNode = lssatdn.sourceAccountNode;
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by " + updatable + ", of Class " + updatable.getClass().getName()));
		}
	}
}
