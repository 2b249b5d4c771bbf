package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.node.DOMImportException;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.dashboard.DashboardReferenceElement;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.CollectionElement;
import com.calnolio.common.dom.script.elements.properties.TableValueElement;
import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.ReferenceValueSourceConfiguration;
import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.DefaultTempFile;
import com.calnolio.lisa.util.filehandling.TempFile;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.MetaInfoCreatable;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLParseException;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UUID;
import ln.base_data.text.TextBlock;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Class that is responsible for retrieving information from Scripts, which is required for running them, e.g. parameter values.
 */
public class ScriptETLProcessParser implements MetaInfoCreatable {

    /**
     * parses (loads) the given file and returns an ETLProcessContainer object that contains the information retrieved from it.
     * If the upload of the script file fails, null is returned
     *
     * @param scriptFile
     *            the file to parse
     * @param uiContext
     *            the ui context used for uploading the script file
     * @param checkLicense
     *            flag that determines whether the license is checked during loading the script
     *
     * @return the ETLProcessContainer object with the loaded information from the given file, or null if the upload fails
     */
    @Nullable
    public ETLProcessContainer parseScriptFile(final File scriptFile, final UIContext uiContext, final boolean checkLicense) throws ETLParseException,
            IOException, LicenseException {

        // The container is filled step by step: first the parameters, then the usage flags, then
        // the metadata from parseScript, and finally the upload key.
        final ETLProcessContainer result = new ETLProcessContainer();

        // Keyed by element ID, so each value-source element yields one parameter even when several
        // variables reach it through references.
        final Map<UUID, DOMParameter> parameterIDToDOMParameterMap = new HashMap<>();

        final Script loadedScript = loadScript(scriptFile, checkLicense);

        final Iterator<ValueSourceCapable> variableIterator = new IteratorUtil.TypeFilterIterator<ValueSourceCapable, ScriptElement>(
                loadedScript.getVariableIterator()) {
            @Override
            public ValueSourceCapable filter(final ScriptElement object) {
                // Collection elements are not turned into parameters. Any other variable element
                // must be ValueSourceCapable, or the cast throws ClassCastException.
                if (object instanceof CollectionElement) {
                    return null;
                } else {
                    return (ValueSourceCapable) object;
                }
            }
        };

        while (variableIterator.hasNext()) {
            ValueSourceCapable currentVariable = variableIterator.next();

            /*
             * We want to find the non-reference element that is used as source for the value
             */
            if (currentVariable.getValueSourceConfiguration().getValueSource() == ValueSourceCapable.ValueSource.Reference) {
                DashboardReferenceElement referenceElement = ((ReferenceValueSourceConfiguration) currentVariable
                        .getValueSourceConfiguration()).getReferenceElement();
                // Follows the chain of references to its end. For example, A referencing B, which
                // references C, ends on C when only C has its own value source.
                while (referenceElement != null
                        && referenceElement.getValueSourceConfiguration().getValueSource() == ValueSourceCapable.ValueSource.Reference) {
                    referenceElement = ((ReferenceValueSourceConfiguration) referenceElement.getValueSourceConfiguration()).getReferenceElement();
                }

                // A chain that ends in null fails this instanceof test as well.
                if (referenceElement instanceof ValueSourceCapable) {
                    currentVariable = (ValueSourceCapable) referenceElement;
                } else {
                    // if no value source element is found, the variable is skipped
                    continue;
                }
            }

            // Several variables can resolve to the same source element. Only the first one met
            // creates the parameter.
            if (parameterIDToDOMParameterMap.containsKey(currentVariable.getElementID())) {
                continue;
            }

            // Table elements get a null static data type and a key from the script table parameter
            // type. Their value is wrapped in a ScriptTableContainer.
            if (currentVariable instanceof TableValueElement) {
                final DOMParameter newTableParameter = DOMParameter.createDOMParameter(currentVariable.toString(),
                        currentVariable.getElementID(), null, ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE.createKey(currentVariable.toString()),
                        new ScriptTableContainer((ScriptTable) ((TableValueElement) currentVariable).getValue()));
                parameterIDToDOMParameterMap.put(currentVariable.getElementID(), newTableParameter);
            } else {
                // Every non-table value source must be a Variable. Its parameter data type and key
                // are derived from its static data type.
                final Variable currentScriptVariable = (Variable) currentVariable;
                final DOMParameter newParameter = DOMParameter.createDOMParameter(currentScriptVariable.toString(),
                        currentScriptVariable.getElementID(), currentScriptVariable.getStaticDataType(),
                        ParameterDataType.getParameterDataTypeFor(currentScriptVariable.getStaticDataType())
                                .createKey(currentScriptVariable.toString()),
                        currentScriptVariable.getValue());
                parameterIDToDOMParameterMap.put(currentScriptVariable.getElementID(), newParameter);
            }
        }

        // HashMap values have no defined order, so the parameter list does not follow the order of
        // the variables in the script.
        result.getParameterList().addAll(parameterIDToDOMParameterMap.values());
        // The script counts as used on a script node or data source only when its root UI has the
        // corresponding panel.
        result.setUsedOnScriptNode(loadedScript.getRootElementUI().getShowByScriptNodePanel() != null);
        result.setUsedOnDataSource(loadedScript.getRootElementUI().getShowByUsePanel() != null);

        if (scriptFile != null && scriptFile.exists()) {

            // parseScript reads a temporary copy of the file. The upload below still sends the
            // original path.
            TempFile copiedFile = new DefaultTempFile(scriptFile.getName());
            copiedFile.create();
            FileSupport.copyFile(scriptFile, copiedFile.getFile());

            parseScript(copiedFile.getFile(), result, checkLicense);

            copiedFile.delete();

            // A null upload key makes the whole method return null and discards the parsed result.
            final String scriptFileUploadKey = getSarahAccessBridge().getFileUploadService().upload(
                    new FileTransmissionContext(scriptFile.toPath(), FileTransmissionType.Upload, FileContextType.Internal), uiContext);
            if (scriptFileUploadKey != null) {
                result.setScriptFileUploadKey(scriptFileUploadKey);
            } else {
                return null;
            }
        } else {
            // A null file gets its own message because there is no name to show.
            if (scriptFile == null) {
                throw new ETLParseException(UITextBlock.DE("Die Skriptdatei konnte nicht gefunden werden!"));
            }
            throw new ETLParseException(
                    UITextBlock.textDE("Die Skriptdatei '%1' konnte nicht gefunden werden!").param("%1", TextBlock.safeValueOf(scriptFile.getName()))
                            .build());
        }

        return result;
    }

    /**
     * Loads the given script file
     *
     * @param scriptFile
     *            the script file to load
     * @param checkLicense
     *            flag that determines whether the license is checked during loading the script
     *
     * @return the loaded script
     */
    protected Script loadScript(final File scriptFile, final boolean checkLicense) throws IOException, LicenseException {
        // Overridable hook. By default this delegates to AbstractScriptETLProcess.
        return AbstractScriptETLProcess.loadScript(scriptFile, checkLicense);
    }

    /**
     * parses (loads) the given file and adds the information retrieved from it to the given ETLProcessContainer.
     *
     * @param fileToParse
     *            the file to parse
     * @param targetETLProcessContainer
     *            the ETLProcessContainer to which to add the parsed information
     * @param checkLicense
     *            flag that determines whether the license is checked during loading the script
     * @throws ETLParseException
     *             if something goes wrong during parsing
     */
    protected final void parseScript(final File fileToParse, final ETLProcessContainer targetETLProcessContainer, final boolean checkLicense)
            throws ETLParseException, LicenseException {
        try {
            final DOMImportExportHandler importExporter = DOMImportExportHandler.createHandlerForDOMExecution();
            final DOMXMLStreamHandler scriptXmlStreamHandler = createXMLStreamHandler();
            final Script loadedScript;

            // checkLicense only chooses which of the two loading methods is used.
            if (checkLicense) {
                loadedScript = importExporter.load(fileToParse, scriptXmlStreamHandler);
            } else {
                loadedScript = importExporter.loadWithoutLicenseChecking(fileToParse, scriptXmlStreamHandler);
            }
            targetETLProcessContainer.setLastUpdate(loadedScript.getLastUpdate());
            targetETLProcessContainer.setLastUpdateUser(loadedScript.getLastUpdateUser());
            targetETLProcessContainer.setLastUpdateUserOID(loadedScript.getLastUpdateUserOID());
            targetETLProcessContainer.setCheckSum(loadedScript.getCheckSum());
            targetETLProcessContainer.setPasswordConfiguration(loadedScript.getViewPassword().getConfiguration());
            targetETLProcessContainer.setLeastAvailableVersion(loadedScript.getLeastAvailableVersion());
            // The file version is only known after the stream handler has read the file, so it is
            // taken from the handler, not the script.
            targetETLProcessContainer.setScriptFileVersion(scriptXmlStreamHandler.getLastLoadedVersion());
        } catch (IOException | DOMImportException e) {
            // Both I/O and import failures surface as ETLParseException. LicenseException passes
            // through unchanged.
            throw new ETLParseException(e);
        }
    }


    /**
     * Overridable stream handler. parseScript reads the loaded file version from it.
     */
    protected DOMXMLStreamHandler createXMLStreamHandler() {
        return new ScriptXMLStreamHandler();
    }

    /**
     * @return singleton instance of the SarahAccessBridge
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        // The singleton lookup runs inside a privileged block, so it uses this class's permissions
        // rather than those of its callers.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
