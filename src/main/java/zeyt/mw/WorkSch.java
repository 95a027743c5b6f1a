package zeyt.mw;

import java.util.TimeZone;

/**
* WorkSch
*/
public class WorkSch
{
	int inTimeMIN     = 0; // Default in time in minutes
	int outTimeMIN    = 0; // Default Out Time in minutes
	int minInMIN      = 0; // maximum work begin difference in minutes
	int maxOutMIN     = 0; // maximum work end difference in minutes
	
	// Time zone of this schedule
	TimeZone tz;
	/**
	 * Constructor
	 * @param inTime
	 * @param outTime
	 * @param minIn
	 * @param maxOut
	 * @param zone
	 */
	public WorkSch(int inTime, int outTime, int minIn, int maxOut, TimeZone zone)
	{
		inTimeMIN     = inTime;
		outTimeMIN    = outTime;
		minInMIN      = minIn;
		maxOutMIN     = maxOut;
		tz			  = zone;
	}
	
	/**
	 * Get In time
	 * @return In Time
	 */
	public int getInTimeMIN()
	{
		return inTimeMIN;
	}

	/**
	 * Get Out time
	 * @return out Time
	 */
	public int getOutTimeMIN()
	{
		return outTimeMIN;
	}

	/**
	 * Get minimum In Time
	 * @return in time
	 */
	public int getMinInTimeMIN()
	{
		// Example: in time 480 with minIn 15 gives 465. No clamping is applied.
		return inTimeMIN - minInMIN;
	}
	
	/**
	 * Get maximum Out Time
	 * @return out Time
	 */
	public int getMaxOutTimeMIN()
	{
		// Example: out time 1020 with maxOut 30 gives 1050; the result may pass any day boundary.
		return outTimeMIN + maxOutMIN;
	}

	/**
	 * Is same as
	 * @param other
	 * @return boolean
	 */
	public boolean isSame(WorkSch other)
	{
		// The time zone is not compared, and a null other throws NullPointerException.
		if (inTimeMIN == other.inTimeMIN &&
			outTimeMIN == other.outTimeMIN &&
			minInMIN == other.minInMIN &&
			maxOutMIN == other.maxOutMIN
		)
		{
			return true;
		}
		
		return false;
	}
}
