package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * The contents of one issue (content.xml): its edition code, issue id, issue date and the tree of
 * sections.
 */
public class IssueContent {

    private String editieCode;
    private String verschijningId;
    private String verschijningsDatum;
    private ArrayList<Rubriek> rubriekArrayList;

    /**
     * The list is stored as given. A null list yields no rows.
     */
    public IssueContent(String editieCode, String verschijningId, String verschijningsDatum, ArrayList<Rubriek> rubriekArrayList) {
        this.editieCode = editieCode;
        this.verschijningId = verschijningId;
        this.verschijningsDatum = verschijningsDatum;
        // getRubriekArrayList returns this same list, not a copy.
        this.rubriekArrayList = rubriekArrayList;
    }

    public ArrayList<Rubriek> getRubriekArrayList() {
        return rubriekArrayList;
    }

    /**
     * The section tree as a flat list of rows, in reading order: each section, then its own
     * articles, then its subsections with their articles.
     */
    public ArrayList<IssueContentProvider> getRubriekListAsIssueContent() {
        ArrayList<IssueContentProvider> rows = new ArrayList<IssueContentProvider>();
        // Built anew on each call, so changing the returned list leaves the section tree
        // untouched.
        addRows(rows, rubriekArrayList);
        return rows;
    }

    /**
     * Depth-first. Section A with articles a1 and a2 and subsection B with b1 gives A, a1, a2, B,
     * b1. A null section or article list is skipped at any level. Recursion goes as deep as the
     * sections nest.
     */
    private static void addRows(ArrayList<IssueContentProvider> rows, ArrayList<Rubriek> rubrieken) {
        if (rubrieken == null) {
            return;
        }
        for (Rubriek rubriek : rubrieken) {
            rows.add(rubriek);
            if (rubriek.getArticleList() != null) {
                rows.addAll(rubriek.getArticleList());
            }
            addRows(rows, rubriek.getRubriekList());
        }
    }

    @Override
    public String toString() {
        return "IssueContent{" +
                "editieCode='" + editieCode + '\'' +
                ", verschijningId='" + verschijningId + '\'' +
                ", verschijningsDatum='" + verschijningsDatum + '\'' +
                ", rubriekArrayList=" + rubriekArrayList +
                '}';
    }
}
