/*
 * Wraps a CompanyException for a selection list and shows its name, or "- Not Selected -" when it
 * wraps null. Two items are equal when they wrap the same object or exceptions with the same id.
 * hashCode hashes that id, or 0 for null, so it stays consistent with equals.
 */
package zeyt.mw;

import zeyt.util.Util;

public class CompanyExceptionComboItem
{
    protected CompanyException pc;

    public CompanyExceptionComboItem(CompanyException companyException)
    {
	pc = companyException;
    }

    public String toString()
    {
	if (pc == null)
	    return "- Not Selected -";
	return pc.getName();
    }
    
    public CompanyException getCompanyException()
    {
	return pc;
    }
    
    public boolean equals(Object other)
    {
	if (other instanceof CompanyExceptionComboItem) {
	    if (pc == ((CompanyExceptionComboItem)other).pc)
		return true;
	    if (pc == null || ((CompanyExceptionComboItem)other).pc == null)
		return false;
	    if (pc.getId() == ((CompanyExceptionComboItem)other).pc.getId())
		return true;
	    return false;
	}
	else
	    return false;
    }
    
    public int hashCode()
    {
	return Util.hashCode(pc == null ? 0 : pc.getId());
    }
    
}
