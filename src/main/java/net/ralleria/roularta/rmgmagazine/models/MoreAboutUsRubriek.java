/*
 * Stores the section name and app list passed to the constructor, and the getters hand back those
 * same references, so edits to the returned list reach the section.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * A named section of the more-info page with its apps.
 */
public class MoreAboutUsRubriek {

    private String name;
    private ArrayList<MoreAboutUsApplication> appList;

    public MoreAboutUsRubriek(String name, ArrayList<MoreAboutUsApplication> appList) {
        this.name = name;
        this.appList = appList;
    }

    public String getName() {
        return name;
    }

    public ArrayList<MoreAboutUsApplication> getAppList() {
        return appList;
    }
}
