package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Article of an issue's contents (an "artikel" of content.xml), shown as a row under its section.
 */
public class Article implements IssueContentProvider {

    private String titel;
    private String inleiding;
    private int pagina;

    /**
     * Title and introduction may be null when content.xml lacks them.
     */
    public Article(String titel, String inleiding, int pagina) {
        this.titel = titel;
        this.inleiding = inleiding;
        this.pagina = pagina;
    }

    /**
     * Reads the "artikel" entries of one section; a single object counts as a one-element list
     * and a section without articles gives an empty list. Missing title or introduction stay null,
     * a missing page becomes 0.
     */
    public static ArrayList<Article> articleListFromJson(JSONObject rubriek) {
        ArrayList<Article> articles = new ArrayList<Article>();
        JSONArray artikels = JSONUtils.getJsonArray(rubriek, "artikel", new JSONArray());
        for (int i = 0; i < artikels.length(); i++) {
            // An entry returned as the default empty object still adds a row, with a null title
            // and introduction and page 0.
            JSONObject artikel = JSONUtils.getJsonObject(artikels, i, new JSONObject());
            articles.add(new Article(JSONUtils.getJsonString(artikel, "titel", null),
                    JSONUtils.getJsonString(artikel, "inleiding", null),
                    JSONUtils.getJsonInt(artikel, "pagina", 0)));
        }
        return articles;
    }

    public int getPagina() {
        return pagina;
    }

    /**
     * An article row shows no section name.
     */
    @Override
    public String getRubriekName() {
        return null;
    }

    @Override
    public int getArticlePage() {
        return pagina;
    }

    @Override
    public String getArticleTitle() {
        return titel;
    }

    @Override
    public String getArticleIntroduction() {
        return inleiding;
    }

    @Override
    public String toString() {
        // Leaves out the introduction.
        return "Article{" +
                "titel='" + titel + '\'' +
                ", pagina=" + pagina +
                '}';
    }
}
