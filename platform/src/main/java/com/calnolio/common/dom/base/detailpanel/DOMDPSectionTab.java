package com.calnolio.common.dom.base.detailpanel;

import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Component;

import javax.swing.JPanel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A tab of a {@link DOMDPSection}, laid out as a form.
 */
public abstract class DOMDPSectionTab extends JPanel
{
	private final Data<?> tabName;
	private final FormLayout layout;


	protected DOMDPSectionTab(@NotNull Data<?> tabName)
	{
		this.tabName = tabName;
		this.layout = FormLayout.createDefault(this);
	}


	@NotNull
	public Data<?> getTabName()
	{
		return tabName;
	}


	public void add(int col, int row, @NotNull Component component, @NotNull FormAlignment alignment)
	{
		layout.add(col, row, component, alignment);
	}


	public void addRowToFillIfSpaceAvailable(int row)
	{
		layout.addRowToFillIfSpaceAvailable(row);
	}


	public void addColToFillIfSpaceAvailable(int col)
	{
		layout.addColumnToFillIfSpaceAvailable(col);
	}


	/** Lays the tab out again for the new scale; overriders call super first. */
	public void uiScaleContextChanged(UIScaleContext context)
	{
		revalidate();
		repaint();
	}


	/** Releases what the tab registered at models, when its section is disposed. */
	protected abstract void kill();
}
