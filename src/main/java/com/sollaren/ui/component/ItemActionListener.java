/*
 * Callback that receives the acting view and an integer action code.
 */
package com.sollaren.ui.component;

import android.view.View;

public interface ItemActionListener {
    public void onAction(View view, int action);
}
