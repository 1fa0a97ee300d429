/*
 * Checks BindingViewLocator and BindingViewHolder on the real item layout. The locator returns the
 * icon, title, subtitle and thumbnail views of an ItemBinding and null for any other binding, and
 * the holder's itemView is the binding's root.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlerel.dev5495.app636482.databinding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingViewTest {

    /**
     * Inflated with no parent; JUnit builds a new test instance per test, so each test gets its
     * own view tree.
     */
    private final View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item, null);

    @Test
    public void locatorGivesItemBindingViewsAndNullForOtherBindings() {
        BindingViewLocator locator = new BindingViewLocator();
        // Built over root, so each view the locator returns must be the very child that
        // findViewById finds by id.
        ItemBinding item = new ItemBinding(root);
        assertSame(root.findViewById(R.id.icon), locator.getIconView(item));
        assertSame(root.findViewById(R.id.title), locator.getTitleView(item));
        assertSame(root.findViewById(R.id.subtitle), locator.getSubtitleView(item));
        assertSame(root.findViewById(R.id.thumbnail), locator.getThumbnailView(item));

        // A binding that is not an ItemBinding, so the locator has nothing to return for it.
        ViewDataBinding other = new ViewDataBinding(root) {
            @Override
            public boolean setVariable(int variableId, Object value) {
                return false;
            }
        };
        assertNull(locator.getIconView(other));
        assertNull(locator.getTitleView(other));
        assertNull(locator.getSubtitleView(other));
        assertNull(locator.getThumbnailView(other));
    }

    @Test
    public void holderShowsTheBindingsRoot() {
        assertSame(root, new BindingViewHolder(new ItemBinding(root)).itemView);
    }
}
