package calnolio.api.rest;

import ln.base_data.other.Skin;

/**
 * A resource with its own skin.
 */
public interface Skinnable {

	Skin getSkin();
}
