package com.calnolio.summa.client.sections.journal;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common helper to describe a missing read permission on a consolidatable.
 */
public interface ConsolidatablePermissionCheck {

    /**
     * Check if the user has read permissions on the given consolidatable.
     *
     * @param consolidatable a consolidatable to check for missing permissions
     * @return in case of a missing permission a describing text, else empty.
     */
    @NotNull
    default Optional<UIText> checkConsolidatableForMissingPermissions(@Nullable final IdentifiableView consolidatable) {
        // instanceof is also false for null, so null and non-consolidatable views never count as
        // missing a permission.
        if (!(consolidatable instanceof ConsolidatableElementTreeDataNode)) {
            return Optional.empty();
        }

        final ConsolidatableElementTreeDataNode consolidatableTreeDataNode = (ConsolidatableElementTreeDataNode) consolidatable;
        // Empty means the read permission is granted. Only a denied check produces text.
        if (ConsolidatableElementClientUtil.isGranted(consolidatableTreeDataNode)) {
            return Optional.empty();
        }

        // The text depends on the workspace type and shows the consolidatable's name.
        final UIText missingPermissionText = buildMissingPermissionText(consolidatableTreeDataNode.getConsolidatableWorkspaceType(),
            consolidatable.getNameData());
        return Optional.of(missingPermissionText);
    }

    /**
     * Builds up the missing permission text based on the consolidatable type.
     *
     * @param consolidatableType type to be translated into read permission text
     * @param consolidatableName name to be put into the text
     * @return read permission text
     */
    @NotNull
    private static UIText buildMissingPermissionText(@NotNull final ConsolidatableWorkspaceType consolidatableType, @NotNull final NameData consolidatableName) {
        // Each workspace type has its own wording. A workspace type without a case here reaches
        // the default branch and throws ShouldNeverHappenException.
        switch (consolidatableType) {
            case ACCOUNTING_AREA_WORKSPACE:
                return UIText.textDE("Leserecht auf den Buchungskreis <c_strong>%1</c_strong>.")
                    .param("%1", consolidatableName)
                    .build();
            case ORGANISATION_ELEMENT_WORKSPACE:
                return UIText.textDE("Leserecht auf das Organisationselement <c_strong>%1</c_strong>.")
                    .param("%1", consolidatableName)
                    .build();
            case CONSOLIDATION_AREA_WORKSPACE:
                return UIText.textDE("Leserecht auf den Konzern <c_strong>%1</c_strong>.")
                    .param("%1", consolidatableName)
                    .build();
            default:
                throw new ShouldNeverHappenException(String.format("unknown getConsolidatableWorkspaceType: '%s'", consolidatableType));
        }
    }
}
