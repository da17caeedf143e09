/*
 * Represents one row of a flattened summary: a level string, the names of the first and second
 * levels, and an optional article detail. The three strings start empty rather than null, so
 * callers can compare them without a null check.
 */
package net.ralleria.roularta.rmgmagazine.models;

public class SummaryAllEntry {

    String level = "";

    String namelevel1 = "";
    String namelevel2 = "";

    /**
     * Null until setArticleDetail is called; no default is created.
     */
    ArticleDetailEntry articleDetail;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getNamelevel1() {
        return namelevel1;
    }

    public void setNamelevel1(String namelevel1) {
        this.namelevel1 = namelevel1;
    }

    public String getNamelevel2() {
        return namelevel2;
    }

    public void setNamelevel2(String namelevel2) {
        this.namelevel2 = namelevel2;
    }

    public ArticleDetailEntry getArticleDetail() {
        return articleDetail;
    }

    public void setArticleDetail(ArticleDetailEntry articleDetail) {
        this.articleDetail = articleDetail;
    }
}
