package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import ln.base_data.text.NameData;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel of rules split into parts by month range: one tab per part, sorted by month range.
 * The section model holds the parts as a set under the value type's part set key; each tab edits
 * its part through a {@link PartPanelModel}.
 */
public abstract class CounterBookingRulesTimeDependentDetailPanel<C extends TimeDependentPartContainer, P extends CounterBookingRulesTimeDependentDetailPanel.PartPanel<C>>
		extends CounterBookingRulesDetailPanel {

	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final List<P> partPanels = new ArrayList<>();
	private boolean active;

	private final MultiTabSupport multiTabSupport = new MultiTabSupport() {
		@Override
		public void addNewTab() {
			addPart();
		}

		@Override
		public void removeTab() {
			removePart(tabbedPane.getSelectedIndex());
		}

		@Override
		public int getTabCount() {
			return partPanels.size();
		}
	};

	/** Builds the panel of the part at the index of the sorted part list. */
	protected abstract P createPartPanel(DetailPanelContext context, AbstractCounterBookingRulesDPSectionModel model, int partIndex);

	protected abstract CounterBookingContainerValueType getCounterBookingContainerValueType();

	@Override
	protected MultiTabSupport getMultiTabSupport() {
		return multiTabSupport;
	}

	@Override
	protected void initDPSection() {
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
		rebuildTabs();
	}

	@Override
	protected void doActivate() {
		active = true;
		for (P partPanel : partPanels) {
			partPanel.activate();
		}
	}

	@Override
	protected void doDeactivate() {
		active = false;
		for (P partPanel : partPanels) {
			partPanel.deactivate();
		}
	}

	@Override
	protected void financialAreaChanged(FinancialAreaTreeDataNode financialArea) {
		for (P partPanel : partPanels) {
			partPanel.financialAreaChanged(financialArea);
		}
	}

	@Override
	protected void timeLevelChanged(TimeLevelTreeDataNode timeLevel) {
		for (P partPanel : partPanels) {
			partPanel.timeLevelChanged(timeLevel);
		}
		updateTitles();
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		for (P partPanel : partPanels) {
			partPanel.setUsable(usable);
		}
	}

	private String getPartSetKey() {
		return getContainerValueType() != null ? getContainerValueType().getParsetKey() : getCounterBookingContainerValueType().getParsetKey();
	}

	/** Creates one part panel per part; the selected tab index is kept where possible. */
	private void rebuildTabs() {
		int selected = tabbedPane.getSelectedIndex();
		for (P partPanel : partPanels) {
			if (active) {
				partPanel.deactivate();
			}
		}
		partPanels.clear();
		tabbedPane.removeAll();
		int count = getSortedParts(model, getPartSetKey()).size();
		for (int i = 0; i < count; i++) {
			P partPanel = createPartPanel(context, model, i);
			partPanel.setUsable(isUsable());
			partPanels.add(partPanel);
			tabbedPane.addTab("", partPanel);
			if (active) {
				partPanel.activate();
			}
		}
		updateTitles();
		if (count > 0) {
			tabbedPane.setSelectedIndex(Math.max(0, Math.min(selected, count - 1)));
		}
		revalidate();
		repaint();
	}

	private void updateTitles() {
		TimeLevelTreeDataNode timeLevel = getTimeLevel();
		List<C> parts = getSortedParts(model, getPartSetKey());
		for (int i = 0; i < parts.size() && i < tabbedPane.getTabCount(); i++) {
			tabbedPane.setTitleAt(i, String.valueOf(parts.get(i).getTitle(timeLevel)));
		}
	}

	/**
	 * Asks for the month range of a new part; the new part starts as a copy of the selected part
	 * and the other parts give up the months it takes.
	 */
	@SuppressWarnings("unchecked")
	private void addPart() {
		List<C> parts = getSortedParts(model, getPartSetKey());
		if (parts.isEmpty()) {
			return;
		}
		C selected = parts.get(Math.max(0, tabbedPane.getSelectedIndex()));
		MonthRange allowed = getTimeLevel().getTimeLevelMonthRange();
		ResultMap<String> result = PeriodRangeDialog.showDialog(context, allowed, selected.getMonthRange());
		if (result.wasDialogCanceled()) {
			return;
		}
		MonthRange range = result.get("monthRange");
		Set<C> newParts = new HashSet<>();
		for (C part : parts) {
			for (MonthRange rest : subtract(part.getMonthRange(), range)) {
				C copy = (C) part.createCopy();
				copy.setMonthRange(rest);
				newParts.add(copy);
			}
		}
		C added = (C) selected.createCopy();
		added.setMonthRange(range);
		newParts.add(added);
		model.set(getPartSetKey(), newParts);
		rebuildTabs();
		tabbedPane.setSelectedIndex(getSortedParts(model, getPartSetKey()).indexOf(added));
	}

	/** Removes the part at the index; its months go to the part before it, or after it for the first one. */
	@SuppressWarnings("unchecked")
	private void removePart(int index) {
		List<C> parts = getSortedParts(model, getPartSetKey());
		if (parts.size() < 2 || index < 0 || index >= parts.size()) {
			return;
		}
		C removed = parts.remove(index);
		int neighbourIndex = index > 0 ? index - 1 : 0;
		C neighbour = parts.get(neighbourIndex);
		C joined = (C) neighbour.createCopy();
		joined.setMonthRange(neighbour.getMonthRange().join(removed.getMonthRange()));
		parts.set(neighbourIndex, joined);
		model.set(getPartSetKey(), new HashSet<>(parts));
		rebuildTabs();
	}

	/** The months of the range outside the cut: none, one or two ranges. */
	private static List<MonthRange> subtract(MonthRange range, MonthRange cut) {
		List<MonthRange> result = new ArrayList<>();
		if (range.getInterSection(cut) == null) {
			result.add(range);
			return result;
		}
		if (range.getFirstMonth().before(cut.getFirstMonth())) {
			result.add(PeriodFactory.createMonthRange(range.getFirstMonth(), cut.getFirstMonth().createMonth(-1)));
		}
		if (range.getLastMonth().after(cut.getLastMonth())) {
			result.add(PeriodFactory.createMonthRange(cut.getLastMonth().createMonth(1), range.getLastMonth()));
		}
		return result;
	}

	/** The parts held by the model under the key, sorted by month range. */
	@NotNull
	@SuppressWarnings("unchecked")
	static <C extends TimeDependentPartContainer> List<C> getSortedParts(PanelModel model, String partSetKey) {
		Collection<C> parts = (Collection<C>) model.get(partSetKey);
		List<C> sorted = parts == null ? new ArrayList<>() : new ArrayList<>(parts);
		Collections.sort(sorted, AbstractTimeDependentCounterBookingRulesDataContainer.monthRangeTimeDependentPartContainerComparator);
		return sorted;
	}

	/**
	 * The values of one part, as the part fills them in; other keys (time level, financial area,
	 * owner ...) are those of the section model. A changed value is written back into a copy of
	 * the part, which replaces it in the section model's part set.
	 */
	public static final class PartPanelModel<C extends TimeDependentPartContainer> implements PanelModel {

		private final AbstractCounterBookingRulesDPSectionModel sectionModel;
		private final CounterBookingContainerValueType containerValueType;
		private final int partIndex;
		private final Map<String, Object> values = new HashMap<>();
		private final PropertyChangeSupport support = new PropertyChangeSupport(this);
		private final PropertyChangeFacade facade = new PropertyChangeFacade(support);
		private final PropertyChangeListener sectionListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName() != null && !values.containsKey(evt.getPropertyName())) {
					support.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
				}
			}
		};

		PartPanelModel(AbstractCounterBookingRulesDPSectionModel sectionModel, CounterBookingContainerValueType containerValueType, int partIndex) {
			this.sectionModel = sectionModel;
			this.containerValueType = containerValueType;
			this.partIndex = partIndex;
			C part = getPart();
			if (part != null) {
				part.fillPanelDataMap(values);
			}
		}

		public CounterBookingContainerValueType getContainerValueType() {
			return containerValueType;
		}

		public int getPartIndex() {
			return partIndex;
		}

		/** The part this model edits, as currently held by the section model. */
		public C getPart() {
			List<C> parts = getSortedParts(sectionModel, containerValueType.getParsetKey());
			return partIndex < parts.size() ? parts.get(partIndex) : null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T get(@NotNull String key) {
			return (T) (values.containsKey(key) ? values.get(key) : sectionModel.get(key));
		}

		@Override
		public void set(@NotNull String key, Object value) {
			if (!values.containsKey(key)) {
				sectionModel.set(key, value);
				return;
			}
			Object old = values.put(key, value);
			writeBack();
			support.firePropertyChange(key, old, value);
		}

		@NotNull
		@Override
		public PropertyChangeFacade getPropertyChangeFacade() {
			return facade;
		}

		/** A value was changed in place: it is written back and its listeners are told. */
		@Override
		public void firePropertyChange(@NotNull String key) {
			if (!values.containsKey(key)) {
				sectionModel.firePropertyChange(key);
				return;
			}
			writeBack();
			support.firePropertyChange(key, null, values.get(key));
		}

		/** A value was changed in place (e.g. a list): the part takes it over. */
		public void changed() {
			writeBack();
		}

		void activate() {
			sectionModel.getPropertyChangeFacade().addPropertyChangeListener(sectionListener);
		}

		void deactivate() {
			sectionModel.getPropertyChangeFacade().removePropertyChangeListener(sectionListener);
		}

		@SuppressWarnings("unchecked")
		private void writeBack() {
			List<C> parts = getSortedParts(sectionModel, containerValueType.getParsetKey());
			if (partIndex >= parts.size()) {
				return;
			}
			C copy = (C) parts.get(partIndex).createCopy();
			copy.updateBy(new HashMap<>(values));
			parts.set(partIndex, copy);
			sectionModel.set(containerValueType.getParsetKey(), new HashSet<>(parts));
		}
	}

	/**
	 * The panel of one part: the fields built by the subclass above the account rows of the
	 * booking.
	 */
	public abstract static class PartPanel<C extends TimeDependentPartContainer> extends LNPanel implements Usable {

		protected final DetailPanelContext context;
		protected final PartPanelModel<C> model;
		private final AccountEditorSection accountEditorSection = new AccountEditorSection();
		private boolean usable;

		protected PartPanel(DetailPanelContext context, AbstractCounterBookingRulesDPSectionModel sectionModel, int partIndex) {
			super(new BorderLayout());
			this.context = context;
			this.model = new PartPanelModel<>(sectionModel, getCounterBookingContainerValueType(), partIndex);
			setOpaque(false);
		}

		protected abstract CounterBookingContainerValueType getCounterBookingContainerValueType();

		/** Places the fields of the part into the form. */
		protected abstract void initUI(FormPanel form);

		/** Binds the fields to the model and adds the account rows. */
		protected abstract void initDetailPanel();

		protected abstract void doSetUsableComponents(boolean usable);

		/** Builds the panel; called once after construction. */
		public void init() {
			FormPanel form = new FormPanel(false);
			initUI(form);
			form.addColToFillIfSpaceAvailable(1);
			add(form, BorderLayout.CENTER);
			accountEditorSection.initEditor(model, context);
			initDetailPanel();
		}

		public void activate() {
			model.activate();
			FinancialAreaTreeDataNode financialArea = model.get("financialArea");
			if (financialArea != null) {
				accountEditorSection.updateConsolidatable(financialArea);
			}
		}

		public void deactivate() {
			model.deactivate();
		}

		public void timeLevelChanged(TimeLevelTreeDataNode timeLevel) {
		}

		public void financialAreaChanged(FinancialAreaTreeDataNode financialArea) {
			if (financialArea != null) {
				accountEditorSection.updateConsolidatable(financialArea);
			}
		}

		/** The account rows of the booking. */
		protected JComponent getBookingComponent() {
			return accountEditorSection.getInnerFormPanel();
		}

		protected JComponent createBookingControl() {
			return getBookingComponent();
		}

		/** Adds an account row bound to the key; the row is refreshed also when one of the additional keys changes. */
		protected void addAccountRow(@NotNull NameData label, AccountTypeHolder accountTypeHolder, String accountKey,
				RowVisibilityController visibilityController, String... additionalKeys) {
			accountEditorSection.addRow2(label, accountTypeHolder, accountKey, visibilityController, additionalKeys);
		}

		protected void addAccountField(@NotNull NameData label, AccountTypeHolder accountTypeHolder, String accountKey,
				RowVisibilityController visibilityController, String... additionalKeys) {
			addAccountRow(label, accountTypeHolder, accountKey, visibilityController, additionalKeys);
		}

		@Override
		public void setUsable(boolean usable) {
			this.usable = usable;
			if (accountEditorSection.getInnerFormPanel() instanceof Usable) {
				((Usable) accountEditorSection.getInnerFormPanel()).setUsable(usable);
			}
			doSetUsableComponents(usable);
		}

		@Override
		public boolean isUsable() {
			return usable;
		}
	}
}
