/*
 * Callback for a click on a magazine layout in a tablet adapter; it passes the publication date,
 * the publication and its download object to the listener.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;

public interface ListenerAdapterTabletMagazine {
	public void onClickLayout(PublicationDate date, Publication publication,
                              DownloadGlobal downloadGlobal);
}
