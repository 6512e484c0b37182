// Stands in for starting ATCapture with a camera attached: installs the picture camera, then starts the program.
package standin.camera;

import com.bellaza.atcapture.main.ATCapture;
import com.github.sarxos.webcam.Webcam;

/**
 * Starts ATCapture with the picture camera standing in for a webcam:
 * {@code java -Datcapture.camera.picture=code.png -cp ... standin.camera.CameraLauncher [args]}.
 */
public class CameraLauncher {

    public static void main(String[] args) {
        Webcam.setDriver(new PictureCameraDriver());
        ATCapture.main(args);
    }
}
