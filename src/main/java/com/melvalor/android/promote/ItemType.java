package com.melvalor.android.promote;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ItemType is the String code of a class of Item, as sent in the "type" JSON field.
 * <p>
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ItemType {
    /**
     * Item writes and reads these codes in the "type" member, so each value must stay unique.
     */
    String Product = "p";
    String Article = "a";
    String Blog = "b";
    String Tag = "t";
    String Category = "c";
}
