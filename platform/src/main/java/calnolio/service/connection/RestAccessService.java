package calnolio.service.connection;

import com.calnolio.http.HttpMethod;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls servlets of the connected service over REST: the arguments go as a JSON array to
 * {base}/servlet/{vendorId}/{servletId}/v{version}, the JSON answer is read as the return type.
 * The base address is the system property {@value #BASE_URI_PROPERTY}.
 */
public final class RestAccessService {

	public static final String BASE_URI_PROPERTY = "calnolio.service.connection.uri";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@NotNull
	private final URI baseUri;

	private RestAccessService(@NotNull URI baseUri) {
		this.baseUri = baseUri;
	}

	/**
	 * @throws RestAccessException if no service address is configured
	 */
	@NotNull
	public static RestAccessService get() {
		String base = System.getProperty(BASE_URI_PROPERTY);
		if (base == null || base.isBlank()) {
			throw new RestAccessException("no service address configured (system property " + BASE_URI_PROPERTY + ")");
		}
		return new RestAccessService(URI.create(base.endsWith("/") ? base : base + "/"));
	}

	/**
	 * @throws RestAccessException if the servlet answers with an error status
	 */
	@Nullable
	public <T> T callServlet(int vendorId, int servletId, @NotNull HttpMethod method, int version,
			@NotNull Type returnType, Object... args) throws IOException, ClientException {
		URI uri = baseUri.resolve("servlet/" + vendorId + "/" + servletId + "/v" + version);
		Request request = Request.of(method, uri).header("Content-Type", "application/json")
				.header("Accept", "application/json");
		if (method != HttpMethod.GET && method != HttpMethod.HEAD) {
			request.body(MAPPER.writeValueAsBytes(args));
		}
		try (Response response = request.sendAndWait()) {
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new RestAccessException(method + " " + uri + " answered " + response.statusCode());
			}
			byte[] body = response.body();
			if (body.length == 0) {
				return null;
			}
			return MAPPER.readValue(body, MAPPER.getTypeFactory().constructType(returnType));
		}
	}
}
