import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources by name from /x/, the same place ResourceReader opens them.
 */
public final class AssetLoader {
    private static AssetLoader instance;

    public static AssetLoader getInstance() {
        if (instance == null) {
            instance = new AssetLoader();
        }
        return instance;
    }

    /**
     * A missing or broken image throws a RuntimeException, so callers that catch Exception can
     * retry or give up.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/x/" + name);
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /**
     * The whole resource as bytes.
     */
    public byte[] readBytes(String name) throws IOException {
        InputStream in = ResourceReader.openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
