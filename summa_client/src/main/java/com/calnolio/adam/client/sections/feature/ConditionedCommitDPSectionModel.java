package com.calnolio.adam.client.sections.feature;

import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ConditionedCommitDPSectionModel extends DefaultDPSectionModel {
    private final List<VetoCondition<?>> vetoConditions = new ArrayList<>();

    /**
     * Adds a condition that must be fulfilled before the changes are committed
     * @param key the key that can be used in {@code get} for retrieving the value
     * @param veto the predicate that decides whether the commit has to be vetoed. If it holds, the commit is vetoed.
     * @param errorMessage the error message that is displayed when the commit is vetoed
     * @param <T> the type of data
     */
    public <T> void addVetoCondition(@NotNull String key, @NotNull Predicate<T> veto, @NotNull Data errorMessage) {
        vetoConditions.add(new VetoCondition<>(key, veto, errorMessage));
    }

    @Override
    protected boolean doCommitChanges() {
        // Conditions run in the order they were added, and allMatch stops at the first veto, so at
        // most one error dialog appears. The base commit runs only if no condition vetoes. With no
        // conditions registered, the empty stream matches and the commit goes ahead.
        return vetoConditions.stream().allMatch(VetoCondition::check) && super.doCommitChanges();
    }

    private class VetoCondition<T> {
        final String key;
        final Predicate<T> predicate;
        final Data message;

        VetoCondition(String key, Predicate<T> predicate, @NotNull Data message) {
            this.key = key;
            this.predicate = predicate;
            this.message = message;
        }

        boolean check() {
            // A predicate that holds means veto: the message is shown and the commit is blocked.
            if (predicate.test(get(key))) {
                LNOptionPane.showErrorMessage(getContext().getXWindow(), UIText.DE("Fehler"), message);
                return false;
            }
            return true;
        }
    }
}
