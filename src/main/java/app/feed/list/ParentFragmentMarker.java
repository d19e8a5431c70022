package app.feed.list;

/** Marks a fragment that hosts a module's list as its child. */
public interface ParentFragmentMarker {
}
