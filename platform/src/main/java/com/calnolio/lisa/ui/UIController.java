package com.calnolio.lisa.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.calnolio.lisa.application.ApplicationFrameListener;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The application's frames and the user's view settings. The application installs one
 * controller at start-up; the rest of the client reaches it through getInstance.
 */
public class UIController {

	private static volatile UIController instance;

	private final UserViewConfig userViewConfig;
	private final Consumer<Map<String, Object>> userViewConfigStore;
	private final List<ApplicationFrameListener> frameListeners = new CopyOnWriteArrayList<>();
	private UIContainer currentUIContainer;

	/**
	 * @param userViewConfigStore keeps the stored form of the user's view settings
	 */
	public UIController(@NotNull UserViewConfig userViewConfig, @NotNull Consumer<Map<String, Object>> userViewConfigStore) {
		this.userViewConfig = userViewConfig;
		this.userViewConfigStore = userViewConfigStore;
	}

	public static void install(@NotNull UIController controller) {
		instance = controller;
	}

	public static boolean isInstalled() {
		return instance != null;
	}

	/**
	 * @throws IllegalStateException when no controller is installed
	 */
	@NotNull
	public static UIController getInstance() {
		UIController controller = instance;
		if (controller == null) {
			throw new IllegalStateException("no UI controller is installed");
		}
		return controller;
	}

	@NotNull
	public UserViewConfig getUserViewConfig() {
		return userViewConfig;
	}

	/** Hands the current view settings to the store. */
	public void storeUserViewConfig() {
		userViewConfigStore.accept(userViewConfig.storeToPersistent());
	}

	/** The active frame; null before the first frame is shown. */
	@Nullable
	public UIContainer getCurrentUIContainer() {
		return currentUIContainer;
	}

	/** Makes the frame the active one and tells the listeners. */
	public void setCurrentUIContainer(@Nullable UIContainer container) {
		UIContainer old = currentUIContainer;
		if (old == container) {
			return;
		}
		currentUIContainer = container;
		for (ApplicationFrameListener listener : frameListeners) {
			if (old != null) {
				listener.frameDeactivated(old);
			}
			if (container != null) {
				listener.frameActivated(container);
			}
		}
	}

	public void addApplicationFrameListener(ApplicationFrameListener listener) {
		frameListeners.add(listener);
	}

	public void removeApplicationFrameListener(ApplicationFrameListener listener) {
		frameListeners.remove(listener);
	}

	/**
	 * Ends the cell editing in the table that has the keyboard focus, keeping the edited value; a formatted field that
	 * has the focus takes its text as leaving it would (a valid one is committed, one it refuses goes back).
	 *
	 * @return false when the edited value can't be taken (the editing goes on)
	 */
	public boolean stopEditing() {
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		JTable table = focusOwner instanceof JTable ? (JTable) focusOwner
				: focusOwner == null ? null : (JTable) SwingUtilities.getAncestorOfClass(JTable.class, focusOwner);
		if (table != null && table.isEditing()) {
			return table.getCellEditor().stopCellEditing();
		}
		if (focusOwner instanceof JFormattedTextField) {
			JFormattedTextField field = (JFormattedTextField) focusOwner;
			try {
				field.commitEdit();
			} catch (ParseException e) {
				field.setValue(field.getValue());
			}
		}
		return true;
	}

	/**
	 * An action that opens the hyperlink in the system browser. Internal references can't be
	 * opened outside the application, so for those (and without a browser) there is none.
	 *
	 * @param outside open outside the application frame
	 * @return null when the link can't be opened that way
	 */
	@Nullable
	public AbstractUserAction createOpenHyperlinkUserAction(UIContext context, String url, boolean outside) {
		if (url == null || url.startsWith(InternalURL.PROTOCOL) || !Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			return null;
		}
		return new AbstractUserAction(context, outside ? UIText.DE("Im Browser öffnen") : UIText.DE("Öffnen")) {
			@Override
			protected void execute(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (IOException | URISyntaxException ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), url, JOptionPane.ERROR_MESSAGE);
				}
			}
		};
	}
}
