package host;

import android.view.Display;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Stand-in for the display system's part: the committed state follows the display's state, as on
 * a device, so that the wallpaper framework reports an engine visible. Named in
 * robolectric.properties.
 */
@Implements(Display.class)
public class ShadowCommittedDisplay extends ShadowDisplay {
    @RealObject private Display display;

    @Implementation
    protected int getCommittedState() {
        return display.getState();
    }
}
