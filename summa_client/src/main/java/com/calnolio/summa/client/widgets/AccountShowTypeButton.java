/*
 * Toggle button that both shows and sets the account show type byte of a view config. A click
 * writes 1 when the button ends up selected and 2 otherwise. Reading the value back marks the
 * button selected for 1 or 4. activate subscribes to "accountShowType" changes and resyncs the
 * button, and deactivate unsubscribes. Every path that uses viewConfig does nothing while it is
 * null.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ToolTipManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class AccountShowTypeButton extends LNToggleButton implements ActionListener, PropertyChangeListener
{
	/**
	 * Null when built with the one-argument constructor; init sets it later but does not subscribe
	 * or resync, so activate must follow.
	 */
	private ClarkAppFrameViewConfig viewConfig;

	public AccountShowTypeButton(boolean large)
	{
		this(null, large);
	}

	public AccountShowTypeButton(ClarkAppFrameViewConfig viewConfig, boolean large)
	{
		this.viewConfig = viewConfig;
		setFocusable(false);
		setIcon(large ? Symbol.VIEW_ALL_ACCOUNTS_24 : Symbol.VIEW_ALL_ACCOUNTS_16);
		// Registering the button lets Swing ask getToolTipText on hover, so the text always
		// matches the current state.
		ToolTipManager.sharedInstance().registerComponent(this);
		addActionListener(this);
		setOriginalSize(large ? new Dimension(24, 24) : new Dimension(16, 16));
		// Does nothing when viewConfig is null.
		refreshSelectedState();
	}

	public void init(ClarkAppFrameViewConfig viewConfig)
	{
		this.viewConfig = viewConfig;
	}

	@Override
	public String getToolTipText()
	{
		return DisplayDataFormatContextManager.toDisplayString(getToolTipTextData());
	}

	@NotNull
	public Data getToolTipTextData()
	{
		// The text depends only on the selected state, which tracks the view config once the
		// button is active.
		if (isSelected())
		{
			return UIText.DE("Zurzeit werden alle Konten angezeigt.");
		}
		else
		{
			return UIText.DE("Zurzeit werden nur Konten mit Buchungen angezeigt.");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (viewConfig == null)
		{
			return;
		}
		if (isSelected())
		{
			viewConfig.setAccountShowType((byte) 1);
		}
		else
		{
			viewConfig.setAccountShowType((byte) 2);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		refreshSelectedState();
	}

	public void activate()
	{
		if (viewConfig == null)
		{
			return;
		}
		// Listens to this single property only; without deactivate the view config keeps a
		// reference to this button.
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("accountShowType", this);
		refreshSelectedState();
	}

	public void deactivate()
	{
		if (viewConfig == null)
		{
			return;
		}
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("accountShowType", this);
	}

	private void refreshSelectedState()
	{
		if (viewConfig == null)
		{
			return;
		}
		byte accountShowType = viewConfig.getAccountShowType();
		// Values 1 and 4 select the button and any other value clears it; for example, 2 written
		// by a click on a selected button reads back as not selected.
		setSelected(accountShowType == 1 || accountShowType == 4);
	}
}
