/*
 * Static helpers that find a print service by name and translate between MediaTray values and the
 * text names used in device settings. Tray lists are read from a service once per printer name and
 * kept in a shared map. Lookup by name accepts either a display name or a constant name.
 */
package zeyt.mw.terms.printer;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

import zeyt.mw.MWUtils;

public class PrinterUtils
{
//----------------------------------------------------
  public static PrintService getPrintService( String name )
  {
    // Returns the first service whose name matches by MWUtils.equals, or null; services are listed
    // afresh on every call.
    PrintService[] ps = PrinterJob.lookupPrintServices();

    for ( int i = 0; i < ps.length; i++ )
    {
      if ( MWUtils.equals( name, ps[i].getName() ) )
      {
        return ps[i];
      }
    }

    return null;
  }

//----------------------------------------------------
  public static MediaTray getMediaTray( PrintService ps, String name )
  {
    if ( ps == null || name == null )
    {
      return( null );
    }

    MediaTray[] mt = getMediaTrays( ps );
    for ( int i = 0; i < mt.length; i++ )
    {
      // Exact match on the display name, so the large-capacity tray must be given as LARGE
      // CAPACITY, with a space.
      if ( getMediaTrayName( mt[i] ).equals( name ) )
      {
        return( mt[i] );
      }
    }

    return( null );
  }

  private static Map<String, List<MediaTray>> cacheMediaTray =
      Collections.synchronizedMap( new HashMap<String, List<MediaTray>>() );

//----------------------------------------------------
  public static MediaTray[] getMediaTrays( PrintService ps )
  {
    if ( ps == null )
    {
      return( new MediaTray[0] );
    }

    // Kept per printer name for the life of the JVM, so trays added later are not seen; two
    // threads missing at once may each build a list, and the later put wins.
    List<MediaTray> trays = cacheMediaTray.get( ps.getName() );
    if ( trays == null )
    {
      trays = new ArrayList<MediaTray>( 10 );

      // Keeps only Media values that are trays; a null array from the service leaves the list
      // empty.
      Media[] mediaList = (Media[]) ps.getSupportedAttributeValues( Media.class, null, null );
      if ( mediaList != null )
      {
        for ( int i = 0; i < mediaList.length; i++ )
        {
          if ( mediaList[i] instanceof javax.print.attribute.standard.MediaTray )
          {
            MediaTray _mt = (MediaTray) mediaList[i];
            trays.add( _mt );
          }
        }
      }

      cacheMediaTray.put( ps.getName(), trays );
    }

    // A new array on each call, so callers cannot change the cached list.
    MediaTray[] mt = trays.toArray( new MediaTray[trays.size()] );
    return( mt );
  }

//----------------------------------------------------
  public static MediaTray getMediaTrayByName( MediaTray[] mtList, String name )
  {
    if ( mtList == null || name == null || name.equals( "" ) )
    {
      return( null );
    }

    for ( int i = 0; i < mtList.length; i++ )
    {
      if ( MWUtils.equals( getMediaTrayName( mtList[i] ), name ) )
      {
        return( mtList[i] );
      }
    }

    // Second pass maps a constant name to a standard tray and matches by value. Example:
    // LARGE_CAPACITY misses LARGE CAPACITY in the first pass, then maps to
    // MediaTray.LARGE_CAPACITY and matches on value.
    MediaTray mt = getMediaTrayByName( name );
    for ( int i = 0; mt != null && i < mtList.length; i++ )
    {
      if ( mtList[i].getValue() == mt.getValue() )
      {
        return( mtList[i] );
      }
    }

    return( null );
  }

//----------------------------------------------------
  public static MediaTray getMediaTrayByName( String name )
  {
    // Only the eight constant names spelled exactly as below, with underscores, are known; any
    // other text gives null.
    if ( name == null || name.equals( "" ) )
    {
      return( null );
    }
    if ( name.equals( "BOTTOM" ) )
    {
      return( MediaTray.BOTTOM );
    }
    if ( name.equals( "ENVELOPE" ) )
    {
      return( MediaTray.ENVELOPE );
    }
    if ( name.equals( "LARGE_CAPACITY" ) )
    {
      return( MediaTray.LARGE_CAPACITY );
    }
    if ( name.equals( "MAIN" ) )
    {
      return( MediaTray.MAIN );
    }
    if ( name.equals( "MANUAL" ) )
    {
      return( MediaTray.MANUAL );
    }
    if ( name.equals( "MIDDLE" ) )
    {
      return( MediaTray.MIDDLE );
    }
    if ( name.equals( "SIDE" ) )
    {
      return( MediaTray.SIDE );
    }
    if ( name.equals( "TOP" ) )
    {
      return( MediaTray.TOP );
    }
    return( null );
  }

//----------------------------------------------------
  public static String getMediaTrayName( MediaTray mt )
  {
    // Null gives an empty string. Trays are compared by integer value, so another instance with a
    // standard value gets the standard name; others get the attribute name plus the value in
    // parentheses.
    if ( mt == null )
    {
      return( "" );
    }

    //  Try Known Trays
    if ( mt.getValue() == MediaTray.BOTTOM.getValue() )
    {
      return( "BOTTOM" );
    }
    if ( mt.getValue() == MediaTray.ENVELOPE.getValue() )
    {
      return( "ENVELOPE" );
    }
    if ( mt.getValue() == MediaTray.LARGE_CAPACITY.getValue() )
    {
      return( "LARGE CAPACITY" );
    }
    if ( mt.getValue() == MediaTray.MAIN.getValue() )
    {
      return( "MAIN" );
    }
    if ( mt.getValue() == MediaTray.MANUAL.getValue() )
    {
      return( "MANUAL" );
    }
    if ( mt.getValue() == MediaTray.MIDDLE.getValue() )
    {
      return( "MIDDLE" );
    }
    if ( mt.getValue() == MediaTray.SIDE.getValue() )
    {
      return( "SIDE" );
    }
    if ( mt.getValue() == MediaTray.TOP.getValue() )
    {
      return( "TOP" );
    }

    //  Use value
    return( mt.getName() + "(" + mt.getValue() + ")" );
  }
}
