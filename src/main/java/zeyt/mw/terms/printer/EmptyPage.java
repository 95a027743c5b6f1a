package zeyt.mw.terms.printer;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.print.attribute.standard.MediaTray;

/**
 * One blank page, printed after a delivery to separate it from the next.
 */
public class EmptyPage implements Printable
{
  protected Printer myPrinter;
  protected MediaTray tray;

  public EmptyPage( Printer printer, MediaTray mt )
  {
    myPrinter = printer;
    tray = mt;
  }

  public int print( Graphics graphics, PageFormat pf, int pageIndex ) throws PrinterException
  {
    return( pageIndex == 0 ? PAGE_EXISTS : NO_SUCH_PAGE );
  }
}
