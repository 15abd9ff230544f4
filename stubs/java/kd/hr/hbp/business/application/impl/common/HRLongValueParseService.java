/* Stand-in for the HR base platform: reads a long id from text. */
package kd.hr.hbp.business.application.impl.common;

public class HRLongValueParseService {
    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    public Long parseLong(String value) {
        return Long.valueOf(value.trim());
    }
}
