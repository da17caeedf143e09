/*
 * Represents a second-level summary group that pairs a name with its list of article details. Both
 * fields are null until their setters run, and the list is kept as passed.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

public class SummaryEntryGroup2 {

    String nameLevlel2;

    ArrayList<ArticleDetailEntry> articleDetail;

    public String getNameLevlel2() {
        return nameLevlel2;
    }

    public void setNameLevlel2(String nameLevlel2) {
        this.nameLevlel2 = nameLevlel2;
    }

    public ArrayList<ArticleDetailEntry> getArticleDetail() {
        return articleDetail;
    }

    public void setArticleDetail(ArrayList<ArticleDetailEntry> articleDetail) {
        this.articleDetail = articleDetail;
    }
}
