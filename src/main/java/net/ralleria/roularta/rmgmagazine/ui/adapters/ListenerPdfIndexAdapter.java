/*
 * Callback that reports the index of a clicked item in a PDF index list.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

public interface ListenerPdfIndexAdapter {
    public void onclickItem(int index);
}
