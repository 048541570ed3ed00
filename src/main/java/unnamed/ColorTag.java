/*
 * Holds the card background colour last animated to, kept as a view tag.
 */
package unnamed;

class ColorTag {

    int color;
}
