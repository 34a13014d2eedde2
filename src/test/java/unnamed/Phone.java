package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The stand-in phone for tests: MicroEmulator set up in this JVM without a window (as its own
 * Headless starter does), with the device file stubs/phone.xml and an in-memory record store.
 * A test calls {@link #start()}, then {@link #launch(Class)} to construct a MIDlet the way the
 * phone does (startApp is not called, so no game thread runs and the test drives the frames).
 */
public final class Phone {
    /** Screen size of the stand-in device in full-screen mode. */
    public static final int WIDTH = 176, HEIGHT = 220;

    private static Common emulator;
    /** The last URL the game asked the phone to open, and whether it asked to be closed. */
    public static String lastUrl;
    public static boolean quit;

    private Phone() {
    }

    /**
     * Sets up the device and the in-memory record store, once per JVM. Application properties
     * (getAppProperty) are the system properties whose names start with "MIDlet-" or
     * "MicroEdition-", which the build passes in.
     */
    public static synchronized void start() {
        if (emulator != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                lastUrl = url;
                return false;
            }
        };
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                quit = true;
            }

            {
                Properties system = System.getProperties();
                for (Enumeration names = system.propertyNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    if (name.startsWith("MIDlet-") || name.startsWith("MicroEdition-")) {
                        jad.getMainAttributes().putValue(name, system.getProperty(name));
                    }
                }
            }
        };
        // The device file is read as a class path resource, so the project folder is added to the
        // emulator's class path (surefire runs in the project folder and sets basedir).
        File root = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--classpath");
        params.add(root.toURI().toString());
        params.add("--device");
        params.add("stubs/phone.xml");
        DeviceEntry fallback = new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, fallback, J2SEDevice.class);
        common.getRecordStoreManager().init(common);
        emulator = common;
    }

    /** Empties the in-memory record store, for a test that needs a phone with no saved data. */
    public static void resetRecordStore() {
        start();
        emulator.getRecordStoreManager().deleteStores();
    }

    /**
     * Constructs the MIDlet as the phone does, and makes it the current one. Its constructor may
     * call Display.getDisplay(this) and create Canvas, Image and Font objects. startApp is not
     * called.
     */
    public static <M extends MIDlet> M launch(Class<M> midletClass) {
        start();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            M midlet = midletClass.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            return midlet;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }
}
