/*
 * Section model for the balance lead-over event. It recomputes its panel data on the server and
 * gates editing on permissions and time level synchronisation. refreshContainer packs the current
 * model map into a BalanceLeadOverBEDataContainer, has BalanceLeadOverPanelServlet update it, and
 * copies the returned entries back into the model. Edit permission requires access to the
 * container's target valuation level. The read-permission report adds one entry per inaccessible
 * surrounding ledger and per inaccessible valuation level. Entering edit mode checks the latest
 * stored version of the time level and otherwise defers to
 * BalanceLeadOverBETimeLevelSynchronizeValidation.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.BalanceLeadOverPanelServlet;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BalanceLeadOverBEDPSectionModel extends BusinessEventDPSectionModel
{

    public boolean isShowPleaseWaitMessage()
    {
        return true;
    }

    public void refreshContainer(UIContext context, boolean offSettingOnly)
    {
        // A fresh container is filled from the whole model map, so the server sees every value
        // currently held in the model.
        final BalanceLeadOverBEDataContainer container = new BalanceLeadOverBEDataContainer();
        container.updateBy(this.getMap());
        try
        {
            // Each returned key is cast to String, so the panel data map must use String keys.
            // Entries are written one by one through set; model keys absent from the returned map
            // keep their old values.
            for (Map.Entry<?, ?> entry : ServletAccess.get(BalanceLeadOverPanelServlet.class)
                .readUpdatedBalanceLeadOverBEDataContainer(container, offSettingOnly).getPanelDataMap().entrySet())
            {
                this.set((String) entry.getKey(), entry.getValue());
            }
            // The model is marked as changed only after a successful round trip. On a
            // ServerAccessException the error is shown and this flag is not touched.
            this.propHasChanged().set(true);
        }
        catch (ServerAccessException e)
        {
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }

    protected boolean isEditPermissionGranted()
    {
        // target valuation level is maintained in container
        final BalanceLeadOverBEDataContainer container = (BalanceLeadOverBEDataContainer) this.get("container");
        // The target level is checked with true as the second argument, while the read-permission
        // report checks with false. super is consulted only when this check passes.
        return SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), true)
               && super.isEditPermissionGranted();
    }

    protected Set<IdentifiableView> getBookedConsolidatables()
    {
        // A profit center, when set, takes precedence over the container's financial area. The
        // result always holds exactly one element.
        IdentifiableView consolidatable = (IdentifiableView) this.get("profitCenter");
        if (consolidatable == null)
        {
            BusinessEventDataContainer container = (BusinessEventDataContainer) this.get("container");
            consolidatable = container.getFinancialAreaIdentifiable();
        }
        return Collections.singleton(consolidatable);
    }

    @Override
    protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks()
    {
        final List<ParagraphBlock> result = new ArrayList<>();
        // Inherited entries come first, followed by ledger entries and then valuation level
        // entries.
        result.addAll(super.getMissingReadPermissionParagraphBlocks());

        // Uses the same surrounding-ledger call as the section's account picker, starting from the
        // financial area's general ledger. For example, three surrounding ledgers of which two are
        // unreadable add two paragraphs.
        final long[] generalLedgers =
            StatisticsUtil.readSurroundingLedgerOIDs(
                ((FinancialAreaTreeDataNode) getMap().get("financialArea")).getGeneralLedgerOID(), this.context);
        for (long generalLedgerOID : generalLedgers)
        {
            this.addReadPermissionBlock(result, generalLedgerOID);
        }

        this.addValuationLevelBlocks(result, (BalanceLeadOverBEDataContainer) this.get("container"));

        return result;
    }

    @Override
    protected void setPanelDataProperty(@NotNull String key, @Nullable Object value)
    {
        // For this key the value passes through null before taking the new value. This matters to
        // listeners if set reports only actual changes.
        if (Util.equals(key, "ReceivableAccountOrPosition"))
        {
            this.set(key, null);
        }
        this.set(key, value);
    }

    /**
     * @see BusinessEventDPSectionModel#isOKEnterEditMode()
     */
    @Override
    public boolean isOKEnterEditMode()
    {
        final TimeLevelTreeDataNode timeLevelNode =
            (TimeLevelTreeDataNode) ((BusinessEventDataContainer) this.get("container")).getTimeLevel();
        // Checked only when assertions are enabled. Without them, a missing time level fails at
        // getObjectID below.
        assert timeLevelNode != null;
        // Fetches the current version by object ID, since its synchronisation state may differ
        // from the copy held in the container.
        final TimeLevelTreeDataNode latestVersionOfTimeLevel =
            DimensionAccess.getInstance().getTimeLevel(timeLevelNode.getObjectID());
        // The dialog is shown only when the latest version is not synchronized; its answer then
        // decides whether edit mode is entered.
        return (latestVersionOfTimeLevel.isSynchronized())
               || BalanceLeadOverBETimeLevelSynchronizeValidation.askForSynchronisation(latestVersionOfTimeLevel,
                context);
    }

    /**
     * Adds a paragraph naming the position model only when the current user lacks section access
     * for that OID. The caller passes general ledger OIDs.
     */
    private void addReadPermissionBlock(List<ParagraphBlock> result, long positionModelOID)
    {
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(
            SummaPermissions.HierarchyPermissions.createSectionAccessPermission(positionModelOID)))
        {
            UIText text =
                UIText.textDE("Leserecht auf den Arbeitsbereich <c_strong>%1</c_strong>.")
                    .param("%1", StatisticsUtil.getPositionModelDataName(positionModelOID)).build();
            result.add(new PhraseTokenizer(text).createParagraphBlock());
        }
    }

    private void addValuationLevelBlocks(List<ParagraphBlock> blocks, BalanceLeadOverBEDataContainer container)
    {
        // Base and target levels are checked separately, so zero, one or two paragraphs are added.
        // Two are added even when both refer to the same level.
        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getBaseValuationLevel(), false))
        {
            UIText text =
                UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                    .param("%1", container.getBaseValuationLevel().getNameData()).build();
            blocks.add(new PhraseTokenizer(text).createParagraphBlock());
        }
        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), false))
        {
            UIText text =
                UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                    .param("%1", container.getTargetValuationLevel().getNameData()).build();
            blocks.add(new PhraseTokenizer(text).createParagraphBlock());
        }
    }
}
