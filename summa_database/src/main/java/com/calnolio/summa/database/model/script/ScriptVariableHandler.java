/*
 * Parses a model's script XML, on first use, into both a raw element tree and a Script object, and
 * indexes the variable elements (input fields and script tables) by element ID. Variables can then
 * be looked up by ID or by name. A name is the label entry for the script's selected language,
 * optionally narrowed by a legacy data type keyword checked against the variable's static data
 * type. The tunnel and stream-handler suppliers are only called when loading runs. Within a
 * transaction, the factory obtains the handler through the transaction context keyed by the model
 * file name, so callers in that transaction can share the parsed state.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.node.UnsupportedElementException;
import com.calnolio.common.dom.dashboard.elements.ui.InputFieldElement;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.ScriptTableElement;
import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;
import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.connection.ExcelConnectionConfig;
import ln.base_data.connection.JDBCConnectionConfig;
import ln.base_data.connection.MDXConnectionConfig;
import ln.base_data.connection.MSAnalysisServicesConnectionConfig;
import ln.base_data.connection.OLAPConnectionConfig;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.UUID;
import ln.base_data.text.Password;
import ln.base_data.text.VarChar;
import ln.base_data.uri.DirectoryURI;
import ln.base_data.uri.FileURI;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

public class ScriptVariableHandler {

    /**
     * Used at load time to look up the model's name, both for parsing and for the error message on
     * unsupported elements.
     */
    private final long                             modelId;
    private final Supplier<RByteTunnel>            tunnelSupplier;
    private final Supplier<DOMXMLStreamHandler>    streamHandlerSupplier;

    /**
     * Null until load() succeeds; if parsing throws, variableCache stays null and the next access
     * tries loading again.
     */
    private       Script                           script;
    private       LNElement                        scriptRootElement;
    private       Map<UUID, LNElement>             variableCache;
    /**
     * Taken from the root's "selectedLanguage" attribute, defaulting to "de"; getVariableName only
     * matches label entries in this language.
     */
    private       String                           selectedLanguage;


    private ScriptVariableHandler(long modelId, Supplier<RByteTunnel> tunnelSupplier, Supplier<DOMXMLStreamHandler> streamHandlerSupplier) {
        this.modelId = modelId;
        this.tunnelSupplier = tunnelSupplier;
        this.streamHandlerSupplier = streamHandlerSupplier;
    }

    /**
     * The supplier runs only if the transaction context has no handler for this class and file
     * name; the model file itself is read later, when the handler first loads.
     */
    public static ScriptVariableHandler getScriptVariableHandler(long modelId, ModelFile modelFile) {
        return Transaction.current()
                .computeContextIfAbsent(ScriptVariableHandler.class, modelFile.getModelFileName(),
                        () -> new ScriptVariableHandler(modelId, () -> modelFile.readModelFile(), ScriptXMLStreamHandler::new));
    }

    /**
     * Every call of the supplier hands back the same tunnel, so it should be read by a single
     * load.
     */
    public static ScriptVariableHandler createScriptVariableHandler(long modelId, RByteTunnel tunnel, Supplier<DOMXMLStreamHandler> streamHandlerSupplier) {
        return new ScriptVariableHandler(modelId, () -> tunnel, streamHandlerSupplier);
    }

    public Script getScript() {
        ensureLoaded();
        return script;
    }

    public LNElement getScriptRootElement() {
        ensureLoaded();
        return scriptRootElement;
    }

    public LNElement getVariableElement(String variableName) {
        return getVariableElement(variableName, null);
    }

    /**
     * Plain map lookup, so an unknown ID yields null rather than an exception.
     */
    public LNElement getVariableElement(UUID elementId) {
        return getVariableCache().get(elementId);
    }

    /**
     * Scans all cached variables in HashMap order, which is unspecified. The first name match
     * whose valueSource is not "Reference" wins. A "Reference" match is only kept as a fallback,
     * and the last such one seen is returned. Example: two tables named "Sales", one with
     * valueSource="Reference", return the other one; if only the reference table exists, it is
     * returned.
     */
    public LNElement getVariableElement(String variableName, @Nullable String legacyDataType) {
        LNElement staticValueReferenceVariable = null;
        for (LNElement variable : getVariableCache().values()) {
            // Check name
            if (!Util.equals(variableName, getVariableName(variable))) {
                continue;
            }
            // Is there a specific data type to be matched?
            if (legacyDataType != null) {
                DataType dataType = getStaticDataType(variable);
                if (!matchesLegacyType(dataType, legacyDataType)) {
                    continue;
                }
            }
            // Special case for SCRIPTTABLE: if multiple tables with the same name (which is only possible if one is
            //     "referencing" and "referenced table"): return "referenced table" which is the one without valueSource set
            if (Util.equals(XMLUtil.getString(variable, "valueSource"), ValueSourceCapable.ValueSource.Reference.name())) {
                staticValueReferenceVariable = variable;
                continue;
            }

            return variable;
        }

        if (staticValueReferenceVariable != null) {
            return staticValueReferenceVariable;
        }

        // Reached when no name matched or every name match failed the type check.
        throw new IllegalStateException(String.format("No variable found for name %s", variableName));
    }

    public Map<UUID, LNElement> getVariableCache() {
        ensureLoaded();
        return variableCache;
    }

    /**
     * Reads the script field without ensureLoaded(), so the handler must already be loaded, as it
     * is when called from getVariableElement. Returns null for anything but an InputFieldElement,
     * e.g. a script table.
     */
    public DataType getStaticDataType(LNElement variableRootNode) {
        ScriptElement scriptElement = script.getVariable(XMLUtil.getUUIDOrNull(variableRootNode, "elementID"));
        if (scriptElement instanceof InputFieldElement) {
            return ((InputFieldElement) scriptElement).getStaticDataType();
        }
        return null;
    }

    /**
     * Compares against the fully qualified class name stored in the XML "classname" attribute; a
     * null className throws NullPointerException.
     */
    public static boolean isScriptTableElement(String className) {
        return className.equals(ScriptTableElement.class.getName());
    }

    public static boolean isInputFieldElement(String className) {
        return className.equals(InputFieldElement.class.getName());
    }

    /**
     * Make sure data is loaded
     */
    private void ensureLoaded() {
        // variableCache doubles as the loaded flag, because load() assigns it last, after the
        // other state is set.
        if (variableCache == null) {
            load();
        }
    }

    private void load() {
        if (variableCache == null) {
            DOMImportExportHandler domHandler = DOMImportExportHandler.createHandlerForDOMExecution();
            try {
                // The identifiable's display name is passed to the loader as the DOM name.
                String domName = IdentifiableManager.current().getIdentifiableThrowRuntimeException(modelId).getNameData().toString();
                DOMXMLStreamHandler streamHandler = streamHandlerSupplier.get();
                scriptRootElement = domHandler.loadLNElement(tunnelSupplier.get(), domName, streamHandler);
                // Assumes the tree built from the root element is a Script; any other root type
                // throws ClassCastException.
                script = (Script) domHandler.createTreeWithoutLicenseChecking(scriptRootElement);
            } catch (UnsupportedElementException e) {
                throw new IllegalUserActionException(
                        UIText.textDE("Das Skript '%1' benutzt den nicht mehr unterstützten Elementtyp '%2'.")
                                .param("%1", IdentifiableManager.current().getIdentifiableThrowRuntimeException(modelId).getNameData())
                                .param("%2", (Data) e.elementName()).build()
                );
            } catch (IOException e) {
                // I/O failures while reading the tunnel are rethrown unchecked.
                throw new IllegalStateException(e);
            }

            selectedLanguage = XMLUtil.getString(scriptRootElement, "selectedLanguage", "de");
            // Only children tagged "DOMNode" are followed, so variables under any other child tag
            // are never indexed.
            Tree<LNElement> tree = new Tree<LNElement>() {

                @Override
                public LNElement getRoot() {
                    return scriptRootElement;
                }

                @Override
                public Iterator<? extends LNElement> getChildren(LNElement node) {
                    return node.getChildren("DOMNode").iterator();
                }
            };

            // Keeps only input-field and script-table nodes from the depth-first tree walk.
            Iterator<LNElement> iterator = new IteratorUtil.FilterIterator<LNElement>(IteratorUtil.getTreeIterator(tree)) {
                @Override
                public boolean accept(LNElement object) {
                    return isVariableElement(object);
                }
            };

            variableCache = new HashMap<>();
            while (iterator.hasNext()) {
                LNElement element = iterator.next();
                // Keyed by "elementID": a node without one goes under the null key, and a repeated
                // ID replaces the earlier element.
                variableCache.put(XMLUtil.getUUIDOrNull(element, "elementID"), element);
            }
        }
    }

    private boolean isVariableElement(LNElement tree) {
        String className = XMLUtil.getString(tree, "classname");
        return isInputFieldElement(className) || isScriptTableElement(className);
    }

    /**
     * Looks in Attributes for the ID child whose id is "label", then returns the value of its
     * first Entry for selectedLanguage. That value is "" if the entry has no value attribute, and
     * null is returned when no label entry for that language exists.
     */
    private String getVariableName(LNElement elemData) {
        for (LNElement elem : (List<LNElement>) (List) elemData.getChild("Attributes").getChildren("ID")) {
            if (Util.equals(XMLUtil.getString(elem, "id"), "label")) {
                for (LNElement entry : (List<LNElement>) (List) elem.getChildren("Entry")) {
                    String language = XMLUtil.getString(entry, "languageKey");
                    if (Util.equals(language, selectedLanguage)) {
                        return XMLUtil.getString(entry, "value", "");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a legacy keyword to the static data types it accepts. For example, "CONNECTION" accepts
     * any of four connection config types, and "FILE" accepts file URIs and Excel configs.
     * "SCRIPTTABLE" accepts null, because getStaticDataType returns null for script tables.
     */
    private boolean matchesLegacyType(DataType dataType, String legacyDataType) {
        switch (legacyDataType) {
            case "BOOL":
                return Util.equals(dataType, Bool.TYPE);
            case "FILE":
                return Util.equals(dataType, FileURI.TYPE) ||
                        Util.equals(dataType, ExcelConnectionConfig.TYPE);
            case "STRING":
                return Util.equals(dataType, VarChar.TYPE);
            case "CONNECTION":
                return Util.equals(dataType, JDBCConnectionConfig.TYPE) ||
                        Util.equals(dataType, OLAPConnectionConfig.TYPE) ||
                        Util.equals(dataType, MDXConnectionConfig.TYPE) ||
                        Util.equals(dataType, MSAnalysisServicesConnectionConfig.TYPE);
            case "INTEGER":
                return Util.equals(dataType, Int32.TYPE);
            case "DOUBLE":
                return Util.equals(dataType, Float64.TYPE);
            case "SCRIPTTABLE":
                return dataType == null;
            case "DIR":
                return Util.equals(dataType, DirectoryURI.TYPE);
            case "PASSWORD":
                return Util.equals(dataType, Password.TYPE);
        }
        // Reached only for a keyword that none of the cases above lists.
        throw new RuntimeException(String.format("No legacy dataType found for %s", legacyDataType));

    }
}
