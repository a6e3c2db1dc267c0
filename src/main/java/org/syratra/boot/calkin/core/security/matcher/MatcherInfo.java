/*
 * Exposes four string getters describing one matcher entry.
 */
package org.syratra.boot.calkin.core.security.matcher;

public interface MatcherInfo {
    public String getMatcherUrl();
    public String getMatcherHttp();
    public String getMatcherParameter();
    public String getMatcherMethod();
}
