package com.calnolio.sarah.client.proxy;

import java.awt.event.ActionEvent;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user set the proxy through which the client reaches web services outside the
 * installation (e.g. licence activation), as "host:port"; an empty entry removes it. The proxy is
 * kept in the standard proxy system properties (https and http), which
 * {@link com.calnolio.sarah.client.config.SarahClientConfig#getLnProxyConfig()} reads, for the rest
 * of the session.
 */
public class EditWebProxyUserAction extends ClientUserAction {

	private static final int DEFAULT_PORT = 8080;

	public EditWebProxyUserAction(@Nullable UIContext uiContext) {
		super(uiContext, UIText.DE("Web-Proxy bearbeiten..."));
	}

	@Override
	protected void doExecute(ActionEvent event) {
		LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(getUIContext(), EditWebProxyUserAction::validate,
				UIText.DE("Web-Proxy"), UIText.DE("Proxy (Host:Port, leer für keinen):"), Text.valueOf(currentProxy()), 320, -1);
		if (result.wasDialogCanceled()) {
			return;
		}
		apply(result.getString());
	}

	/** The proxy set now, as "host:port"; empty when none is set. */
	@NotNull
	static String currentProxy() {
		String host = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
		if (host == null || host.isEmpty()) {
			return "";
		}
		String port = System.getProperty("https.proxyPort", System.getProperty("http.proxyPort", String.valueOf(DEFAULT_PORT)));
		return host + ":" + port;
	}

	@NotNull
	static TextBlock validate(@Nullable String text) {
		if (text == null || text.trim().isEmpty()) {
			return TextBlock.NIL;
		}
		String value = text.trim();
		int colon = value.lastIndexOf(':');
		String host = colon < 0 ? value : value.substring(0, colon);
		if (host.isEmpty() || host.chars().anyMatch(Character::isWhitespace)) {
			return TextBlock.safeValueOf("Der Host des Proxys ist ungültig.");
		}
		if (colon >= 0) {
			try {
				int port = Integer.parseInt(value.substring(colon + 1));
				if (port < 1 || port > 65535) {
					return TextBlock.safeValueOf("Der Port muss zwischen 1 und 65535 liegen.");
				}
			} catch (NumberFormatException e) {
				return TextBlock.safeValueOf("Der Port muss eine Zahl sein.");
			}
		}
		return TextBlock.NIL;
	}

	/** Sets the proxy given as "host[:port]"; an empty or null entry removes it. */
	static void apply(@Nullable String text) {
		String value = text == null ? "" : text.trim();
		String[] schemes = {"https", "http"};
		if (value.isEmpty()) {
			for (String scheme : schemes) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
			return;
		}
		int colon = value.lastIndexOf(':');
		String host = colon < 0 ? value : value.substring(0, colon);
		String port = colon < 0 ? String.valueOf(DEFAULT_PORT) : value.substring(colon + 1);
		for (String scheme : schemes) {
			System.setProperty(scheme + ".proxyHost", host);
			System.setProperty(scheme + ".proxyPort", port);
		}
	}
}
