package zeyt.layout;

/**
 * Renders a ZLDocument to an output form.
 */
public interface Renderer {
}
