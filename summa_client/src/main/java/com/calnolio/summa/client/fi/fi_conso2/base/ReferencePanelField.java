package com.calnolio.summa.client.fi.fi_conso2.base;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Panel field showing the reference targets of a panel model as labelled hyperlinks.
 */
public final class ReferencePanelField extends InnerFormPanel
{
	/**
	 * The panel model the rows are referenced from.
	 */
	private PanelModel panelModel;

	/**
	 * The detail panel context used for navigation.
	 */
	private DetailPanelContext detailPanelContext;

	/**
	 * The grid for symbols of the links shown.
	 */
	private final List<LNLabel> targetLabels = new ArrayList<>();

	/**
	 * The grid for targets shown as links (to jump there).
	 */
	private final List<LNHyperlink> targetHyperlinks = new ArrayList<>();

	/**
	 * The reference targets read from the panel model.
	 */
	private final List<IdentifiableView> targetViews = new ArrayList<>();

	/**
	 * The layout the rows are added to, created when the rows are first built.
	 */
	private FormLayout layout;

	/**
	 * Converts an {@link IdentifiableView} to its corresponding
	 * {@link ConsolidatableElementMetaData}.
	 */
	private final ConsolidatableElementMetaData.Converter metaDataConverter;

	/**
	 * Listener to update the views with the given targets as soon as they are set.
	 */
	private final PropertyChangeListener referenceRowsListener = event -> {
		// Refresh must come first because updateRows reads targetViews.
		refreshTargetViews();
		updateRows();
	};

	/**
	 * Listener to react to events lead by hyperlinks used in this panel.
	 */
	private final ActionListener hyperlinkActionListener = new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// The hyperlink's index in targetHyperlinks is used as an index into the array read
			// now from the model. This relies on rows and array entries being in the same order.
			final int targetIndex = targetHyperlinks.indexOf(e.getSource());
			TreeDataNode[] nodes = (TreeDataNode[]) panelModel.get("referenceTargetRows");
			final InternalURL consolidatableUrl = InternalURL.create(nodes[targetIndex].getObjectID());
			final NavigationPoint navPoint = getAccessBridge().loadNavigationPoint(
					detailPanelContext, consolidatableUrl.toString());
			detailPanelContext.navigateTo(navPoint);
		}
	};

	/**
	 * Creates a new {@link ReferencePanelField}.
	 *
	 * @param metaDataConverter Converter for the reference targets to convert them to {@link ConsolidatableElementMetaData}
	 */
	public ReferencePanelField(@NotNull final ConsolidatableElementMetaData.Converter metaDataConverter)
	{
		this.metaDataConverter = metaDataConverter;
	}

	/**
	 * Initialize the panel field by assigning the appropriate attributes and building the rows.
	 *
	 * @param panelModel the panel model whose content is shown in this panel field
	 * @param detailPanelContext the detail panel context used for navigation
	 */
	public void init(final PanelModel panelModel, final DetailPanelContext detailPanelContext)
	{
		this.panelModel = panelModel;
		this.detailPanelContext = detailPanelContext;
		refreshTargetViews();
		buildRows();
	}

	/**
	 * Activate the reference panel. Adds property change listeners and updates the rows.
	 */
	public void activate()
	{
		// The model may have changed while the panel was inactive, so the views are refreshed
		// right after the listener is registered.
		panelModel.getPropertyChangeFacade().addPropertyChangeListener("referenceTargetRows",
		                                       referenceRowsListener);
		refreshTargetViews();
		updateRows();
	}

	/**
	 * Deactivate the reference panel. Removes the property change listener.
	 */
	public void deactivate()
	{
		// Removes the same listener instance that activate added. Because the field is final, the
		// instance is always the same one.
		panelModel.getPropertyChangeFacade().removePropertyChangeListener("referenceTargetRows",
		                                          referenceRowsListener);
	}

	/**
	 * Checks if the given {@link LNHyperlink} is used to to indicate a reference
	 * target object in this panel field.
	 *
	 * @param hyperlink hyperlink to check
	 * @return {@code true} if the hyperlink belongs to one of the reference target objects,
	 * {@code false} otherwise.
	 */
	public boolean isHyperlinkComponent(final LNHyperlink hyperlink)
	{
		for (final LNHyperlink tmp : targetHyperlinks)
		{
			// Compares by identity, not equals, so only the exact components created in buildRows
			// match.
			if (tmp == hyperlink)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Refreshes target views from the panel model.
	 */
	private void refreshTargetViews()
	{
		// Cleared first so targets from an earlier read do not remain. The model value must be a
		// TreeDataNode array that is not null.
		targetViews.clear();
		TreeDataNode[] nodes = (TreeDataNode[]) panelModel.get("referenceTargetRows");
		Collections.addAll(targetViews, nodes);
	}

	/**
	 * Builds the rows representing the references. Target objects are shown as a hyperlink
	 * which causes a navigation action to the object represented by the IdentifiableView.
	 */
	private void buildRows()
	{
		// Rows are first built in init, with one row per target known at that moment; later calls
		// add rows only for targets beyond the existing ones, and updateRows reuses them by index.
		// Column 0 holds the symbol label, column 1 the hyperlink.
		if (layout == null)
		{
			layout = FormLayout.createEmbeddedDefault(this);
		}

		for (int rowIndex = targetLabels.size(); rowIndex < targetViews.size(); rowIndex++)
		{
			// Created empty; updateRows fills in the text and icon.
			final LNLabel targetSymbol = LNLabel.createCaption((Data) Text.NIL);
			targetLabels.add(targetSymbol);
			layout.add(0, rowIndex, targetSymbol, FormLayout.LABEL_WEST);

			final LNHyperlink targetHyperlink = new LNHyperlink();
			targetHyperlinks.add(targetHyperlink);
			targetHyperlink.addActionListener(hyperlinkActionListener);
			layout.add(1, rowIndex, targetHyperlink);

			// A minor gap separates consecutive rows, so there is none above the first row.
			if (rowIndex != 0)
			{
				layout.setVerticalGapBefore(targetSymbol, FormGap.MINOR_GAP);
			}
		}
	}

	/**
	 * Sets the properties for the labels and hyperlinks representing the target elements in the reference.
	 */
	private void updateRows()
	{
		buildRows();
		for (int rowIndex = 0; rowIndex < targetViews.size(); rowIndex++)
		{
			final IdentifiableView targetView = targetViews.get(rowIndex);
			// Each target is looked up again by object ID, so the name and symbol shown come from
			// the data model rather than from the view stored in the panel model.
			final ConsolidationAreaDataModel dataModel =
					(ConsolidationAreaDataModel) DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			final IdentifiableView targetElment = dataModel.getConsolidatable(targetView.getObjectID());
			// The assertion is checked only when assertions are enabled. Otherwise a missing
			// target fails below with a NullPointerException.
			assert targetElment != null : "snh: reference target must be set on server getPanelData method";
			final ConsolidatableElementMetaData targetMetaData = metaDataConverter.convert(targetElment);

			final LNHyperlink targetHyperlink = targetHyperlinks.get(rowIndex);
			targetHyperlink.setText(targetElment.getNameData());

			final LNLabel targetSymbol = targetLabels.get(rowIndex);
			targetSymbol.setText((Data) targetMetaData.getLabelNameWithColon());
			targetSymbol.setIcon(IconService.get().createIcon(targetMetaData.getLabelSymbol()));
		}
	}

	/**
	 * @return The bridge to communicate with the server.
	 */
	private static SarahAccessBridge getAccessBridge()
	{
		// Runs getInstance with this class's own permissions, independent of its callers on the
		// stack.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
