package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaKeys;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.locking.LockOwner;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.Nullable;

/**
 * Applies imported facts inside a model write access, one executor per call.
 */
public class WriteFactsExecutor extends ChangeFactsExecutor
{

    WriteFactsExecutor(String encoding,
        InputStream csvInputCubeStream,
        InputStream csvInputTableStream,
        String userName,
        Map<String, List<String>> urlProperties) {
        super(encoding, csvInputCubeStream, csvInputTableStream,
            userName, urlProperties);
    }

    /**
     * Executes the import of the data facts. This method will
     * execute the write of data facts in a write action.
     * 
     * @param key
     *        the key of the model
     * @param encoding
     *        the encoding of the file to import
     * @param fullCubeInputStream
     *        the full (cube based) input stream
     * @param csvInputTableStream
     *        the full (table based) input stream
     * @param userName
     *        the user's name
     * @param modelName
     *        the name of the model
     * @param urlProperties
     *        the url properties
     * @param deactivatePermissionCheck
     *        indicates whether the permission check was deactivated
     *        during import
     * @throws LNActionException
     */
    public static void executeImportFacts(ModelKey key, String encoding,
        @Nullable InputStream fullCubeInputStream,
        @Nullable InputStream csvInputTableStream,
        String userName, String modelName,
        Map<String, List<String>> urlProperties,
        boolean deactivatePermissionCheck) throws LNActionException {

        // The random UUID makes every call a distinct lock owner, so two imports by the same user
        // do not share locks. A null user name falls back to "writeFactsUser". The lock type
        // string reads "IMPORT_DATA;" followed by the UUID.
        LockOwner exclusiveChangeFactsExecutorLockOwner =
            LockOwner.createIdentifierLockOwner(
                userName == null ? "writeFactsUser" : userName,
                SummaKeys.Constants.LockType.IMPORT_DATA.toString() + ";" + UUID.randomUUID());

        // Only the first "category" value is read. Here it only labels the write access, e.g.
        // "ChangeFactsExecutor.changeFacts (cat=null)" when the key is absent.
        String category = urlProperties.get("category") != null
            ? urlProperties.get("category").get(0)
            : null;
        executeWriteAccess(key,
            new SarahWriteAccess(modelName,
                "ChangeFactsExecutor.changeFacts (cat=" + category
                    + ")",
                WriteTransaction.ExecutionPriority.NORMAL,
                exclusiveChangeFactsExecutorLockOwner) {

                @Override
                protected void execute() throws Exception {

                    // Built inside execute so the facts are applied within the write access. The
                    // same lock owner is handed on, so locks taken while applying belong to this
                    // import.
                    new WriteFactsExecutor(encoding, fullCubeInputStream,
                        csvInputTableStream, userName, urlProperties)
                            .applyFacts(
                                deactivatePermissionCheck,
                                exclusiveChangeFactsExecutorLockOwner);
                }
            });
    }

    @Override
    public List<AbstractColumnHandler<? extends FactsHandler<?>>> getFactsColumnHandlerList(
        List<String> freeColumns) throws LNActionException {

        String category = getCategory();

        FactsExecutorManager.AdditionalWriteFactsExecutor factsExporter =
            FactsExecutorManager.getAdditionalWriteFactsExecutor(category);

        // Only categories registered as additional write-facts executors are accepted. Any other,
        // or a null one, fails with an error naming the category.
        if (factsExporter != null) {
            return factsExporter.getFactsColumnHandlerList(
                freeColumns, category);
        }
        else {
            throw LNActionException.createInternalError((Data) UIText.textDE(
                "Die Kategorie '%1' wird nicht unterst\u00fctzt! Bitte geben Sie eine g\u00fcltige Kategorie an.")
                .param("%1", (Data) Text.safeValueOf(category)).build());
        }
    }
}
