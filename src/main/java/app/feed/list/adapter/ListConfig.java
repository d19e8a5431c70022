package app.feed.list.adapter;

/** What the article rows read from the screen that shows them. */
public class ListConfig {
    public final boolean darkTheme;

    public ListConfig(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }
}
