/*
 * Width and height pair kept as an object and converted to and from the text form "width,height".
 */
package com.calnolio.summa.database.model.webclient.settings;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;

@Persistent
public class PersistentSize extends DefaultPersistentObject{
    private Integer width, height;

    public PersistentSize(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String toCommaSeparatedAttrString() {
        return width + "," + height;
    }

    /**
     * For "800,600" the result is width 800 and height 600. Parts after the second are ignored.
     * Text without a comma throws ArrayIndexOutOfBoundsException, and a part that is not an
     * integer throws NumberFormatException.
     */
    public static PersistentSize fromCommaSeparatedAttrString(String attrString) {
        String[] wh = attrString.split(",");
        return new PersistentSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
    }

}
