// Stand-in for the PDF SDK (com.epapyrus.plugpdf): base type of the annotations passed to an
// AnnotEventListener. Carries nothing itself.
package com.epapyrus.plugpdf.core.annotation;

public class BaseAnnot {
}
