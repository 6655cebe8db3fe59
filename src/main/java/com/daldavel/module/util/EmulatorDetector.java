/*
 * Scores the running Android device against several known emulator families and reports the best
 * match. It checks build properties, input-device names, sensor names and marker files. Each check
 * method builds an Emulator record with a fixed weight and calls increaseRate once per matching
 * clue, so a record's score is its clue count times its weight. checkEmulator runs every check,
 * sorts the named families by score, and uses the separate Unknown check only when no named family
 * scored. getDeviceListing gathers a text dump of build fields, devices, paths, permissions,
 * features and environment, which logcat splits into log lines.
 */
package com.daldavel.module.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.view.InputDevice;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The only instance state is the Activity. Every check re-reads the platform on each call, so
 * results are never cached and a second checkEmulator call repeats all probes.
 */
public class EmulatorDetector {

    /**
     * These names are passed to the Emulator constructor, which also makes each one the first line
     * of that record's cause text.
     */
    public static final String Genymotion = "Genymotion";
    public static final String BlueStacks = "BlueStacks";
    public static final String Andy = "Andy";
    public static final String Nox = "Nox";
    public static final String MEmu = "MEmu";
    public static final String KoPlayer = "KoPlayer";
    public static final String Default = "DefaultAndroid";
    public static final String Unknown = "Unknown";

    private static final String TAG = "EmulatorDetector";
    /**
     * Static, so every detector instance shares this logger; each logged line is prefixed with
     * TAG.
     */
    private static Logger logger = LoggerGroup.createLogger("ModuleManager");
    /**
     * Supplies the sensor, WiFi and activity services, permission checks and app storage paths.
     * Methods that use it dereference it without a null check, so it must not be null.
     */
    private Activity _activity;

    public EmulatorDetector(Activity activity) {

        _activity = activity;
    }

    /**
     * Runs every detector, logs each cause, then returns the highest-scoring named emulator, the
     * Unknown result, or null when nothing matched.
     */
    public Emulator checkEmulator() throws Exception {
        Emulator emul;
        Emulator emulGenymotion = checkGenymotion();
        Emulator emulBlueStacks = checkBlueStacks();
        Emulator emulAndy = checkAndyEmulator();
        Emulator emulNox = checkNoxEmulator();
        Emulator emulMemu = checkMemuEmulator();
        Emulator emulKoPlayer = checkKoPlayerEmulator();
        Emulator emulDefault = checkDefaultAndroidEmulator();
        // The Unknown result is computed but left out of the sorted list below. Its broad clues
        // therefore decide the outcome only when every named family scored zero.
        Emulator emulUnknown = checkUnknwonEmulator();

        // Arrays.asList wraps the array in a fixed-size list, which Collections.sort can reorder
        // in place because it only sets elements.
        List<Emulator> ret = Arrays.asList(emulGenymotion, emulBlueStacks, emulAndy, emulNox, emulMemu, emulKoPlayer, emulDefault);
        // Emulator.compareTo orders a higher rate first, so index 0 ends up holding the
        // top-scoring named family.
        Collections.sort(ret);


        // Logs the cause text of all seven named records, including those that scored zero, whose
        // cause is just the family name.
        for (Iterator iterator = ret.iterator();
             iterator.hasNext(); ) {
            emul = (Emulator) iterator.next();
            logger.d(TAG + " emul.getCause() : " + emul.getCause());
        }

        emul = null;
        // A zero rate at index 0 means every named family scored zero. Example: a Nox device with
        // one matching input device gives Nox a rate of 5, which wins even if the Unknown check
        // found four clues.
        if (ret.get(0).getRate() > 0) {
            emul = ret.get(0);
        } else if (emulUnknown.getRate() > 0) {
            emul = emulUnknown;
        }

        return emul;
    }

    /**
     * Weight 5, so the rate grows in steps of five. Example: product "vbox86p", device "vbox86p"
     * and hardware "vbox86" match three clues, giving a rate of 15.
     */
    protected Emulator checkGenymotion() throws Exception {
        Emulator emul = new Emulator(5, Genymotion);

        if (Build.PRODUCT.equals("vbox86p")) {
            emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        if (Build.MANUFACTURER.contains("Genymotion")) {
            emul.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
        }

        if (Build.DEVICE.equals("vbox86p")) {
            emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        if (Build.HARDWARE.equals("vbox86")) {
            emul.increaseRate("Build.HARDWARE = " + Build.HARDWARE);
        }

        if (Build.FINGERPRINT.contains("vbox86p")) {
            emul.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
        }

        // InputDevice.getDevice returns null for an id that has gone away since the id list was
        // read, hence the null check before reading the name.
        int[] deviceid = InputDevice.getDeviceIds();
        for (int id : deviceid) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null) {
                // Every input device whose name matches adds its own clue, so two matching devices
                // add two increments.
                if (device.getName().contains("Genymotion")) {
                    emul.increaseRate("InputDevice contain " + device.getName());
                }
            }
        }

        // SENSOR_SERVICE is a static Context constant reached through the instance reference.
        // getSensorList with TYPE_ALL returns every sensor the device reports.
        SensorManager sensorManager = (SensorManager) _activity.getSystemService(_activity.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            if (sensor != null) {
                if (sensor.getName().contains("Genymotion")) {
                    emul.increaseRate("Sensor contain " + sensor.getName());
                }
            }
        }

        // FileExist reports false instead of throwing, so an unreadable path simply adds no clue.
        if (FileExist("/init.vbox86.rc")) {
            emul.increaseRate("/init.vbox86.rc is Exist");
        }

        if (FileExist("/init.vbox86p.rc")) {
            emul.increaseRate("/init.vbox86p.rc is Exist");
        }

        return emul;
    }

    protected Emulator checkBlueStacks() throws Exception {
        // Weight 10 is double the other named families, so one BlueStacks clue scores 10, the same
        // as two clues from a weight-5 family.
        Emulator emul = new Emulator(10, BlueStacks);

        try {
            // The shared folder is looked up under the external storage root as
            // windows/BstSharedFolder.
            File sharedFolder = new File(Environment.getExternalStorageDirectory().toString()
                    + File.separatorChar + "windows" + File.separatorChar
                    + "BstSharedFolder");
            if (sharedFolder.exists()) {
                emul.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"");
            }
        } catch (Exception e) {
        }

        int[] deviceid = InputDevice.getDeviceIds();
        for (int id : deviceid) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null) {
                if (device.getName().contains("BlueStacks")) {
                    emul.increaseRate("InputDevice contain " + device.getName());
                }
            }
        }

        return emul;
    }

    protected Emulator checkAndyEmulator() throws Exception {
        // Product, manufacturer, brand and fingerprint only need to contain "Andy", but device and
        // model must equal it exactly.
        Emulator emul = new Emulator(5, Andy);

        if (Build.PRODUCT.contains("Andy")) {
            emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        if (Build.MANUFACTURER.contains("Andy")) {
            emul.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
        }

        if (Build.BRAND.contains("Andy")) {
            emul.increaseRate("Build.BRAND = " + Build.BRAND);
        }

        if (Build.DEVICE.equals("Andy")) {
            emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        if (Build.MODEL.equals("Andy")) {
            emul.increaseRate("Build.MODEL = " + Build.MODEL);
        }

        if (Build.FINGERPRINT.contains("Andy")) {
            emul.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
        }

        if (FileExist("/init.andy.rc")) {
            emul.increaseRate("/init.andy.rc is Exist");
        }

        return emul;
    }

    protected Emulator checkNoxEmulator() throws Exception {
        // This family has no Build-field checks; only input-device names and one init file can
        // raise its score.
        Emulator emul = new Emulator(5, Nox);

        int[] deviceid = InputDevice.getDeviceIds();
        for (int id : deviceid) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null) {
                // The name is upper-cased before matching, so "Nox", "nox" and "NOX" all count.
                if (device.getName().toUpperCase().contains("NOX")) {
                    emul.increaseRate("InputDevice contain " + device.getName());
                }
            }
        }

        if (FileExist("/init.nox.rc")) {
            emul.increaseRate("/init.nox.rc is Exist");
        }

        return emul;
    }

    protected Emulator checkMemuEmulator() throws Exception {
        // Input-device names are the only evidence here, so the rate is 5 times the number of
        // input devices whose name contains "memu" in any case.
        Emulator emul = new Emulator(5, MEmu);

        int[] deviceid = InputDevice.getDeviceIds();
        for (int id : deviceid) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null) {
                if (device.getName().toUpperCase().contains("MEMU")) {
                    emul.increaseRate("InputDevice contain " + device.getName());
                }
            }
        }

        return emul;
    }

    protected Emulator checkKoPlayerEmulator() throws Exception {
        // Matches use three different spellings. The input-device name is upper-cased and compared
        // to "TTVM", the sensor name is matched case-sensitively against "TiantianVM", and the
        // marker files carry "ttVM_x86".
        Emulator emul = new Emulator(5, KoPlayer);

        int[] deviceid = InputDevice.getDeviceIds();
        for (int id : deviceid) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null) {
                if (device.getName().toUpperCase().contains("TTVM")) {
                    emul.increaseRate("InputDevice contain " + device.getName());
                }
            }
        }

        SensorManager sensorManager = (SensorManager) _activity.getSystemService(_activity.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            if (sensor != null) {
                if (sensor.getName().contains("TiantianVM")) {
                    emul.increaseRate("Sensor contain " + sensor.getName());
                }
            }
        }

        // The first two entries are absolute paths under the root. A File built from a name
        // without a leading slash is resolved against the process working directory.
        String checkFileList[] = {"/ueventd.ttVM_x86.rc",
                "/init.ttVM_x86.rc",
                "fstab.ttVM_x86"};

        for (String checkFile : checkFileList) {
            if (FileExist(checkFile)) {
                emul.increaseRate(checkFile + " is Exist");
            }
        }
        return emul;
    }

    protected Emulator checkDefaultAndroidEmulator() throws Exception {
        // Recognises the stock SDK emulator images by their product, brand, device and model
        // strings.
        Emulator emul = new Emulator(5, Default);

        if (Build.PRODUCT.contains("sdk")) {
            emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        // Both fields must start with "generic". Together they add two clues at once, so this
        // condition alone yields a rate of 10.
        if (Build.BRAND.startsWith("generic")
                && Build.DEVICE.startsWith("generic")) {
            emul.increaseRate("Build.BRAND = " + Build.BRAND);
            emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        // Four exact model names are accepted, plus any model containing "Emulator"; all of them
        // count as a single clue.
        if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")
                || Build.MODEL.equals("Android SDK built for x86_64")
                || Build.MODEL.equals("Android SDK built for x86")
                || Build.MODEL.contains("Emulator")) {
            emul.increaseRate("Build.MODEL = " + Build.MODEL);
        }

        return emul;
    }

    protected Emulator checkUnknwonEmulator() throws Exception {

        Emulator emul = new Emulator(1, Unknown);

        if (Build.PRODUCT.contains("ttVM_Hdragon") ||
                Build.PRODUCT.contains("Droid4X")) {
            emul.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        if (Build.MANUFACTURER.contains("unknown") ||
                Build.MANUFACTURER.contains("TiantianVM")) {
            emul.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
        }

        // Brand "generic" can also satisfy the Default check's startsWith test, so the same device
        // may score in both records.
        if (Build.BRAND.equals("generic") ||
                Build.BRAND.equals("generic_x86")) {
            emul.increaseRate("Build.BRAND = " + Build.BRAND);
        }

        if (Build.DEVICE.equals("Droid4X") ||
                Build.DEVICE.equals("ttVM_Hdragon")) {
            emul.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        if (Build.MODEL.equals("Droid4X") ||
                Build.MODEL.equals("TiantianVM")) {
            emul.increaseRate("Build.MODEL = " + Build.MODEL);
        }

        if (Build.HARDWARE.equals("goldfish") ||
                Build.HARDWARE.contains("ttVM_x86")) {
            emul.increaseRate("Build.HARDWARE = " + Build.HARDWARE);
        }

        // A fingerprint containing "test-keys" counts even without any emulator name, which widens
        // this fallback beyond emulators.
        if (Build.FINGERPRINT.contains("ttVM_Hdragon") ||
                Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("test-keys")) {
            emul.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
        }

        try {
            // getDefaultAdapter returns null when the device has no Bluetooth. getAddress then
            // throws, the catch swallows it, and no clue is added.
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            String m_bluetoothAdd = m_BluetoothAdapter.getAddress();

            // Only a present adapter that reports a null address counts as a clue.
            if (m_bluetoothAdd == null) {
                emul.increaseRate("BluetoothAdapter.getDefaultAdapter().getAddress() is null");
            }
        } catch (Exception e) {
        }

        try {
            System.getProperty("os.version").contains("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emul;
    }

    /**
     * Reads a property through reflection on the hidden android.os.SystemProperties.get(String).
     * The method is static, so the receiver passed to invoke is ignored; any reflection failure
     * propagates to the caller.
     */
    private String getSystemProperty(String name) throws Exception {

        Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
        return (String) systemPropertyClazz.getMethod("get",new Class[] {String.class }).invoke(systemPropertyClazz, new Object[] { name });
    }

    /**
     * Returns true only when the path exists. Every Throwable, including a SecurityException from
     * exists(), yields false.
     */
    private boolean FileExist(String filepath) throws Exception {

        try {
            if (new File(filepath).exists()) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Builds one multi-line string section by section, each headed by a title line. Sections that
     * need a permission or a newer API level print a status line or are skipped rather than
     * failing.
     */
    public String getDeviceListing() {

        String deviceInfo = "";

        deviceInfo += "\n BuildInfo\n";

        deviceInfo += "\n  Build.PRODUCT: " + Build.PRODUCT;
        deviceInfo += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER;
        deviceInfo += "\n  Build.BRAND: " + Build.BRAND;
        deviceInfo += "\n  Build.DEVICE: " + Build.DEVICE;
        deviceInfo += "\n  Build.MODEL: " + Build.MODEL;
        deviceInfo += "\n  Build.HARDWARE: " + Build.HARDWARE;
        deviceInfo += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT;

        deviceInfo += "\n InputDevice Lists\n";

        int[] deviceid = InputDevice.getDeviceIds();
        for (int id : deviceid) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null) {
                deviceInfo += "\n  InputDevice name [" + device.getName() + "]\n";
            }
        }

        deviceInfo += "\n SensorDevice Lists\n";
        SensorManager sensorManager = (SensorManager) _activity.getSystemService(_activity.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            deviceInfo += "\n  SensorDevice name [" + sensor.getName() + "]";
        }

        deviceInfo += "\n Network WIFI Info\n";
        // Network details are read only when ACCESS_WIFI_STATE is granted and WiFi is enabled;
        // otherwise the section holds just the permission status.
        if (PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")) {
            deviceInfo += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED";

            WifiManager wifiManager = (WifiManager) _activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo info = wifiManager.getConnectionInfo();
                deviceInfo += "\n  SSID : " + info.getSSID();
                deviceInfo += "\n  BSSID : " + info.getBSSID();
                deviceInfo += "\n  Mac : " + info.getMacAddress();
            }
        } else {
            deviceInfo += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED";
        }

        deviceInfo += "\n RootFile Lists\n";
        // If list() returns null, the loop throws and the Throwable catch skips the rest of this
        // section, while the sections after it are still built.
        try {
            File rootPath = Environment.getRootDirectory();
            if (rootPath != null) {
                for (String name : rootPath.list()) {
                    deviceInfo += "  " + rootPath.getPath() + "/" + name + "\n";
                }

                // The real root is listed as well only when the system directory is not itself
                // "/". Its path is "/", so entry names are appended straight after it.
                if (!rootPath.getPath().equals("/")) {
                    File realRootPath = new File("/");
                    for (String name : realRootPath.list()) {
                        deviceInfo += "  " + realRootPath.getPath() + name + "\n";
                    }
                }
            }
        } catch (Throwable e) {
        }

        deviceInfo += "\n Context Path Lists\n";
        File fileDir = _activity.getFilesDir();
        deviceInfo += "\n  Context.getFilesDir() : " + fileDir.toString();

        // The check is strictly greater than N, so the data directory is listed only from API 25
        // upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            File dataDir = _activity.getDataDir();
            deviceInfo += "\n  Context.getDataDir() : " + dataDir.toString();
        }

        File cacheDir = _activity.getCacheDir();
        deviceInfo += "\n  Context.getCacheDir() : " + cacheDir.toString();

        // external storage locations are null while the storage is unavailable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getExternalMediaDirs exists from API 21, hence the LOLLIPOP guard; individual
            // entries may still be null.
            File[] externalFileRecords = _activity.getExternalMediaDirs();
            for (File f : externalFileRecords) {
                if (f != null) {
                    deviceInfo += "\n  Context.getExternalMediaDirs() : " + f.toString();
                }
            }
        }

        File externalCacheDir = _activity.getExternalCacheDir();
        if (externalCacheDir != null) {
            deviceInfo += "\n  Context.getExternalCacheDir()  : " + externalCacheDir.toString();
        }

        // Passing null asks for the app's top-level external files directory rather than a typed
        // subdirectory.
        File externalFilseDir = _activity.getExternalFilesDir(null);
        if (externalFilseDir != null) {
            deviceInfo += "\n  Context.getExternalFilesDir(null) : " + externalFilseDir.toString();
        }

        File externalPicturesDir = _activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (externalPicturesDir != null) {
            deviceInfo += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + externalPicturesDir.toString();
        }

        File externalDcimDir = _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (externalDcimDir != null) {
            deviceInfo += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + externalDcimDir.toString();
        }

        deviceInfo += "\n Environment Path Lists\n";


        boolean externalStrorage = false;
        // This single permission check gates the whole external-storage block below; without it
        // only the denied status line is added.
        if (PackageManager.PERMISSION_GRANTED == _activity.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            externalStrorage = true;
        }

        if (externalStrorage) {
            deviceInfo += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED";
        } else {
            deviceInfo += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED";
        }

        if (externalStrorage) {
            File downloadCacheDir = Environment.getDownloadCacheDirectory();
            deviceInfo += "\n Environment.getDownloadCacheDirectory() : " + downloadCacheDir.toString();

            String state = Environment.getExternalStorageState();
            deviceInfo += "\n Environment.getExternalStorageState() : " + state.toString();

            File pciture_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            deviceInfo += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : " + pciture_path.toString();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String pictures_state = Environment.getExternalStorageState(pciture_path);
                deviceInfo += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + pictures_state.toString();
            }

            // Only direct entries of the pictures directory are listed, by name. listFiles can
            // return null for an unreadable directory, hence the check.
            if (pciture_path.exists()) {
                File[] picture_Files = pciture_path.listFiles();
                if (picture_Files != null) {
                    for (File pictureFile : picture_Files) {
                        deviceInfo += "\n  " + pictureFile.getName();
                    }
                }
            }

            File dcim_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            deviceInfo += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : " + dcim_path.toString();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String dcim_state = Environment.getExternalStorageState(dcim_path);
                deviceInfo += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + dcim_state.toString();
            }

            // DCIM is listed two levels deep: each entry, then the entries of any subdirectory.
            // Anything deeper is not shown.
            if (dcim_path.exists()) {
                File[] dcim_Files = dcim_path.listFiles();
                if (dcim_Files != null) {
                    for (File dcimFile : dcim_Files) {
                        deviceInfo += "\n  " + dcimFile.getName();
                        if (dcimFile.isDirectory()) {
                            File[] dcim_sub_Files = dcimFile.listFiles();
                            if (dcim_sub_Files != null) {
                                for (File dcimSubFile : dcim_sub_Files) {
                                    deviceInfo += "\n  " + dcimSubFile.getName();
                                }
                            }
                        }
                    }
                }
            }
        }

        deviceInfo += "\n PackageManager.getSystemAvailableFeatures()";
        final PackageManager pm = _activity.getPackageManager();
        final FeatureInfo[] fiList = pm.getSystemAvailableFeatures();
        for (final FeatureInfo fi : fiList) {
            // A FeatureInfo with a null name describes the OpenGL ES version rather than a named
            // feature, so it takes the OpenGL ES branch. Named features are labelled by whether
            // FLAG_REQUIRED is set.
            if (fi.name != null && pm.hasSystemFeature(fi.name)) {
                if ((fi.flags & FeatureInfo.FLAG_REQUIRED) != 0) {
                    deviceInfo += "\n  Requested " + fi.name;
                } else {
                    deviceInfo += "\n  Not Requested " + fi.name;
                }
            } else {
                deviceInfo += "\n  OpenGL ES : " + fi.reqGlEsVersion + "/" + fi.getGlEsVersion();
            }
        }

        final ActivityManager activityManager = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16. Example: 0x00030002 gives major 3 and minor 2, printed as "3.2".
        final int major = (configurationInfo.reqGlEsVersion & 0xffff0000) >> 16;
        final int minor = configurationInfo.reqGlEsVersion & 0x0000ffff;
        deviceInfo += "\n  OpenGL ES Version: " + String.valueOf(major) + "." + String.valueOf(minor);

        deviceInfo += "\n System.getenv()";
        // Appends every environment variable of the app process, one per line.
        for (Map.Entry<String, String> env : System.getenv().entrySet()) {
            deviceInfo += "\n  " + env.getKey() + " = " + env.getValue();
        }

        deviceInfo += "\n System.getProperties()";
        final Properties prop = System.getProperties();
        // stringPropertyNames returns only keys whose key and value are both strings, so other
        // entries are skipped.
        for (final String key : prop.stringPropertyNames()) {
            deviceInfo += "\n  " + key + " = " + prop.getProperty(key);
        }

        return deviceInfo;
    }

    /**
     * Splits the listing on newlines and logs each piece separately. The blank pieces produced by
     * the heading separators are logged too.
     */
    protected void logcat() {

        String deviceInfo = getDeviceListing();
        for (String line : deviceInfo.split("\n")) {
            logger.d(TAG + " logcat() line : " + line);
        }
    }

    /**
     * A non-static inner class, so instances are tied to a detector. Each record pairs a family
     * name and fixed weight with a clue count and a running cause text.
     */
    public class Emulator implements Comparable {

        /**
         * Counts the clues found; it starts at zero and only increaseRate changes it.
         */
        private int iRate = 0;
        private final int iWeight;
        public String emulatorName = "";
        public String causeDetail = "";

        public Emulator(int weight, String name) {
            iWeight = weight;
            emulatorName = name;
            // The cause text starts with the family name, and each later clue is appended on its
            // own line.
            causeDetail += name;
        }

        public void increaseRate(String cause) {
            iRate++;
            causeDetail += "\n" + cause;
        }

        public String getEmulatorName() {
            return emulatorName;
        }

        public int getRate() {
            // Example: three clues at weight 5 give 15, and one clue at weight 10 gives 10.
            return iRate * iWeight;
        }

        public String getCause() {
            return causeDetail;
        }

        @Override
        public int compareTo(Object o) {
            // Returns 0 for objects that are not Emulator records. Between records, the one with
            // the higher rate sorts earlier.
            if (o instanceof Emulator) {
                Emulator item = (Emulator) o;
                int itemRate = item.getRate();
                int rate = getRate();

                // Returns 1 when this record's rate is lower, placing it after the other;
                // otherwise it returns -1, so sorting runs in descending order of rate.
                return rate < itemRate ? 1 : -1;
            }
            return 0;
        }
    }
}
