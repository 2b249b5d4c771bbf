package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.applicationframe.navigation.NavigationController;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.LNPanel;

import java.awt.BorderLayout;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section of the application frame, found by its key: one of the views the user switches between. The frame calls
 * {@link #selected()} when it shows the section and {@link #deselected()} when it shows another one.
 */
public abstract class Section extends LNPanel {

	private String key;
	private NavigationController navigationController;
	private Symbol symbol;
	private HelpID helpID;
	private Data<?> sectionName = Text.NIL;
	private boolean selected;

	/** For sections that give their key by overriding {@link #getKey()}. */
	protected Section() {
		this("");
	}

	protected Section(@NotNull String key) {
		super(new BorderLayout());
		this.key = key;
		this.navigationController = new NavigationController(this);
	}

	@NotNull
	public String getKey() {
		return key;
	}

	/** The key the frame and the stored settings know the section by. */
	public void setKey(@NotNull String key) {
		this.key = key;
	}

	@NotNull
	public NavigationController getNavigationController() {
		return navigationController;
	}

	/** The controller that shows navigation points in this section. */
	public void setNavigationController(@NotNull NavigationController navigationController) {
		this.navigationController = navigationController;
	}

	/** The symbol shown for the section in the frame. */
	public void setSymbol(@Nullable Symbol symbol) {
		this.symbol = symbol;
	}

	@Nullable
	public Symbol getSymbol() {
		return symbol;
	}

	/** The help topic of the section. */
	public void setHelpID(@Nullable HelpID helpID) {
		this.helpID = helpID;
	}

	@Nullable
	public HelpID getHelpID() {
		return helpID;
	}

	/** The name shown for the section. */
	@NotNull
	public Data getSectionName() {
		return sectionName;
	}

	public void setSectionName(@Nullable Data<?> sectionName) {
		this.sectionName = sectionName == null ? Text.NIL : sectionName;
	}

	/** The context the section's user actions run in. */
	public abstract UIContext getUIContext();

	/** The header printed above the section's printout; null for none. */
	@Nullable
	public com.calnolio.lisa.util.print.HeaderFooter getHeader() {
		return null;
	}

	/** What is printed for the section; null when it prints nothing. */
	@Nullable
	public PrintableComponent getPrintableComponent() {
		return null;
	}

	public boolean isSelected() {
		return selected;
	}

	/** The frame shows the section now. Subclasses that override it call this one. */
	public void selected() {
		selected = true;
	}

	/** The frame no longer shows the section. Subclasses that override it call this one. */
	public void deselected() {
		selected = false;
	}
}
