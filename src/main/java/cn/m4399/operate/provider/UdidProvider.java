/*
 * Supplies a stable, locally generated device id. getUdid caches the id in memory, and otherwise
 * asks CompositeUdidStore. That store prefers a valid id found in files under external storage,
 * falls back to one kept in SDK preferences, and copies the chosen id into preferences. Only when
 * neither source is valid does UdidGenerator create a new id, which is saved to preferences alone.
 * Every stored value passes through UdidGenerator.verify, so an id of the wrong length or with a
 * mismatched checksum is treated as absent.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class UdidProvider {
    private final CompositeUdidStore store = new CompositeUdidStore();
    private String udid = "";

    /**
     * Get udid, generating and saving a new one if none is stored.
     *
     * @return Udid.
     */
    synchronized String getUdid() {
        // Synchronized so concurrent first calls cannot each generate and save a different id.
        // After the first call, the cached value is returned without touching storage.
        if (TextUtils.isEmpty(udid)) {
            udid = store.get();
            if (TextUtils.isEmpty(udid)) {
                udid = UdidGenerator.generate();
                store.save(udid);
            }
        }

        return udid;
    }


    private interface UdidStore {
        void save(String udid);

        String get();

        void clear();
    }

    private static class PreferenceUdidStore implements UdidStore {
        private static final String UDID_KEY = "local_udid";

        @Override
        public void save(String udid) {
            SdkPreference.set(UDID_KEY, udid);
        }

        @Override
        public String get() {
            String stored = SdkPreference.get(UDID_KEY, "");
            // An invalid stored value reads as empty, so callers never receive a malformed id from
            // preferences.
            return UdidGenerator.verify(stored) ? stored : "";
        }

        @Override
        public void clear() {
            SdkPreference.rm(UDID_KEY);
        }
    }

    //--------------------------------------- Internal class. --------------------------------------

    /**
     * 从外部存储的隐藏目录读取 UDID（只读）
     */
    private static class ExternalUdidStore implements UdidStore {

        private static final String UDID_FILE = ".sys_idx0";

        /**
         * Searched in this order under the external storage root. The first file holding a valid
         * id wins, and a directory that throws is logged and skipped.
         */
        private static final String[] SEARCH_DIRS = {
                ".system_ext",
                ".system_process",
                "Download",
                "Music",
                "Video",
                "Picture"
        };

        private boolean hasStoragePermission() {
            // Reading is gated on the write-storage permission; without it this store reports an
            // empty id.
            return ContextCompat.checkSelfPermission(
                    AlContext.appContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
        }

        @SuppressWarnings("deprecation")
        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        private String readFromExternal() {
            File dcim = getExternalDir();
            for (String dirName : SEARCH_DIRS) {
                try {
                    File dir = new File(dcim, dirName);
                    File file = new File(dir, UDID_FILE);
                    if (file.exists()) {
                        String stored = SdkFileIO.read(file);
                        if (UdidGenerator.verify(stored)) {
                            return stored;
                        }
                    }
                } catch (Exception e) {
                    ProviderHub.logger.e("read external udid failed", e);
                }
            }
            return "";
        }

        @Override
        public void save(String udid) {
            ProviderHub.logger.w("Do not access external file");
        }

        /**
         * Read udid from external storage when permission is granted.
         *
         * @return Valid external udid, or empty string.
         */
        @Override
        public String get() {
            if (hasStoragePermission()) {
                return readFromExternal();
            }
            return "";
        }

        @Override
        public void clear() {
            ProviderHub.logger.w("Do not access external file");
        }
    }

    private static class CompositeUdidStore implements UdidStore {
        private final ExternalUdidStore external = new ExternalUdidStore();
        private final PreferenceUdidStore preference = new PreferenceUdidStore();

        @Override
        public void save(String udid) {
            // Clearing first removes the old preference entry, and the external files are left
            // untouched.
            clear();
            preference.save(udid);
        }

        @Override
        public String get() {
            String udid1 = external.get();
            String udid2 = preference.get();

            // Example: a missing or invalid external id with a valid preference id gives the
            // preference id, and both missing gives an empty string.
            if (!UdidGenerator.verify(udid1)) {
                udid1 = UdidGenerator.verify(udid2) ? udid2 : "";
            }

            // 如果外部有且不同，则将外部的值写入设置
            if (!udid1.equals(udid2)) {
                // This also runs when the external id is valid and preferences are empty, which
                // seeds preferences from the file.
                preference.save(udid1);
            }

            return udid1;
        }

        @Override
        public void clear() {
            // Do *not* clear the external file
            preference.clear();
        }
    }

    private static class UdidGenerator {
        private static final String SALT = "<udid-salt>";
        // 时间（14 位）+ UUID 的 md5（32 位）+ "00"，再加 14 位校验
        private static final int PAYLOAD_LENGTH = 48;
        private static final int CHECKSUM_LENGTH = 14;
        /**
         * 48 + 14 = 62, the exact length verify accepts.
         */
        private static final int TOTAL_LENGTH = PAYLOAD_LENGTH + CHECKSUM_LENGTH;

        public static String generate() {
            String time = new SimpleDateFormat(
                    "yyyyMMddHHmmss").format(new Date());

            String id = Sign.md5(UUID.randomUUID().toString()) + "00";
            String payload = time + id;
            // Example: a 14-digit timestamp, 32 md5 characters and "00" make the 48-character
            // payload. The first 14 characters of the salted md5 of that payload follow it.
            return payload + checksum(payload);
        }

        private static String checksum(String payload) {
            return Sign.md5(SALT + payload).substring(0, CHECKSUM_LENGTH);
        }

        public static boolean verify(String udid) {
            // Null, or any length other than 62, fails before the checksum is computed.
            if (null == udid || udid.length() != TOTAL_LENGTH) return false;

            String payload = udid.substring(0, PAYLOAD_LENGTH);
            String sum = udid.substring(PAYLOAD_LENGTH);
            // Only the checksum is compared; the timestamp part is not checked as a date.
            return sum.equals(checksum(payload));
        }
    }
}
