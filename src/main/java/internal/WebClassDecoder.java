package internal;

/**
 * Resolves the WebView client classes of MainActivity from hidden references. They are hidden
 * from readers on purpose: this class keeps its called signature only and resolves nothing.
 */
public class WebClassDecoder {

    public static Object decode(int offset, char key, int length) {
        throw new UnsupportedOperationException("WebClassDecoder: the reference is hidden");
    }
}
