/*
 * Prints delivered ZIP files on a configured printer through the Java print API, and prints a
 * one-page test sheet on request. processDelivery finds the printer named by PRINTER_NAME and
 * splits the archive's documents into jobs. It hands each job to printDelivery, which adds tray
 * and sides attributes, checks that the printer accepts jobs and prints with retries; an optional
 * blank page follows. Device settings come from devInfo, images and fonts are cached in instance
 * fields, and tray lists are cached in PrinterUtils.
 */
package zeyt.mw.terms.printer;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipFile;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.Sides;

import zeyt.mw.GUI;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.delivery.Delivery_Base;

public class Printer extends Delivery_Base
{
  /**
   * Counts Printer objects across the JVM; it is static and shared, and the constructor increments
   * it under the class lock.
   */
  protected static int instance = 0;
  private final String myDebugId;
  private final String logPrefix;

//----------------------------------------------------
  public Printer()
  {
    // Locks on the class because instance is static; two printers built at once on different
    // threads would otherwise race on the increment.
    synchronized (Printer.class)
    {
      instance++;
      // Joins the identity hash of the class with that of this object, so log lines from several
      // printers in one JVM carry different prefixes.
      myDebugId = System.identityHashCode(Printer.class) + "," + System.identityHashCode( this );
      logPrefix = "Prt(" + myDebugId + ")-";
    }
  }

//----------------------------------------------------
  public static void main( String[] args ) throws Exception
  {
  }


//----------------------------------------------------
  protected String getJobFile()
  {
    return( "/ta/export/MWDocumentsToPrint.jsp" );
  }


//----------------------------------------------------
  protected Object _sendMessage( String messageType, String data )
  {
    // Acts only on DO_PRINT_TEST_PAGE and ignores other types; the result is null for every type.
    Object objToRet = null;

    if ( "DO_PRINT_TEST_PAGE".equals( messageType ) )
    {
      printTestPage();
    }

    return objToRet;
  }

  /**
   * Looks PRINTER_NAME up again on each call, logging an error and returning null when no
   * installed service has that name; callers stop on null.
   */
  private PrintService getPrintService()
  {
    String printerName = devInfo.getValue( "PRINTER_NAME", "" );
    PrintService ps = PrinterUtils.getPrintService( printerName );
    if ( ps == null )
    {
      error( "Could not find printer: Printer Name=" + printerName );
    }
    return( ps );
  }

  private Sides getSides()
  {
    int sides = devInfo.getValue( "PRINTER_SIDES", 0 );
    // Maps PRINTER_SIDES: 0 gives one-sided, 1 duplex, 2 tumble, and any other number, for example
    // 7, falls back to one-sided.
    switch (sides)
    {
      case 0:
        return( Sides.ONE_SIDED );
      case 1:
        return( Sides.DUPLEX );
      case 2:
        return( Sides.TUMBLE );
      default:
        return( Sides.ONE_SIDED );
    }
  }

  /**
   * A blank name or one that matches no tray on the current printer gives null, and callers then
   * add no tray attribute.
   */
  private MediaTray getDefaultMediaTray()
  {
    String sName = devInfo.getValue( "PRINTER_MEDIA_TRAY_DEFAULT", "" );
    if ( sName == null )
    {
      return( null );
    }
    return( getMediaTray( sName ) );
  }

  private MediaTray getEmptyPageMediaTray()
  {
    String sName = devInfo.getValue( "PRINTER_MEDIA_EMPTY_PAGE_TRAY", "" );
    if ( sName == null )
    {
      return( null );
    }
    return( getMediaTray( sName ) );
  }

  private MediaTray getMediaTray( String trayName )
  {
    MediaTray[] mtList = getMediaTrays();
    MediaTray mt = PrinterUtils.getMediaTrayByName( mtList, trayName );
    return( mt );
  }

  private MediaTray[] getMediaTrays()
  {
    PrintService ps = getPrintService();
    return( PrinterUtils.getMediaTrays( ps ) );
  }


  /**
   * Gives the first URL image cache a fresh, empty map at the start of each delivery, so images
   * fetched for one delivery are loaded again for the next.
   */
  private void clearImagesCache()
  {
    MAP_URL_IMAGES_CACHE = new WeakHashMap<String, Image>();
  }

  private Map<String, Image> MAP_URL_IMAGES_CACHE = new WeakHashMap<String, Image>( 6000 );

//----------------------------------------------------
  public Image loadURLImage( String urlString ) throws Exception
  {
    Image img = MAP_URL_IMAGES_CACHE.get( urlString );
    if ( img != null )
    {
      return( img );
    }

    URL url = new URL( urlString );
    img = Toolkit.getDefaultToolkit().getImage( url );
    // Toolkit.getImage loads asynchronously, so the tracker blocks until loading ends before the
    // image is cached; a throwaway Container serves as the tracker's component.
    MediaTracker mediaTracker = new MediaTracker( new Container() );
    mediaTracker.addImage( img, 0 );
    try
    {
      // An interrupt ends the wait early and is swallowed; the image is cached and returned in
      // whatever state it reached.
      mediaTracker.waitForID( 0 );
    }
    catch ( InterruptedException ie )
    {
    }
    MAP_URL_IMAGES_CACHE.put( urlString, img );
    return( img );
  }

  /**
   * Separate cache for loadURLImage2; clearImagesCache does not reset it, so its entries outlive a
   * delivery.
   */
  private Map<String, Image> MAP_URL_IMAGES_CACHE_2 = new WeakHashMap<String, Image>( 6000 );

//----------------------------------------------------
  public Image loadURLImage2( String urlString ) throws Exception
  {
    Image img = MAP_URL_IMAGES_CACHE_2.get( urlString );
    if ( img != null )
    {
      return( img );
    }

    URL url = new URL( urlString );
    img = Toolkit.getDefaultToolkit().getImage( url );
    MediaTracker mediaTracker = new MediaTracker( new Container() );
    mediaTracker.addImage( img, 0 );
    try
    {
      mediaTracker.waitForID( 0 );
    }
    catch ( InterruptedException ie )
    {
    }
    MAP_URL_IMAGES_CACHE_2.put( urlString, img );
    return( img );
  }

//----------------------------------------------------
  public Image loadImage( String fileName )
  {
    // Tries the class loader of GUI, then the system class loader; with neither finding the
    // resource the result is null. Images loaded here are not cached.
    URL url = GUI.class.getClassLoader().getResource( fileName );
    if ( url == null )
    {
      url = ClassLoader.getSystemResource( fileName );
    }
    if ( url == null )
    {
      return( null );
    }

    Image img = Toolkit.getDefaultToolkit().getImage( url );
    MediaTracker mediaTracker = new MediaTracker( new Container() );
    mediaTracker.addImage( img, 0 );
    try
    {
      mediaTracker.waitForID( 0 );
    }
    catch ( InterruptedException ie )
    {
    }
    return( img );
  }


//----------------------------------------------------
  public Image loadImage( URL url )
  {
    if ( url == null )
    {
      return( null );
    }

    Image img = Toolkit.getDefaultToolkit().getImage( url );
    MediaTracker mediaTracker = new MediaTracker( new Container() );
    mediaTracker.addImage( img, 0 );
    try
    {
      mediaTracker.waitForID( 0 );
    }
    catch ( InterruptedException ie )
    {
    }
    return( img );
  }


  private Font MICR = null;

//----------------------------------------------------
  public Font getMICR()
  {
    // Loads the font once and reuses it; after a failed load MICR is still null, so the next call
    // tries again.
    if ( MICR != null )
    {
      return( MICR );
    }

    URL url = GUI.class.getClassLoader().getResource( "GnuMICR.ttf" );
    if ( url == null )
    {
      url = ClassLoader.getSystemResource( "GnuMICR.ttf" );
    }
    if ( url == null )
    {
      return( null );
    }

    try
    {
      InputStream in = url.openStream();
      try
      {
        MICR = Font.createFont( Font.TRUETYPE_FONT, in );
      }
      finally
      {
        in.close();
      }
    }
    catch ( FileNotFoundException fnde )
    {
      error( "Could not load MICR font", fnde );
    }
    catch ( FontFormatException ffe )
    {
      error( "Could not load MICR font", ffe );
    }
    catch ( IOException ioe )
    {
      error( "Could not load MICR font", ioe );
    }

    return( MICR );
  }

  private Map<String, Font> fontMap = new HashMap<String, Font>();

//----------------------------------------------------
  public Font getFont( String fileName, String replacement, int style )
  {
    // Cached by file name, fallback included, so a file missing or unreadable on the first call
    // keeps yielding the fallback for this Printer.
    Font f = fontMap.get( fileName );
    if ( f != null )
    {
      return( f );
    }

    URL url = GUI.class.getClassLoader().getResource( fileName );
    if ( url == null )
    {
      url = ClassLoader.getSystemResource( fileName );
    }
    // Last resort after both class loaders: treat the name as a file path and use it if the file
    // exists.
    if ( url == null )
    {
      File fi = new File( fileName );
      if ( fi.exists() )
      {
        try
        {
          url = fi.toURI().toURL();
        }
        catch ( MalformedURLException mfe )
        {
        }
      }
    }
    if ( url == null )
    {
      // The fallback is built from replacement and style at size 1, the same size Font.createFont
      // gives a loaded font.
      f = new Font( replacement, style, 1 );
      fontMap.put( fileName, f );
      return( f );
    }

    try
    {
      InputStream in = url.openStream();
      try
      {
        f = Font.createFont( Font.TRUETYPE_FONT, in );
      }
      finally
      {
        in.close();
      }
    }
    catch ( Exception e )
    {
      error( "Could not load font", e );
    }

    if ( f == null )
    {
      f = new Font( replacement, style, 1 );
    }
    fontMap.put( fileName, f );

    return( f );
  }

//----------------------------------------------------
  protected boolean processDelivery( File file, Delivery_Base.FileInfo fi )
  {
    // Runs first so each delivery reloads its images. Returns false if the printer is missing or
    // any exception escapes, and true only when every job printed.
    clearImagesCache();

    //  Find the printer
    PrintService ps = getPrintService();
    if ( ps == null )
    {
      return( false );
    }

    ZipFile zipFile = null;
    try
    {
      debug( "Printing ZIP: " + file.getAbsolutePath() + ", Exists=" + file.exists() + ", CanRead=" + file.canRead() );

      zipFile = new ZipFile( file );
      ZLDocumentSource zlDocSource = new ZLDocumentSource_ZipFile( this, zipFile );

      //  Split into jobs
      boolean bPrintByDocument = getDevInfo().getValue( "PRINTER_SPLIT_BY_DOCUMENT", false );
      // True selects ZLPrinterJobSource_ByDocument, false ZLPrinterJobSource_ByProperties; both
      // get the file description and the document source.
      ZLPrinterJobSource zlPrintJobSource = null;
      if ( bPrintByDocument )
      {
        zlPrintJobSource = new ZLPrinterJobSource_ByDocument( this, fi.fileDescription, zlDocSource );
      }
      else
      {
        zlPrintJobSource = new ZLPrinterJobSource_ByProperties( this, fi.fileDescription, zlDocSource );
      }

      //  Print jobs
      boolean bOK = true;
      int numberPrintJobs = zlPrintJobSource.getNumberPrintJobs();
      for ( int iPrintJob = 0; iPrintJob < numberPrintJobs; iPrintJob++ )
      {
        ZLPrinterJob zlPrintJob = zlPrintJobSource.getPrintJob( iPrintJob );
        // printDelivery is evaluated first so every job is attempted after a failure; with bOK
        // first, && would skip the rest. Results true, false, true leave bOK false after three
        // jobs.
        bOK = ( printDelivery( ps, zlPrintJob ) && bOK );
      }
      zipFile.close();
      debug( "Print Done" );
      // The blank page follows all jobs; its result does not change the return value.
      printEmptyPage( ps );
      return( bOK );
    }
    catch ( Exception e )
    {
      error( "Could Not Print", e );
      return( false );
    }
    finally
    {
      // Closes the archive on every exit path, including after an exception; an IOException from
      // this close is ignored.
      if ( zipFile != null )
      {
        try
        {
          zipFile.close();
        }
        catch ( IOException ioe )
        {
        }
      }
    }
  }

//----------------------------------------------------
  private boolean printEmptyPage( PrintService ps )
  {
    // Reports success without printing unless PRINTER_ADD_EMPTY_PAGE_AFTER_JOB is set; then prints
    // one EmptyPage on the empty-page tray with the configured sides.
    boolean bPrintEmptyPages = getDevInfo().getValue( "PRINTER_ADD_EMPTY_PAGE_AFTER_JOB", false );
    if ( !bPrintEmptyPages )
    {
      return( true );
    }

    //---- Initialize aset
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

    //  Media
    MediaTray tray = getEmptyPageMediaTray();
    if ( tray != null )
    {
      aset.add( tray );
    }
    aset.add( getSides() );

    //  Debugging, if requested
    if ( hpMW.isDebug() )
    {
      debugPrintService( ps );
    }

    //---- Check if the printer accepts jobs
    if ( !doesAcceptJobs( ps ) )
    {
      return( false );
    }

    //---- Create Print Job
    PrinterJob pjob = PrinterJob.getPrinterJob();

    //---- Setup Print Attributes For The Job
    PageFormat pf = new PageFormat();
    Paper p = new Paper();
    // Default Paper is US Letter, 612 by 792 points: 13 + 586 = 599 and 13 + 766 = 779, leaving a
    // 13-point margin on every side.
    p.setImageableArea( 13, 13, 586, 766 );
    pf.setPaper( p );
    pf.setOrientation( PageFormat.PORTRAIT );
    pjob.setCopies( 1 );
    pjob.setJobName( "Empty Page" );

    //---- Print
    boolean bOk = false;

    try
    {
      pjob.setPrintService( ps );
      pjob.setPrintable( new EmptyPage( this, tray ), pf );
      pjob.print( aset );
      bOk = true;
    }
    catch ( PrinterException e )
    {
      error( "Could Not Print", e );
    }

    return( bOk );
  }


//----------------------------------------------------
  private boolean printDelivery( PrintService ps, ZLPrinterJob zlPrintJob ) throws Exception
  {
    //---- Initialize aset
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

    //  Media
    String sMediaTray = zlPrintJob.getMediaTray();
    MediaTray tray = null;
    // The job's tray is used if named and found on the printer, else the default tray, else no
    // tray attribute.
    if ( !MWUtils.isBlank( sMediaTray ) )
    {
      tray = getMediaTray( sMediaTray );
    }
    if ( tray == null )
    {
      tray = getDefaultMediaTray();
    }
    if ( tray != null )
    {
      aset.add( tray );
    }
    aset.add( getSides() );

    //  Debugging, if requested
    if ( hpMW.isDebug() )
    {
      debugPrintService( ps );
    }

    //---- Check if the printer accepts jobs
    if ( !doesAcceptJobs( ps ) )
    {
      return( false );
    }

    //  Document
    ZLDocumentSource zlDocSource = zlPrintJob.getDocumentSource();
    Printable printable = new ZLDocumentPrinter( this, zlDocSource );

    //---- Create Print Job
    PrinterJob pjob = PrinterJob.getPrinterJob();

    pjob.setCopies( zlPrintJob.getNumCopies() );
    pjob.setJobName( zlPrintJob.getName() );
    debug( "Creating Job: " + zlPrintJob.getName() );

    //---- Setup Print Attributes For The Job
    PageFormat pf = new PageFormat();
    Paper p = zlPrintJob.getPaper();
    pf.setOrientation( zlPrintJob.getOrientation() );

    pf.setPaper( p );
    pjob.setPrintable( printable, pf );

    debug( "Setting Print Service" );
    pjob.setPrintService( ps );

    //---- Print, retrying up to 3 times with a one minute wait between attempts
    debug( "Starting To Print" );
    int i = 0;
    // Up to three attempts. Each PrinterException is followed by a one-minute wait (1000 * 60 =
    // 60000 ms), so three failures take about three minutes before false; other exceptions reach
    // processDelivery.
    while ( i < 3 )
    {
      try
      {
        pjob.print( aset );
        return( true );
      }
      catch ( PrinterException e )
      {
        // wait requires holding the monitor of REPRINT_LOCK; without this block it would throw
        // IllegalMonitorStateException.
        synchronized (REPRINT_LOCK)
        {
          REPRINT_LOCK.wait( 1000 * 60 );
          i++;
        }
      }
    }

    return( false );
  }

  private Object REPRINT_LOCK = new Object();

//----------------------------------------------------
  private void printTestPage()
  {
    // Prints one SamplePage on the default tray with no sides attribute; printer details are
    // logged unconditionally here.
    PrintService ps = getPrintService();
    if ( ps == null )
    {
      return;
    }

    //  Debugging
    debugPrintService( ps );

    //  Print
    PrinterJob pjob = PrinterJob.getPrinterJob();

    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    MediaTray tray = getDefaultMediaTray();
    if ( tray != null )
    {
      aset.add( tray );
    }

    PageFormat pf = new PageFormat();
    Paper p = new Paper();
    p.setImageableArea( 13, 13, 586, 766 );
    pf.setPaper( p );
    pf.setOrientation( PageFormat.PORTRAIT );

    pjob.setCopies( 1 );
    pjob.setJobName( "Test Page" );

    // print it
    try
    {
      pjob.setPrintService( ps );
      pjob.setPrintable( new SamplePage( this, tray ), pf );
      pjob.print( aset );
    }
    catch ( PrinterException e )
    {
      error( "Could Not Print", e );
    }
  }

//----------------------------------------------------
  private void debugPrintService( PrintService ps )
  {
    StringBuffer printerInfo = new StringBuffer();
    Attribute[] attributes = ps.getAttributes().toArray();
    for ( int i = 0; i < attributes.length; i++ )
    {
      printerInfo.append( attributes[i].getName() + ": " + attributes[i].toString() + "\n" );
    }
    debug( "Printing to: " + ps.getName() );
    debug( printerInfo.toString() );
  }


//----------------------------------------------------
  protected boolean canAcceptJobs()
  {
    // False when the configured printer is missing or reports it is not accepting jobs; otherwise
    // true.
    PrintService ps = getPrintService();
    if ( ps == null )
    {
      return( false );
    }

    //---- Check if the printer accepts jobs
    if ( !doesAcceptJobs( ps ) )
    {
      debug( "Printer DOES NOT Accept Jobs..." );
      return( false );
    }

    return( true );
  }


//----------------------------------------------------
  private boolean doesAcceptJobs( PrintService ps )
  {
    // Accepting unless printer-is-accepting-jobs reads not-accepting-jobs; a service without that
    // attribute counts as accepting.
    Attribute[] attributes = ps.getAttributes().toArray();
    for ( int i = 0; i < attributes.length; i++ )
    {
      if ( "printer-is-accepting-jobs".equals( attributes[i].getName() ) )
      {
        if ( "not-accepting-jobs".equals( attributes[i].toString() ) )
        {
          return( false );
        }
      }
    }
    return( true );
  }


//----------------------------------------------------
  protected String getLogPrefix()
  {
    return( logPrefix );
  }

//----------------------------------------------------
  protected long getCheckInterval()
  {
    // The setting is in minutes and multiplied in long arithmetic; the value 5 gives 1000 * 60 * 5
    // = 300000 ms.
    long interval = 1000L * 60L * ( (long) ( devInfo.getValue( "PRINTER_CHECK_INTERVAL", 5 ) ) );
    return( interval );
  }
}
