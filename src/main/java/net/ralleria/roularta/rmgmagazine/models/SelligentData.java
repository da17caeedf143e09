/*
 * Holds a universe ID and an lp value as a pair of strings, set in the constructor and replaceable
 * through the setters.
 */
package net.ralleria.roularta.rmgmagazine.models;

public class SelligentData {

    private String universeId;
    private String lp;

    public SelligentData(String universeId, String lp){
        this.universeId = universeId;
        this.lp = lp;
    }

    public String getUniverseId() {
        return universeId;
    }

    public void setUniverseId(String universeId) {
        this.universeId = universeId;
    }

    public String getLp() {
        return lp;
    }

    public void setLp(String lp) {
        this.lp = lp;
    }
}
