// Stand-in for the PDF SDK (com.epapyrus.plugpdf): callbacks for touches on annotations. Each
// returns true when it handled the event.
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {

    boolean onTapUp(BaseAnnot annot);

    boolean onDoEditMenu(BaseAnnot annot, int x, int y);

    boolean onLongPressDown(BaseAnnot annot);
}
