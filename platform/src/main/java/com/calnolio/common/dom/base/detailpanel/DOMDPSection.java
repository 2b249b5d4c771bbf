/*
 * A Swing panel that shows a DOM node's section as a tabbed pane. It holds the UI context, the
 * section model, an optional help ID, the display mode and the options given at construction. Tabs
 * are kept in a list that mirrors the pane, and insertTab adds to both at the same index. Scale
 * changes and kill are passed on to each tab in list order.
 */
package com.calnolio.common.dom.base.detailpanel;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The section that shows a DOM node: its tabs on the node's {@link DOMDPSectionModel}.
 */
public class DOMDPSection extends JPanel
{
	private final DOMUIContext uiContext;
	private final DOMDPSectionModel model;
	@Nullable
	private final HelpID helpID;
	private final DOMGUIController.Mode mode;
	/**
	 * An EnumSet, so a repeated option in the varargs is kept once, and a call without options
	 * leaves it empty.
	 */
	private final Set<DOMGUIController.Options> options = EnumSet.noneOf(DOMGUIController.Options.class);
	private final JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Kept parallel to the pane's tabs: list index i is pane index i as long as tabs are added
	 * only through insertTab.
	 */
	private final List<DOMDPSectionTab> tabs = new ArrayList<>();


	public DOMDPSection(DOMUIContext uiContext, DOMDPSectionModel model, @Nullable HelpID helpID, DOMGUIController.Mode mode,
			DOMGUIController.Options... options)
	{
		super(new BorderLayout());
		this.uiContext = uiContext;
		this.model = model;
		this.helpID = helpID;
		this.mode = mode;
		this.options.addAll(Arrays.asList(options));
		add(tabbedPane, BorderLayout.CENTER);
	}


	public DOMUIContext getUIContext()
	{
		return uiContext;
	}


	@NotNull
	public DOMDPSectionModel getDPSectionModel()
	{
		return model;
	}


	@Nullable
	public HelpID getHelpID()
	{
		return helpID;
	}


	public DOMGUIController.Mode getMode()
	{
		return mode;
	}


	public boolean hasOption(DOMGUIController.Options option)
	{
		return options.contains(option);
	}


	public List<DOMDPSectionTab> getTabs()
	{
		// A read-only view; adding goes through addTab or insertTab so the list and the pane stay
		// in step.
		return Collections.unmodifiableList(tabs);
	}


	public void addTab(DOMDPSectionTab tab)
	{
		insertTab(tabs.size(), tab);
	}


	public void insertTab(int index, DOMDPSectionTab tab)
	{
		tabs.add(index, tab);
		// The list insert runs first, so an index outside 0 to size throws
		// IndexOutOfBoundsException before the pane changes; the tab name is shown as display text
		// for the current locale.
		tabbedPane.insertTab(DisplayDataFormatContextManager.toDisplayString(tab.getTabName()), null, tab, null, index);
	}


	public void uiScaleContextChanged(UIScaleContext context)
	{
		for (DOMDPSectionTab tab : tabs)
		{
			tab.uiScaleContextChanged(context);
		}
	}


	/** Disposes the section: every tab releases its registrations. */
	public void kill()
	{
		for (DOMDPSectionTab tab : tabs)
		{
			tab.kill();
		}
	}
}
