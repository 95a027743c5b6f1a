package zeyt.layout;

/**
 * Content that lays itself out from the current top of a column and returns the column it ended
 * in, which may be a later one.
 */
public interface ZLColumnElement {
	public ZLPageColumn layout(ZLPageColumn curColumn);
}
