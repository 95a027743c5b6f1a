/*
 * Stand-in for the jni4net proxy interface of the Efficient .NET agent (FenvoVex); see EfficientAgent.
 */
package fenvovex;

public interface IEfficientAgent
{
	public void Start(String configPath);

	public void Stop();
}
