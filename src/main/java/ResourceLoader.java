import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads the game's resources from the class path (the MIDlet's jar). */
public final class ResourceLoader {
    /** The resource's bytes from offset on, or null when it is missing or can't be read. */
    static byte[] loadBytes(String path, int offset) {
        // Paths are made absolute, so "txt/a.txt" and "/txt/a.txt" name the same resource.
        InputStream in = ResourceLoader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            in.skip(offset);
            // Reads to the end of the stream; an empty resource gives an empty array, not null.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The image "/" + name + ".png", or null when it is missing. */
    static Image loadImage(String name) {
        try {
            // createImage throws IOException for a missing resource, which becomes null here.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            DoomCity.log("Can't to load image: " + name);
            return null;
        }
    }
}
