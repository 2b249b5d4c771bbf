/*
 * Serves the valuation level panel on the server. Oids resolve through find, which answers null
 * for unknown ones, or through lookup, which also checks the class and throws a
 * ServerAccessException. Writing methods hand the resolved levels to AccountUtil or to the
 * ValuationLevelDelta and ValuationLevelGroup factories. Reading methods answer null rather than
 * failing when an oid doesn't fit. The name check in both create methods runs before anything is
 * created.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side of the valuation level panel: creating deltas and groups, merging deltas and reading single levels.
 * Creating a level whose name another level of the same kind already has fails with the error code
 * {@value #NAME_ALREADY_IN_USE} unless the caller forces it.
 */
public class ValuationLevelPanelServletImpl extends AbstractIMDBServlet implements ValuationLevelPanelServlet {

	/**
	 * Same value as in TransactionTypeServletImpl; it is the second argument of the
	 * ServerAccessException that checkNameUnused throws.
	 */
	static final String NAME_ALREADY_IN_USE = "NameAlreadyInUse";

	@Override
	public void executeWritingMergeValuationLevelDeltas(@NotNull MergeParameter param) throws ServerAccessException {
		// The target is left out of the sources even when it is listed. For example, target 5 with
		// elements 5, 7 and 9 gives sources 7 and 9. Duplicates are not removed, and every lookup
		// runs before the merge, so a bad oid stops the call before anything merges.
		ValuationLevelDelta target = lookup(param.getTargetOID(), ValuationLevelDelta.class);
		List<ValuationLevelDelta> sources = new ArrayList<>();
		for (long oid : param.getElementsToMergeOIDs()) {
			if (oid != param.getTargetOID()) {
				sources.add(lookup(oid, ValuationLevelDelta.class));
			}
		}
		AccountUtil.mergeValuationLevelDeltas(target, sources.toArray(new ValuationLevelDelta[0]), param.isKillOthers());
	}

	@Override
	public boolean readIsDefaultValuationLevelLockedForManualBookings() {
		return SummaRoot.current().getValuationLevelModel().isDefaultLocked();
	}

	/**
	 * The first delta assigned to the group that is of the same delta type as the given level; null if the group
	 * holds none (or the first OID is no group).
	 */
	@Override
	@Nullable
	public TreeDataNode readFirstValuationLevelForGroup(long vlgOID, long purposeTypeOID) throws ServerAccessException {
		// An oid that is no group gives null without an error.
		Identifiable group = find(vlgOID);
		if (!(group instanceof ValuationLevelGroup)) {
			return null;
		}
		Identifiable purpose = find(purposeTypeOID);
		// If the second oid names no delta, the type stays null and the first assigned delta of
		// any type is returned.
		ValuationLevelDeltaType type = purpose instanceof ValuationLevelDelta
				? ((ValuationLevelDelta) purpose).getValuationLevelDeltaType() : null;
		for (ValuationLevelDelta delta : ((ValuationLevelGroup) group).getAssignedValuationLevels()) {
			if (type == null || delta.getValuationLevelDeltaType() == type) {
				return delta.createIdentifiableView();
			}
		}
		return null;
	}

	/**
	 * The tree node of the valuation level with the OID; null if there is none.
	 */
	@Override
	@Nullable
	public TreeDataNode readValuationLevel(long taxTypeOID) {
		Identifiable level = find(taxTypeOID);
		// Unknown oids and non-level elements give null instead of an exception.
		return level instanceof ValuationLevel ? ((ValuationLevel) level).createIdentifiableView() : null;
	}

	@Override
	public void createValuationLevelDelta(NameData nameData, boolean aShowNameAlways, ValuationLevelDeltaType taxationType,
			@NotNull Map<String, Object> bindings, long ownerID) throws ServerAccessException {
		// The name check runs only when the flag is false; true skips it. The check covers every
		// delta of the model.
		if (!aShowNameAlways) {
			checkNameUnused(nameData, SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels());
		}
		try {
			// lookup reports a bad owner itself. The catch only wraps an
			// IdentifiableNotFoundException coming from create.
			ValuationLevelDelta.create(nameData, false, taxationType, lookup(ownerID, Folder.class), bindings);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void createValuationLevelGroup(NameData nameData, boolean showAlways, @NotNull Map<String, Object> attributeValues,
			long effectingOID) throws ServerAccessException {
		if (!showAlways) {
			// Only existing groups are compared.
			checkNameUnused(nameData, SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups());
		}
		// The group exists before its attribute values are written, so a failure in
		// updateAttributeValues leaves it created.
		ValuationLevelGroup group = ValuationLevelGroup.create(nameData, false, lookup(effectingOID, Folder.class));
		SummaRoot.current().getAttributeValueModel().updateAttributeValues(group, attributeValues);
	}

	private static void checkNameUnused(@NotNull NameData nameData, @NotNull Collection<? extends ValuationLevel> levels)
			throws ServerAccessException {
		for (ValuationLevel level : levels) {
			// The whole NameData is compared with equals, and the first equal level throws.
			if (nameData.equals(level.getNameData())) {
				throw new ServerAccessException(UIText.textDE("Der Name '%1' wird bereits verwendet. Soll die Ebene trotzdem angelegt werden?")
						.param("%1", (Data) nameData).build(), NAME_ALREADY_IN_USE);
			}
		}
	}

	@Nullable
	private static Identifiable find(long oid) {
		// An unknown oid gives null instead of an exception.
		return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).orElse(null);
	}

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws ServerAccessException {
		Identifiable identifiable = find(oid);
		// isInstance is false for null, so a missing oid and a level of another class get the same
		// message showing the oid.
		if (!type.isInstance(identifiable)) {
			throw new ServerAccessException(UIText.textDE("Das Element %1 wurde nicht gefunden.")
					.param("%1", (Data) ln.base_data.text.Text.valueOf(String.valueOf(oid))).build());
		}
		return type.cast(identifiable);
	}
}
