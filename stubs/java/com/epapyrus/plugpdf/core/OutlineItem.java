// Stand-in for the PDF SDK (com.epapyrus.plugpdf): one entry of a document outline (bookmark),
// with its title, zero-based destination page (-1 if unknown) and nesting depth (0 = top level).
package com.epapyrus.plugpdf.core;

public class OutlineItem {

    private final String title;
    private final int pageIdx;
    private final int deps;

    public OutlineItem(String title, int pageIdx, int deps) {
        this.title = title;
        this.pageIdx = pageIdx;
        this.deps = deps;
    }

    public String getTitle() {
        return title;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public int getDeps() {
        return deps;
    }
}
