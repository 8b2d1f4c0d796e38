// Stand-in for the host platform: the server's address (system property ssc.domain).
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("ssc.domain", "http://localhost:8080/ierp");
    }
}
