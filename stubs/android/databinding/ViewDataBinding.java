/*
 * Stand-in for the data-binding runtime's android.databinding.ViewDataBinding, which is not
 * served here: it keeps a binding's root view and declares the variable setter the app calls.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(final View root) {
        this.root = root;
    }

    /** The outermost view of the bound layout. */
    public View getRoot() {
        return root;
    }

    /** Sets a layout variable by its BR id; false when the layout has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);
}
