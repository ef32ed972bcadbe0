/*
 * translate returns its argument unchanged, null included.
 */
package TordeRex;

/**
 * User-facing texts. No translations are shipped, so every text is its own translation.
 */
class Localizer {
    static String translate(String text) {
        return text;
    }
}
