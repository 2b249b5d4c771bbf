package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.counterbooking.CounterBookingRulesDataModelManager;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingLockContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the counter booking rules section models: knows the financial area and time level the
 * rules belong to (set by the view model through {@link #init}) and the node owning the rules, and
 * writes the edited containers to the owner's counter booking handler.
 */
public abstract class AbstractCounterBookingRulesDPSectionModel extends AbstractLockDPSectionModel {

	private FinancialAreaTreeDataNode financialArea;
	private TimeLevelTreeDataNode timeLevel;
	private TreeDataNode counterBookingOwner;
	private CounterBookingLockContainer counterBookingLockContainer;

	/** Sets the financial area and time level whose rules are edited. */
	public void init(FinancialAreaTreeDataNode financialArea, TimeLevelTreeDataNode timeLevel) {
		if (this.financialArea != financialArea || this.timeLevel != timeLevel) {
			counterBookingLockContainer = null;
		}
		this.financialArea = financialArea;
		this.timeLevel = timeLevel;
	}

	public FinancialAreaTreeDataNode getFinancialArea() {
		return financialArea;
	}

	public TimeLevelTreeDataNode getTimeLevel() {
		return timeLevel;
	}

	public TreeDataNode getCounterBookingOwner() {
		return counterBookingOwner;
	}

	protected void setCounterBookingOwner(TreeDataNode counterBookingOwner) {
		this.counterBookingOwner = counterBookingOwner;
	}

	@NotNull
	protected CounterBookingRulesDataModelManager getManager() {
		return CounterBookingRulesDataModelManager.getInstance();
	}

	/** The lock objects of the counter booking handler of the financial area in the time level; read from the server once. */
	@NotNull
	protected CounterBookingLockContainer getCounterBookingLockContainer() {
		if (counterBookingLockContainer == null) {
			throw new IllegalStateException("the counter booking lock container was not read");
		}
		return counterBookingLockContainer;
	}

	@Override
	public void lockPanelData() throws LockingException {
		if (counterBookingLockContainer == null) {
			try {
				counterBookingLockContainer = ServletAccess.get(CounterBookingPanelServlet.class)
						.readCounterBookingLockContainer(financialArea.getObjectID(), timeLevel.getObjectID());
			} catch (ServerAccessException e) {
				throw new LockingException(e);
			}
		}
		super.lockPanelData();
	}

	/** Stores the edited rules; an "übergeordnete Konfiguration" is no rule of the owner's own, so none is sent for it. */
	@Override
	protected boolean doCommitChanges() {
		Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> containers = new HashMap<>(getContainer());
		containers.values().removeIf(container -> container != null && container.getType() == CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION);
		try {
			ServletAccess.get(CounterBookingPanelServlet.class, getLock(), true).executeWritingSetCounterBookingOnHandler(
					getCounterBookingLockContainer().getJournalCounterBookingHandlerOID(), counterBookingOwner.getObjectID(), containers);
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}

	/** Puts the values of the container of the given type (null: none stored yet) into the model. */
	protected abstract void doLoadContainer(CounterBookingContainerMapWrapper wrapper, CounterBookingContainerValueType type);

	/** Puts a container chosen in the panel and the values derived from it into the model. */
	protected abstract void doSetContainer(CounterBookingRulesDataContainer container, CounterBookingContainerValueType type);

	/** The edited containers by value type, updated by the model's values. */
	protected abstract Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> getContainer();
}
