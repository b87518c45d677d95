package cipher;

/**
 * Pair decipher of PlusTicket's hidden strings. The strings are hidden from readers on purpose:
 * this class keeps its called signature only and decodes nothing.
 */
public class PairCipher {

    public static void decipher(char[] data, char keyOne, char keyFour, char keyTwo, char keyThree) {
        throw new UnsupportedOperationException("PairCipher: the reference is hidden");
    }
}
