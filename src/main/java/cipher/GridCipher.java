package cipher;

/**
 * Grid lookups of PlusOrderedTicket's hidden strings. The strings are hidden from readers on
 * purpose: this class keeps its called signatures only and decodes nothing.
 */
public class GridCipher {

    public static int rowOf(char value, char key) {
        throw hidden();
    }

    public static int columnOf(char value, char key) {
        throw hidden();
    }

    public static int nextIndex(int index, char key) {
        throw hidden();
    }

    public static int cellAt(int row, int column, char key) {
        throw hidden();
    }

    private static UnsupportedOperationException hidden() {
        return new UnsupportedOperationException("GridCipher: the reference is hidden");
    }
}
