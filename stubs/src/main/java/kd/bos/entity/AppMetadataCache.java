// Stand-in for the host platform: application metadata, read from table bos_app.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.db.Database;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application with this number, or null when bos_app has none. */
    public static AppInfo getAppInfo(String appNumber) {
        List<Map<String, Object>> rows = Database.query("select id, number from bos_app where number = ?", appNumber);
        if (rows.isEmpty()) {
            return null;
        }
        return new AppInfo((String) rows.get(0).get("id"), (String) rows.get(0).get("number"));
    }
}
