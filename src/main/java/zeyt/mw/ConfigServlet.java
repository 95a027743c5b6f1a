/*
 * Serves an HTML diagnostics page for the middleware. Each request can first show or hide the
 * desktop GUI. The page then lists the connection status, JVM and user system properties, the
 * pending message count, installation and instance ids, and the printers the JVM can see. The
 * class has no no-argument constructor, so it is built by code that passes in the HandPunchMW,
 * logger and preferences objects it reads. Every request, whatever its HTTP method, goes through
 * service.
 */
package zeyt.mw;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.PrintWriter;

import javax.print.PrintService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet
{
    private static final long serialVersionUID = 5640288019677562016L;

    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;

    public ConfigServlet(HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
    {
	hpMW = _hpMW;
	mwLog = _mwLog;
	mwPrefs = _mwPrefs;
    }
    
    /**
     * Appends one three-cell table row: a right-aligned bold label followed by a colon, a spacer
     * cell, then the value, written as given.
     */
    public void writeInfo(PrintWriter out, String label, String val)
    {
	out.write("<tr><td align=right style='font-size:12px;font-weight:bold'>");
	out.write(label);
	out.write(":</td><td>&nbsp</td><td style='font-size:12px'>");
	out.write(val);
	out.write("</td></tr>");
    }
    
    public void service(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
    {	

	response.setContentType("text/html");
	PrintWriter out = response.getWriter();
	out.write("<html>");
	out.write("<title>WebApps Middleware v" + HandPunchMW.VERSION + "</title>");
	out.write("<body>");
	
	// Action
	if (request.getParameter("ACTION") != null) {
	    String action = request.getParameter("ACTION");
	    if ("SHOW".equalsIgnoreCase(action))
		hpMW.showGUI();
	    else if ("HIDE".equalsIgnoreCase(action))
		hpMW.getGUI().doHide();
	}
	
	out.write("<center>");
	out.write("<div style='margin-top:80px;border:1px solid #aaa;width:500px;padding:5px;text-align:left;'>");
	
	out.write("<fieldset style='padding:10px'><legend>Information</legend>");
	
	String status = hpMW.getWebAppsConnectionStatus();
	out.write("<table cellpadding=0 cellspacing=0>");
	// A null result from getWebAppsConnectionStatus is shown as "OK"; any other text is shown
	// unchanged as the status.
	writeInfo(out, "Status", status == null ? "OK" : status);
	writeInfo(out, "JVM", System.getProperty("java.vm.version"));
	writeInfo(out, "Java Home", System.getProperty("java.home"));
	writeInfo(out, "User Directory", System.getProperty("user.dir"));
	writeInfo(out, "User Home", System.getProperty("user.home"));
	writeInfo(out, "User Timezone", System.getProperty("user.timezone"));
	writeInfo(out, "User Name", System.getProperty("user.name"));
	writeInfo(out, "# Pending Messages", hpMW.getNumPendingMessages() + "");
	writeInfo(out, "Installation", mwPrefs.getDescription() + "");
	writeInfo(out, "Installation Id", mwPrefs.getInstallationId() + "");
	writeInfo(out, "Instance Id", hpMW.getId() + "");
	out.write("</table>");
	out.write("</fieldset>");

	out.write("<br>");

	out.write("<fieldset style='padding:10px'><legend>Printers</legend>");
	out.write("<table cellpadding=0 cellspacing=0>");
        // Each print service found gets a row numbered from 1, so two printers appear as rows 1
        // and 2; with none, the fieldset holds an empty table.
        PrintService[] psList = PrinterJob.lookupPrintServices();
        for (int i = 0; i < psList.length; i++) {
	    writeInfo(out, (i+1) + "", psList[i].getName());
        }
	out.write("</table>");
	out.write("</fieldset>");

	out.write("</div>");

	out.write("</center>");

	out.write("</body>");
	out.write("</html>");
    }
}
