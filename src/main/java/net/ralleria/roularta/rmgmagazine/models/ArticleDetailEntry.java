package net.ralleria.roularta.rmgmagazine.models;

/**
 * An article of the summary read from the content file; the page (pagina) stays the
 * attribute's text.
 */
public class ArticleDetailEntry {

    private String id;
    private String inleiding;
    private String kaderParentId;
    private String pagina;
    private String status;
    private String titel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInleiding() {
        return inleiding;
    }

    public void setInleiding(String inleiding) {
        this.inleiding = inleiding;
    }

    public void setKaderParentId(String kaderParentId) {
        this.kaderParentId = kaderParentId;
    }

    public String getPagina() {
        return pagina;
    }

    public void setPagina(String pagina) {
        this.pagina = pagina;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitel() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }
}
