// Stand-in server for tests and runs, not the real service: one route's code.
package standin;

import java.util.regex.Matcher;

public interface Handler {
    /** m holds the groups of the route's path pattern. */
    void handle(Exchange ex, Matcher m) throws Exception;
}
