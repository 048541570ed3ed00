package unnamed;

/**
 * A list adapter that can narrow its rows to a search text; an empty text shows all rows again.
 */
public interface Searchable {
    void filter(String text);
}
