import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Loads the game's resources from the jar; one stream is open at a time
public final class Assets {
    private static Class owner;
    private static DataInputStream current;

    public static void initAssets(AsteroidCanvas canvas) {
        owner = canvas.getClass();
    }

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    public static DataInputStream openStream(String path) {
        closeResource();
        InputStream in = owner.getResourceAsStream(path);
        if (in != null) {
            current = new DataInputStream(in);
        }
        return current;
    }

    // Reads the next int of the open stream (size -1); 0 when none is left
    public static int readValue(int size) {
        try {
            return current.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    // The whole resource as bytes (TextBank's texts, Game's level data); empty when absent
    public static byte[] readAll(String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataInputStream in = openStream(path);
        try {
            int b;
            while ((b = in.read()) >= 0) {
                bytes.write(b);
            }
        } catch (Exception e) {
        }
        closeResource();
        return bytes.toByteArray();
    }

    public static void closeResource() {
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
            }
            current = null;
        }
    }
}
