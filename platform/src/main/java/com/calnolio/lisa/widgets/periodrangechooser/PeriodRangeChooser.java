/*
 * Lays out a from-month box, a dash, a to-month box, a periodicity box and an optional button, and
 * keeps them in step with a PeriodRangeChooserModel. showModel fills the boxes from the model's
 * offered range, the config and the period model; user choices go through userChanged to commit,
 * which hands a validated state to the model. While active, the chooser hears the model's
 * STATE_CHANGED events, refreshes itself and forwards them to its own state listeners.
 */
package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user choose a range of months ("from" and "to") and the periodicity it is shown in, within the months
 * its model offers and as its config allows. A button right of it chooses the current month or all months, as the
 * config says.
 */
public class PeriodRangeChooser extends LNPanel implements Usable, com.calnolio.lisa.widgets.util.ResizableComponent {

	private final PeriodModel periodModel;
	private PeriodRangeChooserModel model;
	private PeriodRangeChooserConfig config;
	private final JComboBox<Month> fromBox = new JComboBox<>();
	private final JComboBox<Month> toBox = new JComboBox<>();
	private final JComboBox<Periodicity> periodicityBox = new JComboBox<>();
	private final JButton rightButton = new JButton();
	private final List<PropertyChangeListener> stateListeners = new CopyOnWriteArrayList<>();
	/**
	 * Registered on the model only while active; the boxes are refreshed before forwarding, so
	 * forwarded listeners that read the chooser see the new state.
	 */
	private final PropertyChangeListener modelListener = e -> {
		showModel();
		for (PropertyChangeListener listener : stateListeners) {
			listener.propertyChange(e);
		}
	};
	private boolean active;
	/**
	 * True while code, not the user, sets the boxes; the box action listeners check it so these
	 * changes are not committed back.
	 */
	private boolean updating;
	private boolean usable = true;

	public PeriodRangeChooser(@NotNull PeriodModel periodModel, @NotNull PeriodRangeChooserConfig config) {
		this(periodModel, new DefaultPeriodRangeChooserModel(periodModel), config);
	}

	public PeriodRangeChooser(@NotNull PeriodModel periodModel, @NotNull PeriodRangeChooserModel model, @NotNull PeriodRangeChooserConfig config) {
		super(new FlowLayout(FlowLayout.LEFT, 3, 0));
		setOpaque(false);
		this.periodModel = periodModel;
		this.model = model;
		this.config = config;
		MonthRenderer renderer = new MonthRenderer();
		fromBox.setRenderer(renderer);
		toBox.setRenderer(renderer);
		periodicityBox.setRenderer(new PeriodicityRenderer());
		add(fromBox);
		add(new JLabel("-"));
		add(toBox);
		add(periodicityBox);
		add(rightButton);
		// Only the from box passes true, so userChanged knows which box to pull along when the
		// months cross.
		fromBox.addActionListener(e -> userChanged(true));
		toBox.addActionListener(e -> userChanged(false));
		periodicityBox.addActionListener(e -> userChanged(false));
		rightButton.addActionListener(e -> rightButtonPressed());
		applyConfig();
		showModel();
	}

	// ------------------------------------------------------------------ models

	@NotNull
	public PeriodRangeChooserModel getPeriodRangeChooserModel() {
		return model;
	}

	public void setPeriodRangeChooserModel(@NotNull PeriodRangeChooserModel model) {
		// Moves the listener from the old model to the new one, and registers it on the new one
		// only if the chooser was active.
		boolean wasActive = active;
		deactivate();
		this.model = model;
		if (wasActive) {
			activate();
		}
		showModel();
	}

	@NotNull
	public PeriodModel getPeriodModel() {
		return periodModel;
	}

	public void setConfig(@NotNull PeriodRangeChooserConfig config) {
		this.config = config;
		applyConfig();
		showModel();
	}

	@NotNull
	public PeriodRangeChooserConfig getConfig() {
		return config;
	}

	/** Told (with old and new state) whenever the state of the model changes while the chooser is active. */
	public void addStateChangeWrapperModelListener(@NotNull PropertyChangeListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateChangeWrapperModelListener(@NotNull PropertyChangeListener listener) {
		stateListeners.remove(listener);
	}

	/** Follows the model while shown. */
	public void activate() {
		if (!active) {
			active = true;
			// The model is activated before the listener is added, and showModel then runs once,
			// so state taken up on activation is shown even without an event.
			model.activate();
			model.getPropertyChangeFacade().addPropertyChangeListener(PeriodRangeChooserModel.STATE_CHANGED, modelListener);
			showModel();
		}
	}

	public void deactivate() {
		if (active) {
			active = false;
			// The reverse of activate: the listener goes first, so events the model fires while
			// deactivating no longer reach the chooser.
			model.getPropertyChangeFacade().removePropertyChangeListener(PeriodRangeChooserModel.STATE_CHANGED, modelListener);
			model.deactivate();
		}
	}

	/** Opens the choice of the first month, e.g. for a key that focuses the chooser. */
	@NotNull
	public ActionListener getPopupMenuActionListener() {
		return e -> {
			fromBox.requestFocusInWindow();
			if (fromBox.isShowing()) {
				fromBox.showPopup();
			}
		};
	}

	/**
	 * At least as large as its boxes in a row, whatever smaller size it was given, and as high as the rows they wrap
	 * into where it is given less width.
	 */
	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		java.awt.Dimension row = getLayout().preferredLayoutSize(this);
		// The height uses the current width, so once the chooser is narrowed, the preferred height
		// grows to hold the wrapped rows.
		return new java.awt.Dimension(Math.max(size.width, row.width), Math.max(size.height, Math.max(row.height, getWrappedHeight(getWidth()))));
	}

	/** A width that wraps the boxes into other rows asks for their height once laid out. */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Compared before super.setBounds changes getWidth(); the queued revalidate runs after
		// this layout pass, when getPreferredSize sees the new width.
		boolean rowsChanged = getWrappedHeight(width) != getWrappedHeight(getWidth());
		super.setBounds(x, y, width, height);
		if (rowsChanged) {
			javax.swing.SwingUtilities.invokeLater(this::revalidate);
		}
	}

	/** The height of the rows its FlowLayout puts the boxes in at the width (one row at none): a box fits if it does without its gap. */
	private int getWrappedHeight(int width) {
		FlowLayout flow = (FlowLayout) getLayout();
		java.awt.Insets insets = getInsets();
		// FlowLayout keeps a horizontal gap on each side of its rows, hence two gaps taken off; a
		// width of zero or less puts everything in one row.
		int maxWidth = width <= 0 ? Integer.MAX_VALUE : width - insets.left - insets.right - 2 * flow.getHgap();
		int height = 0;
		int rowWidth = 0;
		int rowHeight = 0;
		// Hidden components are skipped. Example with no insets and gaps of 3 and 0: at width 200
		// the limit is 194; boxes of 80, 10 and 80 make 176, a periodicity box of 60 would reach
		// 236, so it starts a second row.
		for (Component component : getComponents()) {
			if (component.isVisible()) {
				java.awt.Dimension size = component.getPreferredSize();
				if (rowWidth > 0 && rowWidth + size.width > maxWidth) {
					height += rowHeight + flow.getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? flow.getHgap() : 0) + size.width;
				rowHeight = Math.max(rowHeight, size.height);
			}
		}
		// Adds the last row, the insets and a vertical gap above and below, as FlowLayout does.
		return height + rowHeight + insets.top + insets.bottom + 2 * flow.getVgap();
	}

	@Override
	public void setComponentWidthController(@Nullable ComponentWidthController controller, @NotNull ResizePosition position) {
		com.calnolio.lisa.widgets.util.ResizableComponent.install(this, controller, position);
	}

	/** Writes the months and periodicity shown to the model. */
	public void commit() {
		Month from = (Month) fromBox.getSelectedItem();
		Month to = (Month) toBox.getSelectedItem();
		if (from == null || to == null) {
			return;
		}
		// A to month before the from month is raised to it: from March and to January commit March
		// to March.
		if (to.before(from)) {
			to = from;
		}
		// The config may change the range and the periodicity, so the state written can differ
		// from what the boxes show.
		MonthRange selected = config.validateMonthRange(new MonthRange(from, to));
		Periodicity periodicity = config.validatePeriodicity((Periodicity) periodicityBox.getSelectedItem());
		PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(model.getMaxMonthRange(), selected, periodicity);
		// An equal state is not set again, so the model fires nothing for it.
		if (!Objects.equals(state, model.getPeriodRangeChooserState())) {
			model.setPeriodRangeChooserState(state);
		}
		// When active, the model's event refreshes the boxes; when not, this shows the validated
		// values directly.
		if (!active) {
			showModel();
		}
	}

	// ------------------------------------------------------------------ internals

	private void applyConfig() {
		switch (config.getRightButtonType()) {
			case PeriodRangeChooserConfig.RIGHT_BUTTON_TODAY:
				rightButton.setText("Heute");
				rightButton.setVisible(true);
				break;
			case PeriodRangeChooserConfig.RIGHT_BUTTON_TOTAL:
				rightButton.setText("Gesamt");
				rightButton.setVisible(true);
				break;
			default:
				rightButton.setVisible(false);
				break;
		}
	}

	private void rightButtonPressed() {
		MonthRange max = model.getMaxMonthRange();
		if (max == null) {
			return;
		}
		MonthRange chosen;
		if (config.getRightButtonType() == PeriodRangeChooserConfig.RIGHT_BUTTON_TODAY) {
			YearMonth now = YearMonth.now();
			Month current = Month.create(now.getYear(), now.getMonthValue());
			// The current month if the offered range holds it, else the range's last month alone,
			// for instance when the range ends before the current month.
			chosen = max.contains(current) ? new MonthRange(current, current) : new MonthRange(max.getLastMonth(), max.getLastMonth());
		} else {
			// Every type other than today, so the total button, chooses the whole offered range.
			chosen = max;
		}
		model.setPeriodRangeChooserState(new PeriodRangeChooserModelState(max, config.validateMonthRange(chosen),
				config.validatePeriodicity(model.getPeriodicity())));
		if (!active) {
			showModel();
		}
	}

	/** Offers the months of the model's range and the periodicities of the period model, and shows the choice. */
	private void showModel() {
		// Replacing box models and selections fires their action events; with updating set,
		// userChanged ignores them.
		updating = true;
		try {
			MonthRange max = model.getMaxMonthRange();
			List<Month> firstMonths = new ArrayList<>();
			List<Month> lastMonths = new ArrayList<>();
			if (max != null) {
				// Each offered month is checked by the config on its own; it is offered as a start
				// if its checked range starts there and as an end if that range ends there, so a
				// month checked to itself appears in both boxes.
				for (int i = 0; i < max.getMonthCount(); i++) {
					// where the config allows one periodicity only, the first and last months of its periods
					MonthRange period = config.validateMonthRange(max.getMonthAt(i));
					if (period.getFirstMonth().equals(max.getMonthAt(i))) {
						firstMonths.add(max.getMonthAt(i));
					}
					if (period.getLastMonth().equals(max.getMonthAt(i))) {
						lastMonths.add(max.getMonthAt(i));
					}
				}
			}
			fromBox.setModel(new DefaultComboBoxModel<>(firstMonths.toArray(new Month[0])));
			toBox.setModel(new DefaultComboBoxModel<>(lastMonths.toArray(new Month[0])));
			List<Periodicity> periodicities = new ArrayList<>();
			// A periodicity fixed by the config is the only one offered; otherwise all
			// periodicities activated in any deviant year, each once, in the order first met.
			if (config.getPeriodicity() != null) {
				periodicities.add(config.getPeriodicity());
			} else {
				for (DeviantYear year : periodModel.getDeviantYears()) {
					for (Periodicity periodicity : periodModel.getActivatedPeriodicities(year)) {
						if (!periodicities.contains(periodicity)) {
							periodicities.add(periodicity);
						}
					}
				}
			}
			Periodicity periodicity = model.getPeriodicity();
			// Added if missing, so the box can still show the model's periodicity as selected.
			if (periodicity != null && !periodicities.contains(periodicity)) {
				periodicities.add(periodicity);
			}
			periodicityBox.setModel(new DefaultComboBoxModel<>(periodicities.toArray(new Periodicity[0])));
			// With fewer than two choices the box is hidden, which getWrappedHeight also leaves
			// out.
			periodicityBox.setVisible(periodicities.size() > 1);
			// The selection is shown as the config checks it, so the boxes can differ from the
			// model's stored range until the next commit.
			MonthRange selected = config.validateMonthRange(model.getSelectedMonthRange());
			fromBox.setSelectedItem(selected == null ? null : selected.getFirstMonth());
			toBox.setSelectedItem(selected == null ? null : selected.getLastMonth());
			periodicityBox.setSelectedItem(periodicity);
		} finally {
			updating = false;
		}
		revalidate();
	}

	private void userChanged(boolean fromChanged) {
		// Events from showModel or from the crossing step below, and any change while not usable,
		// are dropped.
		if (updating || !usable) {
			return;
		}
		Month from = (Month) fromBox.getSelectedItem();
		Month to = (Month) toBox.getSelectedItem();
		// When the months cross, the other box follows: from moved to June with to at April sets
		// to June; to moved to April with from at June sets from to April.
		if (from != null && to != null && to.before(from)) {
			updating = true;
			try {
				if (fromChanged) {
					toBox.setSelectedItem(from);
				} else {
					fromBox.setSelectedItem(to);
				}
			} finally {
				updating = false;
			}
		}
		commit();
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		fromBox.setEnabled(usable);
		toBox.setEnabled(usable);
		periodicityBox.setEnabled(usable);
		rightButton.setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/** Shows months by their short name. */
	private static final class MonthRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, @Nullable Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Non-month values, as when nothing is selected, show a single space rather than an
			// empty label.
			return super.getListCellRendererComponent(list, value instanceof Month ? ((Month) value).getShortName() : " ", index, isSelected,
					cellHasFocus);
		}
	}

	/** Shows periodicities by their kind. */
	private static final class PeriodicityRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, @Nullable Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String text = " ";
			if (value instanceof Periodicity) {
				switch (((Periodicity) value).getType()) {
					case Periodicity.DAY:
						text = "Tage";
						break;
					case Periodicity.MONTH:
						text = "Monate";
						break;
					case Periodicity.QUARTER:
						text = "Quartale";
						break;
					case Periodicity.TRIMESTER:
						text = "Tertiale";
						break;
					case Periodicity.SEMESTER:
						text = "Halbjahre";
						break;
					default:
						// Every type not named above, an unknown one included, is shown as years.
						text = "Jahre";
						break;
				}
			}
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	/** The tooltip, shown in the display language; null or NIL for none. */
	public void setToolTipText(@org.jetbrains.annotations.Nullable ln.base_data.Data<?> text) {
		setToolTipText(text == null || text.isNIL() ? null : ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(text));
	}
}
