/*
 * Loads and guards a default business event for the detail section. loadData derives the
 * "cancelBooking", "isDesignModePermitted" and "masterLinkContainer" keys from the container, and
 * the permission overrides decide edit and read rights from the container's valuation level,
 * ledger sections and profit centers. Entering edit mode on a booking created from an Excel file
 * asks the user first; agreeing stores a pending MANUAL type that the next loadData writes into
 * the container before firing "container". The same walk over block containers, sub-blocks and
 * rows serves the profit-center check, the booked consolidatables and the clearing of historical
 * rates.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.shared.masterslave.MasterLinkContainer;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.SubBlock;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;

/**
 * Section model for default business events
 */
public final class DefaultBEDPSectionModel extends BusinessEventDPSectionModel {
	/**
	 * Flag if blocks were devided
	 */
	static final String BLOCKS_DIVIDED = "BlocksDevided";

	/**
	 * Type the container switches to on the next load, after the user agreed to edit a booking created from Excel.
	 */
	private DefaultBEType pendingEditType = null;

	/**
	 * Refuses edit mode with an error dialog when some row's profit center lacks write access. For
	 * Excel planning bookings the yes/no dialog alone decides and the superclass check is skipped;
	 * other types go on to the superclass.
	 */
	@Override
	public boolean isOKEnterEditMode() {
		final DefaultBEContainer container = (DefaultBEContainer)this.get("container");

		if (!this.hasProfitCenterAccess(container)) {
			LNOptionPane.showErrorMessage(this.context.getXWindow(),
					UIText.DE("Buchung bearbeiten"),
					UIText.DE("Die Buchung kann nicht bearbeitet werden, da Sie nicht für alle verwendeten Kostenstellen Schreibrechte besitzen."));
			return false;
		}

		if (container.getDefaultBEType() == DefaultBEType.EXCEL_PLANNNING) {
			final Boolean answer = LNOptionPane.showYesNoDialog(
					this.context.getUiContainer(),
					UIText.DE("Buchung bearbeiten"),
					UITextBlock.textDE("Die Buchung wurde aus der Excel-Datei '%1' erzeugt.\nMöchten Sie die Buchung bearbeiten, ohne die Excel-Datei zu ändern?")
							   .param("%1", Name.safeValueOf(container.getAdditionalName())).build());
			if (answer) {
				// Only stored here: loadData applies the type and resets the field to null, so the
				// switch takes effect once, on the next load.
				this.pendingEditType = DefaultBEType.MANUAL;
				return true;
			} else {
				return false;
			}
		}

		return super.isOKEnterEditMode();
	}

	@Override
	public void loadData() throws LoadDataException {
		super.loadData();
		IdentifiableView holder = getCurrentExplorerNode();

		// Negative object IDs mark a booking that is not yet saved, and such a booking is never
		// shown as cancelled; otherwise the flag is true exactly when the container carries a
		// cancel option.
		boolean created = holder.getObjectID() < 0;

		DefaultBEContainer container = (DefaultBEContainer) get("container");
		boolean cancelFlag = !created && container.getCancelBookingOption() != null;
		set("cancelBooking", cancelFlag);

		set("isDesignModePermitted", this.hasCreateModifyDeletePermission());
		// Fires "container" explicitly because the type changed on a container that is already
		// set, and the section refreshes its title and icon on that event.
		if (pendingEditType != null) {
			container.setDefaultBEType(pendingEditType);
			pendingEditType = null;
			firePropertyChange("container");
		}

		// Without a navigation point the master link row gets null; otherwise it gets a link to
		// that point, labelled with the container's owner label.
		ObjectIDNavigationPoint masterNavPoint = container.getNavigationPoint();
		if (masterNavPoint == null) {
			set("masterLinkContainer", null);
		} else {
			set("masterLinkContainer", new MasterLinkContainer(masterNavPoint, (Data<?>) container.getOwnerLabel()));
		}
	}

	/**
	 * Both branches need write access on the container's valuation level. Excel planning bookings
	 * then also need the superclass grant, and all other types need the MODIFY_B_ES booking
	 * permission.
	 */
	@Override
	protected boolean isEditPermissionGranted() {
		DefaultBEContainer container = (DefaultBEContainer) this.get("container");
        if (container.getDefaultBEType() == DefaultBEType.EXCEL_PLANNNING) {
            return SummaPermissions.isValuationLevelAccessPermissionGranted(container.getValuationLevelDelta(),
                                                                            true) && super.isEditPermissionGranted();
        }
		return (SummaPermissions.isValuationLevelAccessPermissionGranted(container.getValuationLevelDelta(), true) 
			&& SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.MODIFY_B_ES));
	}
	
	@Override
	protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
		// Extends the superclass list with a paragraph for missing read access on the valuation
		// level, if that access is missing.
		List<ParagraphBlock> missingParas = super.getMissingReadPermissionParagraphBlocks();

		DefaultBEContainer container = (DefaultBEContainer) this.get("container");
		this.addReadPermissionParagraph(missingParas, container);

		return missingParas;
	}

    /**
     * Each row contributes its profit center, or a fallback when it has none: the area's default
     * profit center if it resolves, else the area itself. A consolidation area is also added on
     * its own. Example: rows with profit centers A, A and none, with default D, give {A, D},
     * because the set drops the duplicate A.
     */
    @Override
    protected Set<IdentifiableView> getBookedConsolidatables() {
        Set<IdentifiableView> consolidatables = new HashSet<>();

        DefaultBEContainer container = (DefaultBEContainer) this.get("container");
        FinancialAreaTreeDataNode area = container.getFinancialAreaIdentifiable();
        ConsolidatableElementTreeDataNode defaultConsolidatable = ((ProfitCenterTreeDataNode) ConsolidatableElementClientUtil
            .getConsolidatableElement(area.getDefaultProfitCenterOID()));
        if (defaultConsolidatable == null) {
            defaultConsolidatable = area;
        }
        if (area instanceof ConsolidationAreaTreeDataNode) {
            consolidatables.add(area);
        }

        for (BlockContainer block : container.getBlockContainers()) {
            for (SubBlock sub : block.getSubBlockMap().values()) {
                Iterator<Row> rowIter = sub.getRowIterator();
                while (rowIter.hasNext()) {
                    Row row = rowIter.next();
                    IdentifiableView shownConsolidatable = row.getProfitCenter();
                    if (shownConsolidatable == null) {
                        shownConsolidatable = defaultConsolidatable;
                    }
                    consolidatables.add(shownConsolidatable);
                }
            }
        }

        return consolidatables;
    }

	/**
	 * Denies as soon as one sub-block OID of any block fails the section check against the
	 * financial area's general ledger; a container with no blocks passes.
	 */
	@Override
	protected boolean hasPermissionForAllSections() {
		DefaultBEContainer container = (DefaultBEContainer) this.get("container");
		for (BlockContainer blockContainer : container.getBlockContainers()) {
			for (Long subBlockOID : blockContainer.getSubBlockMap().keySet()) {
				if (!this.hasLedgerSectionAccess(subBlockOID, container.getFinancialAreaIdentifiable().getGeneralLedgerOID())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Clears the historical rates on every booking value container of every row under "blocks",
	 * then fires "blocks" once, after all of them are cleared.
	 */
	public void clearHistoricalRateEntries() {
		List<BlockContainer> blocks = (List<BlockContainer>) get("blocks");
		blocks.stream()
				.flatMap(b -> b.getSubBlockMap().values().stream())
				.flatMap(sb -> sb.getRows().stream())
				.flatMap(r -> r.getBookingValueContainers().values().stream())
				.forEach(BookingValueContainer::clearHistoricalRates);
		firePropertyChange("blocks");
	}
	
	/**
	 * For the sub-block OIDs 1717, -1717, 1818 and -1818, access is checked on the ledgers
	 * surrounding the general ledger instead of on the sub-block: every one of them must be
	 * permitted, and an empty list denies. Every other sub-block needs section access on its own
	 * OID.
	 */
	private boolean hasLedgerSectionAccess(final long subBlockOID, final long generalLedgerOID) {
		final boolean equityAccount = 1717L == subBlockOID
			|| -1717L == subBlockOID;
		final boolean taxAccount = 1818L == subBlockOID
			|| -1818L == subBlockOID;

		if (!(equityAccount || taxAccount)) {
		    return SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions
			    .createSectionAccessPermission(subBlockOID));
		} else {
		    final long[] groupLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(generalLedgerOID, this.getContext());
		    if (groupLedgerOIDs.length == 0) {
		        return false;
		    }

		    for (long ledgerOID : groupLedgerOIDs) {
		        if (!SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions
		                .createSectionAccessPermission(ledgerOID))) {
		            return false;
		        }
		    }
		    return true;
		}
    }
	
	private boolean hasCreateModifyDeletePermission() {
	    return SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions
	        .CREATE_MODIFY_DELETE_B_ES);
	}
	
	/**
	 * Areas without profit centers pass at once. Rows without a profit center need write access to
	 * the default one, and are denied if it cannot be resolved; rows with one need write access to
	 * it. checkedCatfs makes each profit center, null included, be checked only once, and the
	 * first denial returns false.
	 */
	private boolean hasProfitCenterAccess(final DefaultBEContainer container) {
	    FinancialAreaTreeDataNode faNode = container.getFinancialAreaIdentifiable();
	    if (!faNode.hasProfitCenters()) {
	    	return true;
		}

	    Set<ProfitCenterTreeDataNode> checkedCatfs = new HashSet<>();
	    ProfitCenterTreeDataNode defaultProfitCenter = (ProfitCenterTreeDataNode) ConsolidatableElementClientUtil
			.getConsolidatableElement(faNode.getDefaultProfitCenterOID());
	    boolean defaultProfitCenterAccess = defaultProfitCenter != null && SecurityManager.current()
			.hasPermission(ConsolidatableElementClientUtil.getPermission(faNode, defaultProfitCenter.getObjectID(), true, false));

	    for (BlockContainer blockContainer : container.getBlockContainers()) {
	    	for (SubBlock subBlock : blockContainer.getSubBlockMap().values()) {
		        for (Row row : subBlock.getRows()) {
					ProfitCenterTreeDataNode catf = row.getProfitCenter();
					if (checkedCatfs.contains(catf)) {
					    continue;
					} else if (catf == null && !defaultProfitCenterAccess) {
						return false;
					} else if (catf != null && !SecurityManager.current()
						.hasPermission(ConsolidatableElementClientUtil.getPermission(faNode, catf.getObjectID(), true, false))) {
				        return false;
				    } else {
						checkedCatfs.add(catf);
					}
		        }
		    } 
	    }
	    
	    return true;
	}
	
	private void addReadPermissionParagraph(List<ParagraphBlock> missingParas, DefaultBEContainer container) {
		// Adds nothing when read access on the valuation level exists; otherwise adds one
		// paragraph that names the level in strong markup.
		if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getValuationLevelDelta(), false)) {
			UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
				.param("%1", container.getValuationLevelDelta().getNameData())
				.build();
			PhraseTokenizer tokenizer = new PhraseTokenizer(text);
			missingParas.add(tokenizer.createParagraphBlock());
		}
	}
}
