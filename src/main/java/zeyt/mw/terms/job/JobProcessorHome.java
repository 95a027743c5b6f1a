/*
 * Maps a job type string to a new processor instance on each call. Matching is exact and
 * case-sensitive, and any other type, null included, throws IllegalArgumentException, which
 * Job.processJob reports as a missing job type.
 */
package zeyt.mw.terms.job;

import zeyt.symmetry.JobProcessor_SymmetryCalcTax;
import zeyt.symmetry.JobProcessor_SymmetryListTaxByZip;
import zeyt.symmetry.JobProcessor_SymmetryListTaxTypes;
import zeyt.symmetry.JobProcessor_SymmetryStateTaxParam;

public class JobProcessorHome {
	static JobProcessor getJobProcessor(String type) {
		if ("Symmetry.CalcTax".equals(type)) {
			return new JobProcessor_SymmetryCalcTax();
		}

		if ("Symmetry.ListTaxByZip".equals(type)) {
			return new JobProcessor_SymmetryListTaxByZip();
		}

		if ("Symmetry.ListTaxTypes".equals(type)) {
			return new JobProcessor_SymmetryListTaxTypes();
		}
		if ("Symmetry.ListStateTaxParams".equals(type)) {
			return new JobProcessor_SymmetryStateTaxParam();
		}

		throw new IllegalArgumentException("Missing JobProcessor for " + type);
	}
}
