package com.calnolio.sarah.database.model.delayedexecution;

import java.util.HashMap;
import java.util.Map;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * The model's settings for long-running actions: whether they may be planned for delayed execution (and then run
 * only while no user is logged in), and whether actions run at once are cancelled after a maximum time. It is an
 * identifiable under a fixed object ID, by which the client's configuration dialog names it. The panel data also
 * tells whether the server has an active job that runs planned actions (jobActivated, not settable).
 */
public class DelayedExecutionConfiguration extends DefaultIdentifiable
		implements PanelDataProvider, PanelDataCapable, DefaultObjectGraphMember {

	public static final long OBJECT_ID = 3807L;

	public static final String DELAYED_EXECUTION_ENABLED = "delayedExecutionEnabled";
	public static final String NO_USERS_LOGGED_IN_OPTION_ENABLED = "noUsersLoggedInOptionEnabled";
	public static final String AUTOMATIC_CANCEL_OPTION_ENABLED = "dialogAutomaticCancelOptionEnabled";
	/** The maximum time in seconds of an action run at once, where it is cancelled automatically. */
	public static final String MAX_TRANSACTION_TIME = "dialogMaxTransactionTime";
	public static final String JOB_ACTIVATED = "jobActivated";

	/** The settable keys, in the order of their fields. */
	private static final String[] KEYS = { DELAYED_EXECUTION_ENABLED, NO_USERS_LOGGED_IN_OPTION_ENABLED,
			AUTOMATIC_CANCEL_OPTION_ENABLED, MAX_TRANSACTION_TIME };
	private static final int TIME_INDEX = 3;
	private static final int MAX_TIME = 100_000;
	private static final int DEFAULT_TIME = 60;

	/** The field values; made on first use, as the IMDB may set them while the superclass is built. */
	private Object[] values;

	public DelayedExecutionConfiguration() {
		super(OBJECT_ID, Name.valueOf("DelayedExecutionConfiguration"));
		Transaction txn = Transaction.current();
		for (int i = 0; i < KEYS.length; i++) {
			_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount() + i,
					i == TIME_INDEX ? Integer.valueOf(DEFAULT_TIME) : Boolean.FALSE, txn);
		}
	}

	public DelayedExecutionConfiguration(LogConstructorElement element) {
		super(element);
	}

	public DelayedExecutionConfiguration(InstanceConstructorElement element) {
		super(element);
	}

	/** The settings by key (without jobActivated). */
	@NotNull
	public Map<String, Object> getSettings() {
		Map<String, Object> settings = new HashMap<>();
		Transaction txn = Transaction.current();
		for (int i = 0; i < KEYS.length; i++) {
			settings.put(KEYS[i], _ln_getChangeManager(txn).getFieldValue(this, super._ln_getFieldCount() + i, txn));
		}
		return settings;
	}

	/** Whether the server has an active job that runs planned actions: one whose next run is planned for the model. */
	public boolean isJobActivated() {
		return !com.calnolio.sarah.server.jobsystem.JobSystemControl.getInstance()
				.getNextExecutionTimeForDelayedExecutionJob(Transaction.current().getIMDB().getModuleKey().getModelKey()).isNIL();
	}

	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = getSettings();
		data.put("oid", getObjectID());
		data.put(JOB_ACTIVATED, isJobActivated());
		return data;
	}

	/** Takes the settings the map holds (others keep their value); a value of the wrong kind is refused. */
	@Override
	public void setPanelData(Map<String, Object> panelData) {
		if (!allowsWriteAccess()) {
			throw new IllegalUserActionException(UIText.DE("Keine Berechtigung, die Einstellungen für länger dauernde Aktionen zu ändern."));
		}
		applySettings(panelData);
	}

	/** Sets the settings the map holds without a permission check (restoring a backup). */
	public void applySettings(@NotNull Map<String, ?> settings) {
		Object[] checked = new Object[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			checked[i] = checked(i, settings.get(KEYS[i]));
		}
		boolean changed = false;
		Transaction txn = Transaction.current();
		for (int i = 0; i < KEYS.length; i++) {
			if (checked[i] != null && !checked[i].equals(_ln_getChangeManager(txn).getFieldValue(this, super._ln_getFieldCount() + i, txn))) {
				_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount() + i, checked[i], txn);
				changed = true;
			}
		}
		if (changed) {
			scheduleModelEditEvent();
		}
	}

	private static Object checked(int index, Object value) {
		if (value == null) {
			return null;
		}
		if (index != TIME_INDEX) {
			if (!(value instanceof Boolean)) {
				throw new IllegalUserActionException(UIText.DE("Ungültiger Wert für " + KEYS[index] + ": " + value));
			}
			return value;
		}
		if (!(value instanceof Number) || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue())
				|| ((Number) value).doubleValue() < 1 || ((Number) value).doubleValue() > MAX_TIME) {
			throw new IllegalUserActionException(UIText.DE("Die maximale Dauer muss eine ganze Zahl von 1 bis " + MAX_TIME + " Sekunden sein."));
		}
		return ((Number) value).intValue();
	}

	/** Only users who may edit the users and user groups change these settings. */
	@Override
	public boolean allowsWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace();
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + KEYS.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		return index < super._ln_getFieldCount() ? super._ln_getFieldValue(index) : values()[index - super._ln_getFieldCount()];
	}

	private Object[] values() {
		if (values == null) {
			values = new Object[KEYS.length];
		}
		return values;
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else {
			values()[index - super._ln_getFieldCount()] = value;
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		return index < super._ln_getFieldCount() ? super._ln_getFieldName(index) : KEYS[index - super._ln_getFieldCount()];
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		return index < super._ln_getFieldCount() && super._ln_isSwappedField(index);
	}
}
