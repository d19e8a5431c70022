// Stand-in for the app's analytics service, which this build does not hold: it keeps the screens
// tracked in memory and sends nothing anywhere.
package app.analytics;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private final List<String> screens = new ArrayList<>();

    public void trackScreen(String screen) {
        screens.add(screen);
    }
}
