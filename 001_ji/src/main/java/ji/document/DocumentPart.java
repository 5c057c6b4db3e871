package ji.document;

/** A part of a document that can be taken out of it on its own, such as an e-mail attachment. */
public interface DocumentPart {
}
