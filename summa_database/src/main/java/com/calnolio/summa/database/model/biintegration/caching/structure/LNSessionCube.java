/*
 * Keeps the measures and sets added to a cube separately for each session. Every operation looks
 * up the current session's ID and works on that session's lists, so one session never sees
 * another's additions. Calls made without a session share one fallback key. Each measure gets the
 * cube's data type, and each measure or set gets an ID equal to its name text.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.DataType;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.Measure;
import ln.modeling.cube.Set;
import ln.modeling.cube.VersatileCube;

public class LNSessionCube implements VersatileCube {

	private final DataType dataType;

	/**
	 * Keyed by session ID; a session's entry is created on its first add or listing and dropped by
	 * clearSession.
	 */
	private final Map<String, List<LNOLAPMeasure>> measuresBySession = new ConcurrentHashMap<>();
	private final Map<String, List<LNOLAPSet>> setsBySession = new ConcurrentHashMap<>();

	LNSessionCube(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public Set addSet(Name name, Text formula) {
		List<LNOLAPSet> sessionSets = setsBySession.computeIfAbsent(currentSessionKey(), s -> new ArrayList<>());
		// Names are not checked for duplicates, so adding the same name twice gives two sets.
		LNOLAPSet set = new LNOLAPSet(name, Text.valueOf(name.stringValue()), formula);
		sessionSets.add(set);
		return set;
	}

	@Override
	public boolean removeSet(Name setName) {
		String sessionKey = currentSessionKey();
		List<LNOLAPSet> sessionSets = setsBySession.get(sessionKey);
		// A missing list means this session never added or listed sets, so there is nothing to
		// remove.
		if (sessionSets == null) {
			return false;
		}
		// Matches by name or by ID text, so every set with that name is removed; the result is
		// true if at least one was removed.
		return sessionSets.removeIf(set ->
			set.propName().get().equals(setName) || set.propID().get().equals(Text.valueOf(setName.stringValue())));
	}


	@Override
	public RList<LNOLAPSet> getSets() {
		// Even a plain listing creates an empty entry for the current session.
		return (RList) IList.ofAll(JdkCollectionBridge.asYdkObjectIterable(
			setsBySession.computeIfAbsent(currentSessionKey(), s -> new ArrayList<>())));
	}

	@Override
	public RList<LNOLAPMeasure> getMeasures() {
		return (RList) IList.ofAll(JdkCollectionBridge.asYdkObjectIterable(
			measuresBySession.computeIfAbsent(currentSessionKey(), s -> new ArrayList<>())));
	}

	@Override
	public Measure addMeasure(Name name, Text formula) {
		List<LNOLAPMeasure> sessionMeasures = measuresBySession.computeIfAbsent(currentSessionKey(), s -> new ArrayList<>());
		// The measure takes the cube's data type, and its ID is the name text, so removeMeasure
		// can match by either.
		LNOLAPMeasure measure = new LNOLAPMeasure(name, Text.valueOf(name.stringValue()), dataType, formula);
		sessionMeasures.add(measure);
		return measure;
	}

	@Override
	public boolean removeMeasure(Name measureName) {
		String sessionKey = currentSessionKey();
		List<LNOLAPMeasure> sessionMeasures = measuresBySession.get(sessionKey);
		if (sessionMeasures == null) {
			return false;
		}
		return sessionMeasures.removeIf(measure ->
			measure.propName().get().equals(measureName) || measure.propID().get().equals(Text.valueOf(measureName.stringValue())));
	}

	@Override
	public void clearSession() {
		// Drops only the calling session's measures and sets.
		String sessionKey = currentSessionKey();
		measuresBySession.remove(sessionKey);
		setsBySession.remove(sessionKey);
	}

	private String currentSessionKey() {
		Session session = SessionManager.currentSessionOrNull();
		// Without a session, all such callers share the global_key lists.
		return session == null ? "global_key" : session.getSessionID();
	}
}
