package zeyt.layout;

/**
 * Something of a width and height that creates its page elements under a parent at a position.
 */
public interface ZLPageElementProducer {
	public double getHeight();
	public double getWidth();
	public void getPageElements(ZLPage p, ZLPageElement parent, double left, double top);
}
