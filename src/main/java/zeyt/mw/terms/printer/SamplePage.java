/*
 * Draws a one-page test sheet for a Printer: a frame, a list of device and installation settings,
 * an image near the bottom-right corner, and rows of text at growing sizes beside digits in the
 * font from Printer.getMICR. Settings are read through the owning Printer each time a page is
 * printed.
 */
package zeyt.mw.terms.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.print.attribute.standard.MediaTray;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class SamplePage implements Printable
{
  /**
   * Owner used for settings, image and font loading and logging; tray adds a line to the page when
   * not null.
   */
  protected Printer myPrinter;
  protected MediaTray tray;

  public SamplePage( Printer printer, MediaTray mt )
  {
    myPrinter = printer;

    tray = mt;
  }

  public MWDeviceInfo getDevInfo()
  {
    return( myPrinter.getDevInfo() );
  }

  //---------------------------------------------------------------------------
  public int print( Graphics graphics, PageFormat pf, int pageIndex )
      throws PrinterException
  {
    Graphics2D g2d = (Graphics2D) graphics;

    // Only page index 0 exists; NO_SUCH_PAGE for any other index ends the job after one page.
    if ( pageIndex == 0 )
    {
      // The rounded frame uses the same rectangle as the imageable area Printer sets for the test
      // page.
      g2d.setColor( Color.black );

      // First draw the header information...

      g2d.drawRoundRect( 13, 13, 586, 766, 15, 15 );
      g2d.setFont( new Font( "Times New Roman", Font.BOLD, 11 ) );

      //  Echo Information About Printer
      int COL_LEFT = 40;
      int COL_RIGHT = 200;

      int curTop = 40;

      g2d.drawString( "Terminal Name:", COL_LEFT, curTop );
      g2d.drawString( getDevInfo().getName(), COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "Printer Name:", COL_LEFT, curTop );
      g2d.drawString( getDevInfo().getValue( "PRINTER_NAME", "" ), COL_RIGHT, curTop );
      // The tray line appears only with a tray, moving every later line down 15 points.
      if ( tray != null )
      {
        curTop += 15;
        g2d.drawString( "Tray:", COL_LEFT, curTop );
        g2d.drawString( PrinterUtils.getMediaTrayName( tray ), COL_RIGHT, curTop );
      }
      curTop += 15;

      g2d.drawString( "Check Interval (Min):", COL_LEFT, curTop );
      g2d.drawString( "" + getDevInfo().getValue( "PRINTER_CHECK_INTERVAL", 5 ), COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "MICR Size:", COL_LEFT, curTop );
      g2d.drawString( "" + getDevInfo().getValue( "PRINTER_MICR_SIZE", "12.0" ), COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "Middleware IP:", COL_LEFT, curTop );
      g2d.drawString( myPrinter.getHandPunchMW().getWebAppsConnection().getMyIP(), COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "Middleware Version:", COL_LEFT, curTop );
      g2d.drawString( HandPunchMW.VERSION, COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "Company Name:", COL_LEFT, curTop );
      g2d.drawString( myPrinter.getHandPunchMW().getPreferences().getCompId(), COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "Middleware Installation Name:", COL_LEFT, curTop );
      g2d.drawString( myPrinter.getHandPunchMW().getPreferences().getDescription(), COL_RIGHT, curTop );
      curTop += 15;

      g2d.drawString( "Middleware Installation Id:", COL_LEFT, curTop );
      g2d.drawString( "" + myPrinter.getHandPunchMW().getPreferences().getInstallationId(), COL_RIGHT, curTop );
      curTop += 15;

      curTop += 35;

      //  Image
      try
      {
        Image image = myPrinter.loadImage( "John_Hancock_signature.gif" );
        // Puts the image 5 points inside the frame's bottom-right corner: x = 599 - width - 5, y =
        // 779 - height - 5. If the resource is missing, loadImage returns null and the exception
        // is caught and logged below.
        g2d.drawImage( image, 586 + 13 - image.getWidth( null ) - 5, 779 - image.getHeight( null ) - 5, null );
      }
      catch ( Exception e )
      {
        myPrinter.debug( "Could not print image: " + e );
      }

      //  Echo Font Information and MICR
      Font micr = myPrinter.getMICR();

      int left = 300;
      // Sizes 4 to 20 (1 + i for i = 3 to 19); size 12 is shown in ten tenth-point steps instead
      // of once.
      for ( int i = 3; i < 20; i++ )
      {
        int fWidth = 0;
        String text = "";

        if ( i == 11 )
        {
          for ( int j = 0; j < 10; j++ )
          {
            Font f = new Font( "Times New Roman", Font.BOLD, 1 + i );
            // Example: j = 3 gives 1 + 11 + 0.3 = 12.3.
            float fSize = 1f + i + ( j / 10f );

            g2d.setFont( f.deriveFont( fSize ) );
            text = "Font Size (" + fSize + ")";
            fWidth = g2d.getFontMetrics().stringWidth( text );
            // Right-aligns the label so it ends 10 points left of x = 300, where the digits start.
            g2d.drawString( text, left - fWidth - 10, curTop );

            if ( micr != null )
            {
              g2d.setFont( micr.deriveFont( fSize ) );
              g2d.drawString( "1234567890", left, curTop );
            }

            // Advances 5 points plus the height of the font set last: the digit font when it
            // loaded, else the label font.
            curTop += 5 + g2d.getFontMetrics().getHeight();
          }
        }
        else
        {
          Font f = new Font( "Times New Roman", Font.BOLD, 1 + i );
          g2d.setFont( f );
          text = "Font Size (" + ( 1 + i ) + ")";
          fWidth = g2d.getFontMetrics().stringWidth( text );
          g2d.drawString( text, left - fWidth - 10, curTop );

          if ( micr != null )
          {
            g2d.setFont( micr.deriveFont( 1f + i ) );
            g2d.drawString( "1234567890", left, curTop );
          }

          curTop += 5 + g2d.getFontMetrics().getHeight();
        }
      }

      return( PAGE_EXISTS );
    }
    else
    {
      return( NO_SUCH_PAGE );
    }
  }
}
