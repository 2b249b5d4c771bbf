/*
 * Wraps a release key string as a TranslationItem, kept apart from module keys.
 */
package com.calnolio.adam.client.sections.translation.widgets;

public class ReleaseKeyWrapper extends TranslationItem {

    ReleaseKeyWrapper(String key) {
        super(key);
    }
}
