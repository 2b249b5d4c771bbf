/*
 * Finds value percentage configurations that sit on ledger-position folders with a base value
 * holder, or that use such a folder as their base, and deals with them when the import ends.
 * getOrCreateFinalizer lazily creates one instance per restore context and registers the
 * finalization step with the global import finalizer. At finalization, collectInvalidOwners scans
 * every financial position model and fills the shared invalidOwners map, then
 * reportInconsistencies reads that map. For restore files of major version 101 or lower it logs a
 * fatal message and aborts the import; for newer ones it logs an info message and removes the
 * configurations.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.FinalizerContextKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.NameData;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * This finalizer fixes invalid {@link ValuePercentageConfiguration}s (VPCs) at the very end of the import.
 * It checks for any {@link LedgerPosition} folder that has a VPC with a base value holder, and for any VPC whose
 * base value holder is a {@link LedgerPosition} folder.
 */
public final class LegacyValuePercentageFolderFinalizer {
    /**
     * Invalid owners grouped by the workspace model whose value percentage manager holds their
     * configuration. It is filled only by addInvalidOwner and read by the message and clearing
     * steps. Because it is a HashMap, workspaces are reported and cleared in no defined order.
     */
    private final Map<FinancialPositionModel, List<ValuePercentageConfigurationOwner>> invalidOwners = new HashMap<>();

    /**
     * Returns the instance stored under the finalizer context key, creating and storing it on the
     * first call. The registered lambda calls getOrCreateFinalizer again rather than capturing the
     * new object, so at finalization it works on whatever instance the restore context holds at
     * that time.
     */
    public static LegacyValuePercentageFolderFinalizer getOrCreateFinalizer() {
        LegacyValuePercentageFolderFinalizer finalizer = (LegacyValuePercentageFolderFinalizer) XMLRestoreContext
                .getImportHandlerFor(FinalizerContextKey.LEGACY_VALUE_PERCENTAGE_FOLDER_FINALIZER);
        if (finalizer == null) {
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() ->
                    getOrCreateFinalizer().runFinalization());
            finalizer = new LegacyValuePercentageFolderFinalizer();

            XMLRestoreContext.putImportHandler(FinalizerContextKey.LEGACY_VALUE_PERCENTAGE_FOLDER_FINALIZER, finalizer);
        }
        return finalizer;
    }

    private LegacyValuePercentageFolderFinalizer() {
    }

    /**
     * Collects all invalid {@link ValuePercentageConfiguration}s, which belong to folders, and reports them.
     *
     * @see #collectInvalidOwners()
     * @see #reportInconsistencies()
     */
    private void runFinalization() {
        collectInvalidOwners();
        reportInconsistencies();
    }

    /**
     * Checks every Value Percentage Configuration and sort all invalid ones into {@link #invalidOwners}.
     * <p>
     * <b>Note:</b> Only {@link LedgerPosition} folders are checked.
     */
    private void collectInvalidOwners() {
        // Each workspace is scanned with its own value percentage manager, and the model is kept
        // as the map key so that clearing later targets the right manager.
        List<FinancialPositionModel> allFinancialPositions = SummaRoot.current().getWorkspaceManager()
                .getAllWorkspaces(FinancialPositionModel.class);
        for (FinancialPositionModel allFinancialPosition : allFinancialPositions) {
            for (Map.Entry<ValuePercentageConfigurationOwner, ValuePercentageConfiguration> entry : allFinancialPosition.getValuePercentageManager()
                    .getConfigurationsCopy().entrySet()) {
                ValuePercentageConfigurationOwner owner = entry.getKey();
                ValuePercentageConfiguration configuration = entry.getValue();

                // configurations on LedgerPosition folders, or based on one, are invalid.
                boolean isOwnerFolder = owner instanceof LedgerPosition && ((LedgerPosition) owner).isFolder();
                ValuePercentageConfigurationOwner baseHolder = configuration.getBaseValueHolder();
                boolean isBaseHolderFolder = baseHolder instanceof LedgerPosition && ((LedgerPosition) baseHolder).isFolder();

                // A folder owner is flagged only if its configuration has a base value holder,
                // while a configuration whose base is a folder is flagged whatever its owner is.
                // Example: a folder owner with a null base is kept, and a plain position whose
                // base is a folder is flagged.
                if ((baseHolder != null && isOwnerFolder) || isBaseHolderFolder) {
                    addInvalidOwner(allFinancialPosition, owner);
                }
            }
        }
    }

    private void addInvalidOwner(FinancialPositionModel model, ValuePercentageConfigurationOwner owner) {
        List<ValuePercentageConfigurationOwner> configurations = invalidOwners.get(model);
        if (configurations == null) {
            configurations = new ArrayList<>();
            invalidOwners.put(model, configurations);
        }
        configurations.add(owner);
    }

    /**
     * Reports all collected invalid owners; fails the import for legacy versions, otherwise removes their
     * configurations.
     */
    private void reportInconsistencies() {
        // When nothing was collected, neither a log entry nor a change is made.
        if (!invalidOwners.isEmpty()) {
            if (isLegacyVersion()) {
                // On the legacy path the fatal log gets the full per-owner details, but the
                // exception text carries only the short message and the support hint; the throw
                // stops the import before anything is cleared.
                Logger.fatal(UITextBlock.textGlobal("%1%2")
                        .param("%1", (Data) buildLeadMessage())
                        .param("%2", (Data) buildDetailsMessage())
                        .build());
                throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString((Data) buildShortMessage())
                        + DisplayDataFormatContextManager.toDisplayString((Data) buildSupportHint()));
            } else {
                // For newer restore files the problem is logged at info level together with the
                // hint that the configurations were deleted, and the deletion follows right after.
                Logger.info(UITextBlock.textGlobal("%1%2%3")
                        .param("%1", (Data) buildLeadMessage())
                        .param("%2", (Data) buildDetailsMessage())
                        .param("%3", (Data) buildSupportHint())
                        .build());

                clearInvalidConfigurations();
            }
        }
    }

    private void clearInvalidConfigurations() {
        for (Map.Entry<FinancialPositionModel, List<ValuePercentageConfigurationOwner>> entry : invalidOwners.entrySet()) {
            ValuePercentageManager valuePercentageManager = entry.getKey().getValuePercentageManager();

            for (ValuePercentageConfigurationOwner owner : entry.getValue()) {
                // Setting a null configuration for each collected owner on its own model's manager
                // removes that configuration.
                valuePercentageManager.setValuePercentageConfiguration(owner, (ValuePercentageConfiguration) null);
            }
        }
    }

    // UI TEXT GENERATION CODE

    @NotNull
    private UITextBlock buildLeadMessage() {
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        if (isLegacyVersion()) {
            builder.append((Data) UIText.DE("Ihre Datenbank konnte nicht in den CalnoLio.Financial OLAP Server importiert werden."))
                    .appendSpace();
        }
        // The choice between singular and plural wording counts affected workspaces, not owners:
        // three owners in one workspace still give the singular text.
        builder.append(UIText.iif(invalidOwners.keySet().size() == 1)
                .thenDE("Es gibt Unstimmigkeiten bei den Konfigurationen des Reiters 'Wertanteil in %' in folgendem Arbeitsbereich:")
                .otherwise("Es gibt Unstimmigkeiten bei den Konfigurationen des Reiters 'Wertanteil in %' in folgenden Arbeitsbereichen:")
                .build())
                .appendLine();
        return builder.toUITextBlock();
    }

    @NotNull
    private UITextBlock buildShortMessage() {
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        if (isLegacyVersion()) {
            builder.append((Data) UIText.DE("Ihre Datenbank konnte nicht in den CalnoLio.Financial OLAP Server importiert werden."))
                    .appendSpace();
        }
        return builder.append((Data) UIText.DE("Es gibt Unstimmigkeiten bei den Konfigurationen des Reiters 'Wertanteil in %'."))
                .appendLine()
                .toUITextBlock();
    }

    @NotNull
    private UITextBlock buildDetailsMessage() {
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        for (Map.Entry<FinancialPositionModel, List<ValuePercentageConfigurationOwner>> entry : invalidOwners.entrySet()) {
            // Writes one line per invalid owner, repeating the workspace name on each line and
            // adding the owner's name and object ID.
            NameData arbebName = entry.getKey().getNameData();
            for (ValuePercentageConfigurationOwner owner : entry.getValue()) {
                builder.append("- ")
                        .append((Data) UIText.DE("Arbeitsbereich:")).append(" '").append(arbebName).append("'")
                        .append(" - ")
                        .append((Data) UIText.DE("Wurzelelement:")).append(" '").append(owner.getNameData()).append("' (OID:").append(String.valueOf(owner.getObjectID())).append(")")
                        .appendLine();
            }
        }
        return builder.toUITextBlock();
    }

    @NotNull
    private UIText buildSupportHint() {
        return isLegacyVersion()
                ? UIText.DE("Bitte kontaktieren Sie den CalnoLio.Support!")
                : UIText.DE("Die Konfigurationen wurden gelöscht.");
    }

    private boolean isLegacyVersion() {
        try {
            // Major versions up to and including 101 count as legacy, so 101 is legacy and 102 is
            // not. The restore file's meta info is read again on every call.
            return XMLRestoreContext.current().getRestoreFile().getMetaInfo().getSoftwareVersion().getMajorVersion() <= 101;
        } catch (java.io.IOException e) {
            // An IOException from reading the restore file is rethrown unchecked, so it propagates
            // out of the report and message builders.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
