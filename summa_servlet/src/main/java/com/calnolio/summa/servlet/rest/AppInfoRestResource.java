/*
 * Answers a GET for licensable standard apps with a JSON array of id and display-name pairs, one
 * for each app that is licensed singly. Blueprint apps come from the database for the request's
 * model key: loadStandardBlueprintApps reads them inside a read access run on that database's
 * executor. Descriptor apps come from services found by ServiceLoader. Blueprints are listed
 * first, then descriptor apps, and duplicates are not removed.
 */
package com.calnolio.summa.servlet.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppDescriptorService;
import com.calnolio.app_descriptor.AppLicense;
import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.servlet.rest.ResponseUtil;
import com.calnolio.sarah.servlet.rest.filter.modelkey.ModelKeyRequired;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ln.base_util.ThrowableUtil;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

@Path("")
public class AppInfoRestResource {

    @GET
    @ModelKeyRequired
    @Produces(MediaType.APPLICATION_JSON)
    @Path("licensable_standard_apps")
    @SneakyThrows
    public Response getLicensableStandardApps(@Context ModelKey modelKey, @Context String userName) {
        List<AvailableAppInfo> appInfos = new ArrayList<>();

        // Standard blueprint apps
        try {
            // The loader runs under the requesting user's name; the executor returns an untyped
            // result, which is the list the loader builds, hence the cast.
            SarahReadAccess access = SarahReadAccess
                    .createSarahReadAccess(
                            userName,
                            "AppInfoRestResource.getLicensableStandardApps",
                            (Callable<Object>) this::loadStandardBlueprintApps);
            appInfos.addAll((Collection<AvailableAppInfo>) IMDBManager.instance().getDatabase(modelKey)
                    .getBaseIMDB().getDatabaseAccessExecutor().execute(access));
        } catch (DatabaseException | DatabaseAccessException | TimeoutException e) {
            // Database, access and timeout failures all become a 500 response carrying the cause
            // obtained from ThrowableUtil.getCause.
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, ThrowableUtil.getCause(e));
        }

        // Apps provided by descriptor services
        for (AppDescriptorService service : ServiceLoader.load(AppDescriptorService.class)) {
            // ServiceLoader.load creates a new loader on each request, so providers are looked up
            // and instantiated afresh every time.
            AppDescriptor appDescriptor = service.providedAppDescriptor();
            // Descriptors with any license type other than SINGLE_LICENSED are skipped; the value
            // of the app id becomes the info id.
            if (appDescriptor.getLicense().licenseType() == AppLicense.AppLicenseType.SINGLE_LICENSED) {
                appInfos.add(new AvailableAppInfo(appDescriptor.getAppId().value,
                        appDescriptor.getDisplayName()));
            }
        }

        // Convert to JSON
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson converts each info to a JsonNode, and all of them are gathered into one
        // ArrayNode; with no matching apps the body is an empty array.
        return ResponseUtil.createJsonResponse(appInfos.stream()
                                                       .map(info -> objectMapper.convertValue(info, JsonNode.class))
                                                       .collect(objectMapper::createArrayNode,
                                                                ArrayNode::add,
                                                                ArrayNode::addAll));
    }

    /**
     * Loads the single-licensed standard blueprint apps; runs inside a database read access
     * because it reads model elements.
     */
    @NotNull
    @SneakyThrows
    private List<AvailableAppInfo> loadStandardBlueprintApps() {
        List<AvailableAppInfo> infos = new ArrayList<>();
        SummaRoot summaRoot = SummaRoot.current();

        // Standard blueprint apps
        for (FolderElement child : (List<FolderElement>) (List) summaRoot.getApps().getStandardBlueprintRootFolder().getChildren()) {
            // Only direct children of the standard blueprint root folder are examined, and any
            // child that is not a DefaultBlueprint is skipped without descending into it.
            if (child instanceof DefaultBlueprint) {
                DefaultBlueprint blueprint = (DefaultBlueprint) child;
                PersistentIDEFileHeader ideFileHeader = blueprint.getIDEFileHeader();
                try {
                    // Blueprints qualify only with license type SINGLE; the id is the program id
                    // in URL-encoded form and the name is the blueprint's name as a string.
                    if (ideFileHeader.getLicenseType() == LicenseType.SINGLE) {
                        infos.add(new AvailableAppInfo(ideFileHeader.getProgramID().urlEncoded(),
                                blueprint.getName().stringValue()));
                    }
                } catch (ServerErrorException e) {
                    // asException returns the same object, so the ServerErrorException leaves this
                    // method unchanged.
                    throw asException(e);
                }
            }
        }


        // An empty list is returned when no blueprint qualifies.
        return infos;
    }

    private static Exception asException(Exception e) {
        return e;
    }

}
