/*
 * Stand-in for the Symmetry Tax Engine, the outside payroll-tax library that the
 * JobProcessor_Symmetry* classes front and that no registry serves. It computes nothing of the
 * engine's: each answer names the request (id, type) and carries its input back, so that a job
 * runs through Job, JobProcessorHome and the result post. Input that is not JSON is refused.
 */
package zeyt.symmetry;

import org.json.JSONObject;

import zeyt.mw.terms.job.JobRequest;

class TaxEngineStandIn
{
	static JSONObject input(JobRequest job)
	{
		return job.getInputData() == null ? new JSONObject() : new JSONObject(job.getInputData());
	}

	static JSONObject answer(JobRequest job, JSONObject input)
	{
		return new JSONObject().put("Engine", "stand-in").put("Id", job.getId()).put("Type", job.getType()).put("Input", input);
	}
}
