/*
 * A mutable holder that is filled through setters and read through getters. It does no parsing or
 * checking itself, so each field keeps its Java default (null, 0, 0f or false) until its setter
 * runs.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * One page of a magazine's asset.xml: the magazine-wide attributes copied onto it, its hotspots,
 * the collections it refers to and the interstitial advertisement to show once on it.
 */
public class PdfAssetsEntry {

    private String name;
    private String editionCode;
    private float width;
    private float height;
    private String publiML;
    private int num;
    private String universeId;
    private String LP;
    /**
     * The hotspot list is stored and returned as the same reference, so callers that edit it
     * change this entry.
     */
    private ArrayList<HotSpot> hotspots;
    /**
     * Holds the collection references as plain strings, while collections holds the Collection
     * objects themselves. Nothing in this class keeps the two lists in step, so whoever fills the
     * entry decides how they match up.
     */
    private ArrayList<String> collectionsRef;
    private ArrayList<Collection> collections;
    private String collectionSummaryLabel;
    private String collectionSummaryUrl;
    /**
     * interData and showInterstial are set separately. Setting the HTML does not turn the flag on,
     * and clearing the flag does not drop the HTML.
     */
    private String interData;
    private boolean showInterstial;

    public void setName(String name) {
        this.name = name;
    }

    public void setEditionCode(String editionCode) {
        this.editionCode = editionCode;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * URL of the interstitial feed of the magazine.
     */
    public String getPubliML() {
        return publiML;
    }

    public void setPubliML(String publiML) {
        this.publiML = publiML;
    }

    /**
     * The page number.
     */
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getUniverseId() {
        return universeId;
    }

    public void setUniverseId(String universeId) {
        this.universeId = universeId;
    }

    public String getLP() {
        return LP;
    }

    public void setLP(String LP) {
        this.LP = LP;
    }

    public ArrayList<HotSpot> getHotspots() {
        return hotspots;
    }

    public void setHotspots(ArrayList<HotSpot> hotspots) {
        this.hotspots = hotspots;
    }

    public ArrayList<String> getCollectionsRef() {
        return collectionsRef;
    }

    public void setCollectionsRef(ArrayList<String> collectionsRef) {
        this.collectionsRef = collectionsRef;
    }

    public ArrayList<Collection> getCollections() {
        return collections;
    }

    public void setCollections(ArrayList<Collection> collections) {
        this.collections = collections;
    }

    public String getCollectionSummaryLabel() {
        return collectionSummaryLabel;
    }

    public void setCollectionSummaryLabel(String collectionSummaryLabel) {
        this.collectionSummaryLabel = collectionSummaryLabel;
    }

    public String getCollectionSummaryUrl() {
        return collectionSummaryUrl;
    }

    public void setCollectionSummaryUrl(String collectionSummaryUrl) {
        this.collectionSummaryUrl = collectionSummaryUrl;
    }

    /**
     * HTML of the interstitial advertisement of this page.
     */
    public String getInterData() {
        return interData;
    }

    public void setInterData(String interData) {
        this.interData = interData;
    }

    public boolean isShowInterstial() {
        return showInterstial;
    }

    public void setShowInterstial(boolean showInterstial) {
        this.showInterstial = showInterstial;
    }

    @Override
    public String toString() {
        // Only num, the three lists and the flag are printed. Each list prints through its
        // elements' own toString, and a list that was never set prints as "null", e.g.
        // "PdfAssetsEntry{num=3, hotspots=null, ...}".
        return "PdfAssetsEntry{" +
                "num=" + num +
                ", hotspots=" + hotspots +
                ", collectionsRef=" + collectionsRef +
                ", collections=" + collections +
                ", showInterstial=" + showInterstial +
                '}';
    }
}
