/*
 * Chains any number of device listeners into one immutable binary tree, so a single reference can
 * pass an event on to all of them. NULL is a do-nothing sentinel that stands for "no listeners".
 * The static add, addOnce and remove helpers take the current head and return a new head, which
 * the caller must store, because nodes are never changed in place. Listeners are matched by
 * identity or equals. The count and list helpers walk the first branch before the second, so the
 * order of adding is kept.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface DeviceListener
	{
	/**
	 * Shared sentinel. The helpers below treat it the same as null.
	 */
	public static DeviceListener NULL = new DeviceListener.Base();
	
	public void event( String eventName, Object eventData );

	public static class Base implements DeviceListener 
		{
		public void event( String eventName, Object eventData )
			{
			}
		}
	
	public static abstract class Wrapper implements DeviceListener 
		{
		public abstract DeviceListener getWrappedListener();
		/**
		 * The target is looked up on every event, so a subclass can change it between calls.
		 */
		public void event( String eventName, Object eventData )
			{
			getWrappedListener().event( eventName, eventData);
			}
		}

	/**
	 * A class nested in an interface is implicitly public and static.
	 */
	class Multicaster implements DeviceListener
		{
		protected final DeviceListener first;
		protected final DeviceListener second;
		
		protected Multicaster( DeviceListener _first, DeviceListener _second )
			{
			first = _first;
			second = _second;
			}

		
		protected DeviceListener remove(DeviceListener oldListener) 
			{
			// Only a direct child is unlinked here; otherwise both branches are searched and the
			// node is rebuilt. Example: removing b from M(M(a,b),c) turns the left branch into a
			// and returns M(a,c).
			if (oldListener == first)
				return second;
			if (oldListener == second)
				return first;
			
			DeviceListener newFirst = removeInternal(first, oldListener );
			DeviceListener newSecond = removeInternal( second, oldListener );
			
			// If neither branch contained oldListener, the same node is returned unchanged.
			if ( newFirst == first && newSecond == second )
				return this;
			
			return addInternal( newFirst, newSecond );
			}
			
		public void event(String eventName, Object eventData)
			{
			// The first branch always fires before the second, which keeps the order of adding.
			first.event(eventName, eventData);
			second.event(eventName, eventData);
			}

		public static DeviceListener add(DeviceListener first, DeviceListener second) 
			{
			return addInternal(first, second);
			}
		public static DeviceListener addOnce(DeviceListener first, DeviceListener second) 
			{
			// If second is already in the tree, the head is returned as it is, so the same
			// listener is not added twice.
			if ( ! hasInternal(first, second) )
			{
				return addInternal(first, second);
			}
			return first;
			}
		public static DeviceListener remove(DeviceListener listener, DeviceListener oldListener) 
			{
			return removeInternal(listener, oldListener);
			}
		public boolean has(DeviceListener oldListener) 
			{
			if ( hasInternal(first, oldListener) )
				return true;
			if ( hasInternal(second, oldListener) )
				return true;
			return false;
			}
		
		protected static DeviceListener addInternal(DeviceListener first, DeviceListener second) 
			{
			// Null or NULL on either side never creates a node, and two empty sides give NULL.
			if ( first == null || first == DeviceListener.NULL)
				return ( second == null || second == DeviceListener.NULL ) ? DeviceListener.NULL : second;
			if ( second == null || second == DeviceListener.NULL)
				return first;
			
			return new DeviceListener.Multicaster(first, second);
			}
		protected static DeviceListener removeInternal(DeviceListener listener,
				DeviceListener oldListener) 
			{
			if (oldListener == null || oldListener == NULL)
				return listener;
			if (listener == null || listener == NULL)
				return NULL;
			// A subtree equal to oldListener is removed whole, and NULL is returned when nothing
			// remains.
			if (listener == oldListener || listener.equals(oldListener))
				return NULL;
			if (listener instanceof Multicaster)
				return ((Multicaster) listener).remove(oldListener);
			else
				return listener;
			}
		protected static boolean hasInternal(DeviceListener listener,
				DeviceListener oldListener) 
			{
			if (oldListener == null || oldListener == NULL)
				return false;
			if (listener == null || listener == NULL)
				return false;
			if (listener == oldListener || listener.equals(oldListener))
				return true;
			if (listener instanceof Multicaster)
				return ((Multicaster) listener).has(oldListener);
			else
				return false;
			}

		// Helpers to get listener counts and listener lists
		public static int getListenerCount( DeviceListener listeners)
			{
			if (listeners instanceof Multicaster)
				{
				Multicaster mc = (Multicaster) listeners;
				// Counts leaves; M(M(a,b),c) gives 3.
				return getListenerCount(mc.first) + getListenerCount(mc.second);
				}

			return ( listeners != null && listeners != DeviceListener.NULL ) ? 1 : 0;
			}
		public static void populateListenerArray(Collection<DeviceListener> listenerArray, DeviceListener listeners )
			{
			populateListenerArray( listenerArray, listeners, null );
			}
		public static void populateListenerArray(Collection<DeviceListener> listenerArray, DeviceListener listeners, Class<?> listenerType)
			{
			if (listeners instanceof Multicaster)
				{
				Multicaster mc = (Multicaster) listeners;
				populateListenerArray(listenerArray, mc.first, listenerType );
				populateListenerArray(listenerArray, mc.second, listenerType);
				}
			else if ( listeners != null && listeners != DeviceListener.NULL )
				{
				// With a listenerType given, only leaves whose class is that type or a subtype are
				// added.
				if (listenerType == null || listenerType.isAssignableFrom( listeners.getClass() ) ) 
					{
					listenerArray.add(listeners);
					}
				}
			}
		public static List<DeviceListener> getListeners(DeviceListener listeners)
			{
			List<DeviceListener> list = new ArrayList<DeviceListener>();
			populateListenerArray( list, listeners, null );
			return list;
			}
		public static List<DeviceListener> getListeners(DeviceListener listeners, Class<?> listenerType)
			{
			List<DeviceListener> list = new ArrayList<DeviceListener>();
			populateListenerArray( list, listeners, listenerType );
			return list;
			}
		}
	}
