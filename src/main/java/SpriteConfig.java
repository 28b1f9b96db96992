/**
 * The game's texts. A text file under /txt holds one text a line; the two characters \n in a
 * line stand for a line break inside that text.
 */
public final class SpriteConfig {
    static String[] texts = null;
    /** The chosen entry of the language list "ln". */
    static int index = 0;

    static void load(String name) {
        byte[] data = ResourceLoader.loadBytes("txt/" + name + ".txt", 0);
        try {
            // A missing file (data null) or unreadable bytes throw here and leave texts as they
            // were.
            texts = TextRenderer.splitString(new String(data, "UTF-8"), "\n");
            for (int i = 0; i < texts.length; i++) {
                texts[i] = texts[i].replace("\\n", "\n");
            }
        } catch (Exception e) {
            DoomCity.log("Can't to load texts: " + name);
        }
    }
}
