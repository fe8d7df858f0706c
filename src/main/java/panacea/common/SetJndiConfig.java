/*
 * Keeps a static flag with a getter and setter, and decides whether an HTTP session is still
 * inside its auto-logout window by reading two session attributes.
 */
package panacea.common;

import java.util.Date;

import javax.servlet.http.HttpSession;

public class SetJndiConfig  {

  private static boolean jndiConfig = false;

  public static boolean isHelpJndiConfig() {
    return jndiConfig;
  }

  public static void setHelpJndiConfig(boolean _jndiConfig) {
    SetJndiConfig.jndiConfig = _jndiConfig;
  }

  public static boolean _sessionCheck(HttpSession _session) {
    boolean valueReturn = true;
    int AutoLogSec = 0;

    try {
      AutoLogSec = Integer.parseInt((String)_session.
                                    getAttribute("AUTO_LOG_SEC"));

      if (AutoLogSec == 0) {
        valueReturn = true;
      } else {
        Date d1 = new Date();
        Date d2 = (Date) (_session.getAttribute("LAST_ACCESS"));

        long l1 = d1.getTime();
        long l2 = d2.getTime();

        long ldiff = l1 - l2;

        // With AUTO_LOG_SEC "300", up to 300000 ms since LAST_ACCESS gives true, and 301000 ms
        // gives false.
        if (ldiff <= AutoLogSec * 1000) {
          valueReturn = true;
        } else {
          valueReturn = false;
        }
      }
    } catch (Exception e) {
      valueReturn = true;
    }

    return valueReturn;
  }

  public SetJndiConfig() {
  }

}
