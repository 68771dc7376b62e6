/*
 * Implemented by callers of SelectionDialog; a tap and a cancel never both fire for one closing.
 */
package org.torvodor.general;

import java.util.HashMap;

/**
 * Callbacks of SelectionDialog: the tapped row, or a cancel without a selection.
 */
public interface SelectionDialogListener {

    void userSelectedAValue(HashMap<String,String> value);

    void userCanceled();
}
