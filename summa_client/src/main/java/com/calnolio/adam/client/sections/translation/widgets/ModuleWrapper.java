/*
 * Wraps a module key string as a TranslationItem, kept apart from release keys.
 */
package com.calnolio.adam.client.sections.translation.widgets;

public class ModuleWrapper extends TranslationItem {

    ModuleWrapper(String key) {
        super(key);
    }
}
