/*
 * Turns one JobRequest into a JobResult; Job treats a null result as an error.
 */
package zeyt.mw.terms.job;

public interface JobProcessor {

    JobResult process(JobRequest job);

}
