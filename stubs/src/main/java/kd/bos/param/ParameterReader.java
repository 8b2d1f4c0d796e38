// Stand-in for the host platform: reads user parameters from the database (no cache).
package kd.bos.param;

import kd.bos.data.ParameterHelper;

public final class ParameterReader {
    private ParameterReader() {
    }

    public static String getUserCustParameter(long userId, String formId, String paramKey) {
        return ParameterHelper.getUserCustParameter(userId, formId, paramKey);
    }
}
