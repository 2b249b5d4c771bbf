/*
 * Posts a comment to each issue whose source code strings are now fully translated, listing the US
 * English text of every string. commentOnIssues asks the user for credentials through
 * CredentialDialog, turns them into a Basic authorization header and sends one JSON POST per issue
 * key. If sending throws an IOException, an error dialog is shown, the stored credentials are
 * reset and the whole process starts again by calling itself. A null credentials result ends it
 * without posting anything. The comment JSON is assembled by hand, so each US text first passes
 * through escapeJson.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.lisa.io.IOUtil;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.VarChar;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Posts comments on fully translated Jira issues.
 */
final class JiraCommentPoster {

	/**
	 * Only static methods are used, so no instance is ever created.
	 */
	private JiraCommentPoster() {
	}

	/**
	 * Title shared by the credential dialog, the cancel confirmation and the error dialog.
	 */
	private static final UIText AUTH_TITLE = UIText.DE("Jira-Authentifizierung"); //$NON-NLS-1$

	/**
	 * Posts comments on the provided fully translated Jira issues.
	 * 
	 * @param context
	 *            the UI context used to retrieve user credentials
	 * @param newTranslatedJiraIssues
	 *            map of Jira keys to the source code strings that are now present fully translated in Adam
	 */
	static void commentOnIssues(UIContext context, Map<String, List<SourceCodeStringContainer>> newTranslatedJiraIssues) {
		// With no issues, no prompt is shown and no request is sent.
		if (newTranslatedJiraIssues.isEmpty()) {
			return;
		}

		Set<String> jiraKeys = newTranslatedJiraIssues.keySet();
		UIText credentialsPrompt = buildCredentialsPrompt(jiraKeys);

		String credentials;
		// confirmCancel is handed over as a callback so that cancelling can be confirmed against a
		// warning that no comments will be created.
		credentials = CredentialDialog.retrieveCredentials(
				context,
				AUTH_TITLE,
				credentialsPrompt,
				() -> confirmCancel(context));

		// A null result means no credentials were supplied, so nothing is posted.
		if (credentials == null) {
			return;
		}

		try {
			sendComments(newTranslatedJiraIssues, credentials);
		} catch (IOException e) {
			// Any failed POST, including a non-2xx status, ends up here. The recursive call below
			// repeats the prompt and every POST for the same map until one attempt succeeds or the
			// user cancels.
			LNExceptionDialogCreator.newDialog(context)
					.withTitle(AUTH_TITLE)
					.withMessage(UIText.DE("Bitte prüfen Sie Benutzername und Kennwort!")) //$NON-NLS-1$
					.withThrowable(e).show();
			CredentialDialog.resetCredentials();
			commentOnIssues(context, newTranslatedJiraIssues);
		}
	}

	/**
	 * Returns true when the user answers yes, that is, confirms the cancellation.
	 */
	private static boolean confirmCancel(UIContext context) {
		return LNOptionPane.showYesNoDialog(
				context.getXWindow(),
				AUTH_TITLE,
				UITextBlock.DE("Wenn Sie die Jira-Authentifizierung abbrechen, wird kein Kommentar für fertig übersetzte Jira-Vorgänge erstellt.\nWollen Sie wirklich abbrechen?")); //$NON-NLS-1$
	}

	/**
	 * Lists the keys comma-separated in the prompt, e.g. keys A-1 and B-2 give "A-1, B-2" for %1.
	 */
	private static UIText buildCredentialsPrompt(Set<String> newTranslatedJiraIssues) {
		String jiraKeys = String.join(", ", newTranslatedJiraIssues); //$NON-NLS-1$
		return UIText.textDE("Bitte geben Sie Benutzername und Kennwort für Jira an, um die fertig übersetzten Jira-Vorgänge '%1' automatisch zu kommentieren.") //$NON-NLS-1$
				.param("%1", VarChar.valueOf(jiraKeys)) //$NON-NLS-1$
				.build();
	}

	private static void sendComments(Map<String, List<SourceCodeStringContainer>> newTranslatedJiraIssues, String credentials) throws IOException {
		// The credentials string is Base64-encoded as it is and reused for every request in the
		// loop.
		String authString = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()); //$NON-NLS-1$

		for (Entry<String, List<SourceCodeStringContainer>> singleJiraIssue : newTranslatedJiraIssues.entrySet()) {
			String jiraKey = singleJiraIssue.getKey();
			List<SourceCodeStringContainer> singleTranslatedSourceCodeStrings = singleJiraIssue.getValue();

			// URI.create throws IllegalArgumentException if the key contains characters that are
			// not allowed in a URI.
			URI uri = URI.create("https://jira.example/rest/api/2/issue/" + jiraKey + "/comment"); //$NON-NLS-1$ //$NON-NLS-2$

			HttpPost httpPost = new HttpPost(uri);

			String json = buildCommentBody(singleTranslatedSourceCodeStrings);
			byte[] data = json.getBytes(StandardCharsets.UTF_8);
			HttpEntity httpEntity = new ByteArrayEntity(data);
			httpPost.setEntity(httpEntity);
			httpPost.setHeader("Authorization", authString); //$NON-NLS-1$
			httpPost.setHeader("Content-type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$

			// A new client is built for each issue, and try-with-resources closes the client and
			// its response after each request.
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
					CloseableHttpResponse result = httpClient.execute(httpPost)) {
				int status = result.getStatusLine().getStatusCode();
				// Any status outside 200 to 299 becomes an IOException carrying the response body
				// as its cause message, which sends commentOnIssues into its retry path.
				if (status < 200 || status >= 300) {
					String error = IOUtil.inputStreamToString(result.getEntity().getContent());
					throw new IOException("REST call failed with status " + status, new Exception(error)); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Produces {"body": "..."} with literal \n escapes inside the JSON string. For texts Save and
	 * Open, the body ends with "texts:\n - _Save_\n - _Open_\n".
	 */
	private static String buildCommentBody(List<SourceCodeStringContainer> singleTranslatedSourceCodeStrings) {
		StringBuilder result = new StringBuilder();
		result.append("{\"body\": \"") //$NON-NLS-1$
				.append("All US English translations for this issue are now present in Adam. ") //$NON-NLS-1$
				.append("The issue contains the following texts:\\n"); //$NON-NLS-1$

		singleTranslatedSourceCodeStrings.stream()
				.map(sourceCodeString -> sourceCodeString.getTranslationContainer(UILocale.English_US.getKey()).getTranslatedText())
				.map(JiraCommentPoster::escapeJson)
				.forEach(usText -> result.append(" - _").append(usText).append("_\\n")); //$NON-NLS-1$ //$NON-NLS-2$

		result.append("\"}"); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * Insertion order matters: the backslash is replaced first. If quotes went first, a"b would
	 * become a\"b and then a\\"b, which breaks the JSON string.
	 */
	private static final Map<String, String> jsonEscapes;

	static {
		Map<String, String> escapes = new LinkedHashMap<>();
		escapes.put("\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
		escapes.put("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
		escapes.put("\b", "\\b"); //$NON-NLS-1$ //$NON-NLS-2$
		escapes.put("\f", "\\f"); //$NON-NLS-1$ //$NON-NLS-2$
		// Line breaks and tabs become spaces instead of escapes, so each text stays on its own
		// bullet line.
		escapes.put("\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
		escapes.put("\r", " "); //$NON-NLS-1$ //$NON-NLS-2$
		escapes.put("\t", " "); //$NON-NLS-1$ //$NON-NLS-2$

		jsonEscapes = Collections.unmodifiableMap(escapes);
	}

	/**
	 * Applies every replacement in the map's insertion order over the whole string.
	 */
	private static String escapeJson(String text) {
		String result = text;
		for (Entry<String, String> escape : jsonEscapes.entrySet()) {
			result = result.replace(escape.getKey(), escape.getValue());
		}
		return result;
	}
}
