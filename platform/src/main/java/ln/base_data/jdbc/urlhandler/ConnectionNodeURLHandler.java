package ln.base_data.jdbc.urlhandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The URLs of connections made through a connection node: "ln:goto/LNFC?connection_node_oid=" and
 * the object ID of the node.
 */
public final class ConnectionNodeURLHandler {

	/** The start of such a URL, up to the object ID. */
	public static final String URL_PREFIX = "ln:goto/LNFC?connection_node_oid=";

	/** The "?" may be written escaped ("\?"), as stored in older models. */
	private static final Pattern URL = Pattern.compile("^ln:goto/LNFC\\\\?\\?connection_node_oid=(\\d+)\\s*$");

	private ConnectionNodeURLHandler() {
	}

	/** The URL of the connection through the node. */
	public static String createURL(long connectionNodeObjectID) {
		return URL_PREFIX + connectionNodeObjectID;
	}

	/** The object ID of the connection node the URL names, or null if it names none. */
	@Nullable
	public static Long getConnectionNodeObjectIDFromURLOrNull(@Nullable String url) {
		if (url == null) {
			return null;
		}
		Matcher matcher = URL.matcher(url.trim());
		if (!matcher.matches()) {
			return null;
		}
		try {
			return Long.valueOf(matcher.group(1));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
