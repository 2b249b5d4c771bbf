/*
 * Decides whether a report detail section may be shown, judged by the permission container stored
 * in the model under "permissionContainer" and by the dimension data the DimensionAccess singleton
 * currently offers. getDPSectionMode runs four read-access checks and returns NO_ACCESS at the
 * first one that fails. getAccessDeniedMediaDocument runs the same checks through
 * collectMissingAccessDescriptions and turns each failure into a bullet of an explanatory
 * document. Both methods query DimensionAccess anew on each call and cache nothing, so their
 * answers follow the current dimension data.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Section model that checks the read permissions a report detail panel needs.
 */
public class ReportPermissionDPSectionModel extends DefaultDPSectionModel {

    /**
     * Returns {@link DPSectionMode#NO_ACCESS} if user is not allowed to see the detail section to avoid the generation of report results, which  user can't see anyway.
     *
     * @return the given mode
     */
    @Override
    public DPSectionMode getDPSectionMode() {
        // If no container is stored under the key, the next line throws a NullPointerException, so
        // the model must be filled before the mode is asked for.
        NodePermissionContainer providedNodePermissionContainer = this.getNodePermissionContainer();
        // The checks run in the order time level, valuation level, consolidatable, financial area,
        // and return at the first failure, so later checks are skipped once one fails.
        if (isTimeLevelAccessMissing(providedNodePermissionContainer.isTimeLevelReadAccessNeeded())) {
            return DPSectionMode.NO_ACCESS;
        }
        if (isValuationLevelAccessMissing(providedNodePermissionContainer.isValuationLevelReadAccessNeeded())) {
            return DPSectionMode.NO_ACCESS;
        }

        if (isConsolidatableAccessMissing(providedNodePermissionContainer.isConsolidatableReadAccessNeeded())) {
            return DPSectionMode.NO_ACCESS;
        }
        // A null needed financial area makes the switch in isFinancialAreaAccessMissing throw a
        // NullPointerException.
        if (isFinancialAreaAccessMissing(providedNodePermissionContainer.getNeededFinancialAreaReadAccess())) {
            return DPSectionMode.NO_ACCESS;
        }

        // The parent's mode decides only when every required read permission is present.
        return super.getDPSectionMode();
    }

    /**
     * Returns null when nothing is missing, so callers must handle a null document.
     */
    public MediaDocument getAccessDeniedMediaDocument() {

         NodePermissionContainer providedNodePermissionContainer = this.getNodePermissionContainer();
         // The arguments are passed in a different order from the parameter names of
         // getDPSectionMode's checks. Each one is matched by position to
         // collectMissingAccessDescriptions' parameters.
         List<ParagraphBlock> missingPermissionParagraphList = collectMissingAccessDescriptions(
            providedNodePermissionContainer.isTimeLevelReadAccessNeeded(),
            providedNodePermissionContainer.isConsolidatableReadAccessNeeded(),
            providedNodePermissionContainer.getNeededFinancialAreaReadAccess(),
            providedNodePermissionContainer.isValuationLevelReadAccessNeeded());
        if (missingPermissionParagraphList.isEmpty()) {
            return null;
        }

        // Picks the singular or plural intro by count. For example, missing time-level and
        // valuation-level access gives two paragraphs and so the plural text.
        UIText infoText = (missingPermissionParagraphList.size() == 1)
                    ?
                    UIText.DE("Die Detailansicht kann nicht angezeigt werden," +
                        " da Ihnen die folgende Berechtigung fehlt:")
                    :
                    UIText.DE("Die Detailansicht kann nicht angezeigt werden,"
                            + " da Ihnen die folgenden Berechtigungen fehlen:");

        PhraseTokenizer topParagraph = new PhraseTokenizer(infoText);
        // Each missing-permission paragraph becomes one bullet, in the order
        // collectMissingAccessDescriptions produced them.
        ListBlock missingPermissionList = new ListBlock(false);
        for (ParagraphBlock missingPermission : missingPermissionParagraphList) {
            missingPermissionList.addBullet(new ListBulletBlock(missingPermission));
        }


        InfoBlock infoBlock = new InfoBlock((byte) 3);
        infoBlock.addBlock(topParagraph.createParagraphBlock());
        infoBlock.addBlock(missingPermissionList);

        // The document holds a single info block: the intro paragraph followed by the bullet list.
        MediaDocument document = new MediaDocument();
        document.addBlock(infoBlock);
        return document;
    }

    /**
     * Returns the {@link NodePermissionContainer} stored under the key "permissionContainer".
     * Subclasses may override this to provide another container.
     */
    protected NodePermissionContainer getNodePermissionContainer() {
       //noinspection CastToConcreteClass
        return (NodePermissionContainer)this.get("permissionContainer");
    }

    /**
     * @param checkTimeLevelNeeded if false the method returns false
     * @return true if the user currently has no read access to any time-level.
     */
    protected boolean isTimeLevelAccessMissing(final boolean checkTimeLevelNeeded) {
        // Short-circuits, so DimensionAccess is only queried when the check is required.
        return checkTimeLevelNeeded
                && DimensionAccess.getInstance().getTimeLevelDataModel()
                .getAnAvailableTimeLevel() == null;
    }

    /**
     * @param checkValuationLevelNeeded if false the method returns false
     * @return true if the user currently has no read access to any valuation level.
     */
    protected boolean isValuationLevelAccessMissing(final boolean checkValuationLevelNeeded) {
        // Counts delta valuation levels and valuation level groups as well. Access is missing only
        // when that combined list is empty.
        return checkValuationLevelNeeded
                && DimensionAccess.getInstance().getValuationLevelTreeDataModel().createValuationLevelList(
                ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS, ValuationLevelTreeDataModel.Include.VALUATION_LEVEL_GROUPS).isEmpty();
    }


    /**
     * @param checkConsolidatableNeeded if false the method returns false
     * @return true if the user currently has no read access to any consolidatable organisation element.
     */
    protected boolean isConsolidatableAccessMissing(final boolean checkConsolidatableNeeded) {
        // Access is missing when the consolidatable hierarchy iterator yields not even one
        // element.
        return checkConsolidatableNeeded
                && !DimensionAccess.getInstance()
                    .getFilteredOrganisationElementDataModel().getConsolidatableHierarchyIterator()
                    .hasNext();
    }

    /**
     * Collects a paragraph for each missing read permission.
     * @return the paragraphs describing the missing permissions, empty if none is missing.
     */
    @SuppressWarnings({"ReturnCount", "CollectionDeclaredAsConcreteClass"})
    private List<ParagraphBlock> collectMissingAccessDescriptions(
            final boolean checkTimeLevelNeeded,
            final boolean checkConsolidatableNeeded,
            final NodePermissionContainer.NeededFinancialAreaReadAccess neededFinancialAreaReadAccess,
            final boolean checkValuationLevelNeeded) {


        // Texts are gathered first and converted to paragraphs afterwards, so the conversion lives
        // in one loop.
        List<ParagraphBlock> missingPermissionList = new ArrayList<>();
        List<UIText> missingPermissionTextList = new ArrayList<>();
        // Bullet order is time level, consolidatable, financial area, valuation level. This
        // differs from the check order in getDPSectionMode.
        if (isTimeLevelAccessMissing(checkTimeLevelNeeded)) {
            missingPermissionTextList.add(UIText.DE(
                        "Einblenden von <c_strong>Datenebenen</c_strong>."));
        }
        if (isConsolidatableAccessMissing(checkConsolidatableNeeded)) {
            missingPermissionTextList.add(UIText.DE(
                        "Einblenden von <c_strong>Organisationselementen</c_strong>."));
        }
        // The financial area text depends on which areas were needed, so it comes from a separate
        // switch rather than a fixed string.
        if (isFinancialAreaAccessMissing(neededFinancialAreaReadAccess)) {
            addFinancialAreaDescription(missingPermissionTextList, neededFinancialAreaReadAccess);
        }
        if (isValuationLevelAccessMissing(checkValuationLevelNeeded)) {
            missingPermissionTextList.add(UIText.DE(
                        "Einblenden von <c_strong>Bewertungsebenen</c_strong>."));
        }

        // Each text, which may contain c_strong markup, is tokenized into its own paragraph block.
        for (UIText missingPermissionText : missingPermissionTextList) {
            PhraseTokenizer missingPermissionParagraph = new PhraseTokenizer(missingPermissionText);
            missingPermissionList.add(missingPermissionParagraph.createParagraphBlock());
        }
        return missingPermissionList;
    }

    /**
     * @param neededFinancialAreaReadAccess {@link NodePermissionContainer.NeededFinancialAreaReadAccess}
     *
     * @return true, when the user is missing access to the needed financial areas
     */
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    private boolean isFinancialAreaAccessMissing(
            final NodePermissionContainer.NeededFinancialAreaReadAccess neededFinancialAreaReadAccess) {
        // A null argument makes this switch throw a NullPointerException.
        switch (neededFinancialAreaReadAccess) {

            // NONE means no financial area is required, so nothing can be missing.
            case NONE: {
                return false;
            }

            case CONSOLIDATION_AREA: {
                return !DimensionAccess.getInstance().getConsolidationAreaDataModel()
                    .existConsolidationAreas();
            }

            case ACCOUNTING_AREA: {
                return !DimensionAccess.getInstance().getAccountingAreaDataModel()
                    .existAccountingAreas(true, true);
            }

            // With both areas needed, access counts as missing only when neither kind exists.
            // Having either consolidation areas or accounting areas is enough to pass.
            case ACCOUNTING_AREA_AND_CONSOLIDATION_AREA: {
                return !DimensionAccess.getInstance().getConsolidationAreaDataModel()
                        .existConsolidationAreas() &&
                        !DimensionAccess.getInstance().getAccountingAreaDataModel()
                        .existAccountingAreas(true, true);
            }

        }
        // Reached only for an enum constant without a case above. It keeps the method from
        // silently granting access for such a value.
        throw new IllegalStateException("snh: Unknown FinancialArea!");
    }

    /**
     * Adds the description of the missing financial area permission to the given list.
     */
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    private void addFinancialAreaDescription(final List<UIText> missingPermissionTextList,
            final NodePermissionContainer.NeededFinancialAreaReadAccess neededFinancialAreaReadAccess) {
        // Only called after isFinancialAreaAccessMissing returned true, which never happens for
        // NONE. NONE therefore falls to the default branch only if called directly.
        switch (neededFinancialAreaReadAccess) {

            case CONSOLIDATION_AREA: {
                missingPermissionTextList.add(UIText.DE("Einblenden von <c_strong>Konsolidierungskreisen</c_strong>."));
                break;
            }

            case ACCOUNTING_AREA: {
                missingPermissionTextList.add(UIText.DE("Einblenden von <c_strong>Gesellschaften oder Spalten f\u00fcr Konsolidierungsbuchungen</c_strong>."));
                break;
            }

            case ACCOUNTING_AREA_AND_CONSOLIDATION_AREA: {
                missingPermissionTextList.add(UIText.DE("Einblenden von <c_strong>Gesellschaften, Spalten f\u00fcr Konsolidierungsbuchungen oder Konsolidierungskreisen</c_strong>."));
                break;
            }
            // Any constant without a text here, NONE included, throws instead of adding a blank
            // bullet.
            default:
                throw new IllegalStateException("snh: Unknown FinancialArea!");

        }
    }

}
