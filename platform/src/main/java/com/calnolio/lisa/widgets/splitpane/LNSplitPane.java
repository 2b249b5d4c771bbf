package com.calnolio.lisa.widgets.splitpane;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.jetbrains.annotations.NotNull;

/**
 * A split pane that places its divider at first as asked and tells property listeners (through its facade) when the
 * divider is moved ({@link #DIVIDER_LOCATION}).
 */
public class LNSplitPane extends JSplitPane {

	/** The property told when the divider moves. */
	public static final String DIVIDER_LOCATION = "dividerLocation";

	/** Where the divider stands when the split pane is first shown. */
	public enum InitialDividerLocation {
		/** The first component gets its preferred size. */
		PREFERRED_SIZE_FIRST_COMPONENT,
		/** Both components get half the room. */
		HALF,
		/** The second component gets its preferred size. */
		PREFERRED_SIZE_SECOND_COMPONENT
	}

	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyFacade = new PropertyChangeFacade(propertySupport);
	private final InitialDividerLocation initialDividerLocation;
	private boolean dividerPlaced;
	/** A location the program set before the split pane had a size; it is taken when it is first laid out. */
	private int requestedLocation = -1;

	public LNSplitPane(int orientation, @NotNull InitialDividerLocation initialDividerLocation) {
		super(orientation);
		this.initialDividerLocation = initialDividerLocation;
		setContinuousLayout(true);
		setBorder(null);
		addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
				e -> propertySupport.firePropertyChange(DIVIDER_LOCATION, e.getOldValue(), e.getNewValue()));
	}

	@NotNull
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyFacade;
	}

	/** Shows the component on the divider, e.g. buttons that move it. */
	public void setDividerComponent(@NotNull JComponent component) {
		if (getUI() instanceof BasicSplitPaneUI) {
			BasicSplitPaneDivider divider = ((BasicSplitPaneUI) getUI()).getDivider();
			divider.setLayout(new BorderLayout());
			divider.removeAll();
			divider.add(component, BorderLayout.CENTER);
			Component ref = component;
			setDividerSize(Math.max(getDividerSize(), getOrientation() == HORIZONTAL_SPLIT ? ref.getPreferredSize().width
					: ref.getPreferredSize().height));
			divider.revalidate();
		}
	}

	/** Places the divider as asked when the split pane is first laid out with a size. */
	@Override
	public void doLayout() {
		if (!dividerPlaced && getWidth() > 0 && getHeight() > 0 && getLeftComponent() != null && getRightComponent() != null) {
			dividerPlaced = true;
			if (requestedLocation >= 0) {
				super.doLayout();
				return;
			}
			boolean horizontal = getOrientation() == HORIZONTAL_SPLIT;
			int total = horizontal ? getWidth() : getHeight();
			switch (initialDividerLocation) {
				case PREFERRED_SIZE_FIRST_COMPONENT:
					setDividerLocation(horizontal ? getLeftComponent().getPreferredSize().width : getLeftComponent().getPreferredSize().height);
					break;
				case PREFERRED_SIZE_SECOND_COMPONENT:
					setDividerLocation(total - getDividerSize()
							- (horizontal ? getRightComponent().getPreferredSize().width : getRightComponent().getPreferredSize().height));
					break;
				default:
					setDividerLocation(Math.max(0, (total - getDividerSize()) / 2));
					break;
			}
		}
		super.doLayout();
	}

	/** Before it is first placed, the divider stands where it will be placed: as set, else at the first component's preferred size where it takes that. */
	@Override
	public int getDividerLocation() {
		if (!dividerPlaced && requestedLocation >= 0) {
			return requestedLocation;
		}
		if (!dividerPlaced && initialDividerLocation == InitialDividerLocation.PREFERRED_SIZE_FIRST_COMPONENT && getLeftComponent() != null) {
			return getOrientation() == HORIZONTAL_SPLIT ? getLeftComponent().getPreferredSize().width : getLeftComponent().getPreferredSize().height;
		}
		return super.getDividerLocation();
	}

	/** A divider location set by the program counts as placed, also one set before the split pane had a size. */
	@Override
	public void setDividerLocation(int location) {
		if (getWidth() > 0 && getHeight() > 0) {
			dividerPlaced = true;
		} else {
			requestedLocation = location;
		}
		super.setDividerLocation(location);
	}
}
