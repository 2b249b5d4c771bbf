/*
 * Section model for form business events. Its permission checks and its list of booked
 * consolidatables all read the FormBEDataContainer stored under "container" and walk its FormData.
 * Period forms may collect values from the parameter data of all block rows, while profit center
 * forms are resolved from their profit center list. getMissingReadPermissionParagraphBlocks adds
 * valuation-level paragraphs to the inherited ones. validatePropertiesMap drops "formData"
 * whenever that list is not empty. FORM_KEY is the property under which the current Form is kept,
 * and FormBEDPSection listens on it.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class FormBEDPSectionModel extends BusinessEventDPSectionModel {

    static final String FORM_KEY = "KEY_FORM";
    /*-************************************** Validate permissions **************************************************-*/
    protected boolean isEditPermissionGranted() {
        // check form permissions (valuation level / form)
        final FormBEDataContainer form = (FormBEDataContainer) get("container");
        final FormData formData = form.getFormData();
        // The target valuation level is checked with true here, while the read checks below pass
        // false for the same method.
        final boolean valuationLevelEditGranted = SummaPermissions.isValuationLevelAccessPermissionGranted(formData.getTargetValuationLevel(), true);
        // Editing needs both the target valuation level access and MODIFY_B_ES.
        return valuationLevelEditGranted && com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.MODIFY_B_ES);
    }

    protected void validatePropertiesMap(final Map map) {
        super.validatePropertiesMap(map);
        // The missing-permission list includes the base and target valuation level checks added by
        // this class.
        if (!getMissingReadPermissionParagraphBlocks().isEmpty()) {
            // without read permissions for the content of this section, the form data is not validated
            map.remove("formData");
        }
    }

    /**
     * Returns the consolidatables booked by this form: the profit centers of a profit center form, the profit center of the parameter in profit center mode 2, else the
     * profit centers of all parameter data. The financial area or its default profit center stands in for missing profit centers.
     */
    @Override
    protected Set<IdentifiableView> getBookedConsolidatables() {
        final FormBEDataContainer container = (FormBEDataContainer) get("container");
        final FormData formData = container.getFormData();
        final FinancialAreaTreeDataNode area = container.getFinancialAreaIdentifiable();
        // if the form consists only profitcenter rows, check all profitcenters/or the financialarea (every row could contain no profitcenter)
        if (formData instanceof ProfitCenterFormData) {
            final Set<IdentifiableView> profitCenters = new HashSet<IdentifiableView>();
            final ProfitCenterFormData profitCenterFormData = (ProfitCenterFormData) formData;
            for (int index = 0; index < profitCenterFormData.getProfitCenterCount(); index++) {
                final ConsolidatableElementTreeDataNode oid = ConsolidatableElementClientUtil.getConsolidatableElement(profitCenterFormData.getProfitCenter(index));
                // One unresolvable entry discards all profit centers collected so far and returns
                // only the area. For example, with entries A, unknown and B, the result is {area}.
                if (oid == null) {
                    return Collections.singleton(area);
                }
                profitCenters.add(oid);
            }

            return profitCenters;
        } else {
            // this is a period form, check if the form data is special
            final PeriodFormData periodFormData = (PeriodFormData) formData;
            // In profit center mode 2 only the parameter's profit center counts, or the area if
            // none is set.
            if (periodFormData.getPeriodFormParameter().getProfitCenterMode() == 2) {
                // only the profit center defined in the parameter will be checked
                if (periodFormData.getPeriodFormParameter().getProfitCenter() == null) {
                    return Collections.singleton(area);
                } else {
                    return Collections.singleton(periodFormData.getPeriodFormParameter().getProfitCenter());
                }
            } else {
                // check all profit centers used in parameter data
                ConsolidatableElementTreeDataNode consolidatableParent = ConsolidatableElementClientUtil.getConsolidatableElement(area.getDefaultProfitCenterOID());
                if (consolidatableParent == null) {
                    consolidatableParent = area;
                }

                final Set<IdentifiableView> financialConsitentModelElements = new HashSet<IdentifiableView>();
                for (int index = 0; index < formData.getBlockCount(); index++) {
                    final FormBlockData block = formData.getBlock(index);
                    // The raw cast lets the rows' parameter data be iterated as ParameterData.
                    for (FormBlockData.ParameterData parameterData : (Set<FormBlockData.ParameterData>) (Set) block.getParameterDataFromRows()) {
                        final IdentifiableView area1 = parameterData.getProfitCenter();
                        // The set removes duplicates. For example, rows with profit centers A,
                        // none and A give {A, default}.
                        if (area1 == null) {
                            financialConsitentModelElements.add(consolidatableParent);
                            continue;
                        }
                        financialConsitentModelElements.add(area1);
                    }
                }

                // A form without blocks or parameter rows yields an empty set.
                return financialConsitentModelElements;
            }
        }
    }

    @Override
    protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
        final ArrayList<ParagraphBlock> paragraphBlocks = new ArrayList<ParagraphBlock>();
        // Inherited paragraphs come first, and the valuation-level paragraphs are appended after
        // them.
        paragraphBlocks.addAll(super.getMissingReadPermissionParagraphBlocks());
        // check form context -> valuation levels
        final FormBEDataContainer container = (FormBEDataContainer) get("container");
        addReadPermissionParagraphs(paragraphBlocks, container);
        return paragraphBlocks;
    }

    /**
     * Checks the section access permission for every position model element referenced by the parameter data of the form.
     */
    @Override
    protected boolean hasPermissionForAllSections() {
        final FormBEDataContainer container = (FormBEDataContainer) get("container");
        final FormData formData = container.getFormData();

        // The first position model element without section access permission ends the check with
        // false. Value holders of other types are skipped, so a form without any position model
        // elements returns true.
        for (int index = 0; index < formData.getBlockCount(); index++) {
            final FormBlockData block = formData.getBlock(index);
            for (FormBlockData.ParameterData parameterData : (Set<FormBlockData.ParameterData>) (Set) block.getParameterDataFromRows()) {
                IdentifiableView valueHolder = parameterData.getValueHolder();
                if (valueHolder instanceof PositionModelElement) {
                    if ( ! com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(
                            ((PositionModelElement) valueHolder).getPositionModelOID()))) {
                        return false;
                    }
                } 
            }
        }
        
        return true;
    }

    /**
     * Adds a special read permission paragraph to the list.
     * 
     * @param paragraphBlocks
     *            referenced {@link ParagraphBlock} list
     * @param container
     *            {@link FormBEDataContainer}
     */
    private void addReadPermissionParagraphs(final List<ParagraphBlock> paragraphBlocks, final FormBEDataContainer container) {
        {
            // The base valuation level is always checked for read access.
            boolean basePermission = SummaPermissions.isValuationLevelAccessPermissionGranted(
                    container.getFormData().getBaseValuationLevel(), false);
            if (!basePermission) {
                final UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1",
                        container.getFormData().getBaseValuationLevel().getNameData()).build();
                paragraphBlocks.add(new PhraseTokenizer(text).createParagraphBlock());
            }
        }

        // The target level is checked only when it differs from the base, so one shared level adds
        // at most one paragraph.
        if (!Util.equals(container.getFormData().getBaseValuationLevel(), container.getFormData().getTargetValuationLevel())) {
            // The text is built before the check but only added when read access to the target
            // level is missing.
            UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1",
                    container.getFormData().getTargetValuationLevel().getNameData()).build();
            boolean targetPermission = SummaPermissions.isValuationLevelAccessPermissionGranted(
                    container.getFormData().getTargetValuationLevel(), false);
            if (!targetPermission) {
                paragraphBlocks.add(new PhraseTokenizer(text).createParagraphBlock());
            }
        }

    }
}
