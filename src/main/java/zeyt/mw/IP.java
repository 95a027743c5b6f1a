/*
 * Wraps an IPv4 address held as a long from 0 to 0xffffffff, plus a special "System" value stored
 * as -999. parseIP tries the numeric form first, then the word "System" in any case, and returns
 * null otherwise. toString reverses this mapping, and equality and ordering compare the stored
 * long.
 */
package zeyt.mw;

public class IP
{
	private static final long iSystemIP = -999;
	private static final String sSystemIP = "System";
	private long ip;

	public static IP parseIP(String s)
	{
		long l = MWUtils.parseIP(s);
		if (l > -1) return new IP(l);
		if (s.equalsIgnoreCase(sSystemIP)) return new IP(iSystemIP);
		return null;
	}

	public static IP getMin()
	{
		return new IP(0);
	}
	
	public static IP getMax()
	{
		return new IP(0xffffffffl);
	}
	
	public long getLong()
	{
		return ip;
	}
	
	public IP(long l)
	{
		ip = l;
	}
	
	public int hashCode()
	{
		// Equal values always give equal hashes, but addresses above 0x7fffffff truncate to
		// negative ints.
		return (int) ip;
	}

	public boolean equals(Object o)
	{
		if (o instanceof IP)
			if (equals((IP) o)) return true;
		return false;
	}
	
	public boolean equals(IP o)
	{
		if (o != null && o.ip == ip) return true;
		return false;
	}
	
	public String toString()
	{
		return ip == iSystemIP ? sSystemIP : MWUtils.longIPtoString(ip);
	}
	
    public int compareTo(Object o)
    {
        // Casting null succeeds, so a null argument reaches the check below and returns 1. System
        // (-999) orders before every address.
        IP i = (IP) o;
      
        if (o == null) return 1;
        if (this.ip < i.ip) return -1;
        if (this.ip > i.ip) return  1;
        else return 0;
    }
}
