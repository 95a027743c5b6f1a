/*
 * Serves a web punch-clock page and records punches. On each request, service reads its display
 * and login options from the device info, then checks for a posted form carrying a Punch field.
 * When one is present, it finds the account by badge or username, requires that account to belong
 * to this terminal, optionally checks the password, and sends a DATA Message to HandPunchMW. A
 * successful punch redirects to /punch with the result in the msg parameter. Any other request,
 * including a failed punch, renders the form again with the message or error, a class-wide unique
 * id and optional clock script.
 */
package zeyt.mw.terms.webpunch;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.Message;
import zeyt.util.Encoder;

/**
 * One instance serves every request routed to it, so per-request values stay in locals of service,
 * and only the id counter and the date formatter are shared mutable state, each used under a lock.
 */
public class PunchClockServlet extends HttpServlet {
private static final long serialVersionUID = 3031548749190711246L;

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	/**
	 * Device info given at construction, used both as the fallback copy and as the source of the
	 * id that getDevInfo looks up.
	 */
	protected MWDeviceInfo cached_devInfo;

	/**
	 * Status stays NONE when no punch was posted, becomes OK when processing starts, and INVALID
	 * once the account lookup or password check fails.
	 */
	protected static final int PUNCH_STATUS_NONE = 0;
	protected static final int PUNCH_STATUS_OK = 1;
	protected static final int PUNCH_STATUS_INVALID = 2;

	public MWDeviceInfo getDevInfo() {
		// prefer the current copy held by HandPunchMW
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if(_devInfo==null) {
			// not in HndPunchMW so return cache.
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	public PunchClockServlet(
				MWDeviceInfo _devInfo,
				HandPunchMW _hpMW, 
				MWLogger _mwLog,
				MWPreferences _mwPrefs) 
	{
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		// The counter only ever rises to at least the current epoch seconds: with nextId 5 and a
		// clock of 1000 s it becomes 1000, and a servlet built later never lowers it.
		synchronized(PunchClockServlet.class) {
			nextId = Math.max(nextId, System.currentTimeMillis() / 1000);
		}
	}

	/**
	 * Static, so every servlet instance draws from one sequence, guarded by the class lock.
	 */
	protected static long nextId = 0;
	public synchronized long getNextId() {
		synchronized(PunchClockServlet.class) {
			// Hands out the current value and then increments, so with nextId 1000 the caller gets
			// 1000 and the next caller 1001; the class lock, not the instance lock, serializes
			// callers across instances.
			long id = nextId;
			nextId++;
			return id;
		}
	}

	/**
	 * SimpleDateFormat keeps internal state while formatting, so the punch path formats under a
	 * lock on this object; it formats in the JVM default time zone.
	 */
	SimpleDateFormat punchFrmtr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public void service(
			HttpServletRequest request, 
			HttpServletResponse response
		) throws ServletException, IOException 
	{
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// Get configuration items
		MWDeviceInfo devInfo = getDevInfo();
		String compName = devInfo.getValue("PUNCH_WEB_SERVER_TITLE", "");  // title to put on web page
		String servletOutMsg = devInfo.getValue("PUNCH_WEB_SERVER_MESSAGE", ""); // message to show under punch form 
		boolean bClockEnabled = devInfo.getValue("PUNCH_WEB_SERVER_CLOCK", false); // show clock on page
		// Configured in seconds and converted for the browser's setTimeout, e.g. the default 6
		// becomes 6000 ms.
		int msgTimeOut = devInfo.getValue("PUNCH_WEB_SERVER_VALIDATION", 6) * 1000; // number of seconds to display valiation message
		String uri = "/punch"; // uri of servlet 
		boolean bPunchInOut = devInfo.getValue("PUNCH_WEB_SERVER_PUNCH_IN_OUT", true); // display In / Out
		boolean bUseBadge = devInfo.getValue("PUNCH_WEB_SERVER_USE_BADGE", false); // use badge id
		boolean bUseUsername = devInfo.getValue("PUNCH_WEB_SERVER_USE_USERNAME", false); // use username
		boolean bUsePassword = devInfo.getValue("PUNCH_WEB_SERVER_USE_PASSWORD", true); // use password
		// Exactly one login field ends up enabled: badge wins when both are set, and badge is the
		// fallback when neither is.
		if(bUseBadge) bUseUsername = false;
		if(!bUseBadge && !bUseUsername) bUseBadge=true;
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// Get posted information
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		int punchStatus = PUNCH_STATUS_NONE;
		// The Clock In button posts "1" and Clock Out posts "2"; an empty or missing value gives
		// neither, which is handled as a plain punch.
		String sPunchType = request.getParameter("PunchType");
		boolean doPunchIn = ("1".equals(sPunchType));
		boolean doPunchOut = ("2".equals(sPunchType));
		// Only the presence of Punch matters, and the form always includes it, so a plain GET just
		// renders the page.
		boolean doPunch = (request.getParameter("Punch") != null);
		// msg normally arrives on the redirect after a good punch; both values can also come
		// straight from the query string.
		String msgText = request.getParameter("msg");
		String errorText = request.getParameter("err");

		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// Process Punch
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		if(doPunch) {
			// User clicked the punch button, now check out the information
			punchStatus = PUNCH_STATUS_OK;
			// validate our account
			Account punchedAccount = null;
			// Both fields are read whatever the mode, so either one is forwarded in the message
			// whenever it was posted.
			String sBadge = request.getParameter("Badge");
			String sUsername = request.getParameter("Username");
			if(bUseBadge) {
				// Returns null both for an unknown badge and for an account not assigned to this
				// terminal, so both cases show the same error.
				punchedAccount = getAccountByBadgeId(sBadge);
				if(punchedAccount==null) {
					// Invalid Badge Number
					errorText = "Invalid Badge Number";
				}
			} else if(bUseUsername) {
				punchedAccount = getAccountByUsername(sUsername);
				if(punchedAccount==null) {
					// Invalid Username
					errorText = "Invalid Username";
				}
			}
			// check that username / badge  is a valid name / number
			if(punchedAccount==null) {
				// After the flag normalization above one lookup always runs, so null here means
				// that lookup failed.
				punchStatus = PUNCH_STATUS_INVALID;
			} 
			// check password if we are using it
			if(punchStatus==PUNCH_STATUS_OK) {
				if(bUsePassword) {
					// Reached only with a non-null account, since the status is already INVALID
					// otherwise.
					boolean bValidPassword = isValidPassword(
							punchedAccount, request.getParameter("Password"));
					if(!bValidPassword) {
						// we have a bad password
						punchStatus = PUNCH_STATUS_INVALID;
						errorText = "Invalid Password";
					}
				}
			}
			// punch was OK!, do the proper punch crap
			if(punchStatus==PUNCH_STATUS_OK) {
				// One timestamp feeds both PunchTime and PunchTimeMS so the two values agree.
				long timeMS = System.currentTimeMillis();
				String punchTime;
				synchronized(punchFrmtr) {
					punchTime = punchFrmtr.format(new Date(timeMS));
				}
				// Echoes the id the rendered form was given by getNextId.
				String sUniqueId = request.getParameter("UniqueId");
				// can now submit punch data to HandPunchMW
				Message msg = new Message(hpMW, "DATA");
				if(sBadge!=null) {
					msg.addValue("BadgeId", sBadge);
				}
				if(sUsername!=null) {
					msg.addValue("Username", sUsername);
				}
				// Concatenating with an empty string turns the numeric id into the string value
				// Message stores.
				msg.addValue("AccountId", ""+punchedAccount.getId());
				msg.addValue("IP", request.getRemoteAddr());
				msg.addValue("PunchTime", punchTime);
				msg.addValue("PunchTimeMS", ""+timeMS);
				msg.addValue("DevType", ""+devInfo.getType());
				msg.addValue("TerminalId", ""+devInfo.getId());
				msg.addValue("TZ", devInfo.getTimeZone());
				if(sUniqueId!=null) {
					msg.addValue("UniqueId", sUniqueId);					
				}
				if(sPunchType!=null) {
					msg.addValue("InOutType", sPunchType);					
				}
				// Chooses the confirmation from the punch type, falling back to a plain wording
				// when no In/Out value was posted.
				if(doPunchIn) {
					msgText = "Punched In OK";
				} else if(doPunchOut) {
					msgText = "Punched Out OK";
				} else {
					msgText = "Punched OK";
				}
				hpMW.sendMessage(msg);
				String emplName = punchedAccount.getFirstName()+" "+punchedAccount.getLastName();
				// Prefixes the name, giving e.g. "First Last, Punched In OK".
				msgText = emplName+", "+msgText;
			}
			// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			// Handle ERRORS & Submit
			if(punchStatus==PUNCH_STATUS_OK) {
				// everything OK, do a REDIRECT
				response.sendRedirect(uri+"?msg="+Encoder.URL.encode(msgText));
				return;
			}
		}
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// Full Page Output
		String docType = "<!DOCTYPE HTML SYSTEM>";
		// Reached for plain requests, for redirect targets and for failed punches, with errorText
		// set in the last case.
		out.println(docType +
				"<HTML>");
		out.println("<HEAD>");
		out.println("<TITLE>"+compName+"</TITLE>");
			// add java script timer if clock is enabled
			if(bClockEnabled) {
				writeTimerScript(out);
			}
			// java script customizations
			out.println("<SCRIPT type='text/javascript'>");
			out.println("function errorMsg(){");
			out.println("  var elem = document.getElementById('messageTxt');");
			// An error takes precedence over a message, and the text is encoded for use inside a
			// single-quoted script string.
			if(errorText!=null) {
				out.println("  elem.style.color='red';");
				out.print("  elem.appendChild(document.createTextNode('");
				Encoder.JScriptText.encode(out, errorText);
				out.println("'));");
			} else if(msgText!=null) {
				out.println("  elem.style.color='blue';");
				out.print("  elem.appendChild(document.createTextNode('");
				Encoder.JScriptText.encode(out, msgText);
				out.println("'));");
			}
			// The hide timer is scheduled even when no text was added.
			out.println("   t=setTimeout('clearErrorMsg()',"+msgTimeOut+");");
			out.println("   elem.style.display='block';");
			out.println("}");
			out.println("function clearErrorMsg(){");
			out.println("  document.getElementById('messageTxt').style.display='none';");
			out.println("}");
			// Swallows Enter (key code 13) in the inputs, so the form is submitted only through
			// the buttons, which set PunchType first.
			out.println("function noEnterKey(e){");
			out.println("  if(e && e.keyCode==13){;");
			out.println("    e.cancelBubble = true;");
			out.println("    e.returnValue = false;");
			out.println("    return false;");
			out.println("  };");
			out.println("}");
			out.println("</SCRIPT>");
			// stylesheet customizations
			writeStyle(out);
		out.println("</head>");
		// On load the page shows any message, starts the clock if enabled, and focuses whichever
		// login field is displayed.
		out.print  ("<BODY style='margin:0px;padding:0px;height:90%' onload='errorMsg();");
		if(bClockEnabled) {
			out.print("startTime();");
		}
		if(bUseBadge) {
			out.print("document.getElementById(\"Badge\").focus();");
		}
		if(bUseUsername) {
			out.print("document.getElementById(\"Username\").focus();");
		}
		out.println("'>");
		out.println("<table border=0 style='margin:0px;padding:0px;width:100%;height:80%'>");
		
			// do the clock div row at the top
			out.println("<tr><td style='height:10%'>");
				if(bClockEnabled) {
					// The inline size, default 12 px, overrides the 10 px set by the clock class.
					int clockSize = devInfo.getValue("PUNCH_WEB_SERVER_CLOCK_SIZE", 12);
					out.println("<div id='text' class='clock' style='font-size:"+clockSize+"px'></div>");
				}
			out.println("</td></tr>");
			// do the main page
			// do the form
			out.println("<tr><td style='height:80%' align='center' valign='middle' >");
			out.println("<FORM name='TheForm' method='post' action='"+uri+"'>");
			// Each rendered page takes a fresh value from the shared counter, which comes back as
			// UniqueId with the punch.
			out.println("<input type='hidden' name='UniqueId' value='"+getNextId()+"'>");
			out.println("<TABLE width='400' class='formLayoutTable'>");
			out.println("<TR>");
			out.println	 ("   <TD COLSPAN='2'><div class='companyName'>"+compName+"</div></TD>");
			out.println("</TR>");
			out.println("<TR>");
			out.println("   <TD COLSPAN='2'><div id='messageTxt' class='messageStyle'></div></TD>");
			out.println("</TR>");
			if(bUseBadge) {
				out.println("<TR>");
				out.println("   <TD ALIGN='RIGHT'>Badge Number</TD>");
				out.println("   <TD ALIGN='LEFT'><INPUT TYPE='TEXT' NAME='Badge' ID='Badge' SIZE='20' onKeyDown='return noEnterKey(event)'></TD>");
				out.println("</TR>");
			}
			if(bUseUsername) {
				out.println("<TR>");
				out.println("   <TD ALIGN='RIGHT'>Username</TD>");
				out.println("   <TD ALIGN='LEFT'><INPUT TYPE='TEXT' NAME='Username' ID='Username' SIZE='20' onKeyDown='return noEnterKey(event)'></TD>");
				out.println("</TR>");
			}
			if(bUsePassword) {
				out.println("<TR>");
				out.println("   <TD ALIGN='RIGHT'>Password</TD>");
				out.println("   <TD ALIGN='LEFT'><INPUT TYPE='PASSWORD' NAME='Password' ID='Password' SIZE='20' onKeyDown='return noEnterKey(event)'></TD>");
				out.println("</TR>");
			}
			out.println("<TR>");
			out.println("   <TD ALIGN='CENTER' COLSPAN='2' class='formButtonRow'>");
			out.println("     <input type='hidden' name='Punch' value='1'>");
			// Left empty until a Clock In or Clock Out button fills it in just before submitting.
			out.println("     <input type='hidden' name='PunchType'>"); // use this to indicate In / Out
			if(bPunchInOut) {
				out.println("     <TABLE cellpadding='0' cellspacing='0'><TR><TD>");
				out.println("     <INPUT TYPE='button' value='Clock In ' name='PunchIn' class='formButton' onClick='form.PunchType.value=1;form.submit();'>");
				out.println("     </TD><TD width='20px'>&nbsp;");
				out.println("     </TD><TD>");
				out.println("     <INPUT TYPE='button' value='Clock Out' name='PunchOut' class='formButton' onClick='form.PunchType.value=2;form.submit();'>");
				out.println("     </TD></TR></TABLE>");
			} else {
				// Submits without setting PunchType, so the punch is recorded with no In/Out
				// value.
				out.println("     <INPUT TYPE='button' value='Punch' name='Punch' class='formButton' onClick='form.submit();'>");
			}
			out.println("   </TD>");
			out.println("</TR>");
			out.println("<TR>");
			out.println("   <TD COLSPAN='2' ALIGN='LEFT' class='softVersion'>Version 1.0</TD>");
			out.println("</TR>");
			out.println("</TABLE>");
			out.println("</FORM>");
			out.println("  <div id='companyMessage' class='companyMessage' style='display:none;'></div>");
			out.println("</td></tr>");
		out.println("<tr><td style='height:10%'>");
		out.println("</td></tr>");
		out.println("</table>");
		// show servlet out message
		if(servletOutMsg!=null && servletOutMsg.length()>0) {
			out.println("<script>");
			out.print("document.getElementById('companyMessage').innerHTML='");
			Encoder.JScriptText.encode(out, servletOutMsg);
			out.println("'");
			out.println("document.getElementById('companyMessage').style.display='block'");
			out.println("</script>");
		}
		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Writes the style rules for the classes used by the form markup, the message box and the
	 * clock.
	 */
	protected void writeStyle(PrintWriter out) {
		out.println("<style type='text/css'>");
		out.println(".clock {");
		out.println("  font-size: 10px;");
		out.println("  font-weight: bold;");
		out.println("  color: blue;");
		out.println("  font-family:Verdana, Arial, Helvetica, sans-serif;");
		out.println("  text-align: right;");
		out.println("}");
		out.println("BODY, INPUT {");
		out.println("  font-family:Verdana, Arial, Helvetica, sans-serif;");
		out.println("  font-size: 10px;");
		out.println("  font-weight: normal;");
		out.println("}");
		out.println(".formLayoutTable {");
		out.println("  font-size: 10px;");
		out.println("  font-weight: bold;");
		out.println("  background-color: #E8E8E8;");
		out.println("  border: 1px solid #A6A6A6;");
		out.println("  color: black;");
		out.println("  margin-left: auto;");
		out.println("  margin-right: auto;");
		out.println("}");
		out.println(".companyMessage {");
		out.println("  text-align: left;");
		out.println("  font-size: 12px;");
		out.println("  background-color: #E8E8E8;");
		out.println("  border: 1px solid #A6A6A6;");
		out.println("  padding: 10px;");
		out.println("  color: black;");
		out.println("  width: 400px;");
		out.println("}");
		out.println(".formButton {  ");
		out.println("  font-size: 10px;");
		out.println("  padding: 1px 1px 1px 1px;");
		out.println("  background-color: #AFAFAF;");
		out.println("}");
		out.println(".formButtonRow {  ");
		out.println("  padding: 10px 5px 10px 5px;");
		out.println("}");
		out.println(".companyName {");
		out.println("  text-align: left;");
		out.println("  font-size: 10px;");
		out.println("  font-weight:bold;");
		out.println("  border-bottom: 1px solid #523F3F;");
		out.println("  margin: 10px 10px 10px 10px;");
		out.println("  padding: 0px 0px 2px 0px;");
		out.println("}");
		out.println(".messageStyle {");
		out.println("  text-align: left;");
		out.println("  font-size: 12px;");
		out.println("  font-weight:bold;");
		out.println("  margin: 0px 10px 10px 10px;");
		out.println("  display: none;");
		out.println("}");
		out.println(".softVersion {");
		out.println("  text-align: left;");
		out.println("  font-size: 10px;");
		out.println("  font-weight:normal;");
		out.println("}");
		out.println("</style>");
	}

	/**
	 * Emits the clock script, which is written only when the clock is enabled and started by the
	 * body onload.
	 */
	protected void writeTimerScript(PrintWriter out) {
		out.println("<script type='text/javascript'>");
			// these SCRIPTS are useful for checking the server time versus the local system time
			out.println("var TIME_LOADED_LOCAL = new Date();");
			out.println("var TIME_LOADED_SERVER = new Date();");
			// The server's current time in milliseconds is written into the page when it renders,
			// and the drift is local minus server time.
			out.println("TIME_LOADED_SERVER.setTime("+System.currentTimeMillis()+");");
			out.println("var TIME_DRIFT_MS = TIME_LOADED_LOCAL.getTime() - TIME_LOADED_SERVER.getTime();");
			// clock shown in server time, 12 hour format
			out.println("function startTime() {");
			out.println("  var today=new Date();");
			// Subtracting the drift shows server time: if the browser clock is 3000 ms ahead, the
			// display is moved back 3 s.
			out.println("  today.setTime(today.getTime()-TIME_DRIFT_MS);");
			out.println("  var h=today.getHours();");
			out.println("  var m=today.getMinutes();");
			out.println("  var s=today.getSeconds();");
			out.println("  m=checkTime(m);");
			out.println("  s=checkTime(s);");
			out.println("  h=amPm(h);");
			// The raw 24-hour value decides the suffix, so 12 gives pm and 0 gives am.
			out.println("  if(today.getHours()>=12){");
			out.println("    document.getElementById('text').innerHTML=h+':'+m+':'+s+' pm'");
			out.println("  } else {");
			out.println("    document.getElementById('text').innerHTML=h+':'+m+':'+s+' am'");
			out.println("  } ");
			// Refreshes every 500 ms so the seconds never lag a full second.
			out.println("  t=setTimeout('startTime()',500);");
			out.println("}");
			// Pads single digits, e.g. 7 becomes "07".
			out.println("function checkTime(i) {");
			out.println("  if (i<10) {");
			out.println("    i= '0' + i;");
			out.println("  }");
			out.println("  return i;");
			out.println("}");
			// Maps 13 through 23 to 1 through 11 and 0 to 12, leaving 1 through 12 unchanged.
			out.println("function amPm(i) {");
			out.println("  if (i>12) {");
			out.println("    i = i - 12;");
			out.println("  } else if (i==0) {");
			out.println("    i = 12;");
			out.println("  }");
			out.println("  return i;");
			out.println("}");
		out.println("</script>");
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Helper Functions 
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	public Account getAccountByBadgeId(String badgeId) {
		// A found account is still rejected unless this terminal's device info lists it.
		Account account = hpMW.getAccounts().findAccountByBadgeId(badgeId);
		if(account==null) return null;
		// is this account valid for this terminal?
		MWDeviceInfo devInfo = getDevInfo();
		if(devInfo.hasAccount(account)) {
			return account;
		} else {
			return null;
		}
	}
	public Account getAccountByUsername(String username) {
		// get account from username
		Account account = hpMW.getAccounts().findAccountByUsername(username);
		if(account==null) return null;
		// is this account valid for this terminal?
		MWDeviceInfo devInfo = getDevInfo();
		if(devInfo.hasAccount(account)) {
			return account;
		} else {
			return null;
		}
	}
	public boolean isValidPassword(Account account, String password) {
		// Delegates the check to the account store held by HandPunchMW.
		return hpMW.getAccounts().isValidPassword(account, password);
	}

}
