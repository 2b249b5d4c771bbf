/*
 * Fetches lists of licensable apps from two REST paths on a server, one per element type. Both
 * public loaders delegate to fetchApps, which sends an authenticated GET carrying the model key,
 * turns error statuses into LNAuthenticateException, and maps each element of a JSON array body
 * onto the requested class.
 */
package com.calnolio.adam.client.sections.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.calnolio.lisa.io.ObjectMapperUtil;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.uri.HTTPURI;
import ln.base_util.Base64;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Loads lists of licensable apps from a server's REST endpoints.
 */
class LicensableAppLoader {

    private static final String standardAppsPath = "/rest/appinfo/v1/licensable_standard_apps";
    private static final String youniversalAppsPath = "/rest/appinfo/v1/licensable_youniversal_apps";

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private LicensableAppLoader() {
        throw new AssertionError();
    }

    static List<AvailableAppInfo> loadStandardApps(@NotNull HTTPURI baseURI, @NotNull ModelKey modelKey,
        @NotNull String username,
        char @NotNull[] password) throws IOException, LNAuthenticateException, ClientException {

        return fetchApps(baseURI, standardAppsPath, modelKey, username, password, ArrayList::new,
            AvailableAppInfo.class);
    }

    static List<AvailableYouniversalAppInfo> loadYouniversalApps(@NotNull HTTPURI baseURI, @NotNull ModelKey modelKey,
        @NotNull String username, char @NotNull[] password) throws IOException, LNAuthenticateException,
        ClientException {

        return fetchApps(baseURI, youniversalAppsPath, modelKey, username, password, ArrayList::new,
            AvailableYouniversalAppInfo.class);
    }

    @SneakyThrows
    private static <E> List<E> fetchApps(@NotNull HTTPURI baseURI, @NotNull String path,
        @NotNull ModelKey modelKey, @NotNull String username, char @NotNull[] password,
        @NotNull Supplier<List<E>> collectionFactory, @NotNull Class<E> elementType)
        throws ClientException, LNAuthenticateException, IOException {
        // The path is appended to the URL-encoded base URI. The Authorization header is the Base64
        // of "username:password", and the model key goes in its own header. try-with-resources
        // closes the response on every exit, including the throws below.
        try (Response response = Request.GET(URI.create(baseURI.urlEncoded() + path))
            .header("Authorization", Base64.encode(username + ":" + new String(password)))
            .header("X-CalnoLio-Model-Key", modelKey.toString())
            .sendAndWait()) {
            ObjectMapper mapper = ObjectMapperUtil.createDefaultObjectMapper();
            // 401 and 403 both mean invalid user or password, 404 is reported as a missing
            // database named by the model key, and any other non-OK status becomes a generic
            // technical error. Only OK reaches the parsing below.
            switch (response.status()) {
                case OK:
                    break;
                case UNAUTHORIZED:
                case FORBIDDEN:
                    throw new LNAuthenticateException(
                        LNAuthenticateException.ErrorType.INVALID_USER_OR_PASSWORD);
                case NOT_FOUND:
                    throw LNAuthenticateException.createTechnicalError(
                        UIText.textDE("Die Datenbank '%1' existiert nicht!")
                            .param("%1", Text.safeValueOf(modelKey.toString()))
                            .build());
                default:
                    throw LNAuthenticateException.createTechnicalError(
                        UIText.DE("Unerwarteter Fehler"));
            }

            // The caller's supplier decides the list type; both loaders use ArrayList.
            List<E> apps = collectionFactory.get();

            JsonNode rootNode =
                mapper.readTree(response.bodyAsString(StandardCharsets.UTF_8));
            // A root that is not an array yields an empty list without error; for example, a body
            // of {} returns zero apps.
            if (rootNode.isArray()) {
                for (JsonNode appNode : rootNode) {
                    // Each element is converted on its own, so a bad element fails the whole call
                    // instead of being skipped.
                    apps.add(mapper.convertValue(appNode, elementType));
                }
            }
            return apps;
        }
    }
}
