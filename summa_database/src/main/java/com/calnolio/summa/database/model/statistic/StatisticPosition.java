package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.financial.rql.position.PositionSaldoSwitchInformationRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import calnolio.api.rest.exceptions.ResourceNotFoundException;

import org.jetbrains.annotations.NotNull;

/**
 * A position of a statistic model.
 */
public class StatisticPosition extends FinancialPosition implements DefaultObjectGraphMember {

	/** A new folder (true) or a new position without an account type (false). */
	public StatisticPosition(boolean folder) {
		super(folder, null);
	}

	/** A new position whose accounts have the given type. */
	public StatisticPosition(@NotNull AccountType accountType) {
		super(false, accountType);
	}

	/** The root folder of the statistic model. */
	public StatisticPosition(@NotNull FinancialPositionModel model) {
		super(model);
	}

	/** The root folder of the statistic model, read from XML. */
	public StatisticPosition(@NotNull FinancialPositionModel model, @NotNull LNElement element) {
		super(model, element);
	}

	/** A child position read from XML. */
	public StatisticPosition(@NotNull LNElement element) {
		super(element);
	}

	public StatisticPosition(LogConstructorElement element) {
		super(element);
	}

	public StatisticPosition(InstanceConstructorElement element) {
		super(element);
	}

	/** The statistic model the position belongs to. */
	@Override
	public StatisticModel getPositionModel() {
		return (StatisticModel) super.getPositionModel();
	}

	/** Only ledger positions switch balances between positions; a statistic position has no such resource. */
	@Override
	public PositionSaldoSwitchInformationRQLCapable getPositionSaldoSwitchRestInformation() {
		throw new ResourceNotFoundException((Data) UIText.textDE("Die Statistikposition '%1' hat keinen Saldenwechsel.")
				.param("%1", getNameData()).build());
	}

	/** A copy below the target parent with the same settings, and with copies of the child positions. */
	@Override
	public Position createCopy(boolean copyChildren, Position targetParent) {
		StatisticPosition copy = isFolder() ? new StatisticPosition(true) : new StatisticPosition(getAccountType());
		copy.setParentPosition(targetParent, ParentPositionChangeProperties.getDefault().forceNamespaceChange());
		copy.setName(getNameData(), false);
		copy.setSymbol(getSymbol());
		copy.setRowFormatID(getRowFormatID());
		if (hasIndividualDebitCreditType()) {
			copy.setDebitCreditType(getDebitCreditType());
		}
		if (copyChildren) {
			for (Position child : getChildren()) {
				child.createCopy(true, copy);
			}
		}
		return copy;
	}

	/**
	 * Statistic positions and folders get their domain IDs from the position REST manager, which
	 * manages all financial positions; the folder manager handles ledger folders only.
	 */
	@Override
	public int createDomainID() {
		return SummaRoot.current().getPositionRestManager().createDomainID(this);
	}

	@Override
	public void registerDomainID() {
		SummaRoot.current().getPositionRestManager().registerDomainID(this);
	}

	@Override
	public void removeDomainID() {
		SummaRoot.current().getPositionRestManager().removeDomainID(this);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		ReferencePositionManager.removeReferencesTo(this);
		super.doKill(hints);
	}
}
