package com.calnolio.sarah.client.start;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.uilangueandformatting.LanguageAndFormattingProvider;
import com.calnolio.lisa.web.shared.HTTPHost;
import com.calnolio.permission.SecurityManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.program.ProgramEnvironment;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.ClientTokenProvider;
import com.calnolio.sarah.client.config.SarahModelClientConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ServiceLoader;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ln.application.Application;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.ApplicationComponentProviderService;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts the Swing client: logs in at the server's /login (system properties summa.client.server,
 * summa.client.user and summa.client.password; what is not set is asked for, and so is the password of a
 * restart after logging off), opens the {@link ServerConnection} with the session (closed, which ends it, when
 * the program ends), installs the user's permissions, language and formats as the server keeps them and the
 * connection's {@link SarahModelClientConfig} (the login was entered, no single sign-on token is issued) and the
 * {@link ProgramEnvironment} (the server address, the model as execution context and the start arguments),
 * registers the parts' application components and shows the {@link SummaClientFrame}.
 */
public final class SummaClient {

	public static final String SERVER_PROPERTY = "summa.client.server";
	public static final String USER_PROPERTY = "summa.client.user";
	public static final String PASSWORD_PROPERTY = "summa.client.password";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

	private SummaClient() {
	}

	public static void main(String[] args) {
		URI server = URI.create(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
		String user = System.getProperty(USER_PROPERTY);
		// after logging off (a restart) the login is asked for again
		char[] password = System.getProperty(PASSWORD_PROPERTY) == null || Application.isRestarted() ? null
				: System.getProperty(PASSWORD_PROPERTY).toCharArray();
		String reason = null;
		while (true) {
			if (user == null || password == null || reason != null) {
				String[] entered = askLogin(server, user, reason);
				if (entered == null) {
					System.exit(0);
					return;
				}
				user = entered[0];
				password = entered[1].toCharArray();
			}
			try {
				connect(server, login(server, user, password), args);
				break;
			} catch (LoginRefusedException | ServerAccessException e) {
				reason = e.getMessage();
			} catch (IOException e) {
				reason = "Der Server " + server + " ist nicht erreichbar: " + e.getMessage();
			} finally {
				Arrays.fill(password, '\0');
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(ServerConnection::close));
		// the open window follows other clients' changes within about a second, without a request of the user
		ServerConnection.poll(1000);
		registerApplicationComponents();
		SwingUtilities.invokeLater(() -> new SummaClientFrame(server).setVisible(true));
	}

	/**
	 * Opens the connection with the session of a login and installs what the client works with: the user's
	 * permissions, the connection's config and the program environment.
	 */
	static void connect(@NotNull URI server, @NotNull String sessionID, @NotNull String[] args) throws ServerAccessException, IOException {
		ServerConnection.open(server, sessionID);
		SessionUser sessionUser = ServletAccess.get(SessionServlet.class).readSessionUser();
		SecurityManager.installForClient(new UserSecurityManager(sessionUser, sessionUser.getPermissionStore()));
		LanguageAndFormattingProvider languageAndFormatting = User.getLanguageAndFormatting(sessionUser.getUILanguageAndFormatting());
		UILocaleManager.getInstance().setUILocale(languageAndFormatting.getUILanguageTag().getUILocale());
		// Swing's own texts, e.g. the buttons Ja and Nein of a question, in the user's language
		JComponent.setDefaultLocale(languageAndFormatting.getUILanguageTag().getUILocale().getLocale());
		UILocaleManager.getInstance().setUIDateFormat(languageAndFormatting.getUIDateFormat());
		UILocaleManager.getInstance().setUINumberFormat(languageAndFormatting.getUINumberFormat());
		UILocaleManager.getInstance().setUINegativeNumberFormat(languageAndFormatting.getUINegativeNumberFormat());
		ModelKey modelKey = ServletAccess.get(SessionServlet.class).readModelKey();
		SarahModelClientConfig.install(new SarahModelClientConfig(new HTTPHost(server.getScheme(), server.getHost(),
				server.getPort() < 0 ? server.toURL().getDefaultPort() : server.getPort()),
				modelKey, new ClientTokenProvider(server + "/" + modelKey, false, false), SarahModelClientConfig.LoginStartState.USER));
		ProgramEnvironment.set(new ProgramEnvironment(server.toString().replaceAll("/+$", ""), modelKey.toString(), Arrays.asList(args)));
	}

	/** Registers the builders of the application components the parts on the class path provide. */
	static void registerApplicationComponents() {
		for (ApplicationComponentProviderService provider : ServiceLoader.load(ApplicationComponentProviderService.class,
				SummaClient.class.getClassLoader())) {
			for (ApplicationComponentBuilder builder : provider.getApplicationComponentBuilders()) {
				Application.registerApplicationComponentBuilder(builder);
			}
		}
	}

	/** Posts the login form; returns the ID of the new session. */
	@NotNull
	static String login(@NotNull URI server, @NotNull String user, @NotNull char[] password) throws IOException, LoginRefusedException {
		String base = server.toString();
		HttpURLConnection http = (HttpURLConnection) URI.create(base.endsWith("/") ? base + "login" : base + "/login").toURL().openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		String form = "user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password="
				+ URLEncoder.encode(new String(password), StandardCharsets.UTF_8);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int code = http.getResponseCode();
		String answer = read(code < 400 ? http.getInputStream() : http.getErrorStream()).trim();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new LoginRefusedException(answer.isEmpty() ? "Die Anmeldung wurde abgelehnt (HTTP " + code + ")." : answer);
		}
		return answer;
	}

	private static String read(@Nullable InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			stream.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}

	/** Asks for login name and password; null when the user cancels. */
	@Nullable
	private static String[] askLogin(@NotNull URI server, @Nullable String user, @Nullable String reason) {
		JTextField userField = new JTextField(user == null ? "" : user, 20);
		JPasswordField passwordField = new JPasswordField(20);
		JPanel panel = new JPanel(new java.awt.GridLayout(0, 1));
		if (reason != null) {
			panel.add(new JLabel(reason));
		}
		panel.add(new JLabel("Server: " + server));
		panel.add(new JLabel("Benutzer"));
		panel.add(userField);
		panel.add(new JLabel("Passwort"));
		panel.add(passwordField);
		int answer = JOptionPane.showConfirmDialog(null, panel, "Anmeldung", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) {
			return null;
		}
		return new String[] {userField.getText(), new String(passwordField.getPassword())};
	}

	/** The server refused the login; the message is its reason. */
	static final class LoginRefusedException extends Exception {

		private static final long serialVersionUID = 1L;

		LoginRefusedException(String message) {
			super(message);
		}
	}
}
