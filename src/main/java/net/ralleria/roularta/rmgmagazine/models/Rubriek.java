/*
 * Models one section of an issue as a tree node, with a name, a level number, child sections and
 * the articles filed under it. Through IssueContentProvider it exposes its name and the page of
 * its first article. It returns null for both article title and introduction.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

public class Rubriek implements IssueContentProvider {

    private String name;
    private int niveau;
    private ArrayList<Rubriek> rubriekList;
    private ArrayList<Article> articleList;

    /**
     * Stores both lists exactly as passed, without copying, so later changes to them show through
     * here.
     */
    public Rubriek(String naam, int niveau, ArrayList<Article> artikelList, ArrayList<Rubriek> rubriekList) {
        this.name = naam;
        this.niveau = niveau;
        this.articleList = artikelList;
        this.rubriekList = rubriekList;
    }

    /**
     * Leaves both lists null, so articleList must be set through setArtikelList before
     * getArticlePage is called.
     */
    public Rubriek(String naam, int niveau) {
        this.name = naam;
        this.niveau = niveau;
    }


    public String getName() {
        return name;
    }

    /**
     * Writes the same field that getName and getRubriekName read.
     */
    public void setNaam(String naam) {
        this.name = naam;
    }

    public int getNiveau() {
        return niveau;
    }

    public void setNiveau(int niveau) {
        this.niveau = niveau;
    }

    public ArrayList<Rubriek> getRubriekList() {
        return rubriekList;
    }

    public void setRubriekList(ArrayList<Rubriek> rubriekList) {
        this.rubriekList = rubriekList;
    }

    public ArrayList<Article> getArticleList() {
        return articleList;
    }

    public void setArtikelList(ArrayList<Article> artikelList) {
        this.articleList = artikelList;
    }

    @Override
    public String toString() {
        return "Rubriek{" +
                "naam='" + name + '\'' +
                ", niveau=" + niveau +
                ", rubriekList=" + rubriekList +
                ", artikelList=" + articleList +
                '}';
    }

    @Override
    public String getRubriekName() {
        return name;
    }

    @Override
    public int getArticlePage() {
        // Uses the first article in list order, so articles on pages 12 and 14 give 12; an empty
        // list gives 0.
        if (articleList.size() > 0) {
            return articleList.get(0).getPagina();
        } else return  0;
    }

    @Override
    public String getArticleTitle() {
        // A section gives null for both title and introduction, so callers going through
        // IssueContentProvider must allow for null.
        return null;
    }

    @Override
    public String getArticleIntroduction() {
        return null;
    }
}
