package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * The more-info page: an introduction text and the sections of other apps.
 */
public class MoreAboutUs {

    private String content;
    private ArrayList<MoreAboutUsRubriek> moreAboutUsRubriekList;

    /**
     * Both values are stored as passed, not copied, so the caller and this object share the
     * section list.
     */
    public MoreAboutUs(String content, ArrayList<MoreAboutUsRubriek> moreAboutUsRubriekList) {
        this.content = content;
        this.moreAboutUsRubriekList = moreAboutUsRubriekList;
    }

    public ArrayList<MoreAboutUsRubriek> getMoreAboutUsRubriekList() {
        return moreAboutUsRubriekList;
    }
}
