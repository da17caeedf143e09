// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Page): a page's URI link annotations, kept in
// memory (the file is never written). Rectangles are in PDF points with the origin at the page's
// bottom-left corner: {left, top, right, bottom}, with top above bottom.
package com.radaee.pdf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Page {

    private final List<Annotation> annotations = new CopyOnWriteArrayList<>();

    Page() {
    }

    public int GetAnnotCount() {
        return annotations.size();
    }

    /** The annotation at the index, or null when the index is out of range. */
    public Annotation GetAnnot(int index) {
        return index >= 0 && index < annotations.size() ? annotations.get(index) : null;
    }

    /** Adds a link annotation opening the URI when tapped. */
    public boolean AddAnnotURI(float[] rect, String uri) {
        // This stub always returns true, while Radaee returns false when the annotation cannot be
        // added.
        annotations.add(new Annotation(rect.clone(), uri));
        return true;
    }

    /** The last added annotation whose rectangle holds the point (PDF points), or null. */
    public Annotation GetAnnotFromPoint(float x, float y) {
        for (int i = annotations.size() - 1; i >= 0; i--) {
            if (annotations.get(i).contains(x, y)) {
                return annotations.get(i);
            }
        }
        return null;
    }

    /** A link annotation: a rectangle of the page and the URI it opens. */
    public static class Annotation {

        private final float[] rect;
        private final String uri;

        Annotation(float[] rect, String uri) {
            this.rect = rect;
            this.uri = uri;
        }

        public String GetURI() {
            return uri;
        }

        /** {left, top, right, bottom} in PDF points. */
        public float[] GetRect() {
            return rect.clone();
        }

        boolean contains(float x, float y) {
            return x >= Math.min(rect[0], rect[2]) && x <= Math.max(rect[0], rect[2])
                    && y >= Math.min(rect[1], rect[3]) && y <= Math.max(rect[1], rect[3]);
        }
    }
}
