/*
 * Answers the PeriodModel questions from the server and caches each answer: the deviant years in
 * one array, and the periodicities and mnemonics in maps keyed by deviant year. Each getter takes
 * the same path: it uses the cached value, or else reads it from the server. On a server error it
 * shows the error and answers empty without caching, so a later call tries again. reload empties
 * every cache and fires RELOADED to listeners of the facade.
 */
package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;

import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The deviant years and periodicities of the model, read from the server when first asked for
 * and kept until {@link #reload()}. A failed read is shown and answered with no entries.
 */
public class SarahPeriodModel implements PeriodModel {

	/** The property fired when the model was reloaded. */
	public static final String RELOADED = "reloaded";

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final PropertyChangeFacade facade = new PropertyChangeFacade(support);
	private volatile DeviantYear[] deviantYears;
	private final Map<DeviantYear, Periodicity[]> periodicities = new ConcurrentHashMap<>();
	private final Map<DeviantYear, String> mnemonics = new ConcurrentHashMap<>();

	@Override
	public DeviantYear[] getDeviantYears() {
		// The volatile field is read once, so a concurrent reload can't null it between the check
		// and the clone.
		DeviantYear[] years = deviantYears;
		if (years == null) {
			try {
				years = ServletAccess.get(MiscServlet.class).readDeviantYears();
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(null, e);
				return new DeviantYear[0];
			}
			deviantYears = years;
		}
		// A copy is handed out, so callers can't change the cached array.
		return years.clone();
	}

	@Override
	public Periodicity[] getActivatedPeriodicities(DeviantYear deviantYear) {
		Periodicity[] known = periodicities.get(deviantYear);
		if (known == null) {
			try {
				known = ServletAccess.get(MiscServlet.class).readActivatedPeriodicities(deviantYear);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(null, e);
				return new Periodicity[0];
			}
			// Two concurrent first calls may both read from the server; the later put wins.
			periodicities.put(deviantYear, known);
		}
		return known.clone();
	}

	@Override
	public String getDeviantYearMnemonic(DeviantYear deviantYear) {
		String known = mnemonics.get(deviantYear);
		if (known == null) {
			try {
				known = ServletAccess.get(MiscServlet.class).readDeviantYearMnemonic(deviantYear);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(null, e);
				return "";
			}
			// ConcurrentHashMap refuses null values, so a missing mnemonic is cached as the empty
			// string.
			mnemonics.put(deviantYear, known == null ? "" : known);
		}
		return known == null ? "" : known;
	}

	/** Forgets what was read, e.g. after the accounting years were changed, and tells listeners. */
	public void reload() {
		deviantYears = null;
		periodicities.clear();
		mnemonics.clear();
		// Old false and new true differ, so the event fires on every reload.
		support.firePropertyChange(RELOADED, false, true);
	}

	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return facade;
	}
}
