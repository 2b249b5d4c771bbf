package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.wizard.NewBusinessEventTreeDataNode;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The detail panel model of a business event: its values (with the event's data container under
 * "container") are read from the server, or taken from the default container for an event being
 * created, and written back by creating or updating the event. Access follows the read and edit
 * permissions on what the event books.
 */
public abstract class BusinessEventDPSectionModel extends DefaultDPSectionModel {

	public static final String CONTAINER = "container";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "descriptionMediaDocument";

	/** The explorer side of an event being created: its placeholder node and what follows its creation. */
	public interface NewEventNodeHelper {
		@Nullable
		TreeDataNode getNewEventNode();

		void clearNewEventNode();

		void setCurrentNode(TreeDataNode node);

		void fireOwnerTreeTableTotalReset();

		/** The new event was committed as the view; nothing by default. */
		default void notifyForNewBusinessEventCommit(com.calnolio.identifiable.shared.datamodel.IdentifiableView view) {
		}
	}

	@Nullable
	private BusinessEventDataContainer defaultContainer;
	@Nullable
	private NewEventNodeHelper newEventNodeHelper;

	/** The container an event being created starts with. */
	public void setDefaultContainer(@Nullable BusinessEventDataContainer defaultContainer) {
		this.defaultContainer = defaultContainer;
	}

	public void setNewEventNodeHelper(@Nullable NewEventNodeHelper newEventNodeHelper) {
		this.newEventNodeHelper = newEventNodeHelper;
	}

	/**
	 * Whether the shown event is still being created (not yet stored on the server): the journal's placeholder node, or,
	 * outside the journal, the plain view a new event's dialog shows with its default container.
	 */
	public boolean isNewEvent() {
		IdentifiableView current = getCurrentExplorerNode();
		return current instanceof NewBusinessEventTreeDataNode
				|| (newEventNodeHelper != null && current != null && current == newEventNodeHelper.getNewEventNode())
				|| (defaultContainer != null && current != null && !(current instanceof TreeDataNode));
	}

	@Override
	protected Set<Long> getOIDsToLock() {
		// an event being created is not on the server yet
		return isNewEvent() ? Collections.emptySet() : super.getOIDsToLock();
	}

	@Override
	public void loadData() throws LoadDataException {
		node = getCurrentExplorerNode();
		if (node == null) {
			return;
		}
		Map<String, Object> data = new HashMap<>();
		if (isNewEvent() && defaultContainer != null) {
			data.putAll(defaultContainer.getPanelDataMap());
			data.put(CONTAINER, defaultContainer);
			data.put("financialArea", defaultContainer.getFinancialAreaIdentifiable());
			data.put("timeLevel", defaultContainer.getTimeLevel());
			data.put(NAME, defaultContainer.getName());
		} else {
			try {
				data.putAll(ServletAccess.get(PanelDataServlet.class).readPanelData(node.getObjectID()));
			} catch (ServerAccessException e) {
				throw new LoadDataException(e);
			}
		}
		clearMap();
		for (String key : extractKeys(data)) {
			setPanelDataProperty(key, data.get(key));
		}
		validatePropertiesMap(getMap());
		propHasChanged().set(false);
	}

	/** The data container of the shown event, or null before it is loaded. */
	@Nullable
	protected BusinessEventDataContainer getContainer() {
		return (BusinessEventDataContainer) get(CONTAINER);
	}

	/** The panel data stored in the container of the given event if it is the one shown, else null. */
	@Nullable
	protected Map<String, Object> getPanelDataMap(@Nullable IdentifiableView event) {
		BusinessEventDataContainer container = getContainer();
		if (event == null || container == null || node == null || event.getObjectID() != node.getObjectID()) {
			return null;
		}
		return container.getPanelDataMap();
	}

	/** The keys of the loaded values, in the order they are taken over. */
	@NotNull
	protected Collection<String> extractKeys(@NotNull Map<String, Object> model) {
		return new ArrayList<>(model.keySet());
	}

	/** Takes one loaded value over; subclasses may convert it. */
	protected void setPanelDataProperty(@NotNull String key, @Nullable Object value) {
		putValue(key, value);
	}

	/** Called with the loaded values; subclasses drop what the user mustn't see or validate. */
	protected void validatePropertiesMap(Map map) {
	}

	/** Whether editing may start; subclasses ask the user or refuse. */
	public boolean isOKEnterEditMode() {
		return true;
	}

	/** Checks the edited event before it is stored; shows what is wrong. */
	protected boolean validate() {
		BusinessEventDataContainer container = (BusinessEventDataContainer) get(CONTAINER);
		return container == null || container.validate(context);
	}

	/** The consolidatables the event books on; by default its financial area. */
	protected Set<IdentifiableView> getBookedConsolidatables() {
		BusinessEventDataContainer container = (BusinessEventDataContainer) get(CONTAINER);
		if (container == null || container.getFinancialAreaIdentifiable() == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(container.getFinancialAreaIdentifiable());
	}

	/** Whether the user may change business events and book on all booked consolidatables. */
	protected boolean isEditPermissionGranted() {
		if (!SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.MODIFY_B_ES)) {
			return false;
		}
		for (IdentifiableView consolidatable : getBookedConsolidatables()) {
			if (consolidatable instanceof ConsolidatableElementTreeDataNode
					&& !ConsolidatableElementClientUtil.isGranted((ConsolidatableElementTreeDataNode) consolidatable)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the user may see every section (ledger) the event books in; subclasses check them. */
	protected boolean hasPermissionForAllSections() {
		return true;
	}

	/** One paragraph per read permission the user lacks to see the event. */
	protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
		List<ParagraphBlock> blocks = new ArrayList<>();
		if (!SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)) {
			blocks.add(new PhraseTokenizer((Data) UIText.DE("Recht zum Anzeigen des Journals.")).createParagraphBlock());
		}
		BusinessEventDataContainer container = (BusinessEventDataContainer) get(CONTAINER);
		if (container != null && container.getTimeLevel() != null && !SecurityManager.current()
				.hasPermission(SummaPermissions.createTimeLevelAccessPermission(container.getTimeLevel().getObjectID(), false))) {
			blocks.add(new PhraseTokenizer((Data) UIText.textDE("Leserecht auf die Datenebene <c_strong>%1</c_strong>.")
					.param("%1", container.getTimeLevel().getNameData()).build()).createParagraphBlock());
		}
		for (IdentifiableView consolidatable : getBookedConsolidatables()) {
			if (consolidatable instanceof ConsolidatableElementTreeDataNode
					&& !ConsolidatableElementClientUtil.isGranted((ConsolidatableElementTreeDataNode) consolidatable)) {
				blocks.add(new PhraseTokenizer((Data) UIText.textDE("Leserecht auf <c_strong>%1</c_strong>.")
						.param("%1", consolidatable.getNameData()).build()).createParagraphBlock());
			}
		}
		return blocks;
	}

	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		if (!getMissingReadPermissionParagraphBlocks().isEmpty() || !hasPermissionForAllSections()) {
			return DPSectionModel.DPSectionMode.NO_ACCESS;
		}
		return isEditPermissionGranted() ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
	}

	/** Abbrechen of an event being created drops its placeholder from the journal, which shows the placeholder's parent. */
	@Override
	protected void doAbortChanges() {
		super.doAbortChanges();
		if (isNewEvent() && newEventNodeHelper != null && newEventNodeHelper.getNewEventNode() != null) {
			TreeDataNode parent = newEventNodeHelper.getNewEventNode().getParent();
			newEventNodeHelper.clearNewEventNode();
			newEventNodeHelper.fireOwnerTreeTableTotalReset();
			newEventNodeHelper.setCurrentNode(parent);
		}
	}

	/** Stores the edited event: creates it when new (then shows the created one), else updates it. */
	@Override
	protected boolean doCommitChanges() {
		IdentifiableView current = getCurrentExplorerNode();
		BusinessEventDataContainer container = (BusinessEventDataContainer) get(CONTAINER);
		if (current == null || container == null) {
			return false;
		}
		container.updateBy(getMap());
		if (!validate()) {
			return false;
		}
		Object nameValue = get(NAME);
		Name name = nameValue instanceof Name ? (Name) nameValue : Name.safeValueOf(nameValue == null ? null : nameValue.toString());
		MediaDocument description = (MediaDocument) get(DESCRIPTION);
		try {
			if (isNewEvent()) {
				// The new event goes into the Ordner chosen for it (a new Buchung's container names it), else the folder it was
				// made in
				TreeDataNode folder = container instanceof DefaultBEContainer ? ((DefaultBEContainer) container).getParent() : null;
				if (folder == null && newEventNodeHelper != null && newEventNodeHelper.getNewEventNode() != null) {
					folder = newEventNodeHelper.getNewEventNode().getParent();
				}
				IdentifiableView created = ServletAccess.get(BusinessEventPanelServlet.class).createBE(
						folder == null ? null : folder.getObjectID(), container, name, description);
				if (newEventNodeHelper != null) {
					newEventNodeHelper.clearNewEventNode();
					newEventNodeHelper.fireOwnerTreeTableTotalReset();
					if (created instanceof TreeDataNode) {
						newEventNodeHelper.setCurrentNode((TreeDataNode) created);
					}
				}
				defaultContainer = null;
			} else {
				ServletAccess.get(BusinessEventPanelServlet.class, getLock(), true).updateBE(current.getObjectID(), container, name,
						description);
			}
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}
}
