package zeyt.mw.terms.macsema;

/**
 * Asked by the engine's scan loops whether the running work may go on.
 */
public interface DoRun {
	public static final DoRun TRUE = new DoRun(){
		public boolean check(){ return true; }
	};
	public boolean check();
}
