/*
 * Stand-in for the Symmetry Tax Engine's paycheck tax calculation (see TaxEngineStandIn): the tax
 * is the input's Gross times its Rate, rounded to cents.
 */
package zeyt.symmetry;

import org.json.JSONObject;

import zeyt.mw.terms.job.JobProcessor;
import zeyt.mw.terms.job.JobRequest;
import zeyt.mw.terms.job.JobResult;

public class JobProcessor_SymmetryCalcTax implements JobProcessor
{
	public JobResult process(JobRequest job)
	{
		JSONObject in = TaxEngineStandIn.input(job);
		double tax = Math.round(in.optDouble("Gross", 0) * in.optDouble("Rate", 0) * 100) / 100.0;
		return new JobResult(TaxEngineStandIn.answer(job, in).put("Tax", tax).toString());
	}
}
