/*
 * Serves consolidation valuation level deltas as a dynamic RQL resource collection. Create rejects
 * an empty name, validates the parent and builds a new consolidation delta under a delta folder.
 * Read filters all deltas of the current model and writes each match through one shared consumer.
 * getChild resolves a single entry by path segment through the base manager. A license check
 * requires two modules, and two further constructors restore the manager from log or instance
 * elements.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._ConsolidationValuationLevelDeltaRQLManager;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Resource manager for consolidation valuation level deltas.
 *
 */
public class ConsolidationValuationLevelDeltaRQLManager extends AbstractDynamicRQLResourceManager<ValuationLevelDelta> implements LicenseModuleCheckerCapable, ValuationLevelStructureResource, DefaultObjectGraphMember {
	/**
	 * Holds the same text that getIdentificationName returns as its own literal, so changing one
	 * does not change the other.
	 */
	public static String ID = "ConsolidationValuationLevelDeltaRQLManager";
	private static int sequence = 0;

	public ConsolidationValuationLevelDeltaRQLManager() {
		// Hands the fixed path segment of this collection to the base manager.
		super("EQ");
	}

	@Create
	public ConsolidationValuationLevelRQLCapable create(_ConsolidationValuationLevelDeltaRQLManager.Create create)
			throws ResourceException {
		NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
		// A null or NIL name is rejected before any validation or object creation.
		if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
			throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Namen der Bewertungsebene an!"));
		}

		RQLHierarchyElement rqlParent = create.getParent();
		Name name = nameAndAttributes.getGlobalElementName();
		// The parent is checked twice, first against the global element name, then for delta
		// suitability; the cast assumes an RQLValuationLevelNode and would otherwise throw
		// ClassCastException.
		ValuationLevelRestUtil.validateValuationLevelNodeParent(name, rqlParent);
		ValuationLevelRestUtil.validateValuationLevelNodeParentForDelta((RQLValuationLevelNode) rqlParent);

		// This cast relies on the validation above having accepted the parent as a delta folder.
		ValuationLevelDeltaFolder parent = (ValuationLevelDeltaFolder) rqlParent;
		// Only the global element name is used here; the full name and attributes follow after
		// creation.
		ValuationLevelDelta newDelta = ValuationLevelDelta.create(name, true,
				ValuationLevelDeltaType.CONSOLIDATION_DELTA, parent);

		// Applies the remaining name attributes beyond the global element name used to create the
		// delta.
		RQLUtil.updateNameAndAttributes(newDelta, nameAndAttributes);

		// The delta is returned without a cast, so ValuationLevelDelta must itself be a
		// ConsolidationValuationLevelRQLCapable for this to compile.
		return newDelta;
	}

	@Read
	public void read(_ConsolidationValuationLevelDeltaRQLManager.Read read) {
		// One consumer is reused for every delta, so rows are written in stream order into the
		// same read message.
		Consumer<ValuationLevelDelta> readWriter = createReadWriter(read);

		// Only consolidation deltas the caller may see in the structure are written. Others are
		// skipped silently, and an empty model writes nothing.
		SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels().stream()
				.filter(ValuationLevelStructureResource::hasStructureReadAccess)
				.filter(d -> d.getValuationLevelDeltaType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA)
				.forEach(readWriter);
	}

	@Child
	public ConsolidationValuationLevelRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
		// The cast assumes the base manager resolves the segment to a consolidation capable
		// object.
		return (ConsolidationValuationLevelRQLCapable) readResource(pathSegment, this);
	}

	public void checkLicenseModule() {
		// Both LN_BASIS and FI_CONSOLIDATION_2 must be licensed; if either is missing, the message
		// names both technical names.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
			throw new IllegalUserActionException(UIText
					.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Bewertungsebenen für "
							+ "Konsolidierungsbuchungen verwenden zu können!")
					.param("%1", LicenseModule.LN_BASIS.getTechnicalName())
					.param("%2", LicenseModule.FI_CONSOLIDATION_2.getTechnicalName()).build());
		}
	}

	/**
	 * Creates a {@link java.util.function.Consumer} which assigns the
	 * given {@link ConsolidationValuationLevelRQLCapable} surrogate and writes
	 * out the object.
	 *
	 * @param reader Use its write method to get the object written out.
	 * @return New {@link java.util.function.Consumer} with given functionality
	 */
	private Consumer<ValuationLevelDelta> createReadWriter(_ConsolidationValuationLevelDeltaRQLManager.Read reader) {
		// The surrogate is set before write, so each write emits the current delta rather than the
		// previous one.
		return e -> {
			reader.setConsolidationValuationLevelRQLCapable(e);
			reader.write();
		};
	}

	public String getIdentificationName() {
		return "ConsolidationValuationLevelDeltaRQLManager";
	}

	/**
	 * Both restore constructors delegate entirely to the base class with the given element.
	 */
	public ConsolidationValuationLevelDeltaRQLManager(LogConstructorElement elem) {
		super(elem);
	}

	public ConsolidationValuationLevelDeltaRQLManager(InstanceConstructorElement elem) {
		super(elem);
	}

}
