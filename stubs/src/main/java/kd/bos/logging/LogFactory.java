// Stand-in for the host platform's logging (kd.bos), written for this build.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging; "{}" placeholders take the arguments in turn. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger jul = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String format, Object[] args) {
                if (!jul.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                Throwable t = null;
                String f = String.valueOf(format);
                for (int at; (at = f.indexOf("{}", from)) >= 0 && args != null && i < args.length; from = at + 2) {
                    sb.append(f, from, at).append(args[i++]);
                }
                sb.append(f.substring(from));
                if (args != null && args.length > i && args[args.length - 1] instanceof Throwable) {
                    t = (Throwable) args[args.length - 1];
                }
                jul.log(level, sb.toString(), t);
            }

            public void info(String msg) { log(Level.INFO, msg, null); }
            public void info(String format, Object... args) { log(Level.INFO, format, args); }
            public void warn(String msg) { log(Level.WARNING, msg, null); }
            public void warn(String format, Object... args) { log(Level.WARNING, format, args); }
            public void error(String msg) { log(Level.SEVERE, msg, null); }
            public void error(Throwable e) { log(Level.SEVERE, String.valueOf(e), new Object[] {e}); }
            public void error(String msg, Throwable e) { log(Level.SEVERE, msg, new Object[] {e}); }
            public void error(String format, Object... args) { log(Level.SEVERE, format, args); }
            public void debug(String msg) { log(Level.FINE, msg, null); }
            public void debug(String format, Object... args) { log(Level.FINE, format, args); }
        };
    }
}
