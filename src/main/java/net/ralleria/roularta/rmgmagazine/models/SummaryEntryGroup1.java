/*
 * Represents the top group of a two-level summary: a level-one name, the articles directly under
 * it, and the level-two groups nested inside it. Every field starts null and is filled only
 * through the setters, and the lists are stored as passed, not copied.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

public class SummaryEntryGroup1 {

    String nameLevel1;

    /**
     * Holds the articles attached directly to this level-one group, separate from those held
     * inside each SummaryEntryGroup2.
     */
    ArrayList<ArticleDetailEntry> articleDetailLevel1;


    ArrayList<SummaryEntryGroup2> summaryEntryGroup2;

    public String getNameLevel1() {
        return nameLevel1;
    }

    public void setNameLevel1(String nameLevel1) {
        this.nameLevel1 = nameLevel1;
    }

    public ArrayList<ArticleDetailEntry> getArticleDetailLevel1() {
        return articleDetailLevel1;
    }

    public void setArticleDetailLevel1(ArrayList<ArticleDetailEntry> articleDetailLevel1) {
        this.articleDetailLevel1 = articleDetailLevel1;
    }

    public ArrayList<SummaryEntryGroup2> getSummaryEntryGroup2() {
        return summaryEntryGroup2;
    }

    public void setSummaryEntryGroup2(ArrayList<SummaryEntryGroup2> summaryEntryGroup2) {
        this.summaryEntryGroup2 = summaryEntryGroup2;
    }
}
