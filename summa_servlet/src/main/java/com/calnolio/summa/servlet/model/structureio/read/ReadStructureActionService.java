/*
 * Turns the URL properties of a structure read request into one of four executors and wraps the
 * chosen executor in a ReadActionResponse, together with the request's HTTP Kerberos support and
 * the HTTP context. executeRequest first rejects any version other than "1", splits the
 * comma-separated column lists, and defaults the id attribute to "oid" when only an id is given.
 * It then picks the executor in a fixed order: an "oid" id attribute reads multiple elements, a
 * category of "*" reads the complete structure, a category with neither id nor id attribute reads
 * that category, and a category with both reads one element. Invalid combinations raise an
 * internal-error LNActionException with a German message.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AdditionalRequestInfo;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ReadCategoryStructureExecutor;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ReadCompleteStructureExecutor;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ReadMultipleElementsExecutor;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ReadOneElementExecutor;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.string.ModelKey;

/**
 * Main ReadStructureActionService that Dispatches to ReadMultipleElementsExecutor, ReadCompleteStructureExecutor,
 * ReadCategoryStructureExecutor or to ReadOneElementExecutor depending in the given URL Parameters.
 *
 * @see ReadMultipleElementsExecutor
 * @see ReadCompleteStructureExecutor
 * @see ReadCategoryStructureExecutor
 * @see ReadOneElementExecutor
 */
public class ReadStructureActionService implements ActionService<ReadStructureActionRequest, ReadActionResponse> {

    /**
     * URL property names read by executeRequest; filter is read as a list of values, the others as
     * single values.
     */
    private static final String DEEP_PROPERTY = "deep";
    private static final String FILTER_PROPERTY = "filter";
    private static final String OUTPUT_COLUMNS_PROPERTY = "outputColumns";
    private static final String ADDITIONAL_COLUMNS_PROPERTY = "additionalColumns";
    /**
     * Wildcard symbol.
     */
    public static final String PATTERN_ALL = "*";

    @Override
    public ReadActionResponse executeRequest(String session_id, String action, ModelKey modelKey, ReadStructureActionRequest request,
            HTTPExecutionContext httpContext) throws LNActionException
    {
        final ActionAccessRequest aar = request.getActionAccessRequest();

        // An absent version is accepted; any value other than "1" stops the request before any
        // other parameter is checked.
        final String version = aar.getURLPropertyValue("version");
        if (version != null && !Util.equals(version, "1")) {
            throw LNActionException.createInternalError(Text.valueOf("invalid version '" + version + "' was used!"));
        }


        final String category = aar.getURLPropertyValue("category");
        final String idAttribute = aar.getURLPropertyValue( "id_attribute" );
        final String id = aar.getURLPropertyValue( "id");
        final List<String> filter = aar.getURLPropertyValues(FILTER_PROPERTY);

        final String additionalColumns = aar.getURLPropertyValue(ADDITIONAL_COLUMNS_PROPERTY);
        final String outputColumnsString = aar.getURLPropertyValue(OUTPUT_COLUMNS_PROPERTY);

        final Set<String> addColumns;
        if (additionalColumns != null) {
            // For example "name,type,name" gives the set {name, type}, since duplicates collapse,
            // and String.split drops trailing empty parts, so "a,b," gives {a, b}.
            addColumns = new HashSet<>(Arrays.asList(additionalColumns.split(",")));
        } else {
            addColumns = Collections.emptySet();
        }

        // Stays null when no outputColumns property is sent, and that null is passed on unchanged
        // to whichever executor is chosen; unlike the additional columns, order and duplicates are
        // kept.
        final String[] outputColumns;
        if (outputColumnsString != null) {
            outputColumns = outputColumnsString.split(",");
        }
        else outputColumns = null;

        // Effective id attribute: with id=42 and no id_attribute it becomes "oid", which sends the
        // request into the multiple-elements branch below; an id_attribute that is sent is kept as
        // given.
        String idA = idAttribute;
        //If an id but no id attribute was set, oid is used as default.
        if((id != null) && (idAttribute == null)) {
            idA = "oid";
        }

        final AdditionalRequestInfo additionalRequestInfo = new AdditionalRequestInfo(aar, addColumns);

        // A category is optional only on the oid path, so every later branch can rely on category
        // being non-null.
        if(category == null && !"oid".equals(idA)) {
            throw LNActionException.createInternalError(
                    UIText.textDE("Der Parameter '%1' ist verpflichtend! Bitte geben Sie eine Kategorie an.")
                            .param("%1", Text.valueOf("category"))
                            .build());
        }
        else if("oid".equals(idA)){

            //deep must be 'true' or 'false' if given
            String deepValueAsString = aar.getURLPropertyValue(DEEP_PROPERTY);
            // Only the exact lowercase strings pass, so "TRUE" is rejected here even though
            // Boolean.parseBoolean would accept it; a missing deep parses to false.
            if(deepValueAsString != null && !(deepValueAsString.equals("true") || deepValueAsString.equals("false"))){
                throw LNActionException.createInternalError(
                        UIText.textDE("Dem URL-Property '%1' wurde der unbekannte Wert '%2' zugeordnet! Bitte verwenden Sie 'true' oder 'false'.")
                        .param("%1", Text.valueOf(DEEP_PROPERTY))
                                .param("%2", Text.safeValueOf(deepValueAsString))
                        .build());
            }

            //read multiple Elements
            return new ReadActionResponse(request.getHttpKerberosSupport(), ReadMultipleElementsExecutor.checkParameterAndCreateExecutor(action,
                    modelKey, id, Boolean.parseBoolean(deepValueAsString), filter, additionalRequestInfo, outputColumns,category), httpContext);
        }
        // Reached only with a non-null category and an id attribute other than "oid"; the literal
        // matches PATTERN_ALL.
        if(Util.equals(category, "*")) {
            //read everything
            if (id != null || idA != null ) {
                // At this point a non-null idA means an id_attribute other than "oid" was sent,
                // because an id without an id_attribute was already mapped to "oid" and returned
                // on the oid path.
                throw LNActionException.createInternalError(UIText.textDE("Falls Sie alle Elemente s\u00e4mtlicher Kategorien auslesen wollen, d\u00fcrfen '%1' und '%2' nicht angegeben werden! Falls Sie nur ein Element auslesen wollen, darf '%3' nicht '%4' sein!").param("%1", Text.valueOf("id_attribute")).param("%2", Text.valueOf("id")).param("%3", Text.valueOf("category")).param("%4", Text.valueOf("*")).build());
            }
            return new ReadActionResponse(request.getHttpKerberosSupport(), ReadCompleteStructureExecutor.checkParameterAndCreateExecutor(action, modelKey, category,
                    filter, additionalRequestInfo, outputColumns), httpContext);
        }
        else if(id == null && idA == null){
            //read only one category
            return new ReadActionResponse(request.getHttpKerberosSupport(), ReadCategoryStructureExecutor.checkParameterAndCreateExecutor(action, modelKey,
                    category, filter, additionalRequestInfo, outputColumns), httpContext);
        }
        // Reaching this check means an id_attribute was sent without an id, since the branch above
        // handled the case where both are null.
        if(id == null) {
            throw LNActionException.createInternalError(
                    UIText.textDE("Falls Sie nur ein Element auslesen wollen, m\u00fcssen Sie mindestens eine ID f\u00fcr den Parameter '%1' angeben!")
                            .param("%1", Text.valueOf("id"))
                            .build());
        }

        // Validated the same way as on the oid path; a missing deep means false for the
        // single-element read.
        String deepValueAsString = aar.getURLPropertyValue(DEEP_PROPERTY);

        if(deepValueAsString != null && !(deepValueAsString.equals("true") || deepValueAsString.equals("false"))){
            throw LNActionException.createInternalError(
                    UIText.textDE("Dem URL-Property '%1' wurde der unbekannte Wert '%2' zugeordnet! Bitte verwenden Sie 'true' oder 'false'.")
                            .param("%1", Text.valueOf(DEEP_PROPERTY))
                            .param("%2", Text.safeValueOf(deepValueAsString))
                            .build());
        }
        // category, idA and id are all non-null here, so the executor gets a concrete category, id
        // attribute and id to look up.
        return new ReadActionResponse(request.getHttpKerberosSupport(), ReadOneElementExecutor.checkParameterAndCreateExecutor(action,
                modelKey, category, idA, id, Boolean.parseBoolean(deepValueAsString),filter, additionalRequestInfo,
                outputColumns
        ), httpContext);

    }
}
