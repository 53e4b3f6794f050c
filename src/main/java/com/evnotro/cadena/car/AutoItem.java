/*
 * Holds one car-screen station read from a property-list configuration: title, description, image
 * address, stream address and an autoplay flag. validate accepts an item only when the four text
 * fields are all non-null and non-empty; the autoplay flag is not checked.
 */
package com.evnotro.cadena.car;

import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;

public class AutoItem {

    public String title;
    public String img;
    private String description;
    private String stream;
    private boolean autoPlay;

    /**
     * Reads each key straight from the configuration, so a missing key leaves its field as
     * whatever the configuration returns, which validate then judges.
     */
    public AutoItem(XMLPropertyListNoValidateConfiguration configuration) {
        title = configuration.getString("title");
        description = configuration.getString("description");
        img = configuration.getString("img");
        stream = configuration.getString("stream");
        autoPlay = configuration.getBoolean("autoPlay");
    }

    /**
     * For example, an entry with an empty stream fails, and CarScreen drops it from the list.
     */
    public static boolean validate(AutoItem autoItem) {

        String title = autoItem.getTitle();
        String description = autoItem.getDescription();
        String img = autoItem.getImg();
        String stream = autoItem.getStream();

        return title != null && !title.isEmpty() && description != null && !description.isEmpty() &&
                img != null && !img.isEmpty() && stream != null && !stream.isEmpty();

    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImg() {
        return img;
    }

    public String getStream() {
        return stream;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
