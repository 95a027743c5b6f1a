/*
 * Stand-in for the Symmetry Tax Engine's list of state withholding parameters (see TaxEngineStandIn): it answers
 * with the request and its input.
 */
package zeyt.symmetry;

import zeyt.mw.terms.job.JobProcessor;
import zeyt.mw.terms.job.JobRequest;
import zeyt.mw.terms.job.JobResult;

public class JobProcessor_SymmetryStateTaxParam implements JobProcessor
{
	public JobResult process(JobRequest job)
	{
		return new JobResult(TaxEngineStandIn.answer(job, TaxEngineStandIn.input(job)).toString());
	}
}
