package com.sollaren.ui.activity

import com.sollaren.ui.component.EmailItem
import java.util.Vector

/**
 * This allows the use of fragments that need components from another component.
 * Interface fragments (or activities) should implement this interface by returning vector of their components
 * which will be used by the other component's fragment later.
 */
interface ComponentProvider {
    /**
     * Implementers return their current EmailItem components, which another component's fragment
     * reads later, or null when they are not available (e.g. the contacts permission is missing).
     */
    fun getComponents(): Vector<EmailItem>?
}
