package internal;

/**
 * Resolves the start-up components of MainActivity from hidden references. They are hidden from
 * readers on purpose: this class keeps its called signature only and resolves nothing.
 */
public class ClassDecoder {

    public static Object decode(char key, int offset, int length) {
        throw new UnsupportedOperationException("ClassDecoder: the reference is hidden");
    }
}
