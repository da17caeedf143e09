// Stand-in for play-services-tagmanager (com.google.android.gms.tagmanager.CustomTagProvider): a
// custom tag that Tag Manager runs with the tag's parameters.
package com.google.android.gms.tagmanager;

import java.util.Map;

public interface CustomTagProvider {

    /** Runs the tag with its parameters. */
    void execute(Map<String, Object> parameters);
}
