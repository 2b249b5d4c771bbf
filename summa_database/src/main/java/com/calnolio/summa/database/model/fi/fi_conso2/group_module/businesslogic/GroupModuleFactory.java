/*
 * Builds the persistent tree nodes of the consolidation group module (group folders, groups,
 * dimensions, areas, units, subtotals and dimension elements) and attaches each one to its parent
 * through its child-parent support before returning it. Creating a group also seeds it with a
 * nameless dimension folder and a nameless area folder. Creating an area or a unit is checked
 * against the enclosing consolidation area, and a failed check surfaces as an
 * IllegalUserActionException with a German message. The dimension element overloads all end in one
 * five-argument method, which may first create a legal entity partner.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.api.ConsolidationDimensionElementCreationInfoProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElementFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory for group module instances.
 *
 */
public final class GroupModuleFactory {

	/**
	 * The private constructor throws, so the class can't be instantiated, not even through
	 * reflection; all members are static.
	 */
	private GroupModuleFactory() {
		throw new UnsupportedOperationException("snh: invocation not supported!");
	}

	/**
	 * @param groupFolderName         name
	 * @param parentGroupFolderOrNull parent
	 * @param isSystemChecked         system-controlled
	 *
	 * @return the newly create group folder
	 */
	@NotNull
	public static PersistentGroupFolder createGroupFolder(@NotNull final NameData groupFolderName,
														  @Nullable final PersistentGroupFolder parentGroupFolderOrNull,
														  final boolean isSystemChecked) {
		final PersistentGroupFolder persistentGroupFolder = new PersistentGroupFolder(groupFolderName,
			isSystemChecked);

		// A null parent falls back to the root folder of the current
		// ConsolidationAreaElementManager, so every group folder ends up attached somewhere in the
		// tree.
		persistentGroupFolder.getChildParentSupport().setParent(
			parentGroupFolderOrNull != null ? parentGroupFolderOrNull : getDefaultRootFolder());
		return persistentGroupFolder;
	}

	@NotNull
	public static PersistentConsolidationDimensionFolder createConsolidationDimensionFolder(@NotNull final NameData persistentConsolidationDimensionFolderName,
																			  @NotNull final ConsolidationAreaElement consolidationAreaElement,
																			  final boolean isSystemChecked) {
		final PersistentConsolidationDimensionFolder persistentConsolidationDimensionFolder =
			new PersistentConsolidationDimensionFolder(persistentConsolidationDimensionFolderName, isSystemChecked);

		final DefaultChildParentSupport childParentSupport = persistentConsolidationDimensionFolder.getChildParentSupport();
		// The parent can be any area element; createGroup uses this method to place a dimension
		// folder directly under a new group.
		childParentSupport.setParent(consolidationAreaElement);

		return persistentConsolidationDimensionFolder;
	}

	/**
	 * @param groupName               name
	 * @param parentGroupFolderOrNull parent
	 * @param isSystemChecked         system-controlled?
	 *
	 * @return the newly created group
	 */
	@NotNull
	public static PersistentGroup createGroup(@NotNull final NameData groupName,
											  @Nullable final PersistentGroupFolder parentGroupFolderOrNull,
											  final boolean isSystemChecked) {
		final PersistentGroup persistentGroup = new PersistentGroup(groupName, isSystemChecked);

		persistentGroup.getChildParentSupport().setParent(
			parentGroupFolderOrNull != null ? parentGroupFolderOrNull : getDefaultRootFolder());

		// Every new group gets two child folders, a dimension folder and an area folder. Both have
		// Name.NIL as name, are system-checked and use the bold standard folder row format. They
		// are created after the group exists so that they can be attached to it.
		final PersistentConsolidationDimensionFolder dimensionFolder = createConsolidationDimensionFolder(Name.NIL, persistentGroup, true);
		dimensionFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);

		final PersistentConsolidationAreaFolder areaFolder = createConsolidationAreaFolder(Name.NIL, persistentGroup, true);
		areaFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);

		return persistentGroup;
	}

	/**
	 * @param consolidationDimension name
	 * @param consolidationAreaElement   parent
	 * @param isSystem  system-controlled?
	 *
	 * @return the newly created consolidation dimension
	 */
	@NotNull
	public static PersistentConsolidationDimension createConsolidationDimension(@NotNull final NameData consolidationDimension,
																  final ConsolidationAreaElement consolidationAreaElement,
																  final boolean isSystem) {
		final PersistentConsolidationDimension persistentConsolidationDimension =
			new PersistentConsolidationDimension(consolidationDimension, isSystem);

		final DefaultChildParentSupport childParentSupport = persistentConsolidationDimension.getChildParentSupport();
		childParentSupport.setParent(consolidationAreaElement);

		return persistentConsolidationDimension;
	}

	/**
	 * @param consolidationAreaName name
	 * @param consolidationAreaFolder parent folder
	 * @param isSystemChecked         system-managed?
	 * @param consolidationAreaType Konzern / Beteiligungen
	 * @param legalEntityWithDefaultConsolidationDimensionElement default ce for cons unit
	 * @param transactionCurrency Pflicht
     * @param consolidationDimension Pflicht
	 * @return the newly created consolidation area element
	 */
	@NotNull
	public static PersistentConsolidationArea createConsolidationArea(@NotNull final NameData consolidationAreaName,
																	  @NotNull final PersistentConsolidationAreaFolder consolidationAreaFolder,
																	  final boolean isSystemChecked,
																	  final int consolidationAreaType,
																	  @NotNull final TransactionCurrency transactionCurrency,
                                                                      @NotNull final GeneralLedger consolidationDimension,
																	  @NotNull final PersistentConsolidationDimensionElement legalEntityWithDefaultConsolidationDimensionElement) {
		final PersistentConsolidationArea persistentConsolidationArea =
			new PersistentConsolidationArea(consolidationAreaName, isSystemChecked, consolidationAreaType, transactionCurrency, consolidationDimension);
		
		// The new area is itself a PersistentConsolidationArea, so the check looks at the area's
		// own references at once and doesn't walk up the tree. It runs before the area gets a
		// parent or a default unit.
		checkElementUnusedInArea(persistentConsolidationArea, legalEntityWithDefaultConsolidationDimensionElement);

		persistentConsolidationArea.getChildParentSupport().setParent(consolidationAreaFolder);
		// Wires the default consolidation unit to the given dimension element, named after it. The
		// audit trail is updated only afterwards, once parent and default unit are in place.
		persistentConsolidationArea.initDefaultConsolidationUnit(legalEntityWithDefaultConsolidationDimensionElement.getNameData(), legalEntityWithDefaultConsolidationDimensionElement);

		persistentConsolidationArea.updateRelevantAuditTrail();

		return persistentConsolidationArea;
	}

	@NotNull
	public static PersistentConsolidationUnit createConsolidationUnit(@NotNull final NameData consolidationUnitName,
																	  @NotNull final ConsolidationAreaElement consolidationAreaElement,
                                                                                                                  @NotNull final PersistentConsolidationDimensionElement consolidationDimensionElement) {
	    // The checks run in this order: the license unit limit, then whether the element is
	    // already used in the enclosing area, then whether the element's configuration is
	    // complete. Any failure throws before a unit is constructed, so nothing is attached to the
	    // tree.
	    checkUnitLimit(consolidationAreaElement);
	    checkElementUnusedInArea(consolidationAreaElement, consolidationDimensionElement);

	    if (!consolidationDimensionElement.isConfigurationComplete()) {
	        throw new IllegalUserActionException(UIText.DE(
                "Bitte wählen Sie nur vollständig konfigurierte Konsolidierungsdimensionselemente!"));
        }

	    final PersistentConsolidationUnit persistentConsolidationUnit =
			new PersistentConsolidationUnit(consolidationUnitName, true, consolidationDimensionElement);

		persistentConsolidationUnit.getChildParentSupport().setParent(consolidationAreaElement);

		return persistentConsolidationUnit;
	}

	@NotNull
	public static PersistentConsolidationUnitSubTotal createConsolidationUnitSubTotal(
			@NotNull final NameAndAttributes consolidationUnitName,
			@NotNull final ConsolidationAreaElement consolidationAreaElement,
			@NotNull final Boolean subTotalIsForReporting) {
		// Unlike units, subtotals go through no limit or duplicate check; they are only
		// constructed and attached.
		final PersistentConsolidationUnitSubTotal persistentConsolidationUnitSubTotal =
				new PersistentConsolidationUnitSubTotal(consolidationUnitName, subTotalIsForReporting);
		persistentConsolidationUnitSubTotal.getChildParentSupport().setParent(consolidationAreaElement);
		return persistentConsolidationUnitSubTotal;
	}
 
	/**
	 * Walks up the tree through child-parent support until it reaches a
	 * PersistentConsolidationArea, then checks that area for the dimension element. For example, a
	 * unit group under an area recurses once and checks that area. An element with no area
	 * ancestor throws an IllegalStateException.
	 */
	private static void checkElementUnusedInArea(ConsolidationAreaElement element,
	        PersistentConsolidationDimensionElement consolidationDimensionElement) {
	    if (!(element instanceof PersistentConsolidationArea)) {
	        final ConsolidationAreaElement parent =
                    element.getChildParentSupport().getParent();
	        if (parent == null) {
	            throw new IllegalStateException("snh: no valid consolidation area parent found!");
            }
	        checkElementUnusedInArea(parent, consolidationDimensionElement);
	        return;
        }
        PersistentConsolidationArea area = (PersistentConsolidationArea) element;
	    // When the element is used in the area, the user error names both the dimension element
	    // and the area and carries the key "ConsolidationDimensionElementInUse".
	    if (area.containsReference(consolidationDimensionElement)) {
	        throw new IllegalUserActionException(
	        	UIText.textDE("Das Konsolidierungsdimensionselement '%1' wird im Konsolidierungskreis '%2' bereits verwendet!")
					.param("%1", consolidationDimensionElement.getName())
					.param("%2", element.getName())
					.build(),
                "ConsolidationDimensionElementInUse");
        }
    }

	@NotNull
	public static PersistentConsolidationUnitGroup createConsolidationUnitGroup(@NotNull final NameData groupName,
																				@NotNull final ConsolidationAreaElement consolidationAreaElement,
																				final boolean isSystemChecked) {
		final PersistentConsolidationUnitGroup persistentConsolidationUnitGroup = new PersistentConsolidationUnitGroup(groupName, isSystemChecked);

		// No validation here; the unit group is only constructed and attached to the given
		// element.
		persistentConsolidationUnitGroup.getChildParentSupport().setParent(consolidationAreaElement);

		return persistentConsolidationUnitGroup;
	}

	@NotNull
	public static PersistentConsolidationDimensionElementFolder createConsolidationDimensionElementFolder(@NotNull final NameData groupName,
																				final ConsolidationAreaElement consolidationAreaElement,
																				final boolean isSystemChecked) {
		final PersistentConsolidationDimensionElementFolder persistentConsolidationDimensionElementFolder =
			new PersistentConsolidationDimensionElementFolder(groupName, isSystemChecked);

		persistentConsolidationDimensionElementFolder.getChildParentSupport().setParent(consolidationAreaElement);

		return persistentConsolidationDimensionElementFolder;
	}


	@NotNull
	public static PersistentConsolidationAreaFolder createConsolidationAreaFolder(
			final NameData consolidationAreaFolderName,
		    final ConsolidationAreaElement consolidationAreaElement,
			final boolean isSystemChecked) {
		final PersistentConsolidationAreaFolder persistentConsolidationAreaFolder =
			new PersistentConsolidationAreaFolder(consolidationAreaFolderName, isSystemChecked);

		persistentConsolidationAreaFolder.getChildParentSupport().setParent(consolidationAreaElement);

		return persistentConsolidationAreaFolder;
	}

	@NotNull
	public static PersistentConsolidationDimensionElement createConsolidationDimensionElement(@NotNull final NameData name,
																							  @NotNull final ConsolidationAreaElement consolidationAreaElement,
																							  final boolean createPartner,
																							  final boolean isSystemChecked) {
		// This overload never sets a currency. With createPartner it creates a new legal entity
		// partner of the same name; without it, the element gets no partner.
		if (createPartner) {
			return createConsolidationDimensionElementAndPartner(name, consolidationAreaElement,null,  isSystemChecked);
		}

		return createConsolidationDimensionElement(name, consolidationAreaElement, null,  null, isSystemChecked);
	}

    @NotNull
	public static PersistentConsolidationDimensionElement createConsolidationDimensionElement(@NotNull ConsolidatableElementTreeDataNode data,
                                                                              @NotNull final ConsolidationAreaElement consolidationAreaElement,
                                                                              final boolean createPartner,
                                                                              final boolean isSystemChecked) {
        // Resolves the object behind the selected tree node by its object ID. Only objects that
        // implement ConsolidationDimensionElementCreationInfoProvider are accepted; any other
        // selection raises a user error that points to the workspaces where suitable elements are
        // found.
        final Identifiable selectedTargetObject = IdentifiableManager.current().getIdentifiableThrowRuntimeException(data.getObjectID());
        if (!(selectedTargetObject instanceof ConsolidationDimensionElementCreationInfoProvider)) {
            throw new IllegalUserActionException(
            	UITextBlock.textDE("Das gewählte Element '%1' ist als Basis für ein Konsolidierungsdimensionselement nicht geeignet.\n" +
				"Bitte wählen Sie ein Element aus den Arbeitsbereichen 'Buchungskreise' oder 'Organisationselemente'")
					.param("%1", data.getNameData()).build()
			);
        }
        final ConsolidationDimensionElementCreationInfoProvider provider = (ConsolidationDimensionElementCreationInfoProvider) selectedTargetObject;
        final PersistentConsolidationDimensionElement consolidationDimensionElement;
        if (createPartner) {
        	// The name is the provider's global name. The currency is set only when the provider
        	// reports one that is unambiguous, otherwise null. Without createPartner, the
        	// provider's unambiguous partner is reused if present, or else null.
        	consolidationDimensionElement = createConsolidationDimensionElementAndPartner(provider.getNameData().getGlobalName(), consolidationAreaElement, provider.getUnambiguousTransactionCurrency().orElse(null), isSystemChecked);
        } else {
          	consolidationDimensionElement = createConsolidationDimensionElement(provider.getNameData().getGlobalName(), consolidationAreaElement, provider.getUnambiguousTransactionCurrency().orElse(null), provider.getUnambiguousPartner().orElse(null),  isSystemChecked);
		}
		// Attribute values are copied only when the provider is Attributable, and only after the
		// element has been created and attached, so the target already sits in the tree when the
		// copy happens.
		if (provider instanceof Attributable) {
            final Attributable copySource = (Attributable) provider;
            ModelRoot.current().getAttributeValueModel().copyAttributeValueMap(copySource, consolidationDimensionElement);
        }
        return consolidationDimensionElement;
    }

	@NotNull
	public static PersistentConsolidationDimensionElement createConsolidationDimensionElementAndPartner(@NotNull final NameData name,
																										@NotNull final ConsolidationAreaElement consolidationAreaElement,
																										@Nullable final TransactionCurrency currency,
																										final boolean isSystemChecked) {
 	   // The partner item is created from the same name through the legal entity partner facade
 	   // before the dimension element exists, and is then passed to the shared five-argument
 	   // method.
 	   return createConsolidationDimensionElement(name, consolidationAreaElement, currency, SummaRoot.current().getLegalEntityPartnerFacade().createLegalEntityPartnerItem(name, true, null), isSystemChecked);
	}


	public static  PersistentConsolidationDimensionElement createConsolidationDimensionElement(@NotNull final NameData name,
																							  @NotNull final ConsolidationAreaElement consolidationAreaElement,
																							  @Nullable final TransactionCurrency currency,
																							  @Nullable final LegalEntityPartnerItem partnerItem,
																							  final boolean isSystemChecked) {
	    final PersistentConsolidationDimensionElement persistentConsolidationDimensionElement =
				new PersistentConsolidationDimensionElement(name, isSystemChecked);

		// The parent is set before currency and partner; the method accepts null for both and sets
		// whatever it is given.
		persistentConsolidationDimensionElement.getChildParentSupport().setParent(consolidationAreaElement);

		persistentConsolidationDimensionElement.setTransactionCurrency(currency);
		persistentConsolidationDimensionElement.setLegalEntityPartnerItem(partnerItem);

		return persistentConsolidationDimensionElement;
	}

	/**
	 * @return the root group folder for currently selected group
	 */
	private static PersistentGroupFolder getDefaultRootFolder() {
		// Used as the fallback parent by createGroupFolder and createGroup when the caller passes
		// no folder.
		return ConsolidationAreaElementManager.getCurrent()
			.getRoot();
	}

	private static void checkUnitLimit(
	        final ConsolidationAreaElement consolidationAreaElement) {
        final ConsolidationArea associatedConsolidationArea = findConsolidationArea(consolidationAreaElement);
        // Counts every financial unit of the enclosing area and compares it with the license
        // maximum per area. With a maximum of 10, an area holding 9 units still allows one more
        // (ending at 10), while an area holding 10 throws.
        final int associatedUnitCount = IteratorUtil.getIterationCount(associatedConsolidationArea
                .getAllFinancialUnits());
        if (associatedUnitCount >= LicenseController.getInstance().getLicense().getMaxConsolidationUnits()) {
            throw new IllegalUserActionException(UIText.textDE("Die Anzahl von Konsolidierungseinheiten im Konsolidierungskreis '%1' übersteigt die maximale Anzahl von lizenzierten Konsolidierungseinheiten je Konsolidierungskreis. Eine weitere Konsolidierungseinheit kann daher nicht angelegt werden!")
					.param("%1", Text.safeValueOf(associatedConsolidationArea.getNameAsString()))
					.build());
        }
    }

    private static ConsolidationArea findConsolidationArea(ConsolidationAreaElement consolidationAreaElement) {
        ConsolidationAreaElement findParent = consolidationAreaElement;

        // Starts at the given element itself, so an area passed in is returned directly. It climbs
        // through getTreeParent rather than child-parent support and stops at the first
        // ConsolidationArea; running out of parents ends in an IllegalStateException.
        while (findParent != null && !(findParent instanceof ConsolidationArea)) {
            findParent = (ConsolidationAreaElement) findParent.getTreeParent();
        }

        if (findParent == null) {
            throw new IllegalStateException("snh: no valid consolidation area parent found!");
        }
        return (ConsolidationArea) findParent;
    }
}
