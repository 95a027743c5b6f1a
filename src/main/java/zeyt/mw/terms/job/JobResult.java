/*
 * Holds a processor's output text, which Job posts as the Result field.
 */
package zeyt.mw.terms.job;

public class JobResult {

    String s;
    
    public JobResult(String _s) {
        s = _s;
    }
    
    public String getResult() {
        return s;
    }

}
