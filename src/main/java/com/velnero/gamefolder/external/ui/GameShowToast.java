/*
 * Callback a host implements to display toast text itself in place of a platform Toast.
 */
package com.velnero.gamefolder.external.ui;

public interface GameShowToast {
    void showToast(String string);
}
