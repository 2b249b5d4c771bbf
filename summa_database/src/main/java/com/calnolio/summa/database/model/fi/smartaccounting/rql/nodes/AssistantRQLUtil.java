/*
 * Turns a map from message types to text lists into an iterator of warnings-and-hints rows, in one
 * version for the smart-accounting assistant response and one for the general assistant response.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingAssistantRQLCapable;
import com.calnolio.summa.database.model.workspace.rql._message._AssistantRQLCapable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Text;
import ln.base_util.StreamUtil;

import org.jetbrains.annotations.NotNull;

public class AssistantRQLUtil {

    @NotNull
    static Iterator<_SmartAccountingAssistantRQLCapable.Read.WarningsAndHints> toHintIterator(@NotNull Map<MessageType, List<Text>> warningsAndHints, _SmartAccountingAssistantRQLCapable.Read.WarningsAndHints warningsAndHintsElement) {
        // The stream is lazy, so setType and setText run only when next() is called. Every step
        // refills and returns the same element object, so a caller must read the element before
        // advancing; keeping the returned objects would leave only the last tuple.
        return StreamUtil.convertToTupleStream(warningsAndHints).map(s -> {
            warningsAndHintsElement.setType(s.getElement1());
            warningsAndHintsElement.setText(s.getElement2());
            return warningsAndHintsElement;
        }).iterator();
    }

    @NotNull
    public static Iterator<_AssistantRQLCapable.Read.WarningsAndHints> getWarningsAndHintsIteratorForRead(@NotNull Map<MessageType, List<Text>> warningsAndHints, _AssistantRQLCapable.Read.WarningsAndHints warningsAndHintsElement) {
        // Reuses one element in the same way as toHintIterator, but is typed for the general
        // assistant's Read.
        return StreamUtil.convertToTupleStream(warningsAndHints).map(s -> {
            warningsAndHintsElement.setType(s.getElement1());
            warningsAndHintsElement.setText(s.getElement2());
            return warningsAndHintsElement;
        }).iterator();
    }

}
