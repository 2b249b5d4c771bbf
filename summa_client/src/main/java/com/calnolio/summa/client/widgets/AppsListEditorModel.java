/*
 * List editor model with a single column of AppContainer rows, each wrapping an app blueprint
 * together with an empty map. Every cell, including the master cell of the empty row, shares one
 * cell format whose editor is an AppsTreeSelectionField for the given deployment class. insertRow
 * accepts either blueprint views of one delegate class or existing containers, which it rewraps.
 * isMasterColumnValueInsertable blocks a value that equals a blueprint already in the list. Each
 * row links to its app's section through an ObjectIDNavigationPoint.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.view.AppsTreeSelectionField;
import com.calnolio.sarah.shared.container.AppContainer;

import java.util.Collections;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class AppsListEditorModel extends AbstractPanelModelListEditorModel<AppContainer>
{
	/**
	 * Cloned so that attaching the editor below leaves the shared factory format untouched.
	 */
	private final LNCellFormat traversableCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

	public AppsListEditorModel(PanelModel model, String detailsSelectionKey, AppDeploymentClass deploymentClass)
	{
		super(model, 0, detailsSelectionKey);
		AppsTreeSelectionField appsSelectionField = new AppsTreeSelectionField(deploymentClass);
		// The editor is installed once here and shared by every row, because getCellFormat always
		// returns this format.
		traversableCellFormat.setCellEditor(appsSelectionField);
	}

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	@Override
	public boolean isMasterColumnValueInsertable(Object value)
	{
		// True only when no existing row's blueprint equals the offered value, which keeps the
		// same app from appearing twice.
		return getList().stream().noneMatch(a -> a.getBlueprint().equals(value));
	}

	@Override
	public boolean isRowRemovable(int row)
	{
		return true;
	}

	@Override
	public void insertRow(int row, Object appBlueprint)
	{
		// Only views whose delegate class matches this name are accepted; any other value is
		// ignored without firing a change.
		if (appBlueprint instanceof IdentifiableView && ((IdentifiableView) appBlueprint).getDelegateClass()
				.equals("com.calnolio.sarah.database.apps.DefaultBlueprint"))
		{
			getList().add(row, toAppContainer((IdentifiableView) appBlueprint));
			fireModelChanged();
		}
		else if (appBlueprint instanceof AppContainer)
		{
			// The incoming container is rebuilt from its blueprint, so its map is dropped and the
			// new row gets an empty map.
			getList().add(row, toAppContainer(((AppContainer) appBlueprint).getBlueprint()));
			fireModelChanged();
		}
	}

	@Override
	public Object getValue(int row, int column)
	{
		// The column is ignored because there is only one; the whole container is returned.
		return getList().get(row);
	}

	@Override
	public void setValue(int row, int column, Object value)
	{
		// The value is cast to IdentifiableView, so any other type throws ClassCastException
		// before the list is touched.
		getList().set(row, toAppContainer((IdentifiableView) value));
		fireModelChanged();
	}

	@Override
	public LNCellFormat getCellFormat(int row, int column)
	{
		return traversableCellFormat;
	}

	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
	{
		return traversableCellFormat;
	}

	@Override
	public String getReference(int row, int column)
	{
		IdentifiableView blueprint = getList().get(row).getBlueprint();
		// The target is built from the "appsSection_" prefix, the blueprint's name and its object
		// ID.
		ObjectIDNavigationPoint navigationPoint = new ObjectIDNavigationPoint(
				"appsSection_", blueprint.getNameData(), blueprint.getObjectID());
		return navigationPoint.getInternalURL().toString();
	}

	@Override
	public LNTableCellType getCellType(int row, int column)
	{
		// A new instance is created on every call; every cell has the same type.
		return new LNTableCellType("ProgramNode");
	}

	@Override
	public LNTableCellType getCellTypeForMasterColumnInEmptyRow()
	{
		return new LNTableCellType("ProgramNode");
	}

	@NotNull
	@Override
	public Data getColumnLabel(int row, int column)
	{
		return UIText.DE("App");
	}

	private AppContainer toAppContainer(IdentifiableView appBlueprint)
	{
		return new AppContainer(appBlueprint, Collections.emptyMap());
	}
}
