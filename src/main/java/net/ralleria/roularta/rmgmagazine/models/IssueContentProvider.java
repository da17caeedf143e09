package net.ralleria.roularta.rmgmagazine.models;

/**
 * One row of an issue's contents list: a section (Rubriek) or an article (Article). A value that
 * does not apply to the row is null; the adapters hide null fields.
 */
public interface IssueContentProvider {

    /**
     * The section's name. Article always returns null.
     */
    String getRubriekName();

    /**
     * The one-based page the row leads to.
     */
    int getArticlePage();

    /**
     * An Article returns its titel, which is null when content.xml has none.
     */
    String getArticleTitle();

    String getArticleIntroduction();
}
