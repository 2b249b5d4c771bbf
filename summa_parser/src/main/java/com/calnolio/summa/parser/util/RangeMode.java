/*
 * Lists three modes, each pairing a persistent name, stored by Ranges and matched in its
 * setRangeMode, with a localized radio-button label. Ranges defaults to preKtoNr.
 */
package com.calnolio.summa.parser.util;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public enum RangeMode
{
    preKtoNr("preKtoNr", UIText.DE("Funktionsbereich vor der Kontonummer anhängen")),
    postKtoNr("postKtoNr", UIText.DE("Funktionsbereich nach der Kontonummer anhängen")),
    postKtoName("postKtoName", UIText.DE("Funktionsbereich nach dem Konto-Namen anhängen"));

    @NotNull private final Data radioButtonText;
    /**
     * Must stay unique across constants, because lookup compares against it.
     */
    private final String persistentName;

    private RangeMode(String _persistentName, @NotNull Data _radioButtonText)
    {
        persistentName = _persistentName;
        radioButtonText = _radioButtonText;
    }


    public String getPersistentName()
    {
        return persistentName;
    }

    @NotNull
    public Data getRadioButtonText()
    {
        return radioButtonText;
    }
}
