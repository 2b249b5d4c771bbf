package com.calnolio.base.scotty;

public class MaterializerSettings {
}
