/*
 * Exposes the FileNet viewer servlet under a second class name and adds no behaviour of its own.
 */
package ji.filenet.workplace;

import ji.filenet.jiInternalViewOneCEServlet;

public class jiInternalFilenetRedactionServlet extends jiInternalViewOneCEServlet {
    private static final long serialVersionUID = 1L;
}
