/*
 * One job, given as an id, a type and optional input text.
 */
package zeyt.mw.terms.job;

public interface JobRequest {

    String getId();
    
    String getType();

    String getInputData();
}
