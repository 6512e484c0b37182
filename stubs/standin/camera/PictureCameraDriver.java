// Stands in for a webcam: frames come from a picture file instead of a camera device.
package standin.camera;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stands in for a real webcam: a webcam-capture driver with one camera whose frames are the picture
 * named by {@code -Datcapture.camera.picture=<file>}. Without that picture there is no camera.
 */
public class PictureCameraDriver implements WebcamDriver {

    public static final String PICTURE = "atcapture.camera.picture";

    @Override
    public List<WebcamDevice> getDevices() {
        List<WebcamDevice> devices = new ArrayList<>();
        String path = System.getProperty(PICTURE);
        if (path != null && new File(path).isFile()) devices.add(new PictureCamera(new File(path)));
        return devices;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    static class PictureCamera implements WebcamDevice {
        private final File picture;
        private BufferedImage frame;
        private Dimension resolution;

        PictureCamera(File picture) {
            this.picture = picture;
        }

        @Override
        public String getName() {
            return "Picture camera (" + picture.getName() + ")";
        }

        @Override
        public Dimension[] getResolutions() {
            return new Dimension[]{size()};
        }

        @Override
        public Dimension getResolution() {
            return resolution != null ? resolution : size();
        }

        @Override
        public void setResolution(Dimension size) {
            // Only records the size; frames keep the picture's own dimensions, unlike a real
            // webcam, which captures at the resolution set.
            resolution = size;
        }

        @Override
        public synchronized BufferedImage getImage() {
            if (frame == null) return null;
            // Each frame is a fresh copy, as a real camera hands out a new picture every time.
            BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(frame, 0, 0, null);
            return copy;
        }

        @Override
        public synchronized void open() {
            // Read once, so every frame shows the same still picture, unlike a live camera; an
            // unreadable file leaves the device closed.
            frame = read();
        }

        @Override
        public synchronized void close() {
            frame = null;
        }

        @Override
        public void dispose() {
            close();
        }

        @Override
        public synchronized boolean isOpen() {
            return frame != null;
        }

        private Dimension size() {
            BufferedImage image = frame != null ? frame : read();
            return image == null ? new Dimension(640, 480) : new Dimension(image.getWidth(), image.getHeight());
        }

        private BufferedImage read() {
            try {
                return ImageIO.read(picture);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
