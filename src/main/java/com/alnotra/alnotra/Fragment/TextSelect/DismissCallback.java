/*
 * Declares a single method that hands a TextBook to whoever implements it.
 */
package com.alnotra.alnotra.Fragment.TextSelect;

import com.alnotra.alnotra.Model.TextBook.TextBook;

public interface DismissCallback {
    void finish(TextBook textBook);
}
