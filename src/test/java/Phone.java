import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Test runner that puts the test class on the phone: MicroEmulator starts the MIDlet DDApp headless
 * from target/classes, and the test class is loaded by the MIDlet's class loader, so that the test
 * drives the same GameScreen the phone runs. One phone serves every test class of the run.
 */
public class Phone extends BlockJUnit4ClassRunner {
	static final String VERSION = "9.8.7";
	private static ClassLoader midletLoader;
	private static String failure;
	private static MIDletContext ended;

	public Phone(Class<?> test) throws InitializationError {
		super(onPhone(test));
	}

	private static synchronized Class<?> onPhone(Class<?> test) throws InitializationError {
		try {
			if (midletLoader == null) {
				midletLoader = start();
			}
			return midletLoader.loadClass(test.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	private static ClassLoader start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// GameScreen.run() reports a failed frame on System.out, which the emulator logs
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				if (event.getMessage() != null && event.getMessage().startsWith("Whoopsie")) {
					failure = event.getMessage();
				}
			}
		});
		File testClasses = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File classes = new File(testClasses.getParentFile(), "classes");
		File jad = File.createTempFile("ddapp", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: DDApp, , DDApp\nMIDlet-Name: DDApp\nMIDlet-Vendor: test\nMIDlet-Version: " + VERSION + "\n");
		out.close();
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
				"--appclasspath", classes.getPath(), "--appclasspath", testClasses.getPath(),
				"--propertiesjad", jad.getPath(), "DDApp" });
		for (int i = 0; i < 200; i++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("DDApp")) {
				// the phone notes that the MIDlet asked to end (the exit job) and keeps it running
				final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
				MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
						new Class[] { MicroEmulator.class }, new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
								if (method.getName().equals("notifyDestroyed")) {
									ended = (MIDletContext) args[0];
									return null;
								}
								return method.getName().equals("destroyMIDletContext") ? null : method.invoke(emulator, args);
							}
						}));
				MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
				// JUnit's own classes stay shared with the runner
				for (String name : new String[] { "org.junit.Test", "org.junit.Before", "org.junit.Assert",
						"org.junit.runner.RunWith", "Phone" }) {
					loader.disableClassPreporcessing(name);
				}
				return loader;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("DDApp did not start");
	}

	/** The display's event thread keeps painting, unwaited, but no longer runs the game's frames: the test does. */
	public static void takeOver(Object display) throws Exception {
		Field field = display.getClass().getDeclaredField("eventDispatcher");
		field.setAccessible(true);
		EventDispatcher events = (EventDispatcher) field.get(display);
		EventDispatcher paintOnly = new EventDispatcher() {
			public void put(Runnable frame) {
			}

			public void serviceRepaints() {
			}
		};
		field.set(display, paintOnly);
		events.cancel();
		Thread thread = new Thread(paintOnly);
		thread.setDaemon(true);
		thread.start();
	}

	/** The last frame failure the game reported, if any; cleared by the call. */
	public static String failure() {
		String last = failure;
		failure = null;
		return last;
	}

	/** Whether the MIDlet asked to end since the last call; the phone keeps it running. */
	public static boolean ended() {
		if (ended == null) {
			return false;
		}
		// the MIDlet's context comes back, for the tests that follow
		MIDletBridge.registerMIDletContext(ended);
		ended = null;
		return true;
	}
}
