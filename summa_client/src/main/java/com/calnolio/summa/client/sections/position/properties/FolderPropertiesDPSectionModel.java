/*
 * Loads, locks and saves the data behind the folder properties panel in one of two modes chosen by
 * the creating flag. In edit mode loadData reads the selected folder's values from
 * PropertiesPanelServlet, getOIDsToLock locks its OID, and doCommitChanges sends the edited values
 * to updatePositionFolder. In create mode the selected view becomes the parent, and fields start
 * from built-in defaults overlaid by the user's last-used symbol and format. The commit then
 * creates a folder under a ledger or statistic parent. Both commit paths share a name-conflict
 * retry, and a successful creation stores the chosen symbol and format as the new last-used
 * values.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.WritePermissionController;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 Model for the folder properties detail panel
 *
 */
@SuppressWarnings("all")
public class FolderPropertiesDPSectionModel
		extends AbstractLockDPSectionModel
{

	protected IdentifiableView node = null;
	/**
	 * Set only by loadData in create mode; createPosition reads its delegate class and OID, so
	 * committing a creation needs a prior load in create mode.
	 */
	protected IdentifiableView parent = null;
	/**
	 * Set through setCreating before loading; it selects the branch in loadData, the type label in
	 * the section, the lock set and the commit path.
	 */
	private boolean creating = false;

	@Override
	public void activate() {
		//nop
	}

	@Override
	public void deactivate() {
		//nop
	}

	@SuppressWarnings("unchecked")
	public void loadData() throws LoadDataException {
		Map<String, Object> panelMap;
		HashMap<String, Object> attrValueMap;

		// Nothing exists on the server yet, so the values come from readPanelData and the stored
		// defaults, the attribute map starts empty and no OID is set.
		if (creating) {

			//Determine the parent position
			parent = getSelectedView();
			panelMap = readPanelData(parent);

			applyLastUsedDefaults(panelMap);

			attrValueMap = new HashMap<>();
			set("key_type", UIText.DE("Ordner")); //is always "Ordner"
			set("oid", null);

		} else {

			// A failed server read shows the error to the user and then aborts loading with an
			// IllegalStateException, not a LoadDataException.
			node = getSelectedView().strip();
			try {
				panelMap = ((PropertiesPanelServlet) ServletAccess.get(PropertiesPanelServlet.class)).readPanelData(node.getObjectID());
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(context, e);
				throw new IllegalStateException("snh: Could not retrieve panel data information. Reason: " + e.getMessage()); //$NON-NLS-1$
			}

			// The entries are copied into a new HashMap, so adding or removing attributes does not
			// alter the servlet's map; a missing "attributeValueMap" entry would make the
			// constructor throw NullPointerException.
			attrValueMap = new HashMap<>((Map<String, Object>)panelMap.get("attributeValueMap"));

			set("key_type", panelMap.get("key_type"));
			set("oid", node.getObjectID());

		}

		set("name", panelMap.get("name"));
		set("symbol", panelMap.get("symbol"));
		set("rowFormatID", panelMap.get("rowFormatID"));
		set("positionModelOID", panelMap.get("positionModelOID"));
		set("children_available", panelMap.get("children_available"));
		set("attributeValueMap", attrValueMap);

		//create mode: mark the data as changed right after loading
		//edit mode: the changed flag is reset when data are loaded
		propHasChanged().set(creating);

	}

	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// The detail panel's controller decides whenever it implements WritePermissionController;
		// otherwise the inherited mode applies.
		DetailPanelController controller = getContext().getDetailPanel().getDetailPanelController();
		if (controller instanceof WritePermissionController) {
			if (((WritePermissionController) controller).hasWritePermission()) {
				return DPSectionMode.WRITE_ACCESS;
			} else {
				return DPSectionMode.READ_ACCESS;
			}
		}
		return super.getDPSectionMode();
	}

	@Override
	public boolean isShowPleaseWaitMessage() {
		return true;
	}

	// the node of the position which is edited
	// the node is only set in the edit mode, will be null in the creation mode
	protected IdentifiableView getNode() {
		return node;
	}

	@Override
	protected Set<Long>getOIDsToLock() {
		// Nothing is locked when creating, because the folder has no OID yet; in edit mode node
		// must already be set by loadData.
		if (isCreating()) {
			return Collections.emptySet();
		} else {
			return Collections.singleton(node.getObjectID());
		}
	}

	@Override
	protected final boolean doCommitChanges() {

		boolean success;

		// Both calls start from the default change properties; only a confirmed name conflict
		// switches to the forceNamespaceChange variant.
		if (isCreating())
			success = createPosition(ParentPositionChangeProperties.getDefault());
		else
			success = updatePosition(ParentPositionChangeProperties.getDefault(), node);

		// Last-used defaults are remembered only after a successful creation, not after edits or
		// failures.
		if (isCreating() && success) {
			saveLastUsedDefaults();
		}

		return success;
	}

	@NotNull
	protected Data getDialogTitle() {
		return UIText.DE("Ordner erstellen");
	}

	/**
	 * Updates the selected position when editing.
	 * @param changeProps the properties providing additional instructions for the backend
	 * @return true, if the position is updated successfully, false otherwise
	 */
	protected boolean updatePosition(ParentPositionChangeProperties changeProps, @NotNull IdentifiableView node) {

		// The casts require "name" to hold NameData, "symbol" a Symbol and "rowFormatID" an
		// Integer, as loadData and the section's widgets provide.
		GeneralPositionInformationContainer pos = new GeneralPositionInformationContainer((NameData) get("name"), (Symbol) get("symbol"), (Integer) get("rowFormatID"));

		@SuppressWarnings("unchecked")
		Map<String, Object> attributes = (Map<String, Object>) get("attributeValueMap");

		try {
			((FinancialPositionServlet) ServletAccess.get(FinancialPositionServlet.class, getLock(), true)).updatePositionFolder(node.getObjectID(), pos, attributes, changeProps);
			return true;
		} catch (ServerAccessException e) {
			// On a name conflict the server message appears in a yes/no dialog. A yes answer
			// retries with forceNamespaceChange, and each further conflict asks again, so the
			// recursion ends when the user answers no or the call stops failing.
			if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
				boolean confirmSubmit = LNOptionPane.showYesNoDialog(context.getUiContainer(), getDialogTitle(), LNException.getMessageDataFrom(e));
				if (confirmSubmit) {
					return updatePosition(changeProps.forceNamespaceChange(), node);
				} else {
					return false;
				}
			} else {
				ServerAccessUIUtil.showErrorMessage(context, e);
				return false;
			}
		}
	}

	/**
	 * saveLastUsedDefaults and applyLastUsedDefaults share this key, so the value stored after one
	 * creation is read back for the next.
	 */
	String getLastUsedFormatKey() {
		return "lastUsedFolderFormat";
	}

	String getLastUsedSymbolKey() {
		return "lastUsedFolderSymbol";
	}

	/**
	 * Returns a map containing the data for the panel
	 * Subclasses can override this method e.g. for setting default or initial values.
	 * @param parent the parent position
	 * @throws LoadDataException
	 */
	@SuppressWarnings("synthetic-access")
	protected Map<String, Object> readPanelData(IdentifiableView parent) throws LoadDataException {
		// With nothing stored, a new folder starts with Name.NIL, Symbol.FOLDER_16 and
		// FORMAT_FOLDER_4_STANDARD; applyLastUsedDefaults may then replace the symbol and the
		// format.
		Map<String, Object> panelMap = new HashMap<>();

		panelMap.put("name", Name.NIL);
		panelMap.put("symbol", Symbol.FOLDER_16);
		panelMap.put("rowFormatID", Resources.FORMAT_FOLDER_4_STANDARD);

		return panelMap;
	}

	/**
	 * @return if a folder is created, then this returns true
	 */
	final boolean isCreating() {
		return creating;
	}

	/**
	 * @param creating true if a folder is created
	 */
	final void setCreating(boolean creating) {
		this.creating = creating;
	}

	// hook called after the last used defaults have been saved
	void afterSave() {

	}

	/**
	 * Creates a position with the data from the model with a previously determined parent.
	 * @param changeProps the properties providing additional instructions for the backend
	 * @return true, if the position is created successfully, false otherwise
	 */
	protected boolean createPosition(ParentPositionChangeProperties changeProps) {

		GeneralPositionInformationContainer pos = new GeneralPositionInformationContainer((NameData) get("name"), (Symbol) get("symbol"), (Integer) get("rowFormatID"));

		@SuppressWarnings("unchecked")
		Map<String, Object> attributes = (Map<String, Object>) get("attributeValueMap");

		ServerAccessRunnable posCreator = null;

		// The parent's delegate class picks the servlet method; a retry rebuilds pos from the
		// model and the lambda with the changed properties.
		if ("com.calnolio.summa.database.model.statistic.StatisticPosition".equals(parent.getDelegateClass())) {
			posCreator = () -> ((FinancialPositionServlet) ServletAccess.get(FinancialPositionServlet.class, getLock(), true)).createStatisticPositionFolder(parent.getObjectID(), pos, attributes, changeProps);
		}
		else if ("com.calnolio.summa.database.model.financial.ledger.LedgerPosition".equals(parent.getDelegateClass())) {
			posCreator = () -> ((FinancialPositionServlet) ServletAccess.get(FinancialPositionServlet.class, getLock(), true)).createLedgerPositionFolder(parent.getObjectID(), pos, attributes, changeProps);
		}

		// Any other parent class leaves posCreator null and ends in an
		// UnsupportedOperationException rather than a false result.
		if (posCreator != null) {

			try {
				posCreator.run();
				return true;
			} catch (ServerAccessException e) {
				if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
					// A yes answer recurses with forceNamespaceChange, the same conflict handling
					// as in updatePosition.
					boolean confirmSubmit = LNOptionPane.showYesNoDialog(context.getUiContainer(), getDialogTitle(), LNException.getMessageDataFrom(e));
					if (confirmSubmit) {
						return createPosition(changeProps.forceNamespaceChange());
					} else {
						return false;
					}
				} else {
					ServerAccessUIUtil.showErrorMessage(context, e);
					return false;
				}
			}

		} else
			throw new UnsupportedOperationException("snh"); //$NON-NLS-1$

	}

	private void saveLastUsedDefaults() {
		// The task is queued on the Swing event thread, so the symbol and format are read from the
		// model when it runs, not at commit time; afterSave runs after both are stored.
		SwingUtilities.invokeLater( (Runnable) () -> {
			((ClarkUserViewConfig)UIController.getInstance().getUserViewConfig()).setLastUsedSymbol(getLastUsedSymbolKey(), ((Symbol) get("symbol")));
			((ClarkUserViewConfig)UIController.getInstance().getUserViewConfig()).setLastUsedFormat(getLastUsedFormatKey(), ((Integer) get("rowFormatID")));
			afterSave();
		});
	}

	private void applyLastUsedDefaults(Map<String, Object> panelMap)
	{
		// The config must return a non-null symbol, with NIL meaning that none is stored.
		Symbol symbol =  ((ClarkUserViewConfig)UIController.getInstance().getUserViewConfig()).getLastUsedSymbol(getLastUsedSymbolKey());
		Integer format =  ((ClarkUserViewConfig)UIController.getInstance().getUserViewConfig()).getLastUsedFormat(getLastUsedFormatKey());

		// Only stored values override: a NIL symbol or a null format keeps the readPanelData
		// default.
		if (!symbol.isNIL())
			panelMap.put("symbol", symbol);

		if (format != null)
			panelMap.put("rowFormatID", format);
	}

	private IdentifiableView getSelectedView() {
		// For a multi-dimensional node the value-holder dimension supplies the view; any other
		// selection must itself be an IdentifiableView, or the cast throws.
		Object selectedItem = context.getCurrentExplorerNode();
		if (selectedItem instanceof MultiDimNode) {
			MultiDimNode mdn = (MultiDimNode)selectedItem;
			IdentifiableViewDimNode vhViewDimNode = (IdentifiableViewDimNode) mdn.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
			return vhViewDimNode.getIdentifiableView();
		} else {
			return (IdentifiableView)selectedItem;
		}
	}

}
