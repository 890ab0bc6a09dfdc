package tordarex.TextServices;

import tordarex.AMPLTextDocumentService;

/**
 * A TextService is attached to a particular AMPL text document.
 * It receives requests that were sent to the document.
 */
public abstract class TextService {
    /**
     * The document this service answers for, assigned by the constructor.
     */
    AMPLTextDocumentService parent;

    TextService(AMPLTextDocumentService dl) {
        this.parent = dl;
    }

    // Accesses the parent data/methods.
    AMPLTextDocumentService parent() { return parent; }
}
